/*
 * Immutable value for one PubNub payload, built by Jackson through the annotated constructor and
 * read through getters. Rows in the list adapter read either from, date and message or, when from
 * is null, sapId and description, while PubSubPnCallback routes on type. equals, hashCode and
 * toString all cover the same eight fields.
 */
package ar.com.mitedor.frontend_android.pubsub;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class PubSubPojo {

    private final String type;
    private final Integer sapId;
    private final String description;
    private final String toolbarDescription;
    private final String footerDescription;
    private final String message;
    private final String from;
    private final String date;

    /**
     * Each parameter binds the JSON property of the same name; Jackson passes null for a property
     * missing from the payload, so any field, sapId included, may be null.
     */
    public PubSubPojo(@JsonProperty("type") String type, @JsonProperty("sapId") Integer sapId, @JsonProperty("description") String description, @JsonProperty("toolbarDescription") String toolbarDescription, @JsonProperty("footerDescription") String footerDescription, @JsonProperty("message") String message, @JsonProperty("from") String from, @JsonProperty("date") String date) {
        this.type = type;
        this.sapId = sapId;
        this.description = description;
        this.toolbarDescription = toolbarDescription;
        this.footerDescription = footerDescription;
        this.message = message;
        this.from = from;
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public Integer getSapId() {
        return sapId;
    }

    public String getDescription() {
        return description;
    }

    public String getToolbarDescription() {
        return toolbarDescription;
    }

    public String getFooterDescription() {
        return footerDescription;
    }

    public String getMessage() {
        return message;
    }

    public String getFrom() {
        return from;
    }

    public String getDate() {
        return date;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object == this) {
            return true;
        }
        // Requires the exact same class, so an instance of a subclass is never equal to a
        // PubSubPojo.
        if (!(object.getClass() == getClass())) {
            return false;
        }
        PubSubPojo rhs = ((PubSubPojo) object);
        // Objects.equal treats two nulls as equal, so pojos with the same missing fields compare
        // equal.
        return Objects.equal(type, rhs.type)&&Objects.equal(sapId, rhs.sapId)&&Objects.equal(description, rhs.description)&&Objects.equal(toolbarDescription, rhs.toolbarDescription)&&Objects.equal(footerDescription, rhs.footerDescription)&&Objects.equal(message, rhs.message)&&Objects.equal(from, rhs.from)&&Objects.equal(date, rhs.date);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields equals compares, so equal pojos always have equal hashes.
        return Objects.hashCode(type, sapId, description, toolbarDescription, footerDescription, message, from, date);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(PubSubPojo.class)
                .add("type", type)
                .add("sapId", sapId)
                .add("description", description)
                .add("toolbarDescription", toolbarDescription)
                .add("footerDescription", footerDescription)
                .add("message", message)
                .add("from", from)
                .add("date", date).toString();
    }
}
