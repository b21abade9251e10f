package upm.smsplatform.mobius.tests;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import upm.smsplatform.mobius.stubs.SmscStandIn;

/**
 * Campaign runs driven through the control API, with the SMSC stand-in taking the messages.
 */
class CampaignJobsTest extends MobiusTestBase {
    static final int SIMPLE = 0;

    List<SmscStandIn.ReceivedSubmit> submitsOf(int campaignId) {
        return smsc.getSubmits().stream().filter(s -> s.mobiusCampaignId() != null && s.mobiusCampaignId() == campaignId).toList();
    }

    @Test
    void startSendsEveryMessageThenCompletesTheRunWithItsProgressAndCharges() throws Exception {
        Customer customer = createCustomer(false, "100");
        int campaignId = createCampaign(customer, SIMPLE, "J1", "{}");
        for (String name : List.of("Ann", "Bob", "Eve")) {
            insertMessage(customer, campaignId, "1555123" + name.length() + name, "Hello [first_name]", "{\"first_name\": \"" + name + "\"}");
        }

        JsonNode reply = control(campaignId, "start", "{\"web_user_id\": " + customer.webUserId() + "}");

        assertThat(reply.get("error_code").asText()).isEqualTo("OK");
        int runId = reply.get("campaign_run_id").asInt();
        waitFor("run stopped", () -> queryValue("select stop_ts from campaign_run where campaign_run_id = ?", runId) != null);
        assertThat(campaignStatus(campaignId)).isEqualTo(5);
        assertThat(submitsOf(campaignId)).extracting(SmscStandIn.ReceivedSubmit::text)
                .containsExactlyInAnyOrder("Hello Ann", "Hello Bob", "Hello Eve");
        assertThat(query("select message_status, message_text from message where campaign_id = ? and message_status in (1, 102)", campaignId)).hasSize(3);
        assertThat((BigDecimal) queryValue("select billed_amount_platform from campaign_run where campaign_run_id = ?", runId))
                .isEqualByComparingTo("0.03");
        assertThat((BigDecimal) queryValue("select posted_balance from bill_account where account_id = ?", customer.accountId()))
                .isEqualByComparingTo("99.97");
        assertThat((BigDecimal) queryValue("select hold_amount from bill_account where account_id = ?", customer.accountId()))
                .isEqualByComparingTo("0");
    }
}
