/*
 * Holds only a name, used for link providers and publishers.
 */
package eu.bratavex.dhp.schema.sx.scholix;

public class ScholixEntityId {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
