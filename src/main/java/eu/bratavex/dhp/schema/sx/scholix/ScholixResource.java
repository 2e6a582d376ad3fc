/*
 * One end of a link: dnetIdentifier holds the index's own id (values such as 50|pub1 in the
 * tests), identifier lists its pids with their URLs, and publisher lists its publishers' names.
 */
package eu.bratavex.dhp.schema.sx.scholix;

import java.util.List;

public class ScholixResource {

    private String dnetIdentifier;

    /**
     * A list, so one resource can carry several pids; the tests read the URL of the first entry.
     */
    private List<ScholixIdentifier> identifier;

    private List<ScholixEntityId> publisher;

    public String getDnetIdentifier() {
        return dnetIdentifier;
    }

    public void setDnetIdentifier(String dnetIdentifier) {
        this.dnetIdentifier = dnetIdentifier;
    }

    public List<ScholixIdentifier> getIdentifier() {
        return identifier;
    }

    public void setIdentifier(List<ScholixIdentifier> identifier) {
        this.identifier = identifier;
    }

    public List<ScholixEntityId> getPublisher() {
        return publisher;
    }

    public void setPublisher(List<ScholixEntityId> publisher) {
        this.publisher = publisher;
    }
}
