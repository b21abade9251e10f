/*
 * Collects one message's fields through plain setters and renders them on demand as JSON or as a
 * debug string, sharing no state beyond the fields themselves. toJsonStr copies the fields into a
 * fresh Jackson ObjectNode in a fixed order, skipping most nulls, then pretty-prints it. toString
 * instead lists every field, nulls included. No call order is required: either method can be
 * called at any time and reflects the current field values.
 */
package upm.smsplatform.mobius.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;

/**
 * Mutable holder for one message's API result, rendered to JSON by toJsonStr.
 */
public class ApiResponse {
    /**
     * Unlike most fields, this one is written to JSON even when unset.
     */
    private String messageId;
    private String conversationId;
    private String customerTransactionId;
    private String from;
    private String to;
    private String messageText;
    private String submitStatus;
    private String deliveryStatus;
    /**
     * A primitive, so it starts at 0 and can never be left out of the JSON.
     */
    private int smsCount;
    /**
     * The three timestamps are rendered with Instant.toString in both JSON and toString.
     */
    private Instant createdDate;
    private Instant sentDate;
    private Instant deliveredDate;
    /**
     * Boxed so that null can mean no cost, which leaves the key out of the JSON.
     */
    private Double cost;
    private String duplicatedWithMessageId;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getSubmitStatus() {
        return submitStatus;
    }

    public void setSubmitStatus(String submitStatus) {
        this.submitStatus = submitStatus;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public int getSmsCount() {
        return smsCount;
    }

    public void setSmsCount(int smsCount) {
        this.smsCount = smsCount;
    }

    public Instant getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Instant createdDate) {
        this.createdDate = createdDate;
    }

    public Instant getSentDate() {
        return sentDate;
    }

    public void setSentDate(Instant sentDate) {
        this.sentDate = sentDate;
    }

    public Instant getDeliveredDate() {
        return deliveredDate;
    }

    public void setDeliveredDate(Instant deliveredDate) {
        this.deliveredDate = deliveredDate;
    }

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getCustomerTransactionId() {
        return customerTransactionId;
    }

    public void setCustomerTransactionId(String customerTransactionId) {
        this.customerTransactionId = customerTransactionId;
    }

    public String getDuplicatedWithMessageId() {
        return duplicatedWithMessageId;
    }

    public void setDuplicatedWithMessageId(String duplicatedWithMessageId) {
        this.duplicatedWithMessageId = duplicatedWithMessageId;
    }

    @Override
    public String toString() {
        // Every field is printed, nulls included. String fields are quoted, so an unset messageId
        // shows as messageId='null', while numbers and Instants are unquoted.
        return "ApiResponse{" +
                "messageId='" + messageId + '\'' +
                ", conversationId='" + conversationId + '\'' +
                ", customerTransactionId='" + customerTransactionId + '\'' +
                ", from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", messageText='" + messageText + '\'' +
                ", submitStatus='" + submitStatus + '\'' +
                ", deliveryStatus='" + deliveryStatus + '\'' +
                ", smsCount=" + smsCount +
                ", createdDate=" + createdDate +
                ", sentDate=" + sentDate +
                ", deliveredDate=" + deliveredDate +
                ", cost=" + cost +
                ", duplicatedWithMessageId='" + duplicatedWithMessageId + '\'' +
                '}';
    }

    /**
     * Builds snake_case pretty-printed JSON. message_id, to and sms_count are always present; the
     * other fields are left out when null.
     */
    public String toJsonStr() {
        try {

            // The flag only affects decimal nodes, and this method adds only strings and an int,
            // so it has no effect on the output here.
            JsonNodeFactory factory = new JsonNodeFactory(false);
            // A new mapper per call, so concurrent calls on different instances share no Jackson
            // state.
            ObjectMapper mapper = new ObjectMapper();

            ObjectNode rootNode = factory.objectNode();

            // Written even when null, which gives "message_id": null, not a missing key.
            rootNode.put("message_id", this.messageId);

            // ObjectNode keeps insertion order, so keys appear in the order of these puts. With
            // only messageId "m1" and to "123" set, the output holds message_id, to and sms_count
            // 0, in that order.
            if (conversationId != null) {
                rootNode.put("conversation_id", conversationId);
            }

            if (customerTransactionId != null) {
                rootNode.put("customer_transaction_id", customerTransactionId);
            }

            if (messageText != null) {
                rootNode.put("message_text", messageText);
            }

            // Written even when null. sms_count is a primitive, so an unset count appears as 0.
            rootNode.put("to", to);
            // Stored as a JSON number, the only numeric value in the output.
            rootNode.put("sms_count", smsCount);

            if (from != null) {
                rootNode.put("from", from);
            }

            if (submitStatus != null) {
                rootNode.put("submit_status", submitStatus);
            }

            if (deliveryStatus != null) {
                rootNode.put("delivery_status", deliveryStatus);
            }

            // Instant.toString gives ISO-8601 in UTC with a trailing Z.
            if (createdDate != null) {
                rootNode.put("created_date", createdDate.toString());
            }

            if (sentDate != null) {
                rootNode.put("sent_date", sentDate.toString());
            }

            if (deliveredDate != null) {
                rootNode.put("delivered_date", deliveredDate.toString());
            }

            // Cost is sent as a JSON string, not a number. Double.toString switches to scientific
            // form for small values: 0.05 gives "0.05", but 0.0001 gives "1.0E-4".
            if (cost != null) {
                rootNode.put("cost", cost.toString());
            }

            if (duplicatedWithMessageId != null) {
                rootNode.put("duplicated_with_message_id", duplicatedWithMessageId);
            }

            // The default pretty printer puts each key on its own indented line, so the result is
            // multi-line text, not compact JSON.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
        } catch (JsonProcessingException ex) {
            // Wrapped unchecked so callers need no checked-exception handling.
            throw new RuntimeException(ex);
        }
    }
}
