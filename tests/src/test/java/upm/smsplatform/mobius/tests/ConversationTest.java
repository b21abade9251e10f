/*
 * Drives template conversations end to end. The subscriber side answers through reply and
 * replyAndWait, and the tests compare what replyAndWait returns with the next question, error text
 * or final message. A @BeforeEach step seeds the poll-check prompts, a US zip code and an email
 * validator, then resyncs configuration so the service reads them. Assertions on the conversation
 * row cover its state and its stored result. Tests cover each answer type in TEMPLATE, the
 * two-refusal error path, STOP inside a conversation, skip_engagement campaigns and opt-in keyword
 * campaigns.
 */
package upm.smsplatform.mobius.tests;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Conversations driven by the campaign's conversation template: the subscriber's replies come
 * from the SMSC stand-in, the questions go out through the second-stage campaign, poll answers
 * are checked by the GPT stand-in.
 */
class ConversationTest extends MobiusTestBase {
    /**
     * Campaign type codes given to createCampaign; CHAT is given to replyAction.
     */
    static final int SIMPLE = 0;
    static final int OPTIN = 4;
    static final int CHAT = 2;
    /**
     * One question of each answer type; the results the first test expects follow these positions
     * in order.
     */
    static final String TEMPLATE = """
            {"questions": [
              {"position": 1, "field_name": "color", "question": "Which color? A) Red B) Blue", "answer_type": "poll",
               "options": [{"code": "A", "option": "Red"}, {"code": "B", "option": "Blue"}]},
              {"position": 2, "field_name": "time", "question": "When to call?", "answer_type": "single_choice",
               "options": [{"position": 1, "option": "Morning"}, {"position": 2, "option": "Evening"}]},
              {"position": 3, "field_name": "zip", "question": "Your zip code?", "answer_type": "zip_code", "zip_country": "US"},
              {"position": 4, "field_name": "age", "question": "Your age?", "answer_type": "number", "min_val": 18, "max_val": 99},
              {"position": 5, "field_name": "email", "question": "Your email?", "answer_type": "text", "validator": "email"}],
             "final_message": "Thank you!", "error_message": "Sorry, that is not valid."}
            """;
    /**
     * A single poll question, so one accepted answer reaches the final message and two refusals
     * end the conversation in error.
     */
    static final String POLL = """
            {"questions": [{"position": 1, "field_name": "color", "question": "Which color? A) Red B) Blue", "answer_type": "poll",
               "options": [{"code": "A", "option": "Red"}, {"code": "B", "option": "Blue"}]}],
             "final_message": "Thanks", "error_message": "Sorry."}
            """;

    // The poll check prompts, a zip code and the email validator, read by the service.
    @BeforeEach
    void referenceData() {
        // on conflict do nothing turns this into a no-op when the prompt aliases already exist, so
        // it can run before every test.
        execute("insert into ai_prompt (ai_prompt_alias, ai_prompt_text, creativity) values "
                + "('poll_answer_check_system_msg', 'Match the answer to an option.', 0), "
                + "('poll_answer_check_user_msg_question', '%s', 0), ('poll_answer_check_user_msg_answer', '%s', 0) on conflict do nothing");
        // The zip code row guards both inserts so they run once per database; the validator insert
        // has no conflict clause and depends on this guard.
        if (queryValue("select id from zip_code where code = '10001'") == null) {
            execute("insert into zip_code (country, code) values ('US', '10001')");
            execute("insert into lead_field_validator (name, regex) values ('email', '[^@\\s]+@[^@\\s]+\\.\\w+')");
        }
        // Makes the service reload its configuration so it reads the rows just inserted.
        configurationService.syncConfig();
    }

    @Test
    void templateWalksTheSubscriberToTheFinalMessageAndStoresTheResults() throws Exception {
        Customer customer = createCustomer(false, "100");
        String number = "15558880001";
        ConversationRef conversation = startConversation(customer, number, TEMPLATE);
        // Index 1 is the first question; index 0 is the message that opened the conversation.
        assertThat(submitsTo(number).get(1).text()).isEqualTo("Which color? A) Red B) Blue");

        // A free-text poll answer is matched to option Red by the GPT check. The single_choice
        // question is sent with its options listed by number.
        assertThat(replyAndWait(customer, number, "I like the red one")).startsWith("When to call?\n1 - Morning");
        // Reply 2 picks the option at position 2, which is stored as Evening.
        assertThat(replyAndWait(customer, number, "2")).isEqualTo("Your zip code?");
        assertThat(replyAndWait(customer, number, "10001")).isEqualTo("Your age?");
        assertThat(replyAndWait(customer, number, "42")).isEqualTo("Your email?");
        // An invalid answer gets the error message, a blank line, then the same question again,
        // and the conversation does not move on.
        assertThat(replyAndWait(customer, number, "ann at example")).isEqualTo("Sorry, that is not valid.\n\nYour email?");
        assertThat(replyAndWait(customer, number, "ann@example.com")).isEqualTo("Thank you!");

        // The final message can arrive before the state reaches 5, so the state is polled.
        waitFor("conversation completed", () -> conversationState(conversation.conversationId()) == 5);
        JsonNode result = mapper.readTree((String) queryValue("select result::text from conversation where id = ?", conversation.conversationId()));
        // Each result entry is reduced to field=answer. The poll and choice answers are stored as
        // option text, not as typed.
        assertThat(result).extracting(r -> r.get("field_name").asText() + "=" + r.get("answer").asText())
                .containsExactly("color=Red", "time=Evening", "zip=10001", "age=42", "email=ann@example.com");
    }

    @Test
    void answersRefusedTwiceEndTheConversationInError() throws Exception {
        Customer customer = createCustomer(false, "100");
        String number = "15558880002";
        ConversationRef conversation = startConversation(customer, number, POLL);

        // First refusal: the error message is sent with the question repeated, and the state then
        // moves to 3.
        assertThat(replyAndWait(customer, number, "Nothing of these")).isEqualTo("Sorry.\n\nWhich color? A) Red B) Blue");
        waitFor("warning", () -> conversationState(conversation.conversationId()) == 3);
        // The second refusal is sent without waiting for a reply, since only the state change to 7
        // is expected.
        reply(customer, number, "no idea");

        waitFor("error", () -> conversationState(conversation.conversationId()) == 7);
        // Opening message, the question and one error reply; the second refusal sends nothing
        // more.
        assertThat(submitsTo(number)).hasSize(3);
    }

    // A poll answer that names an option's code is taken without GPT, whatever its case.
    @Test
    void aPollAnswerByOptionCodeNeedsNoGpt() throws Exception {
        Customer customer = createCustomer(false, "100");
        String number = "15558880008";
        startConversation(customer, number, POLL);
        // GPT is stopped so that a pass shows the code match needed no GPT call; finally restarts
        // it so later tests have it.
        gpt.stop();
        try {
            assertThat(replyAndWait(customer, number, "B")).isEqualTo("Thanks");
        } finally {
            gpt.start();
        }
    }

    // A JSON null validator or zip country checks nothing beyond a stored zip code, and a JSON null
    // next question of a poll option goes on to the next question.
    @Test
    void nullValidatorZipCountryAndNextQuestionLeaveTheAnswersUnchecked() throws Exception {
        Customer customer = createCustomer(false, "100");
        String number = "15558880007";
        startConversation(customer, number, """
                {"questions": [
                  {"position": 1, "field_name": "color", "question": "Red (A)?", "answer_type": "poll",
                   "options": [{"code": "A", "option": "Red", "next_question": null}]},
                  {"position": 2, "field_name": "name", "question": "Your name?", "answer_type": "text", "validator": null},
                  {"position": 3, "field_name": "zip", "question": "Your zip code?", "answer_type": "zip_code", "zip_country": null}],
                 "final_message": "Thanks", "error_message": "Sorry."}
                """);

        // The poll option whose next_question is null goes on to question 2.
        assertThat(replyAndWait(customer, number, "A")).isEqualTo("Your name?");
        assertThat(replyAndWait(customer, number, "Ann")).isEqualTo("Your zip code?");
        // 10001 is the zip code seeded in referenceData, accepted here with no country given.
        assertThat(replyAndWait(customer, number, "10001")).isEqualTo("Thanks");
    }

    @Test
    void stopInsideTheConversationOptsOutAndStopsTheNumber() throws Exception {
        Customer customer = createCustomer(false, "100");
        String number = "15558880003";
        ConversationRef conversation = startConversation(customer, number, POLL);

        // The padding checks that STOP is recognised after trimming.
        reply(customer, number, " STOP ");

        waitFor("opted out", () -> conversationState(conversation.conversationId()) == 8);
        waitFor("number on the stop list", () -> queryValue("select phone_number from stop_list where customer_id = ?", customer.customerId()) != null);
        // Nothing is sent after STOP, only the two submits from the start.
        assertThat(submitsTo(number)).hasSize(2);
    }

    @Test
    void withSkipEngagementAReplyToTheFirstQuestionStartsTheConversation() throws Exception {
        Customer customer = createCustomer(false, "100");
        String number = "15558880004";
        // skip_engagement makes the campaign's own message the first question, so the subscriber's
        // reply to it is already an answer.
        int campaignId = createCampaign(customer, SIMPLE, "J24 skip", "{\"skip_engagement\": true}");
        execute("update campaign set conversation_template = ? where campaign_id = ?", """
                {"questions": [
                  {"position": 1, "field_name": "age", "question": "Your age?", "answer_type": "number", "min_val": 18, "max_val": 99},
                  {"position": 2, "field_name": "name", "question": "Your name?", "answer_type": "text"}],
                 "final_message": "Thanks", "error_message": "Sorry."}
                """, campaignId);
        // The campaign message text is the first question itself, and it is the number's only
        // submit.
        insertMessage(customer, campaignId, number, "Your age?", "{}");
        control(campaignId, "start", "{}");
        waitFor("first question sent", () -> submitsTo(number).size() == 1);

        assertThat(replyAndWait(customer, number, "42")).isEqualTo("Your name?");

        // The id is looked up only after the second question arrives, once the reply has produced
        // the conversation row.
        int conversationId = ((Number) queryValue("select id from conversation where campaign_id = ?", campaignId)).intValue();
        // Polls with a LIKE on the result text until the answer 42 is stored.
        waitFor("answer stored", () -> queryValue("select result::text from conversation where id = ? and result::text like '%42%'", conversationId) != null);
        // The state is still 0 while the conversation goes on.
        assertThat(conversationState(conversationId)).isZero();
    }

    @Test
    void optInCampaignCompletesOnItsKeywordAndFailsAtOnceOnAnotherAnswer() throws Exception {
        Customer customer = createCustomer(false, "100");
        int campaignId = createCampaign(customer, OPTIN, "J24 opt-in", "{}");
        execute("update campaign set conversation_template = ? where campaign_id = ?", """
                {"questions": [{"position": 1, "field_name": "consent", "question": "Reply YES to confirm", "answer_type": "opt_in", "keywords": ["yes"]}],
                 "final_message": "You are subscribed", "error_message": "Sorry."}
                """, campaignId);
        // subscribe is the keyword each subscriber sends below to enter the opt-in campaign.
        replyAction(campaignId, CHAT, "subscribe", null);
        control(campaignId, "start", "{}");
        // Subscribers are sent in only once the campaign status reaches 2.
        waitFor("opt-in campaign running", () -> campaignStatus(campaignId) == 2);

        for (String number : List.of("15558880005", "15558880006")) {
            // Each subscriber enters by texting subscribe; the opt-in question is its only submit
            // so far.
            smsc.deliverIncoming(customer.connectionId(), number, "15550000000", "subscribe", null, null);
            waitFor("opt-in question sent", () -> submitsTo(number).size() == 1);
        }
        // The keyword matches after trimming and regardless of case: " Yes " is accepted against
        // the stored "yes".
        assertThat(replyAndWait(customer, "15558880005", " Yes ")).isEqualTo("You are subscribed");
        reply(customer, "15558880006", "maybe");

        waitFor("opt-in results", () -> query("select phone_number, verification_result, keyword1, keyword2 from opt_in_log where campaign_id = ? and verification_result <> 0",
                campaignId).size() == 2);
        // Verification result 1 for the accepted keyword and 3 for any other answer. keyword1 is
        // the entry word and keyword2 is the reply with its padding trimmed.
        assertThat(query("select phone_number, verification_result, keyword1, keyword2 from opt_in_log where campaign_id = ? and verification_result <> 0 order by phone_number", campaignId))
                .containsExactly(List.of("15558880005", 1, "subscribe", "Yes"), List.of("15558880006", 3, "subscribe", "maybe"));
        // A wrong opt-in answer fails at once, with no error message or second chance.
        assertThat(submitsTo("15558880006")).hasSize(1);
    }
}
