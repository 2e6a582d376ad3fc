/*
 * Bound from configuration under scholix.elastic, where relaxed binding lets a key such as
 * cluster-url fill clusterUrl. Holds the cluster URL and three index names. As a singleton with
 * setters, it is shared: the tests swap index names at runtime and must restore them.
 */
package eu.bratavex.scholexplorer.api.index;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "scholix.elastic")
public class ElasticSearchProperties {

    /**
     * Read by the pool each time it creates a client, so a change after startup reaches only
     * clients created later.
     */
    private String clusterUrl;

    private String indexName;

    private String indexResourceName;

    private String indexStatsName;

    public String getClusterUrl() {
        return clusterUrl;
    }

    public void setClusterUrl(String clusterUrl) {
        this.clusterUrl = clusterUrl;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexResourceName() {
        return indexResourceName;
    }

    public void setIndexResourceName(String indexResourceName) {
        this.indexResourceName = indexResourceName;
    }

    public String getIndexStatsName() {
        return indexStatsName;
    }

    public void setIndexStatsName(String indexStatsName) {
        this.indexStatsName = indexStatsName;
    }
}
