/*
 * Exercises the control API's conversation actions from the operator's side. Each test starts a
 * conversation on its own subscriber number with startConversation. It then calls status, which
 * builds the JSON body from the conversation id, the number and the fields it is given, and keeps
 * only the error_code of control's reply. Outcomes are checked in two places: the submits the SMSC
 * side recorded for the number, and the conversation row read back with queryValue. chatItem looks
 * inside that row's chat array for one message.
 */
package upm.smsplatform.mobius.tests;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * An operator's calls to the control API's conversation endpoints on a conversation that a
 * subscriber started through the SMSC stand-in.
 */
class ConversationControlTest extends MobiusTestBase {
    /**
     * Two questions, the second a number bounded 18 to 99, so an operator result item of 30 passes
     * and 7 fails validation.
     */
    static final String TEMPLATE = """
            {"questions": [
              {"position": 1, "field_name": "name", "question": "Your name?", "answer_type": "text"},
              {"position": 2, "field_name": "age", "question": "Your age?", "answer_type": "number", "min_val": 18, "max_val": 99}],
             "final_message": "Thanks", "error_message": "Sorry."}
            """;

    /**
     * fields is spliced raw into the JSON object, so it must be complete key/value pairs with no
     * leading or trailing comma; "\"state\": 4" gives {"conversation_id": N, "phone_number":
     * "...", "state": 4}.
     */
    String status(ConversationRef conversation, String action, String number, String fields) throws Exception {
        return control(conversation.campaignId(), action, "{\"conversation_id\": " + conversation.conversationId()
                + ", \"phone_number\": \"" + number + "\", " + fields + "}").get("error_code").asText();
    }

    /**
     * Returns the first chat entry whose message equals the text exactly, or a missing node when
     * none does. Path lookups on a missing node yield defaults instead of failing, so waitFor can
     * poll this before the entry exists.
     */
    JsonNode chatItem(ConversationRef conversation, String message) {
        try {
            for (JsonNode item : mapper.readTree((String) queryValue("select chat::text from conversation where id = ?", conversation.conversationId()))) {
                if (item.path("message").asText().equals(message)) {
                    return item;
                }
            }
            return mapper.missingNode();
        } catch (IOException ex) {
            // Rethrown unchecked because the method has no throws clause and is called inside a
            // waitFor condition.
            throw new RuntimeException(ex);
        }
    }

    @Test
    void operatorMessageReachesTheSubscriberAndTheConversation() throws Exception {
        Customer customer = createCustomer(false, "100");
        ConversationRef conversation = startConversation(customer, "15559990001", TEMPLATE);

        assertThat(status(conversation, "send-conversation-message", "15559990001", "\"message\": \"An agent will call you\"")).isEqualTo("OK");

        // startConversation leaves two submits to the number, so the operator's message is the
        // third, at index 2.
        waitFor("operator message sent", () -> submitsTo("15559990001").size() == 3);
        assertThat(submitsTo("15559990001").get(2).text()).isEqualTo("An agent will call you");
        // Its delivery receipt marks it delivered (1) in the chat.
        waitFor("operator message delivered", () -> chatItem(conversation, "An agent will call you").path("state").asInt() == 1);
    }

    @Test
    void operatorTakesTheConversationOver() throws Exception {
        Customer customer = createCustomer(false, "100");
        ConversationRef conversation = startConversation(customer, "15559990002", TEMPLATE);

        assertThat(status(conversation, "set-conversation-state", "15559990002", "\"state\": 4")).isEqualTo("OK");

        // The state is read back from the conversation row, not only taken from the OK reply.
        assertThat(conversationState(conversation.conversationId())).isEqualTo(4);
    }

    @Test
    void operatorSetsAResultItemThatItsValidatorAccepts() throws Exception {
        Customer customer = createCustomer(false, "100");
        ConversationRef conversation = startConversation(customer, "15559990003", TEMPLATE);
        // Result items are accepted only on a conversation taken over, so state 4 is set first;
        // that reply is not checked here.
        status(conversation, "set-conversation-state", "15559990003", "\"state\": 4");

        assertThat(status(conversation, "set-conversation-result-item", "15559990003", "\"position\": 2, \"value\": \"30\"")).isEqualTo("OK");
        // 7 is below question 2's min_val of 18, so this write is refused and the stored answer
        // stays 30.
        assertThat(status(conversation, "set-conversation-result-item", "15559990003", "\"position\": 2, \"value\": \"7\"")).isEqualTo("VALIDATION_FAILED");

        assertThat((String) queryValue("select result::text from conversation where id = ?", conversation.conversationId()))
                .contains("\"answer\": \"30\"").doesNotContain("\"7\"");
    }

    // Only COMPLETED, DISCARDED, EXPORTED and TAKEN_OVER may be set; result items only on a
    // conversation taken over; a discarded conversation is no longer served.
    @Test
    void conversationCallsOutsideTheirRulesFail() throws Exception {
        Customer customer = createCustomer(false, "100");
        ConversationRef conversation = startConversation(customer, "15559990004", TEMPLATE);
        // Offset by 1000 from the real id so it points at no conversation this test started.
        ConversationRef unknown = new ConversationRef(conversation.campaignId(), conversation.conversationId() + 1000);

        // 7 is not among the settable states, so the call fails.
        assertThat(status(conversation, "set-conversation-state", "15559990004", "\"state\": 7")).isEqualTo("FAILED");
        // Fails because the conversation has not been taken over.
        assertThat(status(conversation, "set-conversation-result-item", "15559990004", "\"position\": 1, \"value\": \"Bob\"")).isEqualTo("FAILED");
        assertThat(status(unknown, "send-conversation-message", "15559990004", "\"message\": \"Hi\"")).isEqualTo("FAILED");
        // State 1 is settable; once it is set, the same conversation refuses an operator message.
        assertThat(status(conversation, "set-conversation-state", "15559990004", "\"state\": 1")).isEqualTo("OK");
        assertThat(status(conversation, "send-conversation-message", "15559990004", "\"message\": \"Hi\"")).isEqualTo("FAILED");

        assertThat(conversationState(conversation.conversationId())).isEqualTo(1);
        // Only the two submits from the start remain; none of the failed calls sent anything.
        assertThat(submitsTo("15559990004")).hasSize(2);
    }
}
