/*
 * Drives the HTTP API under /api/v1 from end to end against a running server, then checks the
 * replies, the database rows and the short messages the SMSC stub records. Each test builds its
 * own customer and campaign rows through the base class helpers and calls the API with that
 * customer's credentials. Sending tests poll with waitFor because messages reach the SMSC after
 * the HTTP reply has returned. They find their submits by matching the returned message id inside
 * the mobius_message_id TLV. The tests after the Errors marker show which status code and text
 * each bad request gets.
 */
package upm.smsplatform.mobius.tests;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import upm.smsplatform.mobius.stubs.SmscStandIn;

/**
 * The HTTP API under /api/v1 for account, countries, routes, API campaigns and sending, called as
 * a web user calls it, with the messages reaching the SMSC stand-in; then the error replies they
 * rest on.
 */
class HttpApiTest extends MobiusTestBase {
    /**
     * Values of campaign.type used by these tests. A campaign created through POST
     * /api/v1/campaign is expected to carry API_TEMPLATE in its type column, and the campaign list
     * keeps only API_TEMPLATE rows.
     */
    static final int SIMPLE = 0;
    static final int API_TEMPLATE = 1;

    // The mobius_message_id TLV carries the message id inside a JSON object.
    static List<SmscStandIn.ReceivedSubmit> submitsOf(String messageId) {
        // The quotes around the id make the match exact, so an id contained in a longer id does
        // not match that longer id's TLV. Submits without the TLV are dropped before contains is
        // called, so a null never reaches contains.
        return smsc.getSubmits().stream().filter(s -> s.mobiusMessageId() != null && s.mobiusMessageId().contains("\"" + messageId + "\"")).toList();
    }

    // The replies to a send to several numbers come in no fixed order.
    static String messageIdTo(JsonNode replies, String to) {
        // findParents collects every object node that holds a "to" field, wherever it sits in the
        // reply. The message_id comes from the first one whose "to" equals the number. orElseThrow
        // fails the test when no reply names that number.
        return replies.findParents("to").stream().filter(r -> r.get("to").asText().equals(to)).findFirst().orElseThrow().get("message_id").asText();
    }

    /**
     * Sends a GET to the local server with exactly the given Authorization header, or with none
     * when authorization is null, so the credential tests control the header themselves.
     */
    HttpResponse<String> apiWithAuthorization(String authorization, String path) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        return http.send(builder.GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The expected available amount is the posted balance plus the credit limit minus the hold:
     * 100 + 20 - 5 = 115.
     */
    @Test
    void balanceShowsTheAccountMoneyLessItsHold() throws Exception {
        Customer customer = createWebCustomer("100");
        execute("update bill_account set credit_limit = 20, hold_amount = 5 where account_id = ?", customer.accountId());

        HttpResponse<String> response = api(customer, "GET", "/api/v1/account/balance", null, null);

        assertThat(response.statusCode()).isEqualTo(200);
        JsonNode balance = mapper.readTree(response.body());
        assertThat(balance.get("currency").asText()).isEqualTo("USD");
        assertThat(balance.get("posted_balance").asDouble()).isEqualTo(100.0);
        assertThat(balance.get("available").asDouble()).isEqualTo(115.0);
        // An account without bonuses shows none.
        assertThat(balance.path("bonuses").isEmpty()).isTrue();
    }

    /**
     * Only the first customer's connection gets a capability row for the new country, so only its
     * list may show CA. US appears in both lists without being inserted here.
     */
    @Test
    void countryListHoldsCountryWideCapabilitiesAndThoseOfTheCustomersOwnConnections() throws Exception {
        Customer customer = createCustomer(false, "100");
        Customer other = createWebCustomer("100");
        // Adding 1000 to the customer id gives this customer its own country id, so the insert
        // does not clash with countries inserted for other customers.
        int countryId = 1000 + customer.customerId();
        execute("insert into sms_master.country (country_id, country_name, country_iso2, country_code) values (?, 'Canada', 'CA', '1')", countryId);
        execute("insert into country_capability (country_id, connection_id, max_number_of_running_campaigns, max_attachment_size) values (?, ?, 10, 1000)",
                countryId, customer.connectionId());

        JsonNode countries = mapper.readTree(api(customer, "GET", "/api/v1/country/list", null, null).body());
        JsonNode othersCountries = mapper.readTree(api(other, "GET", "/api/v1/country/list", null, null).body());

        assertThat(countries.findValuesAsText("country_iso_code")).contains("US", "CA");
        assertThat(othersCountries.findValuesAsText("country_iso_code")).contains("US").doesNotContain("CA");
    }

    @Test
    void routeListNamesTheCustomersConnectionByItsRatePlan() throws Exception {
        Customer customer = createCustomer(false, "100");
        // The customer id doubles as the rate plan id, which keeps the plan row distinct for each
        // customer.
        execute("insert into customer_rate_plan (rate_plan_id, rate_plan_name) values (?, 'Gold')", customer.customerId());
        execute("update sms_master.customer_conn set rate_plan_id = ? where id = ?", customer.customerId(), customer.connectionId());

        JsonNode routes = mapper.readTree(api(customer, "GET", "/api/v1/route/list", null, null).body());

        assertThat(routes).hasSize(1);
        assertThat(routes.get(0).get("id").asInt()).isEqualTo(customer.connectionId());
        // The expected route name is "DEFAULT", a space, then the name of the rate plan attached
        // to the connection just above.
        assertThat(routes.get(0).get("name").asText()).isEqualTo("DEFAULT Gold");
    }

    @Test
    void campaignIsCreatedAsAnApiTemplateWithItsAttachment() throws Exception {
        Customer customer = createCustomer(false, "100");
        String attachmentId = "image-" + customer.customerId();
        execute("insert into attachment (attachment_id, customer_id, attachment_name) values (?, ?, 'logo.jpg')", attachmentId, customer.customerId());
        // Both the attachment row and a three-byte file, named by the attachment id in
        // storeFolder, exist before the campaign request refers to them.
        Files.write(storeFolder.resolve(attachmentId), new byte[] {1, 2, 3});

        HttpResponse<String> response = api(customer, "POST", "/api/v1/campaign", "application/json",
                "{\"name\": \"Spring\", \"product_type\": \"promo\", \"country_id\": " + COUNTRY_ID + ", \"src_address\": \"15550001111\", "
                        + "\"route_id\": " + customer.connectionId() + ", \"attachment_id\": \"" + attachmentId + "\"}");

        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        JsonNode campaign = mapper.readTree(response.body());
        // The reply name is the given name followed by " #" and the product type, so "Spring" with
        // "promo" gives "Spring #promo".
        assertThat(campaign.get("name").asText()).isEqualTo("Spring #promo");
        assertThat(campaign.get("product_type").asText()).isEqualTo("promo");
        assertThat(campaign.get("attachment_id").asText()).isEqualTo(attachmentId);
        // The stored row must be an API template with status 0 that carries the sender, route and
        // attachment given in the request.
        assertThat(query("select type, campaign_status, customer_id, src_address, connection_id, attachment_id from campaign where campaign_id = ?",
                campaign.get("id").asInt()))
                .containsExactly(List.of(API_TEMPLATE, 0, customer.customerId(), "15550001111", customer.connectionId(), attachmentId));
        // A percent sign in the name is kept as it is.
        HttpResponse<String> percent = api(customer, "POST", "/api/v1/campaign", "application/json",
                "{\"name\": \"50% off\", \"product_type\": \"sale\", \"country_id\": " + COUNTRY_ID + ", \"route_id\": " + customer.connectionId() + "}");
        assertThat(percent.statusCode()).as(percent.body()).isEqualTo(200);
        assertThat(mapper.readTree(percent.body()).get("name").asText()).isEqualTo("50% off #sale");
    }

    @Test
    void campaignListShowsOnlyTheCustomersApiTemplatesThatAreNotArchived() throws Exception {
        Customer customer = createCustomer(false, "100");
        int template = createCampaign(customer, API_TEMPLATE, "Daily #news", "{}");
        createCampaign(customer, SIMPLE, "Plain", "{}");
        int archived = createCampaign(customer, API_TEMPLATE, "Old #news", "{}");
        // Status 6 marks the third campaign as archived. Of the three campaigns, only the first is
        // both an API template and not archived, so it is the only one expected in the list.
        execute("update campaign set campaign_status = 6 where campaign_id = ?", archived);

        JsonNode campaigns = mapper.readTree(api(customer, "GET", "/api/v1/campaign/list", null, null).body());

        assertThat(campaigns).hasSize(1);
        assertThat(campaigns.get(0).get("id").asInt()).isEqualTo(template);
        // The product type is read back from the text after "#" in the name, so "Daily #news"
        // gives "news".
        assertThat(campaigns.get(0).get("product_type").asText()).isEqualTo("news");
        assertThat(campaigns.get(0).get("route_id").asInt()).isEqualTo(customer.connectionId());
    }

    @Test
    void archivingATemplateArchivesItAndTheApiCampaignsMadeFromIt() throws Exception {
        Customer customer = createCustomer(false, "100");
        int template = createCampaign(customer, API_TEMPLATE, "Alerts #arch", "{}");
        JsonNode sent = mapper.readTree(api(customer, "POST", "/api/v1/sms/text", "application/json",
                "{\"to\": \"15551110001\", \"text\": \"Before archive\", \"product_type\": \"arch\"}").body());
        // Characters 1 to 9 of the message id are parsed as the id of the API campaign the send
        // created. An id shaped like M000000999-000000000001 yields 999.
        int instance = Integer.parseInt(sent.get("message_id").asText().substring(1, 10));
        // Another customer's user cannot archive it.
        HttpResponse<String> foreign = api(createWebCustomer("100"), "POST", "/api/v1/campaign/archive/" + template, null, null);
        // A user of another customer gets 400, and the template's status stays 0.
        assertThat(foreign.statusCode()).isEqualTo(400);
        assertThat(campaignStatus(template)).isZero();

        HttpResponse<String> response = api(customer, "POST", "/api/v1/campaign/archive/" + template, null, null);

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(mapper.readTree(response.body()).get("success").asBoolean()).isTrue();
        assertThat(campaignStatus(template)).isEqualTo(6);
        // The API campaign's status is polled rather than checked once, because archiving the
        // campaigns made from the template may finish after the reply.
        waitFor("API campaign archived", () -> campaignStatus(instance) == 6);
        // Once its only template is archived, a send for product type arch gets 400.
        assertThat(api(customer, "POST", "/api/v1/sms/text", "application/json",
                "{\"to\": \"15551110001\", \"text\": \"After archive\", \"product_type\": \"arch\"}").statusCode()).isEqualTo(400);
    }

    @Test
    void smsTextReachesTheSmscThroughAnApiCampaignMadeFromTheTemplateOfItsProductType() throws Exception {
        Customer customer = createCustomer(false, "100");
        int template = createCampaign(customer, API_TEMPLATE, "Codes #otp", "{}");

        HttpResponse<String> response = api(customer, "POST", "/api/v1/sms/text", "application/json",
                "{\"to\": \"+15551230001\", \"text\": \"Your code is 1234\", \"product_type\": \"otp\", \"customer_transaction_id\": \"t-1\", "
                        + "\"timezone\": \"Eastern Time\"}");

        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        JsonNode reply = mapper.readTree(response.body());
        assertThat(reply.get("submit_status").asText()).isEqualTo("OK");
        // The leading plus sign of the number is dropped in the reply.
        assertThat(reply.get("to").asText()).isEqualTo("15551230001");
        assertThat(reply.get("from").asText()).isEqualTo("15550000000");
        String messageId = reply.get("message_id").asText();
        // The submit is awaited because it reaches the SMSC only after the HTTP reply has
        // returned.
        waitFor("message at the SMSC", () -> !submitsOf(messageId).isEmpty());
        SmscStandIn.ReceivedSubmit submit = submitsOf(messageId).get(0);
        assertThat(submit.text()).isEqualTo("Your code is 1234");
        assertThat(submit.destination()).isEqualTo("15551230001");
        // The submit carries the customer's connection id, and its campaign id is used below to
        // read the campaign row. That row must be of type 2 and linked to the template through
        // related_campaign_id.
        assertThat(submit.connectionId()).isEqualTo(customer.connectionId());
        // The display name of the time zone is taken as the region it names.
        assertThat(query("select type, related_campaign_id, schedule_tz from campaign where campaign_id = ?", submit.mobiusCampaignId()))
                .containsExactly(List.of(2, template, "US/Eastern"));
        // The customer_transaction_id from the request is stored on the message row under the id
        // that was returned.
        assertThat(queryValue("select customer_transaction_id from message where message_id = ?", messageId)).isEqualTo("t-1");

        // A template's rotation expressions are expanded before sending.
        String templated = mapper.readTree(api(customer, "POST", "/api/v1/sms/text", "application/json",
                "{\"to\": \"15551230002\", \"text\": \"Code {d4}\", \"product_type\": \"otp\", \"template\": true}").body()).get("message_id").asText();
        waitFor("templated message at the SMSC", () -> !submitsOf(templated).isEmpty());
        // The {d4} expression in the text reaches the SMSC replaced by four digits, as the regular
        // expression checks.
        assertThat(submitsOf(templated).get(0).text()).matches("Code \\d{4}");
    }

    @Test
    void optOutMessageReachesAStopListedNumberThatAnInfiniteCampaignMessageDoesNotReach() throws Exception {
        Customer customer = createCustomer(false, "100");
        createCampaign(customer, API_TEMPLATE, "Service #svc", "{}");
        execute("insert into stop_list (stop_log_ts, customer_id, country_id, phone_number) values (now(), ?, ?, '15557770001')",
                customer.customerId(), COUNTRY_ID);
        // The shared form body ends with message_text=, so each request appends its own text. The
        // plus signs there are form-encoded spaces, which is why the opt-out text arrives with
        // spaces.
        String form = "phone_number=15557770001&product_type=svc&message_text=";

        JsonNode regular = mapper.readTree(api(customer, "POST", "/api/v1/campaign/infinite", "application/x-www-form-urlencoded", form + "Regular").body());
        JsonNode optOut = mapper.readTree(api(customer, "POST", "/api/v1/campaign/infinite/optout", "application/x-www-form-urlencoded", form + "You+are+unsubscribed").body());

        String optOutId = optOut.get("message_id").asText();
        waitFor("opt-out message at the SMSC", () -> !submitsOf(optOutId).isEmpty());
        assertThat(submitsOf(optOutId).get(0).text()).isEqualTo("You are unsubscribed");
        String regularId = regular.get("message_id").asText();
        // The status is compared through Integer.valueOf(3).equals, so a null from queryValue
        // before the row exists keeps the wait going instead of throwing. Status 3 is the value
        // this test waits for as the stopped state.
        waitFor("regular message stopped", () -> Integer.valueOf(3).equals(queryValue("select message_status from message where message_id = ?", regularId)));
        // Once stopped, the regular message to the stop-listed number must have no submit at the
        // SMSC.
        assertThat(submitsOf(regularId)).isEmpty();
    }

    @Test
    void statusesOfSentMessagesAreReadOneByOneAndInBulk() throws Exception {
        Customer customer = createCustomer(false, "100");
        createCampaign(customer, API_TEMPLATE, "Notes #note", "{}");
        // A JSON array in "to" yields one reply per number, and messageIdTo picks them out because
        // their order is not fixed.
        JsonNode sent = mapper.readTree(api(customer, "POST", "/api/v1/campaign/infinite", "application/json",
                "{\"to\": [\"15552220001\", \"15552220002\"], \"text\": \"Note\", \"product_type\": \"note\"}").body());
        String first = messageIdTo(sent, "15552220001");
        String second = messageIdTo(sent, "15552220002");
        // queryValue returns an Object, so count(*) is read through Number. Both ids must reach
        // delivery_status 2, which this test treats as delivered, before any status is read.
        waitFor("both delivered", () -> ((Number) queryValue("select count(*) from message where message_id in (?, ?) and delivery_status = 2", first, second)).intValue() == 2);

        JsonNode single = mapper.readTree(api(customer, "GET", "/api/v1/sms/" + first, null, null).body());
        JsonNode infinite = mapper.readTree(api(customer, "GET", "/api/v1/campaign/infinite/" + first, null, null).body());
        JsonNode infiniteStatus = mapper.readTree(api(customer, "GET", "/api/v1/campaign/infinite/status/" + second, null, null).body());
        JsonNode bulk = mapper.readTree(api(customer, "POST", "/api/v1/sms/status", "application/json", "[\"" + first + "\", \"" + second + "\"]").body());
        JsonNode infiniteBulk = mapper.readTree(api(customer, "POST", "/api/v1/campaign/infinite/status", "application/json", "[\"" + second + "\"]").body());

        assertThat(single.get("message_id").asText()).isEqualTo(first);
        assertThat(single.get("to").asText()).isEqualTo("15552220001");
        assertThat(single.get("delivery_status").asText()).isEqualTo("DELIVERED");
        // The single status reply reports a cost of 0.01 for the delivered message.
        assertThat(single.get("cost").asDouble()).isEqualTo(0.01);
        assertThat(infinite.get("message_id").asText()).isEqualTo(first);
        assertThat(infiniteStatus.get("to").asText()).isEqualTo("15552220002");
        assertThat(bulk.findValuesAsText("message_id")).containsExactlyInAnyOrder(first, second);
        assertThat(infiniteBulk.get("message_id").asText()).isEqualTo(second);
        // No status found is an empty list.
        JsonNode none = mapper.readTree(api(customer, "POST", "/api/v1/sms/status", "application/json",
                "[\"" + first.substring(0, 11) + "000000999999\"]").body());
        assertThat(none.isArray() && none.isEmpty()).isTrue();
    }

    // Errors

    @Test
    void requestsWithoutOrWithWrongCredentialsGet401AndATokenOrUserNameAndPasswordPass() throws Exception {
        Customer customer = createWebCustomer("100");
        // Basic credentials are "user" plus the customer id, a colon and the password, in Base64.
        // A customer with id 42 sends "user42:secret" encoded, and the second header changes only
        // the password.
        String basic = "Basic " + Base64.getEncoder().encodeToString(("user" + customer.customerId() + ":secret").getBytes());
        String wrongPassword = "Basic " + Base64.getEncoder().encodeToString(("user" + customer.customerId() + ":guess").getBytes());

        HttpResponse<String> none = apiWithAuthorization(null, "/api/v1/account/balance");
        assertThat(none.statusCode()).isEqualTo(401);
        // A request without credentials must get 401 with a WWW-Authenticate challenge that offers
        // Basic.
        assertThat(none.headers().firstValue("WWW-Authenticate")).hasValueSatisfying(v -> assertThat(v).startsWith("Basic"));
        assertThat(apiWithAuthorization(wrongPassword, "/api/v1/account/balance").statusCode()).isEqualTo(401);
        assertThat(apiWithAuthorization("Bearer no-such-token", "/api/v1/account/balance").statusCode()).isEqualTo(401);
        assertThat(apiWithAuthorization("Bearer " + customer.apiToken(), "/api/v1/account/balance").statusCode()).isEqualTo(200);
        assertThat(apiWithAuthorization(basic, "/api/v1/account/balance").statusCode()).isEqualTo(200);

        // Disabling the web user makes the token that passed above fail with 401.
        execute("update web_user set enabled = false where web_user_id = ?", customer.webUserId());
        assertThat(apiWithAuthorization("Bearer " + customer.apiToken(), "/api/v1/account/balance").statusCode()).isEqualTo(401);
    }

    @Test
    void malformedBodiesAndMissingFieldsGet400() throws Exception {
        Customer customer = createCustomer(false, "100");
        // The template gives product type "bad" a campaign, so the noText request fails on its
        // missing text and not on the product type.
        createCampaign(customer, API_TEMPLATE, "Codes #bad", "{}");

        HttpResponse<String> noCountry = api(customer, "POST", "/api/v1/campaign", "application/json",
                "{\"name\": \"X\", \"route_id\": " + customer.connectionId() + "}");
        HttpResponse<String> noText = api(customer, "POST", "/api/v1/sms/text", "application/json",
                "{\"to\": \"15553330001\", \"product_type\": \"bad\"}");
        HttpResponse<String> unknownProduct = api(customer, "POST", "/api/v1/sms/text", "application/json",
                "{\"to\": \"15553330001\", \"text\": \"Hi\", \"product_type\": \"nothing\"}");
        HttpResponse<String> brokenJson = api(customer, "POST", "/api/v1/sms/text", "application/json", "{\"to\": ");
        // Without a content type, a request is rejected with "Incorrect content type" even when it
        // has a body.
        HttpResponse<String> noContentType = api(customer, "POST", "/api/v1/sms/text", null, "to=15553330001");
        HttpResponse<String> campaignWithoutContentType = api(customer, "POST", "/api/v1/campaign", null, "{}");
        // A campaign id that is not a number answers 400.
        HttpResponse<String> badId = api(customer, "POST", "/api/v1/campaign/archive/abc", null, null);
        // "abc" is too short to be a message id, so both the single read and the bulk status read
        // answer 400.
        HttpResponse<String> shortMessageId = api(customer, "GET", "/api/v1/sms/abc", null, null);
        HttpResponse<String> shortMessageIds = api(customer, "POST", "/api/v1/sms/status", "application/json", "[\"abc\"]");

        assertThat(noCountry.statusCode()).isEqualTo(400);
        assertThat(noCountry.body()).contains("country_id cannot be empty");
        assertThat(noText.statusCode()).isEqualTo(400);
        assertThat(noText.body()).contains("No message text specified.");
        assertThat(unknownProduct.statusCode()).isEqualTo(400);
        assertThat(unknownProduct.body()).contains("#nothing");
        assertThat(brokenJson.statusCode()).isEqualTo(400);
        assertThat(noContentType.statusCode()).isEqualTo(400);
        assertThat(noContentType.body()).contains("Incorrect content type");
        assertThat(campaignWithoutContentType.statusCode()).isEqualTo(400);
        assertThat(campaignWithoutContentType.body()).contains("Incorrect content type");
        assertThat(badId.statusCode()).isEqualTo(400);
        assertThat(shortMessageId.statusCode()).isEqualTo(400);
        assertThat(shortMessageIds.statusCode()).isEqualTo(400);
        // count(*) comes back as the Long 0L, so none of the rejected requests left a message row
        // for the customer.
        assertThat(queryValue("select count(*) from message where customer_id = ?", customer.customerId())).isEqualTo(0L);
    }

    @Test
    void sendingForACustomerWhoseAccountCannotCoverTheHoldGets402() throws Exception {
        // The customer starts with a balance of "0", so the hold for a single message cannot be
        // covered and the send gets 402 with "Low balance.".
        Customer customer = createCustomer(false, "0");
        createCampaign(customer, API_TEMPLATE, "Codes #poor", "{}");

        HttpResponse<String> response = api(customer, "POST", "/api/v1/sms/text", "application/json",
                "{\"to\": \"15554440001\", \"text\": \"Hi\", \"product_type\": \"poor\"}");

        assertThat(response.statusCode()).isEqualTo(402);
        assertThat(response.body()).contains("Low balance.");
        // No submit for the number may reach the SMSC after the 402.
        assertThat(smsc.getSubmits()).noneMatch(s -> s.destination().equals("15554440001"));
    }

    @Test
    void unknownPathsGet404AndAKnownPathWithAnotherMethod405() throws Exception {
        Customer customer = createWebCustomer("100");

        assertThat(api(customer, "GET", "/api/v1/nothing", null, null).statusCode()).isEqualTo(404);
        // Only /api/v1/account/balance is called in these tests, and the bare /api/v1/account path
        // answers 404.
        assertThat(api(customer, "GET", "/api/v1/account", null, null).statusCode()).isEqualTo(404);
        // A well-formed message id that names no message answers 404, unlike the 400 given to
        // malformed ids.
        assertThat(api(customer, "GET", "/api/v1/sms/M000000999-000000000001", null, null).statusCode()).isEqualTo(404);
        // DELETE on a path that answers GET gets 405 rather than 404.
        assertThat(api(customer, "DELETE", "/api/v1/account/balance", null, null).statusCode()).isEqualTo(405);
    }
}
