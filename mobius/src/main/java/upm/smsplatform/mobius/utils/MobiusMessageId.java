/*
 * Carries the three identifiers of one message and converts them to and from a JSON object with
 * snake_case keys. toJson always writes the message id and leaves out null conversation and
 * transaction ids. parse gives null for any key that is absent, so an omitted optional id comes
 * back as null.
 */
package upm.smsplatform.mobius.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class MobiusMessageId {
    /**
     * These keys are shared by toJson and parse. Renaming one means parse no longer finds the
     * values that toJson wrote.
     */
    private static final String PARAM_MESSAGE_ID_STR = "message_id";
    private static final String PARAM_CONVERSATION_ID_STR= "conversation_id";
    private static final String PARAM_CUSTOMER_TRANSACTION_ID_STR  = "customer_transaction_id";

    private final String messageId;

    private final String conversationId;

    private final String customerTransactionId;

    public MobiusMessageId(String messageId, String conversationId, String customerTransactionId) {
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.customerTransactionId = customerTransactionId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getCustomerTransactionId() {
        return customerTransactionId;
    }

    public static MobiusMessageId of(String messageId, String conversationId, String customerTransactionId) {
        return new MobiusMessageId(messageId, conversationId, customerTransactionId);
    }

    /**
     * Uses the pretty printer, so the output spans several lines.
     */
    public String toJson() {
        try {
            JsonNodeFactory factory = new JsonNodeFactory(false);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode rootNode = factory.objectNode();

            rootNode.put(PARAM_MESSAGE_ID_STR, messageId);
            // A null id is left out rather than written as JSON null, so parse sees it as absent
            // and returns null again.
            if(conversationId != null) rootNode.put(PARAM_CONVERSATION_ID_STR, conversationId);
            if(customerTransactionId != null) rootNode.put(PARAM_CUSTOMER_TRANSACTION_ID_STR, customerTransactionId);

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
        }
        catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }
    /**
     * Unlike ComplexBilledAmount.parse, this passes malformed JSON to the caller as a
     * JsonProcessingException. A value that is not a string is read through asText, so the number
     * 42 becomes "42".
     */
    public static MobiusMessageId parse(String data) throws JsonProcessingException {

            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(data);

            String messageId = null, conversationId = null, customerTransactionId = null;

            JsonNode messageIdNode = jsonNode.get(PARAM_MESSAGE_ID_STR);
            if (messageIdNode != null) messageId = messageIdNode.asText();

            JsonNode conversationIdNode = jsonNode.get(PARAM_CONVERSATION_ID_STR);
            if (conversationIdNode != null) conversationId = conversationIdNode.asText();

            JsonNode customerTransactionIdNode = jsonNode.get(PARAM_CUSTOMER_TRANSACTION_ID_STR);
            if (customerTransactionIdNode != null) customerTransactionId = customerTransactionIdNode.asText();

            return MobiusMessageId.of(messageId, conversationId, customerTransactionId);
    }
}
