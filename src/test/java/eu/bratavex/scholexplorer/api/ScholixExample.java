/*
 * Starts the whole application against the configured cluster and collects several
 * ScholixIndexManager answers into one map, printed as indented JSON.
 */
package eu.bratavex.scholexplorer.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.bratavex.dhp.schema.sx.scholix.Scholix;
import eu.bratavex.scholexplorer.api.index.ScholixIndexManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/** The example: starts the application and prints as JSON what ScholixIndexManager answers for a pid and a relation type. */
public class ScholixExample {

    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = SpringApplication.run(ScholixApiApplication.class);
        ScholixIndexManager manager = context.getBean(ScholixIndexManager.class);
        // args[0] goes in the sixth position, which the tests use for a source pid; 0 and 10 as
        // the last two arguments ask for the first 10 links.
        Pair<Long, List<Scholix>> links = manager.linksFromPid(null, null, null, null, null, args[0], null, null, null, null, null, null, 0L, 10);
        // A LinkedHashMap keeps insertion order, so the JSON lists the answers in call order.
        Map<String, Object> results = new LinkedHashMap<>();
        results.put("linksFromPid", Map.of("total", links.getLeft(), "links", links.getRight()));
        // A second program argument is needed here; with only one, args[1] throws
        // ArrayIndexOutOfBoundsException.
        results.put("findPage", manager.findPage(args[1]));
        results.put("getKPI", manager.getKPI());
        results.put("getLinkProviders", manager.getLinkProviders());
        results.put("getLinkSourcePublishers", manager.getLinkSourcePublishers());
        results.put("getLinkTargetPublishers", manager.getLinkTargetPublishers());
        results.put("totalLinksByProvider", manager.totalLinksByProvider(null));
        results.put("totalLinksPublisher", manager.totalLinksPublisher(ScholixIndexManager.RelationPrefix.target, null));
        System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(results));
        // Closing the context shuts down its beans, the client pool included.
        context.close();
    }
}
