package upm.smsplatform.mobius.tests;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;

import upm.smsplatform.mobius.stubs.SmscStandIn;

/**
 * Campaign runs driven through the control API, with the SMSC stand-in taking the messages.
 */
class CampaignJobsTest extends MobiusTestBase {
    /**
     * Campaign type codes passed to createCampaign as its second argument.
     */
    static final int SIMPLE = 0;
    static final int API_TEMPLATE = 1;
    static final int API_INSTANCE = 2;
    static final int RESPONDER = 3;
    static final int DRIP = 6;

    // A schedule window of every day that is closed now: the hour two hours from now, in UTC.
    static String closedWindow() {
        // Gives "*HHHH" with the UTC hour two hours ahead as both start and end, e.g. at 13:40 UTC
        // "*1515", and at 22:40 UTC (22 + 2) % 24 gives "*0000".
        return String.format("*%02d%02d", (java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour() + 2) % 24,
                (java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour() + 2) % 24);
    }

    /**
     * Sends the start command as the customer's web user and returns the reply JSON, which carries
     * error_code and campaign_run_id.
     */
    JsonNode start(Customer customer, int campaignId) throws Exception {
        return control(campaignId, "start", "{\"web_user_id\": " + customer.webUserId() + "}");
    }

    List<SmscStandIn.ReceivedSubmit> submitsOf(int campaignId) {
        // Keeps only the submits tagged with this campaign; the null check is needed because
        // comparing a boxed id with == against an int unboxes it and would throw on null.
        return smsc.getSubmits().stream().filter(s -> s.mobiusCampaignId() != null && s.mobiusCampaignId() == campaignId).toList();
    }

    @Test
    void startSendsEveryMessageThenCompletesTheRunWithItsProgressAndCharges() throws Exception {
        // The balance starts at 100: three messages billed at 0.01 each make 0.03, which leaves
        // the 99.97 checked below.
        Customer customer = createCustomer(false, "100");
        int campaignId = createCampaign(customer, SIMPLE, "J1", "{}");
        for (String name : List.of("Ann", "Bob", "Eve")) {
            // Builds a distinct number per name from its length and text, e.g. "1555123" + 3 +
            // "Ann" gives "15551233Ann".
            insertMessage(customer, campaignId, "1555123" + name.length() + name, "Hello [first_name]", "{\"first_name\": \"" + name + "\"}");
        }

        JsonNode reply = control(campaignId, "start", "{\"web_user_id\": " + customer.webUserId() + "}");

        assertThat(reply.get("error_code").asText()).isEqualTo("OK");
        int runId = reply.get("campaign_run_id").asInt();
        // stop_ts being set marks the run's end; only after that is the campaign status expected
        // to be 5.
        waitFor("run stopped", () -> queryValue("select stop_ts from campaign_run where campaign_run_id = ?", runId) != null);
        assertThat(campaignStatus(campaignId)).isEqualTo(5);
        assertThat(submitsOf(campaignId)).extracting(SmscStandIn.ReceivedSubmit::text)
                .containsExactlyInAnyOrder("Hello Ann", "Hello Bob", "Hello Eve");
        // Status 1 or 102 is accepted, so the count holds whether or not a message's delivery
        // receipt has been handled yet (102 is the delivered state in the receipts test).
        assertThat(query("select message_status, message_text from message where campaign_id = ? and message_status in (1, 102)", campaignId)).hasSize(3);
        assertThat((BigDecimal) queryValue("select billed_amount_platform from campaign_run where campaign_run_id = ?", runId))
                .isEqualByComparingTo("0.03");
        assertThat((BigDecimal) queryValue("select posted_balance from bill_account where account_id = ?", customer.accountId()))
                .isEqualByComparingTo("99.97");
        // Nothing may stay on hold once the run has completed and been charged.
        assertThat((BigDecimal) queryValue("select hold_amount from bill_account where account_id = ?", customer.accountId()))
                .isEqualByComparingTo("0");
    }

    // A DRIP run sends its template to each contact of its phone book once: to the contacts there at
    // the start, then to those added later, but not to a contact its messages already went to.
    @Test
    void aDripRunSendsItsTemplateOnceToEachContactOfItsPhonebook() throws Exception {
        Customer customer = createCustomer(false, "100");
        // Creates the phone book through the HTTP API helper of the phone book tests, then adds
        // Ann and Cy to it.
        int phonebookId = HttpApiPhonebookTest.createPhonebook(customer, "J1 drip");
        // Each string completes the body after "phone_number": , e.g. {"phone_number":
        // "15552010001", "first_name": "Ann"}.
        for (String contact : List.of("\"15552010001\", \"first_name\": \"Ann\"", "\"15552010002\", \"first_name\": \"Cy\"")) {
            api(customer, "POST", "/api/v1/phonebook/contact/create/" + phonebookId, "application/json", "{\"phone_number\": " + contact + "}");
        }
        int campaignId = createCampaign(customer, DRIP, "J1 drip", "{}");
        // Points the campaign at the phone book and gives it one template, id 3, whose
        // [first_name] is filled from the contact.
        execute("update campaign set address_book_id = ?, message_templates = '[{\"id\": 3, \"text\": \"Hi [first_name]\"}]' where campaign_id = ?",
                phonebookId, campaignId);
        // Inserts an earlier message to Cy, then marks it status 1 and ties it to Cy's contact
        // row, so the run treats Cy as already sent to and skips him.
        String earlier = insertMessage(customer, campaignId, "15552010002", "Hi Cy", null);
        execute("update message set message_status = 1, address_id = (select contact_id from contact where phone_number = '15552010002') where message_id = ?", earlier);

        start(customer, campaignId);
        // At the start only Ann is due, so exactly one submit shows up.
        waitFor("sent to Ann", () -> submitsOf(campaignId).size() == 1);
        // Bob is added while the run is going; the second wait passes only if the running DRIP run
        // picks up new contacts.
        api(customer, "POST", "/api/v1/phonebook/contact/create/" + phonebookId, "application/json", "{\"phone_number\": \"15552010003\", \"first_name\": \"Bob\"}");

        waitFor("sent to Bob", () -> submitsOf(campaignId).size() == 2);
        // containsExactly also fixes the order: Ann's message goes before Bob's.
        assertThat(submitsOf(campaignId)).extracting(SmscStandIn.ReceivedSubmit::text).containsExactly("Hi Ann", "Hi Bob");
        // Leaves out the pre-inserted message and checks that both new messages record template 3.
        assertThat(query("select template_id from message where campaign_id = ? and message_id <> ?", campaignId, earlier))
                .containsExactly(List.of(3), List.of(3));
        // A DRIP run stays running after sending, so the test stops it itself.
        assertThat(campaignStatus(campaignId)).isEqualTo(2);
        control(campaignId, "stop", "{}");
    }

    @Test
    void stopEndsARunningCampaignAndReportsOneThatIsNotRunning() throws Exception {
        Customer customer = createCustomer(false, "100");
        // A RESPONDER run stays running without any messages, which gives a run that can be
        // stopped on demand.
        int campaignId = createCampaign(customer, RESPONDER, "J2", "{}");
        int runId = start(customer, campaignId).get("campaign_run_id").asInt();
        waitFor("running", () -> campaignStatus(campaignId) == 2);

        JsonNode stopped = control(campaignId, "stop", "{}");

        assertThat(stopped.get("error_code").asText()).isEqualTo("OK");
        waitFor("run stopped", () -> queryValue("select stop_ts from campaign_run where campaign_run_id = ?", runId) != null);
        assertThat(campaignStatus(campaignId)).isEqualTo(0);
        // A second stop on the now stopped campaign answers CAMPAIGN_NOT_RUNNING instead of OK.
        assertThat(control(campaignId, "stop", "{}").get("error_code").asText()).isEqualTo("CAMPAIGN_NOT_RUNNING");
    }

    @Test
    void updateParamsMakesTheRunningExecutorTakeTheNewSchedule() throws Exception {
        Customer customer = createCustomer(false, "100");
        int campaignId = createCampaign(customer, RESPONDER, "J3", "{}");
        start(customer, campaignId);
        waitFor("running", () -> campaignStatus(campaignId) == 2);

        // The closed schedule is written straight to the database; the running executor only takes
        // it up after update_params and then moves to status 3.
        execute("update campaign set schedule_enabled = true, schedule_tz = 'UTC', schedule_times = ? where campaign_id = ?", closedWindow(), campaignId);
        assertThat(control(campaignId, "update_params", "{}").get("error_code").asText()).isEqualTo("OK");

        waitFor("scheduled", () -> campaignStatus(campaignId) == 3);
        control(campaignId, "stop", "{}");
    }

    @Test
    void archiveApiCampaignArchivesTheTemplateWithItsInstancesAndRefusesOtherCampaigns() throws Exception {
        Customer customer = createCustomer(false, "100");
        // The template and the instance share the name "Promo #J4", and related_campaign_id ties
        // the instance to its template.
        int templateId = createCampaign(customer, API_TEMPLATE, "Promo #J4", "{}");
        int instanceId = createCampaign(customer, API_INSTANCE, "Promo #J4", "{}");
        execute("update campaign set related_campaign_id = ? where campaign_id = ?", templateId, instanceId);
        int simpleId = createCampaign(customer, SIMPLE, "J4", "{}");

        assertThat(control(templateId, "archive-api-campaign", "{}").get("error_code").asText()).isEqualTo("OK");
        assertThat(campaignStatus(templateId)).isEqualTo(6);
        assertThat(campaignStatus(instanceId)).isEqualTo(6);
        // A SIMPLE campaign is refused with ERROR and keeps its status 0.
        assertThat(control(simpleId, "archive-api-campaign", "{}").get("error_code").asText()).isEqualTo("ERROR");
        assertThat(campaignStatus(simpleId)).isEqualTo(0);
    }

    @Test
    void receiptsSetTheMessageStateBillOnDeliveryAndReachTheDeliveryCallback() throws Exception {
        Customer customer = createCustomer(true, "100");
        int campaignId = createCampaign(customer, SIMPLE, "J22", "{}");
        String messageId = insertMessage(customer, campaignId, "15552220001", "Receipt", null);

        start(customer, campaignId);

        // Polls until the receipt has set the message to 102; delivery_status 2 and a 0.01 charge
        // are checked on the same row.
        waitFor("delivered", () -> Integer.valueOf(102).equals(queryValue("select message_status from message where message_id = ?", messageId)));
        assertThat(query("select delivery_status, delivery_ts is not null, billed_amount from message where message_id = ?", messageId).get(0))
                .containsExactly(2, true, new BigDecimal("0.01"));
        // Callbacks arrive asynchronously, so the test waits for the DELIVERED one; a SENT
        // callback must also have been posted.
        waitFor("delivery callback", () -> callbacksOf(customer, "delivery").stream()
                .anyMatch(c -> c.body().get("status").asText().equals("DELIVERED")));
        JsonNode delivered = callbacksOf(customer, "delivery").stream().filter(c -> c.body().get("status").asText().equals("DELIVERED"))
                .findFirst().get().body();
        assertThat(delivered.get("message_id").asText()).isEqualTo(messageId);
        assertThat(delivered.get("status_code").asInt()).isEqualTo(102);
        assertThat(delivered.get("to").asText()).isEqualTo("15552220001");
        assertThat(callbacksOf(customer, "delivery")).anyMatch(c -> c.body().get("status").asText().equals("SENT"));
        // The charge is posted on delivery, so the balance reaches 100 − 0.01 = 99.99 some time
        // after the receipt.
        waitFor("charged on delivery", () -> ((BigDecimal) queryValue("select posted_balance from bill_account where account_id = ?",
                customer.accountId())).compareTo(new BigDecimal("99.99")) == 0);

        // A failed receipt ends the message without charge.
        int failedId = createCampaign(customer, SIMPLE, "J22 failed", "{}");
        String lostId = insertMessage(customer, failedId, "15552220002", "Lost", null);
        smsc.setReceiptState(5);
        try {
            start(customer, failedId);
            waitFor("undeliverable", () -> Integer.valueOf(105).equals(queryValue("select message_status from message where message_id = ?", lostId)));
        } finally {
            smsc.setReceiptState(2);
        }
        // The undeliverable message gets no billed amount, and the balance stays at 99.99.
        assertThat(queryValue("select billed_amount from message where message_id = ?", lostId)).isNull();
        assertThat((BigDecimal) queryValue("select posted_balance from bill_account where account_id = ?", customer.accountId()))
                .isEqualByComparingTo("99.99");
    }

    /**
     * Opens a new connection to the local Redis for each message; try-with-resources closes it
     * after the publish.
     */
    static void publish(String channel, String message) {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.publish(channel, message);
        }
    }

    @Test
    void aClickOnTheClickChannelSendsTheImpressionOfTheClickedMessage() throws Exception {
        Customer customer = createCustomer(true, "100");
        int campaignId = createCampaign(customer, RESPONDER, "J26", "{}");
        // Points the campaign's impression_url at the callback server under this customer's id, so
        // callbacksOf(customer, "impression") sees the requests.
        String impressionUrl = "http://127.0.0.1:" + callbacks.getAddress().getPort() + "/" + customer.customerId() + "/impression";
        execute("update campaign set impression_url = ? where campaign_id = ?", impressionUrl, campaignId);
        String messageId = insertMessage(customer, campaignId, "15552260001", "Click [link]", null);
        // The failed receipt ends the message without any impression, which the empty check
        // confirms before the click is published.
        smsc.setReceiptState(5);
        try {
            start(customer, campaignId);
            waitFor("undeliverable", () -> Integer.valueOf(105).equals(queryValue("select message_status from message where message_id = ?", messageId)));
        } finally {
            smsc.setReceiptState(2);
        }
        assertThat(callbacksOf(customer, "impression")).isEmpty();

        // The click event names the campaign, lists the clicked message ids in an array, and adds
        // a weight and a short link domain.
        publish(DATABASE + "-clicks", "{\"campaign_id\": " + campaignId + ", \"message_id\": [\"" + messageId
                + "\"], \"weight\": 1, \"shortlink_domain\": \"d.example\"}");

        // Exactly one impression must come back, and it must be for the clicked message.
        waitFor("impression", () -> callbacksOf(customer, "impression").size() == 1);
        assertThat(callbacksOf(customer, "impression").get(0).body().get("message_id").asText()).isEqualTo(messageId);
        control(campaignId, "stop", "{}");
    }

    @Test
    void heartbeatsSuspendAndResumeTheRunAndDisableAFailingTemplate() throws Exception {
        Customer customer = createCustomer(false, "100");
        int campaignId = createCampaign(customer, RESPONDER, "J27", "{}");
        // Gives the campaign one template with id 7, so the heartbeat can report on it by that id.
        execute("update campaign set message_templates = '[{\"id\": 7, \"text\": \"Hi\"}]' where campaign_id = ?", campaignId);
        start(customer, campaignId);
        waitFor("running", () -> campaignStatus(campaignId) == 2);

        // A pass rate of 10 for the run and for template 7 suspends the run (7) and writes enabled
        // false into that template, which ->> reads back as the text "false".
        publish(DATABASE + "-heartbeat", "{\"campaign_id\": " + campaignId + ", \"pass_rate\": 10, \"templates\": [{\"id\": 7, \"pass_rate\": 10}]}");
        waitFor("suspended", () -> campaignStatus(campaignId) == 7);
        assertThat(queryValue("select message_templates -> 0 ->> 'enabled' from campaign where campaign_id = ?", campaignId)).isEqualTo("false");

        // A pass rate of 90 with no templates listed brings the run back to status 2.
        publish(DATABASE + "-heartbeat", "{\"campaign_id\": " + campaignId + ", \"pass_rate\": 90}");
        waitFor("running again", () -> campaignStatus(campaignId) == 2);
        control(campaignId, "stop", "{}");
    }

    @Test
    void ownAndThirdPartyShortLinksGoIntoTheSentText() throws Exception {
        Customer customer = createCustomer(false, "100");
        // The domain contains the customer id so that each run of the test inserts its own
        // verified domain row.
        String domain = "go" + customer.customerId() + ".example";
        execute("insert into shortlink_domain (customer_id, domain_name, verify_result) values (?, ?, true)", customer.customerId(), domain);
        // Both campaigns share one link at position 1 under placeholder link1; the third-party one
        // also turns on the external shortener with at most two messages per link.
        String links = "\"shortlinks\": [{\"placeholder\": \"link1\", \"position\": 1}], \"shortlink_protocol\": true";
        int ownId = createCampaign(customer, SIMPLE, "J29 own", "{" + links + "}");
        insertMessage(customer, ownId, "15552290001", "Visit [link1] now", null);
        int thirdPartyId = createCampaign(customer, SIMPLE, "J29 third party", "{" + links
                + ", \"third_party_url_shortener_enabled\": true, \"third_party_url_shortener_link_max_messages\": 2}");
        for (int i = 2; i <= 4; i++) {
            // Sends to 15552290002 through 15552290004, each text using the bare [link].
            insertMessage(customer, thirdPartyId, "1555229000" + i, "Visit [link] now", null);
        }

        start(customer, ownId);
        start(customer, thirdPartyId);

        waitFor("all sent", () -> submitsOf(ownId).size() == 1 && submitsOf(thirdPartyId).size() == 3);
        // Captures the link id after the own domain; decoding it in base 62 must find the
        // shortlink row of this campaign at position 1.
        Matcher own = Pattern.compile("Visit https://" + Pattern.quote(domain) + "/(\\w+) now").matcher(submitsOf(ownId).get(0).text());
        assertThat(own.matches()).isTrue();
        assertThat(query("select campaign_id, position from shortlink where link_id = ?", ShortLinkEncoderDecoder.shortLinkDecode(own.group(1))))
                .containsExactly(List.of(ownId, 1));
        Matcher thirdParty = Pattern.compile("Visit https://x\\.co/(\\w+) now").matcher(submitsOf(thirdPartyId).get(0).text());
        assertThat(thirdParty.matches()).isTrue();
        java.net.http.HttpResponse<Void> redirect = http.send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://127.0.0.1:" + shortener.getPort() + "/" + thirdParty.group(1))).build(),
                java.net.http.HttpResponse.BodyHandlers.discarding());
        assertThat(redirect.headers().firstValue("Location").orElseThrow()).startsWith("https://" + domain + "/");
        // A third-party link carries at most two messages.
        assertThat(submitsOf(thirdPartyId).stream().collect(java.util.stream.Collectors.groupingBy(SmscStandIn.ReceivedSubmit::text,
                java.util.stream.Collectors.counting())).values()).containsExactlyInAnyOrder(2L, 1L);
    }

    @Test
    void aRunWaitsOutsideItsScheduleAndInTheQueueUntilASlotFrees() throws Exception {
        Customer customer = createCustomer(false, "100");
        int scheduledId = createCampaign(customer, SIMPLE, "J30 schedule", "{}");
        execute("update campaign set schedule_enabled = true, schedule_tz = 'UTC', schedule_times = ? where campaign_id = ?", closedWindow(), scheduledId);
        insertMessage(customer, scheduledId, "15552300001", "Later", null);
        // Offsetting by the customer id gives each customer its own country id, so the capability
        // row belongs to this test alone.
        int countryId = 1000 + customer.customerId();
        // Allows one running campaign in the country; syncConfig makes the service read the new
        // row before any run starts.
        execute("insert into country_capability (country_id, connection_id, max_number_of_running_campaigns) values (?, null, 1)", countryId);
        configurationService.syncConfig();
        int runningId = createCampaign(customer, RESPONDER, "J30 running", "{}");
        int queuedId = createCampaign(customer, SIMPLE, "J30 queued", "{}");
        execute("update campaign set country_id = ? where campaign_id in (?, ?)", countryId, runningId, queuedId);
        insertMessage(customer, queuedId, "15552300002", "Queued", null);

        start(customer, scheduledId);
        start(customer, runningId);
        waitFor("running", () -> campaignStatus(runningId) == 2);
        // The queued campaign starts only after the responder is running, so the single slot is
        // taken and it goes to status 15.
        start(customer, queuedId);

        waitFor("scheduled", () -> campaignStatus(scheduledId) == 3);
        waitFor("queued", () -> campaignStatus(queuedId) == 15);
        // Stopping the responder frees the slot; the queued run then sends its one message and
        // completes.
        control(runningId, "stop", "{}");
        waitFor("queued run done", () -> campaignStatus(queuedId) == 5);
        assertThat(submitsOf(queuedId)).hasSize(1);
        assertThat(submitsOf(scheduledId)).isEmpty();
        // The scheduled run has sent nothing and is still waiting with status 3.
        assertThat(campaignStatus(scheduledId)).isEqualTo(3);
        control(scheduledId, "stop", "{}");
    }

    // With a time-zone-based schedule a message goes out inside the window of its own zone; one
    // without a zone waits for the schedule's zone, and the run waits SCHEDULED while no zone is open.
    @Test
    void aTimeZoneScheduleSendsEachMessageInTheWindowOfItsZone() throws Exception {
        Customer customer = createCustomer(false, "100");
        int campaignId = createCampaign(customer, SIMPLE, "J30 time zones", "{\"timezone_based_schedule\": true}");
        execute("update campaign set schedule_enabled = true, schedule_tz = 'UTC', schedule_times = ? where campaign_id = ?", closedWindow(), campaignId);
        // This message has no zone, so it waits for the UTC window, which is closed.
        insertMessage(customer, campaignId, "15552300003", "No zone", null);

        start(customer, campaignId);
        waitFor("scheduled", () -> campaignStatus(campaignId) == 3);
        // The window's hour is the current hour at +02:00, e.g. at 10:30 UTC the window is "*1212"
        // and it is 12:30 there, so this message can go out.
        insertMessage(customer, campaignId, "15552300004", "Open zone", "{\"tz\": \"+02:00\"}");

        waitFor("sent in its zone", () -> submitsOf(campaignId).size() == 1);
        // Only the message of the open zone has been sent.
        assertThat(submitsOf(campaignId).get(0).text()).isEqualTo("Open zone");
        control(campaignId, "stop", "{}");
    }

    @Test
    void aRunOfACountryWithoutCapabilityStopsAndTheOthersRun() throws Exception {
        Customer customer = createCustomer(false, "100");
        int uncoveredId = createCampaign(customer, SIMPLE, "No capability", "{}");
        // Country 2000 plus the customer id has no capability row, so this run should stop.
        execute("update campaign set country_id = ? where campaign_id = ?", 2000 + customer.customerId(), uncoveredId);
        insertMessage(customer, uncoveredId, "15552300005", "Uncovered", null);
        int campaignId = createCampaign(customer, SIMPLE, "Capability", "{}");
        insertMessage(customer, campaignId, "15552300006", "Covered", null);
        // A running responder whose capability is deleted holds up no other run.
        int responderCountryId = 3000 + customer.customerId();
        // Gives the responder a capability, starts it, then deletes the row, syncs the config and
        // sends update_params so the running responder sees the change.
        execute("insert into country_capability (country_id, connection_id, max_number_of_running_campaigns) values (?, null, 1)", responderCountryId);
        configurationService.syncConfig();
        int responderId = createCampaign(customer, RESPONDER, "Capability deleted", "{}");
        execute("update campaign set country_id = ? where campaign_id = ?", responderCountryId, responderId);
        start(customer, responderId);
        waitFor("responder running", () -> campaignStatus(responderId) == 2);
        execute("delete from country_capability where country_id = ?", responderCountryId);
        configurationService.syncConfig();
        control(responderId, "update_params", "{}");

        start(customer, uncoveredId);
        start(customer, campaignId);

        waitFor("completed", () -> campaignStatus(campaignId) == 5);
        // The uncovered campaign ends stopped with status 0 and the text "No country capability",
        // and sends nothing.
        waitFor("stopped", () -> query("select campaign_status, campaign_status_string from campaign where campaign_id = ?", uncoveredId)
                .equals(List.of(List.of(0, "No country capability"))));
        assertThat(submitsOf(uncoveredId)).isEmpty();
        control(responderId, "stop", "{}");
    }

    @Test
    void configSyncPicksUpAChangedAccount() throws Exception {
        Customer customer = createCustomer(false, "100");
        // Appending "2" moves delivery callbacks to the "delivery2" path; the wait relies on the
        // configuration service picking up the change without syncConfig being called.
        execute("update account set callback_url_delivery = callback_url_delivery || '2' where customer_id = ?", customer.customerId());
        int campaignId = createCampaign(customer, SIMPLE, "J31", "{}");
        insertMessage(customer, campaignId, "15552310001", "Synced", null);
        waitFor("account synced", () -> configurationService.getAccountSettings(customer.customerId()).getCallbackUrlDelivery().endsWith("2"));

        start(customer, campaignId);

        waitFor("callback at the new address", () -> callbacksOf(customer, "delivery2").stream()
                .anyMatch(c -> c.body().get("status").asText().equals("DELIVERED")));
        // The old path must get no callbacks once the new address is in effect.
        assertThat(callbacksOf(customer, "delivery")).isEmpty();
    }

    @Test
    void controlApiErrorsBecomeSystemError() throws Exception {
        // A non-numeric campaign id gives 404 with a JSON body whose error_code is SYSTEM_ERROR.
        java.net.http.HttpResponse<String> notFound = http.send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://127.0.0.1:" + port + "/control/campaign/abc/start"))
                .header("Content-Type", "application/json").POST(java.net.http.HttpRequest.BodyPublishers.ofString("{}")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        assertThat(notFound.statusCode()).isEqualTo(404);
        assertThat(mapper.readTree(notFound.body()).get("error_code").asText()).isEqualTo("SYSTEM_ERROR");

        // A send-conversation-message request with no body fails inside the handler, giving 500
        // with SYSTEM_ERROR.
        java.net.http.HttpResponse<String> failed = http.send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://127.0.0.1:" + port + "/control/campaign/1/send-conversation-message"))
                .header("Content-Type", "application/json").POST(java.net.http.HttpRequest.BodyPublishers.noBody()).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        assertThat(failed.statusCode()).isEqualTo(500);
        assertThat(mapper.readTree(failed.body()).get("error_code").asText()).isEqualTo("SYSTEM_ERROR");
    }

    @Test
    void aRunWithoutMoneyWaitsSuspendedAndSendsNothing() throws Exception {
        // The balance starts at 0, so the run cannot pay for its message.
        Customer customer = createCustomer(false, "0");
        int campaignId = createCampaign(customer, SIMPLE, "Low balance", "{}");
        insertMessage(customer, campaignId, "15552400001", "No money", null);

        start(customer, campaignId);

        // The run waits suspended with status text "Low balance" and sends nothing until it is
        // stopped.
        waitFor("suspended", () -> campaignStatus(campaignId) == 7);
        assertThat(queryValue("select campaign_status_string from campaign where campaign_id = ?", campaignId)).isEqualTo("Low balance");
        assertThat(submitsOf(campaignId)).isEmpty();
        control(campaignId, "stop", "{}");
    }

    @Test
    void aCampaignOnAStoppedConnectionStopsWithNoRoute() throws Exception {
        Customer customer = createCustomer(false, "100");
        execute("update sms_master.customer_conn set enabled = false where id = ?", customer.connectionId());
        waitFor("connection closed", () -> !smsc.isBound(customer.connectionId()));
        int campaignId = createCampaign(customer, SIMPLE, "No route", "{}");
        insertMessage(customer, campaignId, "15552400002", "Nowhere", null);

        // Start still answers OK but returns no run id, and the campaign is left stopped with the
        // text "No route".
        JsonNode reply = start(customer, campaignId);

        assertThat(reply.get("error_code").asText()).isEqualTo("OK");
        assertThat(reply.path("campaign_run_id").isNull() || reply.path("campaign_run_id").isMissingNode()).as(reply.toString()).isTrue();
        assertThat(query("select campaign_status, campaign_status_string from campaign where campaign_id = ?", campaignId))
                .containsExactly(List.of(0, "No route"));
    }
}
