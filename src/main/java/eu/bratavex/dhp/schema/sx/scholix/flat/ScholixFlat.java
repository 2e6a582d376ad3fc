/*
 * A read-only shape for a flat index document: each side of the link is spread into separate id,
 * pid, pid type, publisher and type strings rather than nested objects. There are no setters, so
 * values arrive only through field access, such as a JSON mapper setting the private fields.
 */
package eu.bratavex.dhp.schema.sx.scholix.flat;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** One document of the links index: a link between two resources. */
public class ScholixFlat {

    private String identifier;

    private String relationType;

    private String sourceId;

    private String sourcePid;

    private String sourcePidType;

    private String sourcePublisher;

    private String sourceType;

    private String targetId;

    private String targetPid;

    private String targetPidType;

    private String targetPublisher;

    private String targetType;

    /**
     * Provider names as plain strings, not the entity objects Scholix uses.
     */
    private List<String> linkProviders;

    /**
     * Jackson maps the JSON key date onto this field, so the document says date while the getter
     * says publicationDate.
     */
    @JsonProperty("date")
    private String publicationDate;

    public String getIdentifier() {
        return identifier;
    }

    public String getRelationType() {
        return relationType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSourcePid() {
        return sourcePid;
    }

    public String getSourcePidType() {
        return sourcePidType;
    }

    public String getSourcePublisher() {
        return sourcePublisher;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTargetPid() {
        return targetPid;
    }

    public String getTargetPidType() {
        return targetPidType;
    }

    public String getTargetPublisher() {
        return targetPublisher;
    }

    public String getTargetType() {
        return targetType;
    }

    public List<String> getLinkProviders() {
        return linkProviders;
    }

    public String getPublicationDate() {
        return publicationDate;
    }
}
