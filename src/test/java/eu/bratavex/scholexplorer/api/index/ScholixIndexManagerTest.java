/*
 * Runs the full Spring context against ElasticsearchStub, a local HTTP server that serves JSON
 * files from stubs/data, and checks what ScholixIndexManager returns for pid lookups, combined
 * filters, paging, statistics and aggregated counts. The server starts before the context is
 * built, so its port can be fed into the cluster URL. All tests share one context, so any test
 * that edits index names on the properties bean restores them in a finally block.
 */
package eu.bratavex.scholexplorer.api.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.bratavex.dhp.schema.sx.scholix.Scholix;
import eu.bratavex.dhp.schema.sx.scholix.ScholixEntityId;
import eu.bratavex.scholexplorer.api.ScholixException;
import eu.bratavex.scholexplorer.api.TaggedCounter;
import io.micrometer.core.instrument.MeterRegistry;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import stubs.ElasticsearchStub;

@SpringBootTest
class ScholixIndexManagerTest {

    static ElasticsearchStub elastic;

    @Autowired
    ScholixIndexManager manager;

    @Autowired
    ElasticSearchProperties properties;

    @Autowired
    MeterRegistry registry;

    @DynamicPropertySource
    static void elastic(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port; the folder resolves against the working
        // directory, so the tests must run from where stubs/data exists.
        elastic = new ElasticsearchStub(0, new File("stubs/data"));
        // Relaxed binding maps cluster-url onto ElasticSearchProperties.clusterUrl, which the pool
        // reads for each new client.
        registry.add("scholix.elastic.cluster-url", () -> "http://localhost:" + elastic.getPort());
    }

    @AfterAll
    static void stop() {
        elastic.stop();
    }

    /**
     * Fills only the first, sixth and tenth of the fourteen arguments (provider, source pid,
     * relation) and asks for the first 10 results.
     */
    Pair<Long, List<Scholix>> bySource(String sourcePid, String relation, String linkProvider) {
        return manager.linksFromPid(linkProvider, null, null, null, null, sourcePid, null, null, null, relation, null, null, 0L, 10);
    }

    /**
     * Compares links as a set of identifiers, so the order in which they come back does not
     * matter.
     */
    Set<String> ids(Pair<Long, List<Scholix>> links) {
        return links.getRight().stream().map(Scholix::getIdentifier).collect(Collectors.toSet());
    }

    @Test
    void linksFromPid() {
        Pair<Long, List<Scholix>> links = manager.linksFromPid(null, null, null, null, "dataset", null, null, null, null, "References", null, null, 1L, 1);
        // The total counts both matches while only one link comes back, so paging cuts the list
        // but not the count.
        assertEquals(2L, links.getLeft());
        assertEquals(1, links.getRight().size());
        Scholix link = links.getRight().get(0);
        // Asked for as References, the relation name comes back lower-case.
        assertEquals("references", link.getRelationship().getName());
        assertEquals("50|pub1", link.getSource().getDnetIdentifier());
        assertEquals("50|ds2", link.getTarget().getDnetIdentifier());
        // Checked as a list, so the order of the providers matters here.
        assertEquals(List.of("DataCite", "Crossref"), link.getLinkprovider().stream().map(ScholixEntityId::getName).toList());
    }

    @Test
    void pidIsFoundAsPidOrIdWhateverItsCase() {
        assertEquals(Set.of("L1", "L3"), ids(bySource("10.1000/PAPER.1", null, null)));
        assertEquals(Set.of("L1", "L3"), ids(bySource("50|pub1", null, null)));
    }

    @Test
    void filtersNarrowTogether() {
        // Each extra filter narrows the pid match: relation alone or provider alone keeps L3, and
        // the pair IsSupplementedBy with DataCite leaves a total of 0.
        assertEquals(Set.of("L3"), ids(bySource("10.1000/paper.1", "References", null)));
        assertEquals(Set.of("L3"), ids(bySource("10.1000/paper.1", null, "DataCite")));
        assertEquals(0L, bySource("10.1000/paper.1", "IsSupplementedBy", "DataCite").getLeft());
        // The eleventh and twelfth arguments, each given alone with the same second argument, pick
        // out different single links.
        assertEquals(Set.of("L2"), ids(manager.linksFromPid(null, "10.5061/dryad.abc", null, null, null, null, null, null, null, null, "2021-03-02", null, 0L, 10)));
        assertEquals(Set.of("L1"), ids(manager.linksFromPid(null, "10.5061/dryad.abc", null, null, null, null, null, null, null, null, null, "2022-05-09", 0L, 10)));
    }

    @Test
    void linksGetPidUrlsAndThePublishersOfBothSides() {
        // Looks up the PubMed id 31234567 as a source pid; its first link must carry resolvable
        // URLs for both sides, and as the link's publishers those of source and target together.
        Scholix link = bySource("31234567", null, null).getRight().get(0);
        assertEquals("https://pubmed.ncbi.nlm.nih.gov/31234567", link.getSource().getIdentifier().get(0).getUrl());
        assertEquals("https://dx.doi.org/10.5061/dryad.abc", link.getTarget().getIdentifier().get(0).getUrl());
        assertEquals(Set.of("Springer Nature", "Dryad"), link.getPublisher().stream().map(ScholixEntityId::getName).collect(Collectors.toSet()));
    }

    @Test
    void countsTheParametersUsed() {
        // The registry is shared by all tests, so counts are read before the call and checked as
        // one more, not as absolute values.
        double targetDoi = registry.counter(TaggedCounter.NAME, "parameter", "target_doi").count();
        double sourcePid = registry.counter(TaggedCounter.NAME, "parameter", "sourcePid").count();
        // One call with DOI in the third position and a source pid must raise both the target_doi
        // and sourcePid counts by one.
        manager.linksFromPid(null, null, "DOI", null, null, "50|pub1", null, null, null, null, null, null, 0L, 10);
        assertEquals(targetDoi + 1, registry.counter(TaggedCounter.NAME, "parameter", "target_doi").count());
        assertEquals(sourcePid + 1, registry.counter(TaggedCounter.NAME, "parameter", "sourcePid").count());
    }

    @Test
    void refusesNoParametersAndAnswersEmptyPastTenThousand() {
        // With only the relation set, the call must throw ScholixException.
        assertThrows(ScholixException.class, () -> manager.linksFromPid(null, null, null, null, null, null, null, null, null, "References", null, null, 0L, 10));
        // 50|pub1 matches links elsewhere, yet with 100 and 100 as the last two arguments, a
        // window the test name puts past ten thousand, the total is 0 and the list is empty.
        Pair<Long, List<Scholix>> links = manager.linksFromPid(null, null, null, null, null, "50|pub1", null, null, null, null, null, null, 100L, 100);
        assertEquals(0L, links.getLeft());
        assertEquals(List.of(), links.getRight());
    }

    @Test
    void findPage() {
        // Asked in upper case, REFERENCES must still bring back L2 and L3.
        assertEquals(Set.of("L2", "L3"), manager.findPage("REFERENCES").stream().map(Scholix::getIdentifier).collect(Collectors.toSet()));
        String resources = properties.getIndexResourceName();
        // Pointing the resource index name at the statistics index must make findPage fail with
        // ScholixException.
        properties.setIndexResourceName(properties.getIndexStatsName());
        try {
            assertThrows(ScholixException.class, () -> manager.findPage("References"));
        } finally {
            properties.setIndexResourceName(resources);
        }
    }

    @Test
    void getKPIReadsTheNewestStatistics() throws Exception {
        assertEquals(3L, manager.getKPI().getLinks());
        assertEquals(2L, manager.getKPI().getDatasets());
    }

    @Test
    void failsWhenNoStatisticsOfThatTypeExist() {
        String stats = properties.getIndexStatsName();
        // With the main index standing as the statistics index there is no entry of the wanted
        // type; any RuntimeException passes, ScholixException included.
        properties.setIndexStatsName(properties.getIndexName());
        try {
            assertThrows(RuntimeException.class, manager::getKPI);
        } finally {
            properties.setIndexStatsName(stats);
        }
    }

    @Test
    void getLinkProviders() {
        // The counts add to 4 while getKPI reports 3 links, so a link with two providers counts
        // under each.
        assertEquals(Map.of("Crossref", 2L, "DataCite", 1L, "Europe PMC", 1L), manager.getLinkProviders());
    }

    @Test
    void getLinkSourcePublishers() {
        assertEquals(Map.of("Elsevier", 2L, "Springer Nature", 1L), manager.getLinkSourcePublishers());
    }

    @Test
    void getLinkTargetPublishers() {
        assertEquals(Map.of("Dryad", 2L, "Zenodo", 1L), manager.getLinkTargetPublishers());
    }

    @Test
    void totalLinksByProvider() {
        // With no filter all 3 providers are listed; CROSS in upper case still picks Crossref
        // alone, returned as a list of pairs.
        assertEquals(3, manager.totalLinksByProvider(null).size());
        assertEquals(List.of(Pair.of("Crossref", 2L)), manager.totalLinksByProvider("CROSS"));
    }

    @Test
    void totalLinksPublisher() {
        // A one-space filter acts like none and returns every source publisher; dRy matches Dryad
        // despite mixed case and leaves out Zenodo.
        assertEquals(Map.of("Elsevier", 2L, "Springer Nature", 1L), manager.totalLinksPublisher(ScholixIndexManager.RelationPrefix.source, " "));
        assertEquals(Map.of("Dryad", 2L), manager.totalLinksPublisher(ScholixIndexManager.RelationPrefix.target, "dRy"));
    }
}
