package upm.smsplatform.mobius.tests;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Incoming messages delivered by the SMSC stand-in: stored, sent to the account's incoming URL,
 * and the keyword actions of the campaign a reply answers.
 */
class IncomingMessagesTest extends MobiusTestBase {
    static final int SIMPLE = 0;
    static final int RESPONDER = 3;
    static final int NONE = 0;
    static final int CHAT = 2;

    // A completed SIMPLE campaign whose one message went to the number.
    int campaignSentTo(Customer customer, String number, String name) throws Exception {
        int campaignId = createCampaign(customer, SIMPLE, name, "{}");
        insertMessage(customer, campaignId, number, "Hello [first_name]", "{\"first_name\": \"Ann\"}");
        control(campaignId, "start", "{}");
        waitFor("campaign message sent", () -> submitsTo(number).size() == 1);
        return campaignId;
    }

    @Test
    void incomingMessageIsStoredAndSentToTheIncomingUrl() {
        Customer customer = createCustomer(false, "100");

        smsc.deliverIncoming(customer.connectionId(), "15557770001", "15550000000", "Hello there", null, null);

        waitFor("incoming message stored", () -> !query("select id from incoming_message where customer_id = ?", customer.customerId()).isEmpty());
        assertThat(query("select src_address, dst_address, text, customer_connection_id from incoming_message where customer_id = ?", customer.customerId()))
                .containsExactly(List.of("15557770001", "15550000000", "Hello there", customer.connectionId()));
        waitFor("incoming callback", () -> !callbacksOf(customer, "incoming").isEmpty());
        assertThat(callbacksOf(customer, "incoming").get(0).body().get("text").asText()).isEqualTo("Hello there");
    }

    @Test
    void stopReplyPutsTheNumberOnTheStopList() throws Exception {
        Customer customer = createCustomer(false, "100");
        int campaignId = campaignSentTo(customer, "15557770002", "J23 stop");

        reply(customer, "15557770002", "Stop it");

        waitFor("number on the stop list", () -> queryValue("select phone_number from stop_list where customer_id = ?", customer.customerId()) != null);
        assertThat(query("select reply_text, reply_action, reply_keyword from reply_log where campaign_id = ?", campaignId))
                .containsExactly(List.of("Stop it", 1, "stop"));
        waitFor("stop callback", () -> !callbacksOf(customer, "stop").isEmpty());
    }

    @Test
    void keywordReplyIsAnsweredThroughTheReplyCampaign() throws Exception {
        Customer customer = createCustomer(false, "100");
        int campaignId = createCampaign(customer, SIMPLE, "J23 reply", "{}");
        replyAction(campaignId, NONE, "info", "Call us at 555");
        // Stored without placeholders (SQL NULL).
        insertMessage(customer, campaignId, "15557770003", "Hello", null);
        control(campaignId, "start", "{}");
        waitFor("campaign message sent", () -> submitsTo("15557770003").size() == 1);

        String answer = replyAndWait(customer, "15557770003", "Info please");

        assertThat(answer).isEqualTo("Call us at 555");
        assertThat(submitsTo("15557770003").get(1).mobiusCampaignId())
                .isEqualTo(queryValue("select campaign_id from campaign where related_campaign_id = ? and type = 5", campaignId));
        waitFor("reply callback", () -> !callbacksOf(customer, "reply").isEmpty());
        assertThat(callbacksOf(customer, "reply").get(0).body().get("keyword_action").asText()).isEqualTo("NONE");
        waitFor("reply stored", () -> !query("select reply_id from reply_log where campaign_id = ?", campaignId).isEmpty());
    }

    @Test
    void responderKeywordStartsItsConversation() throws Exception {
        Customer customer = createCustomer(false, "100");
        int campaignId = createCampaign(customer, RESPONDER, "J23 responder", "{}");
        execute("update campaign set conversation_template = ? where campaign_id = ?",
                "{\"questions\": [{\"position\": 1, \"field_name\": \"name\", \"question\": \"Your name?\", \"answer_type\": \"text\"}],"
                        + " \"final_message\": \"Welcome\", \"error_message\": \"Sorry\"}", campaignId);
        replyAction(campaignId, CHAT, "join", null);
        control(campaignId, "start", "{}");
        waitFor("responder running", () -> campaignStatus(campaignId) == 2);

        smsc.deliverIncoming(customer.connectionId(), "15557770004", "15550000000", " Join ", null, null);

        waitFor("first question sent", () -> submitsTo("15557770004").size() == 1);
        assertThat(submitsTo("15557770004").get(0).text()).isEqualTo("Your name?");
        assertThat(replyAndWait(customer, "15557770004", "Ann")).isEqualTo("Welcome");
        waitFor("conversation completed", () -> Integer.valueOf(5).equals(queryValue("select state from conversation where campaign_id = ?", campaignId)));

        // A stopped responder takes no keyword: the message is a plain incoming one.
        control(campaignId, "stop", "{}");
        waitFor("responder stopped", () -> campaignStatus(campaignId) == 0);
        smsc.deliverIncoming(customer.connectionId(), "15557770006", "15550000000", "join", null, null);
        waitFor("incoming message stored", () -> queryValue("select id from incoming_message where src_address = '15557770006'") != null);
        assertThat(submitsTo("15557770006")).isEmpty();

        // Nor does one that waits outside its schedule.
        int waitingId = createCampaign(customer, RESPONDER, "J23 waiting responder", "{}");
        execute("update campaign set schedule_enabled = true, schedule_tz = 'UTC', schedule_times = ? where campaign_id = ?",
                CampaignJobsTest.closedWindow(), waitingId);
        replyAction(waitingId, CHAT, "later", null);
        control(waitingId, "start", "{}");
        waitFor("responder scheduled", () -> campaignStatus(waitingId) == 3);
        smsc.deliverIncoming(customer.connectionId(), "15557770007", "15550000000", "later", null, null);
        waitFor("incoming message stored", () -> queryValue("select id from incoming_message where src_address = '15557770007'") != null);
        control(waitingId, "stop", "{}");
    }

    // Each automatic reply counts in the chain it answers; with mobius.max-replies-count 10 the
    // tenth keyword reply gets no answer.
    @Test
    void repliesToAutomaticRepliesAreAnsweredUpToTheMaximumCount() throws Exception {
        Customer customer = createCustomer(false, "100");
        int campaignId = createCampaign(customer, SIMPLE, "J23 reply chain", "{}");
        replyAction(campaignId, NONE, "info", "Call us at 555");
        insertMessage(customer, campaignId, "15557770005", "Hello", "{}");
        control(campaignId, "start", "{}");
        waitFor("campaign message sent", () -> submitsTo("15557770005").size() == 1);

        for (int i = 1; i < 10; i++) {
            assertThat(replyAndWait(customer, "15557770005", "info")).isEqualTo("Call us at 555");
        }
        reply(customer, "15557770005", "info");

        waitFor("last reply stored", () -> query("select reply_id from reply_log where campaign_id in (select campaign_id from campaign where ? in (campaign_id, related_campaign_id))",
                campaignId).size() == 10);
        assertThat(submitsTo("15557770005")).hasSize(10);
    }
}
