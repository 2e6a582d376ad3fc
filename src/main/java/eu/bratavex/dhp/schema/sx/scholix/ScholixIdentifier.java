/*
 * One identifier of a resource with its schema and a resolvable URL; nothing here checks or
 * derives any of the three, callers set them all.
 */
package eu.bratavex.dhp.schema.sx.scholix;

public class ScholixIdentifier {

    private String identifier;

    private String schema;

    private String url;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
