/*
 * Answers Scholix link queries against Elasticsearch and serves precomputed link statistics. Link
 * searches build term, match and range filters, AND them in one bool query, and page through an
 * index of flattened link records. The source and target ids of that page are then fetched from a
 * separate resource index in one ids query and joined into full Scholix records. Statistics are
 * the JSON body of the newest stats document of a given type; the three count maps are parsed once
 * and cached in fields. Each method that borrows a pooled client returns it in a finally block.
 */
package eu.bratavex.scholexplorer.api.index;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.IdsQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.MatchQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.RangeQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.TermQuery;
import co.elastic.clients.elasticsearch.core.CountResponse;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.bratavex.dhp.schema.sx.scholix.Scholix;
import eu.bratavex.dhp.schema.sx.scholix.ScholixEntityId;
import eu.bratavex.dhp.schema.sx.scholix.ScholixRelationship;
import eu.bratavex.dhp.schema.sx.scholix.ScholixResource;
import eu.bratavex.dhp.schema.sx.scholix.flat.ScholixFlat;
import eu.bratavex.scholexplorer.api.ScholixException;
import eu.bratavex.scholexplorer.api.TaggedCounter;
import eu.bratavex.scholexplorer.api.model.KPIModel;
import eu.bratavex.scholexplorer.api.model.ScholixStatsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * As a Spring component this is one shared instance, so the cached statistics maps below are
 * loaded once and reused until the application restarts.
 */
@Component
public class ScholixIndexManager {

    @Autowired
    ElasticSearchProperties elasticSearchProperties;

    @Autowired
    ElasticSearchPool connectionPool;

    /**
     * One Jackson mapper parses both the statistics bodies and the resource bodies stored as JSON
     * strings.
     */
    final ObjectMapper mapper = new ObjectMapper();

    /**
     * Counts which query parameters callers use, under plain string keys such as "sourcePid" or
     * "target_doi".
     */
    @Autowired
    TaggedCounter myCounter;

    /**
     * Provider name to link count, filled lazily by getLinkProviders from the "link_providers"
     * statistics document; null until that first call succeeds.
     */
    private Map<String, Long> linkProviders;

    private Map<String, Long> linkSourcePublishers;

    private Map<String, Long> linkTargetPublishers;

    private KPIModel kpiModel;
    /**
     * Picks the source or target side; its constant name becomes the counter key prefix through
     * String.format, so target gives "target_doi".
     */
    public enum RelationPrefix{
        source,
        target
    }

    public Map<String,Long> getLinkProviders() {
        try {
            // If retrieveLastStats failed it returned null, so parsing fails, the error is wrapped
            // below, and the field stays null so the next call tries the index again.
            if (linkProviders == null) {
                linkProviders = mapper.readValue(retrieveLastStats("link_providers"), new TypeReference<Map<String, Long>>() {
                });
            }
            return linkProviders;
        }catch (Throwable e){
            throw new ScholixException("Error reading link providers from file", e);
        }
    }

    public Map<String, Long> getLinkSourcePublishers() {
        try {
            // Same lazy load and retry-on-failure rule as getLinkProviders, from the
            // "link_source_publishers" statistics document.
            if (linkSourcePublishers == null) {
                linkSourcePublishers = mapper.readValue(retrieveLastStats("link_source_publishers"), new TypeReference<Map<String, Long>>() {
                });
            }
            return linkSourcePublishers;
        }catch (Throwable e){
            throw new ScholixException("Error reading link source publishers from file", e);
        }
    }

    public Map<String, Long> getLinkTargetPublishers() {
        try {
            // Same lazy load from the "link_target_publishers" document.
            if (linkTargetPublishers == null) {
                linkTargetPublishers = mapper.readValue(retrieveLastStats("link_target_publishers"), new TypeReference<Map<String, Long>>() {
                });
            }
            return linkTargetPublishers;
        }catch (Throwable e){
            throw new ScholixException("Error reading link target publishers from file", e);
        }
    }

    /**
     * Collects the source and target ids of every hit in first-seen order without repeats,
     * skipping hits whose document is missing; hits A->B and A->C give [A, B, C].
     */
    private List<String> extractIdentifiersFromScholix(final List<Hit<ScholixFlat>> scholix) {
        return scholix
                .stream()
                .filter(s-> s.source()!= null)
                .flatMap(s -> Stream.of(s.source().getSourceId(), s.source().getTargetId()))
                .distinct().toList();
    }

    /**
     * Fetches the resources for the given ids in one search and keys them by their dnet
     * identifier; ids that match no document are simply absent from the map.
     */
    private Map<String, ScholixResource> retrieveResources(ElasticsearchClient client, final List<String> ids) throws Exception {

        IdsQuery idsQuery = new IdsQuery.Builder().values(ids).build();
        final Query searchQuery = new Query.Builder().ids(idsQuery).build();
        // Setting the size to the number of ids lets every requested resource come back in one
        // response instead of the default first page of hits.
        SearchResponse<Map> result = client.search(s -> s.index(elasticSearchProperties.getIndexResourceName()).query(searchQuery).size(ids.size()),
                Map.class);
        // Each hit stores the resource as a JSON string under "body"; if two hits share an
        // identifier the first one is kept.
        return result.hits().hits().stream()
                .map(r -> {
                    try {
                        return mapper.readValue(r.source().get("body").toString(), ScholixResource.class);
                    } catch (JsonProcessingException e) {
                        // The lambda cannot throw a checked exception, so parse errors are
                        // rethrown unchecked and surface through the caller's catch.
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toMap(ScholixResource::getDnetIdentifier, v->v, (a, b) -> a));
    }

    private void fixUrl(ScholixResource resource) {
        if (resource.getIdentifier() != null) {
            resource.getIdentifier().forEach(pid -> {

                if ("doi".equalsIgnoreCase(pid.getSchema()) && pid.getUrl() == null) {

                    pid.setUrl("https://dx.doi.org/" +  pid.getIdentifier());
                }
                if ("pmc".equalsIgnoreCase(pid.getSchema()) && pid.getUrl() == null) {
                    pid.setUrl("https://www.ncbi.nlm.nih.gov/pmc/articles/" +  pid.getIdentifier());
                }
                if ("pmid".equalsIgnoreCase(pid.getSchema()) && pid.getUrl() == null) {
                    pid.setUrl("https://pubmed.ncbi.nlm.nih.gov/" +  pid.getIdentifier());
                }
                if ("arxiv".equalsIgnoreCase(pid.getSchema()) && pid.getUrl() == null) {
                    pid.setUrl("https://arxiv.org/abs/" +  pid.getIdentifier());
                }
                if ("handle".equalsIgnoreCase(pid.getSchema()) && pid.getUrl() == null) {
                    pid.setUrl("https://hdl.handle.net/" +  pid.getIdentifier());
                }

                if ("openaireIdentifier".equalsIgnoreCase(pid.getSchema()) && pid.getUrl() == null) {
                    // Every "50|" in the identifier is removed, so "50|abc" becomes "...?id=abc".
                    pid.setUrl("https://explore.openaire.eu/search/result?id=" +  pid.getIdentifier().replace("50|", ""));
                }
            });
        }
    }

    /**
     * Combines one flat link with its resolved endpoints; a resource missing from the lookup map
     * arrives here as null and makes the whole page fail.
     */
    private Scholix generateScholix(ScholixFlat flat, ScholixResource source, ScholixResource target) throws ScholixException {
        if(flat == null || source== null || target == null)
            throw new ScholixException("Error generating scholix null input");


        Scholix scholix = new Scholix();
        // The URL fix changes the resource objects taken from the lookup map in place; a resource
        // shared by several links is fixed more than once, which changes nothing because only
        // empty URLs are set.
        fixUrl(source);
        fixUrl(target);
        scholix.setSource(source);
        scholix.setTarget(target);
        scholix.setIdentifier(flat.getIdentifier());
        ScholixRelationship r = new ScholixRelationship();
        r.setSchema("datacite");
        // The relationship schema is always "datacite", and the name is the flat relation type in
        // lower case.
        r.setName(flat.getRelationType().toLowerCase());
        scholix.setRelationship(r);
        scholix.setPublicationDate(flat.getPublicationDate());
        // Each provider name becomes an entity carrying only its name.
        scholix.setLinkprovider(flat.getLinkProviders().stream().map(p->{
            ScholixEntityId eid = new ScholixEntityId();
            eid.setName(p);
            return eid;
        }).toList());

        // Publishers are merged by name, so a target publisher replaces a source one with the same
        // name, and the resulting order follows the HashMap, not the input.
        Map<String, ScholixEntityId> publishers = new HashMap<>();
        if(source.getPublisher()!= null) {
            source.getPublisher().forEach(p -> publishers.put(p.getName(), p));
        }
        if(target.getPublisher()!= null) {
            target.getPublisher().forEach(p -> publishers.put(p.getName(), p));
        }

        scholix.setPublisher(publishers.values().stream().toList());

        return scholix;
    }

    /**
     * Every filter in the list must match, so the conditions are combined with AND.
     */
    private Query createFinalQuery(final List<Query> queries) throws ScholixException {
        return Query.of( q-> q.bool(b -> b.must(queries)));
    }

    /**
     * Returns provider and count pairs in the map's iteration order, which is not sorted.
     */
    public List<Pair<String, Long>> totalLinksByProvider(final String filterName) throws ScholixException {


        return filterByName(getLinkProviders(), filterName).entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())).toList();
    }

    /**
     * A blank filter keeps every entry; otherwise the key must contain the filter ignoring case,
     * so "data" keeps "Example Data Archive".
     */
    private Map<String, Long> filterByName(final Map<String, Long> counts, final String filterName) {
        return counts.entrySet().stream().filter(e -> StringUtils.isBlank(filterName) || StringUtils.containsIgnoreCase(e.getKey(), filterName))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }




    /**
     * Returns at most the first 100 links whose relation type equals relType ignoring case, with
     * their resources joined in.
     */
    public List<Scholix> findPage( final String relType) throws ScholixException {
        ElasticsearchClient client = null;
        try {
            client = connectionPool.getResource();

            final Query searchQuery = TermQuery.of(m ->m.field("relationType").value(relType).caseInsensitive(true))._toQuery();


            SearchResponse<ScholixFlat> scholixRes = client.search(s-> s.index(elasticSearchProperties.getIndexName()).query(searchQuery).size(100), ScholixFlat.class);

            Map<String, ScholixResource> resourceMap = retrieveResources(client, extractIdentifiersFromScholix( scholixRes.hits().hits()));

            return scholixRes.hits().hits().stream().map(Hit::source).map(s -> {
                try {
                    return generateScholix(s,resourceMap.get(s.getSourceId()), resourceMap.get(s.getTargetId()));
                } catch (ScholixException e) {
                    throw new RuntimeException(e);
                }
            }).toList();
            }catch (Throwable e){
            // The message is printed to standard output before the error is rethrown as a
            // ScholixException.
            System.out.println(e.getMessage());
            throw new ScholixException(e);
        } finally {
            // Returning the client here runs on success and on failure, so the pool gets the
            // client back either way.
            if (client != null) {
                try {
                    connectionPool.returnResource(client);
                } catch (ScholixException e) {
                    throw new ScholixException("Error returning resource to pool", e);
                }
            }
        }

    }

    /**
     * Reads the body of the newest statistics document of the given type, sorting by date
     * descending and keeping one hit. Any failure, including no matching document, is printed and
     * turns into a null return, which callers must handle.
     */
    private String retrieveLastStats(final String statsName){


        ElasticsearchClient client = null;
        try {
            client = connectionPool.getResource();

            final Query searchQuery = TermQuery.of(m ->m.field("type").value(statsName))._toQuery();
            SearchResponse<ScholixStatsModel> stats = client.search(s-> s.index(elasticSearchProperties.getIndexStatsName()).query(searchQuery).sort(g -> g.field(f->f.field("date").order(SortOrder.Desc)))
                    .size(1), ScholixStatsModel.class);
            // This exception is caught by the catch below in this method, so callers only see
            // null.
            if (stats.hits().hits().isEmpty()){
                throw new ScholixException("No kpi stats found");
            }
            return stats.hits().hits().get(0).source().getBody();
        }catch (Throwable e){
            System.out.println(e.getMessage());
            return null;
        } finally {
            if (client != null) {
                try {
                    connectionPool.returnResource(client);
                } catch (ScholixException e) {
                    throw new ScholixException("Error returning resource to pool", e);
                }
            }
        }
    }

    /**
     * Unlike the count maps, KPIs are not cached and are queried on every call.
     */
    public KPIModel getKPI() throws ScholixException, JsonProcessingException {
        return mapper.readValue(retrieveLastStats("kpi"), KPIModel.class);
    }

    public Map<String, Long> totalLinksPublisher(final RelationPrefix prefix, final String filterName) throws ScholixException {
        // Only source selects the source-publisher map; target, or a null prefix, selects the
        // target map.
        return filterByName(prefix == RelationPrefix.source ? getLinkSourcePublishers() : getLinkTargetPublishers(), filterName);
    }

    /**
     * Lower-cases the pid type before counting, so "PMC" on the target side increments
     * "target_pmc"; types other than doi and pmc all count under "_other".
     */
    private void incrementPidCounter(RelationPrefix prefix, String value){
        switch (value.toLowerCase()){
            case "doi":
                myCounter.increment(String.format("%s_doi", prefix));
                break;
            case "pmc":
                myCounter.increment(String.format("%s_pmc", prefix));
                break;
            default:
                myCounter.increment(String.format("%s_other", prefix));
        }
    }

    /**
     * Returns the total number of matching links together with one zero-based page of joined
     * Scholix records.
     */
    public Pair<Long, List< Scholix>> linksFromPid( final String linkProvider, final String targetPid,
                                                    final String targetPidType, final String targetPublisher,
                                                    final String targetType,
                                                    final String sourcePid,
                                                    final String sourcePidType, final String sourcePublisher,
                                                    final String sourceType, final String relation, final String fromDate,
                                                    final String toDate, final Long page, final Integer pageSize
    ) throws ScholixException {


        // Relation and dates alone are not enough to search. A parameter that is not null but
        // blank passes this check yet adds no filter, which the empty-list check below catches.
        if (sourcePid==null && sourcePidType== null &&sourceType == null && targetType ==null
                && targetPid== null && targetPidType == null && sourcePublisher == null && targetPublisher==null && linkProvider ==null)
            throw new ScholixException("One of sourcePid, targetPid, sourcePublisher, targetPublisher, linkProvider should be not null");

        ElasticsearchClient client = null;
        try {
            // Elasticsearch by default refuses from plus size beyond 10000, so deeper pages return
            // a zero count and an empty list without querying. Page 99 with size 100 reaches
            // exactly 10000 and runs, while page 100 does not.
            if ((page+1L) * pageSize > 10000) {
                return new ImmutablePair<>(0L, new ArrayList<>());
            }

            client = connectionPool.getResource();
            List<Query> queries = new ArrayList<>();
            if (StringUtils.isNoneBlank(linkProvider)){
                myCounter.increment("linkProvider");

                // Provider is a match query rather than a term query, so it is matched through the
                // field's text analysis instead of as an exact value.
                queries.add(MatchQuery.of(f-> f.field("linkProviders").query(linkProvider))._toQuery());
            }
            if (StringUtils.isNotBlank(targetPid)) {
                myCounter.increment("targetPid");

                // A bool with only should clauses needs at least one to match, so the value may
                // equal either the pid or the internal id of the target.
                queries.add(BoolQuery.of(b -> b.should(TermQuery.of(t -> t.field("targetPid").value(targetPid).caseInsensitive(true))._toQuery(),TermQuery.of(t -> t.field("targetId").value(targetPid).caseInsensitive(true))._toQuery()))._toQuery());
            }
            if (StringUtils.isNotBlank(targetPidType))
            {
                incrementPidCounter(RelationPrefix.target, targetPidType);
                queries.add(TermQuery.of(t -> t.field("targetPidType").value(targetPidType).caseInsensitive(true))._toQuery());
            }
            // Publisher filters are applied but not counted.
            if (StringUtils.isNotBlank(targetPublisher))
                queries.add(TermQuery.of(t -> t.field("targetPublisher").value(targetPublisher).caseInsensitive(true))._toQuery());

            if (StringUtils.isNotBlank(targetType)){
                myCounter.increment("targetType");
                queries.add(TermQuery.of(t -> t.field("targetType").value(targetType).caseInsensitive(true))._toQuery());
            }
            if (StringUtils.isNotBlank(sourcePid)) {
                myCounter.increment("sourcePid");
                queries.add(BoolQuery.of(b -> b.should(TermQuery.of(t -> t.field("sourcePid").value(sourcePid).caseInsensitive(true))._toQuery(),
                        TermQuery.of(t -> t.field("sourceId").value(sourcePid).caseInsensitive(true))._toQuery()))._toQuery());
            }
            if (StringUtils.isNotBlank(sourcePidType)){
                myCounter.increment("sourcePidType");
                queries.add(TermQuery.of(t -> t.field("sourcePidType").value(sourcePidType).caseInsensitive(true))._toQuery());
            }
            if (StringUtils.isNotBlank(sourcePublisher))
                queries.add(TermQuery.of(t -> t.field("sourcePublisher").value(sourcePublisher).caseInsensitive(true))._toQuery());
            if (StringUtils.isNotBlank(sourceType)) {
                myCounter.increment("sourceType");
                queries.add(TermQuery.of(t -> t.field("sourceType").value(sourceType).caseInsensitive(true))._toQuery());
            }
            if (StringUtils.isNotBlank(relation)){
                myCounter.increment("relation");
                queries.add(TermQuery.of(m ->m.field("relationType").value( relation).caseInsensitive(true))._toQuery());
            }
            if (StringUtils.isNotBlank(fromDate)) {
                myCounter.increment("fromDate");
                // The two date bounds are inclusive and together form a closed range on the "date"
                // field.
                queries.add(RangeQuery.of(m -> m.date(d -> d.field("date").gte(fromDate)))._toQuery());
            }
            if (StringUtils.isNotBlank(toDate)) {
                myCounter.increment("toDate");
                queries.add(RangeQuery.of(m -> m.date(d -> d.field("date").lte(toDate)))._toQuery());
            }

            // Reached when the non-null parameters were all blank.
            if (queries.isEmpty()) {

                throw  new ScholixException("No valid query parameters provided");
            }

            final Query finalQuery = createFinalQuery(queries);


            // from is page times pageSize; the 10000 cap above keeps the int cast in range.
            SearchResponse<ScholixFlat> scholixRes = client.search(s-> s.index(elasticSearchProperties.getIndexName()).query(finalQuery).from((int) (page*pageSize)).size(pageSize), ScholixFlat.class);


            // The total comes from a separate count with the same query, so it covers all pages,
            // not just this one.
            CountResponse ct = client.count(s-> s.index(elasticSearchProperties.getIndexName()).query(finalQuery));

            if (ct.count() > 0) {
                // Even with a positive count the page can hold no hits, and then an empty id list
                // is sent to the resource lookup.
                Map<String, ScholixResource> resourceMap = retrieveResources(client, extractIdentifiersFromScholix(scholixRes.hits().hits()));
                return new ImmutablePair<>(ct.count(), scholixRes.hits().hits()
                        .stream()
                        .map(Hit::source) // Extract the ScholixFlat from Hit
                        .map(s -> {
                            try {
                                return generateScholix(s,resourceMap.get(s.getSourceId()), resourceMap.get(s.getTargetId()));
                            } catch (ScholixException e) {
                                throw new RuntimeException(e);
                            }
                        })
                        .toList());

            } else {
                return new ImmutablePair<>(ct.count(), new ArrayList<>());
            }
        } catch (Throwable e) {
            // Every failure, including the ScholixExceptions thrown above and unchecked errors
            // from the stream lambdas, is wrapped into a new ScholixException.
            throw new ScholixException(e);

        } finally {
            if (client != null) {
                try {
                    connectionPool.returnResource(client);
                } catch (ScholixException e) {
                    throw new ScholixException("Error returning resource to pool", e);
                }
            }
        }
    }
}
