/*
 * A mutable bean for one link: a source and a target ScholixResource joined by a
 * ScholixRelationship, with its own identifier, a publication date kept as plain text, and lists
 * of link providers and publishers as ScholixEntityId names. Getters hand back the stored lists
 * themselves, so a caller that edits a returned list edits this link.
 */
package eu.bratavex.dhp.schema.sx.scholix;

import java.util.List;

public class Scholix {

    private String identifier;

    private String publicationDate;

    /**
     * Order is kept as given; the tests read the provider names back as an ordered list.
     */
    private List<ScholixEntityId> linkprovider;

    /**
     * The tests expect this to hold the publishers of both the source and the target.
     */
    private List<ScholixEntityId> publisher;

    private ScholixRelationship relationship;

    private ScholixResource source;

    private ScholixResource target;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(String publicationDate) {
        this.publicationDate = publicationDate;
    }

    public List<ScholixEntityId> getLinkprovider() {
        return linkprovider;
    }

    public void setLinkprovider(List<ScholixEntityId> linkprovider) {
        this.linkprovider = linkprovider;
    }

    public List<ScholixEntityId> getPublisher() {
        return publisher;
    }

    public void setPublisher(List<ScholixEntityId> publisher) {
        this.publisher = publisher;
    }

    public ScholixRelationship getRelationship() {
        return relationship;
    }

    public void setRelationship(ScholixRelationship relationship) {
        this.relationship = relationship;
    }

    public ScholixResource getSource() {
        return source;
    }

    public void setSource(ScholixResource source) {
        this.source = source;
    }

    public ScholixResource getTarget() {
        return target;
    }

    public void setTarget(ScholixResource target) {
        this.target = target;
    }
}
