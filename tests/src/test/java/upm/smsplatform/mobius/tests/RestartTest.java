package upm.smsplatform.mobius.tests;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import upm.smsplatform.mobius.MobiusApplication;
import upm.smsplatform.mobius.stubs.SmscStandIn;

/**
 * Runs the service on a database and SMSC of this test, stops it with runs in progress, one of
 * them sending, and receipts still to come, and starts it again.
 */
class RestartTest extends MobiusTestBase {
    static final int SIMPLE = 0;
    static final int API_INSTANCE = 2;
    static final int RESPONDER = 3;
    static final String RESTART_DATABASE = DATABASE + "r";

    static ConfigurableApplicationContext startService(SmscStandIn router) {
        Map<String, Object> properties = testProperties();
        properties.put("mobius.db.database", RESTART_DATABASE);
        properties.put("mobius.router.port", router.getPort());
        properties.put("server.port", 0);
        return new SpringApplicationBuilder(MobiusApplication.class)
                .run(properties.entrySet().stream().map(e -> "--" + e.getKey() + "=" + e.getValue()).toArray(String[]::new));
    }

    static JsonNode control(ConfigurableApplicationContext service, int campaignId, String action) throws Exception {
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + service.getEnvironment().getProperty("local.server.port") + "/control/campaign/" + campaignId + "/" + action))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
                HttpResponse.BodyHandlers.ofString());
        return mapper.readTree(response.body());
    }

    static final int BULK = 5000;

    static long bulkSubmits(SmscStandIn router) {
        return router.getSubmits().stream().filter(s -> s.text().equals("Bulk")).count();
    }

    static Object messageStatus(String messageId) {
        return queryValue("select message_status from message where message_id = ?", messageId);
    }

    @Test
    void afterARestartRunsInfiniteCampaignsAndPendingReceiptsGoOn() throws Exception {
        createDatabase(RESTART_DATABASE);
        SmscStandIn router = new SmscStandIn(freePort());
        router.start();
        database = RESTART_DATABASE;
        try {
            Customer customer = insertCustomer(false, "100");
            int responderId = createCampaign(customer, RESPONDER, "J28 responder", "{}");
            int apiId = createCampaign(customer, API_INSTANCE, "J28 #API", "{}");
            execute("update campaign set related_campaign_id = ? where campaign_id = ?", createCampaign(customer, 1, "J28 #API", "{}"), apiId);
            int simpleId = createCampaign(customer, SIMPLE, "J28 simple", "{}");
            int bulkId = createCampaign(customer, SIMPLE, "J28 bulk", "{}");
            execute("update campaign set schedule_enabled = true, schedule_tz = 'UTC', schedule_times = ? where campaign_id = ?",
                    CampaignJobsTest.closedWindow(), simpleId);
            insertMessage(customer, simpleId, "15552280001", "After the restart", null);
            String sentId = insertMessage(customer, apiId, "15552280002", "Before the restart", null);
            router.setReceiptDelay(15000);

            try (ConfigurableApplicationContext service = startService(router)) {
                waitFor("bound", () -> router.isBound(customer.connectionId()));
                // The API campaign, which has no run yet, is started by the service itself.
                for (int campaignId : new int[] {responderId, simpleId}) {
                    assertThat(control(service, campaignId, "start").get("error_code").asText()).isEqualTo("OK");
                }
                waitFor("sent and cached", () -> Integer.valueOf(1).equals(messageStatus(sentId))
                        && queryValue("select router_message_id from dlr_cache where message_id = ?", sentId) != null);
                waitFor("runs waiting", () -> campaignStatus(responderId) == 2 && campaignStatus(simpleId) == 3);
                execute("insert into message (message_id, campaign_id, customer_id, src_address, dst_address, message_text, encoding, total_segments) "
                        + "select format('M%s-%s', lpad(?::text, 9, '0'), lpad(n::text, 12, '0')), ?, ?, '15550000000', (15553000000 + n)::text, 'Bulk', '', 1 "
                        + "from generate_series(1, ?) n", bulkId, bulkId, customer.customerId(), BULK);
                execute("update campaign set messages_total = ? where campaign_id = ?", BULK, bulkId);
                control(service, bulkId, "start");
                waitFor("bulk sending", () -> bulkSubmits(router) > 0);
            }
            execute("update campaign set schedule_times = '*0023' where campaign_id = ?", simpleId);

            try (ConfigurableApplicationContext service = startService(router)) {
                String newId = insertMessage(customer, apiId, "15552280003", "Infinite", null);
                waitFor("simple run completed", () -> campaignStatus(simpleId) == 5);
                waitFor("receipt of the message sent before", () -> Integer.valueOf(102).equals(messageStatus(sentId)));
                waitFor("new API message sent", () -> router.getSubmits().stream().anyMatch(s -> s.text().equals("Infinite")));
                // The messages sent while the service stopped were recorded: none goes out twice,
                // and each one's receipt settles.
                waitFor("bulk delivered", () -> Long.valueOf(BULK).equals(queryValue(
                        "select count(*) from message where campaign_id = ? and message_status = 102", bulkId)));
                assertThat(bulkSubmits(router)).isEqualTo(BULK);
                assertThat(control(service, responderId, "stop").get("error_code").asText()).isEqualTo("OK");
            }
        } finally {
            database = DATABASE;
            router.stop();
        }
    }
}
