/*
 * Holds one stop-list entry as plain mutable fields and renders it as JSON in two shapes. The
 * legacy string carries numeric ids. The newer ObjectNode carries the timestamp, ISO country code,
 * phone number and an optional comment. toJsonStr pretty-prints that node. Both JSON paths call
 * stopLogTs.toString(), so the timestamp must be non-null before either is used.
 */
package upm.smsplatform.mobius.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;

public class ApiStopListItem {

    private int stopListId;
    private int stopLogId;
    private Instant stopLogTs;
    private int customerId;
    private int countryId;
    private String phoneNumber;

    /**
     * Only toJson reads these two fields; toJsonLegacy writes the numeric countryId instead and
     * never includes the comment.
     */
    private String countryIsoCode;
    private String comment;

    public ApiStopListItem(int stopListId, int stopLogId, Instant stopLogTs,
            int customerId, int countryId, String phoneNumber, String countryIsoCode, String comment) {
        this.stopListId = stopListId;
        this.stopLogId = stopLogId;
        this.stopLogTs = stopLogTs;
        this.customerId = customerId;
        this.countryId = countryId;
        this.phoneNumber = phoneNumber;
        this.countryIsoCode = countryIsoCode;
        this.comment = comment;
    }

    public int getStopListId() {
        return stopListId;
    }

    public void setStopListId(int stopListId) {
        this.stopListId = stopListId;
    }

    public int getStopLogId() {
        return stopLogId;
    }

    public void setStopLogId(int stopLogId) {
        this.stopLogId = stopLogId;
    }

    public Instant getStopLogTs() {
        return stopLogTs;
    }

    public void setStopLogTs(Instant stopLogTs) {
        this.stopLogTs = stopLogTs;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public void setCountryIsoCode(String countryIsoCode) {
        this.countryIsoCode = countryIsoCode;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Builds the node by hand and pretty-prints it, with Instant.toString giving ISO-8601 UTC
     * text. A null stopLogTs throws NullPointerException here, and a write failure is rethrown
     * unchecked.
     */
    public String toJsonLegacy() {
        try {
            JsonNodeFactory factory = new JsonNodeFactory(false);
            ObjectMapper mapper = new ObjectMapper();

            ObjectNode rootNode = factory.objectNode();
            rootNode.put("stop_list_id", stopListId);
            rootNode.put("stop_log_id", stopLogId);
            rootNode.put("stop_log_ts", stopLogTs.toString());
            rootNode.put("customer_id", customerId);
            rootNode.put("country_id", countryId);
            rootNode.put("phone_number", phoneNumber);

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the node unserialized, and toJsonStr turns it into text; its keys (created_ts,
     * country) differ from those of the legacy form.
     */
    public ObjectNode toJson() {

        JsonNodeFactory factory = new JsonNodeFactory(false);
        ObjectNode rootNode = factory.objectNode();
        rootNode.put("created_ts", stopLogTs.toString());
        rootNode.put("country", countryIsoCode);
        rootNode.put("phone_number", phoneNumber);

        // A null comment leaves the key out rather than writing JSON null, so the node has three
        // or four keys.
        if (comment != null) {
            rootNode.put("comment", comment);
        }

        return rootNode;
    }

    /**
     * Has the same shape as toJson, pretty-printed; a serialization failure surfaces as an
     * unchecked RuntimeException.
     */
    public String toJsonStr() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode rootNode = toJson();
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        // Lists all eight fields, including the ones that neither JSON form emits.
        return "ApiStopListItem [comment=" + comment + ", countryId=" + countryId + ", countryIsoCode="
                + countryIsoCode + ", customerId=" + customerId + ", phoneNumber=" + phoneNumber + ", stopListId="
                + stopListId + ", stopLogId=" + stopLogId + ", stopLogTs=" + stopLogTs + "]";
    }

}
