/*
 * Pools Elasticsearch clients with commons-pool, building a new one from the configured cluster
 * URL whenever the pool needs one. Callers take a client with getResource and must give that same
 * client back with returnResource, or it stays checked out. Pool failures come back as
 * ScholixException, and destroying a pooled client closes its transport.
 */
package eu.bratavex.scholexplorer.api.index;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import eu.bratavex.scholexplorer.api.ScholixException;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.springframework.stereotype.Component;

@Component
public class ElasticSearchPool extends GenericObjectPool<ElasticsearchClient> {

    public ElasticSearchPool(ElasticSearchProperties properties) {
        super(new BasePooledObjectFactory<>() {
            @Override
            public ElasticsearchClient create() {
                // HttpHost.create parses the whole URL, scheme, host and port, and the URL is read
                // anew for every client created.
                RestClient restClient = RestClient.builder(HttpHost.create(properties.getClusterUrl())).build();
                // JacksonJsonpMapper lets search responses be read into model classes through
                // Jackson.
                return new ElasticsearchClient(new RestClientTransport(restClient, new JacksonJsonpMapper()));
            }

            @Override
            public PooledObject<ElasticsearchClient> wrap(ElasticsearchClient client) {
                return new DefaultPooledObject<>(client);
            }

            @Override
            public void destroyObject(PooledObject<ElasticsearchClient> pooled) throws Exception {
                // Closing the transport closes the RestClient under it and its connections.
                pooled.getObject()._transport().close();
            }
        });
    }

    public ElasticsearchClient getResource() throws ScholixException {
        try {
            // With GenericObjectPool defaults, at most 8 clients exist at once and a borrow waits
            // without limit while all are out.
            return borrowObject();
        } catch (Exception e) {
            throw new ScholixException("Error getting an Elasticsearch client from the pool", e);
        }
    }

    public void returnResource(ElasticsearchClient client) throws ScholixException {
        try {
            // commons-pool throws if the client does not belong to this pool or was already
            // returned; that error becomes a ScholixException here.
            returnObject(client);
        } catch (Exception e) {
            throw new ScholixException("Error returning an Elasticsearch client to the pool", e);
        }
    }
}
