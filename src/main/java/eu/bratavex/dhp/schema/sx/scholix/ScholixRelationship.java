/*
 * Names a relation type with its schema; the tests read back "references" after asking for
 * "References".
 */
package eu.bratavex.dhp.schema.sx.scholix;

public class ScholixRelationship {

    private String name;

    private String schema;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
