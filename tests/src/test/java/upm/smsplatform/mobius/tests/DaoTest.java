/*
 * Calls MobiusDAO methods directly against the schema and checks both what they return and the
 * rows they leave. campaignOf creates each campaign through the base class and loads it with
 * dao.getCampaign. Tests cover opening one run per campaign and the balance hold a run takes and
 * releases on stop. They also cover batch message inserts with duplicate transaction ids, status
 * reads scoped to a customer, and DLR processing.
 */
package upm.smsplatform.mobius.tests;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import upm.smsplatform.mobius.api.ApiResponse;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.entities.CampaignRun;
import upm.smsplatform.mobius.entities.DlrLog;
import upm.smsplatform.mobius.entities.InsertCampaignMessageResult;

/**
 * The data layer against the real schema, through the service's own DAO bean (set up from the
 * service's Configuration).
 */
class DaoTest extends MobiusTestBase {
    /**
     * Campaign type code passed to createCampaign.
     */
    static final int SIMPLE = 0;

    @Autowired
    @Qualifier("dao")
    MobiusDAO dao;

    /**
     * orElseThrow fails the test at once if the new campaign cannot be read back.
     */
    Campaign campaignOf(Customer customer) {
        return dao.getCampaign(createCampaign(customer, SIMPLE, "DAO", "{}")).orElseThrow();
    }

    @Test
    void startCampaignOpensOneRunAtATime() {
        Customer customer = createWebCustomer("10");
        Campaign campaign = campaignOf(customer);
        // A fixed start time so the stored start_ts can be compared exactly.
        Instant startTs = Instant.parse("2024-05-01T10:00:00Z");

        CampaignRun run = dao.executeStartCampaign(campaign, startTs).orElseThrow();
        // Second start of the same campaign with no stop between; this overload takes no start
        // time.
        CampaignRun second = dao.executeStartCampaign(campaign).orElseThrow();

        assertThat(run.getErrorCode()).isEqualTo("OK");
        assertThat(query("select campaign_id from campaign_run where campaign_run_id = ? and stop_ts is null", run.getCampaignRunId()))
                .containsExactly(List.of(campaign.getCampaignId()));
        // Starting moves the campaign to status 1.
        assertThat(campaignStatus(campaign.getCampaignId())).isEqualTo(1);
        assertThat(((Timestamp) queryValue("select start_ts from campaign where campaign_id = ?", campaign.getCampaignId())).toInstant())
                .isEqualTo(startTs);
        assertThat(second.getErrorCode()).isEqualTo("CAMPAIGN_ALREADY_RUNNING");
        // The refused start leaves no second run row.
        assertThat(queryValue("select count(*) from campaign_run where campaign_id = ?", campaign.getCampaignId())).isEqualTo(1L);
    }

    @Test
    void runHoldsAHundredSegmentsWhileTheBalanceLastsAndStopReleasesTheHold() {
        // A balance of 1.5 with a per-segment fee of 0.01 covers one hold of 100 segments but not
        // two.
        Customer customer = createWebCustomer("1.5");
        // The rate window brackets now, so it is the rate in force for the run.
        execute("insert into customer_pl_rate (customer_id, fees, currency_id, start_date, end_date) values (?, 0.01, 'USD', now() - interval '1 day', now() + interval '1 day')",
                customer.customerId());
        Campaign campaign = campaignOf(customer);
        int runId = dao.executeStartCampaign(campaign).orElseThrow().getCampaignRunId();

        // A hold is 100 segments at 0.01 = 1.00; the balance of 1.5 covers one.
        var held = dao.executeCampaignRunIncreaseHold(runId, BigDecimal.ZERO).orElseThrow();
        // Passes the amount already held. A second 1.00 would make 2.00, which is more than 1.5,
        // so it is refused and the held total stays 1.00.
        var refused = dao.executeCampaignRunIncreaseHold(runId, held.getHoldAmount()).orElseThrow();

        assertThat(held.getErrorCode()).isEqualTo("OK");
        assertThat(held.getHoldAmount()).isEqualByComparingTo("1.00");
        assertThat(refused.getErrorCode()).isEqualTo("LOW_BALANCE");
        assertThat(refused.getHoldAmount()).isEqualByComparingTo("1.00");
        assertThat((BigDecimal) queryValue("select hold_amount from bill_account where account_id = ?", customer.accountId()))
                .isEqualByComparingTo("1.00");

        // Status 5 and the text "done" go onto the campaign row, and the stop brings the account's
        // hold back to zero.
        var stopped = dao.executeStopCampaign(runId, 5, "done").orElseThrow();

        assertThat(stopped.getError_code()).isEqualTo("OK");
        assertThat((BigDecimal) queryValue("select hold_amount from bill_account where account_id = ?", customer.accountId()))
                .isEqualByComparingTo("0");
        assertThat(query("select campaign_status, campaign_status_string from campaign where campaign_id = ?", campaign.getCampaignId()))
                .containsExactly(List.of(5, "done"));
        assertThat(queryValue("select stop_ts from campaign_run where campaign_run_id = ?", runId)).isNotNull();
    }

    CampaignMessage apiMessage(int campaignId, int number, String transactionId) {
        // Message id is M, the nine-digit campaign id, a dash and the twelve-digit number:
        // campaign 7, number 3 gives M000000007-000000000003. The recipient is "1555444000"
        // followed by the number, so number 1 is 15554440001.
        return new CampaignMessage(number, String.format("M%09d-%012d", campaignId, number), null, transactionId,
                "15550000000", "1555444000" + number, "Hello", "GSM", 1, false, "{}");
    }

    @Test
    void insertedMessagesReportDuplicateTransactionIdsAndAreReadBackByStatus() throws Exception {
        Customer customer = createWebCustomer("10");
        int campaignId = campaignOf(customer).getCampaignId();
        // Messages 2 and 3 share T2 in one batch; message 4 in the second call reuses T1 from the
        // first.
        List<CampaignMessage> messages = List.of(apiMessage(campaignId, 1, "T1"), apiMessage(campaignId, 2, "T2"), apiMessage(campaignId, 3, "T2"));
        String first = messages.get(0).getMessageId();
        String second = messages.get(1).getMessageId();

        List<InsertCampaignMessageResult> batch = dao.insertCampaignMessages(campaignId, customer.customerId(), messages);
        List<InsertCampaignMessageResult> repeat = dao.insertCampaignMessages(campaignId, customer.customerId(),
                List.of(apiMessage(campaignId, 4, "T1")));

        // A transaction id repeated in the batch and one used before are both reported, not stored.
        assertThat(batch).extracting(InsertCampaignMessageResult::getMessageId, InsertCampaignMessageResult::getDuplicatedWithMessageId)
                .containsExactlyInAnyOrder(tuple(first, null), tuple(second, null), tuple(messages.get(2).getMessageId(), second));
        assertThat(repeat).extracting(InsertCampaignMessageResult::getDuplicatedWithMessageId).containsExactly(first);
        // Only messages 1 and 2 were stored.
        assertThat(queryValue("select count(*) from message where campaign_id = ?", campaignId)).isEqualTo(2L);

        ApiResponse status = dao.getMessageStatus(first, customer.customerId()).orElseThrow();
        assertThat(status.getSubmitStatus()).isEqualTo("NEW");
        assertThat(status.getCustomerTransactionId()).isEqualTo("T1");
        assertThat(status.getTo()).isEqualTo("15554440001");
        // Another customer id finds nothing, so status reads are scoped to the owner.
        assertThat(dao.getMessageStatus(first, customer.customerId() + 100000)).isEmpty();
        // The duplicate's id was never stored, so the list lookup returns two entries.
        assertThat(dao.getMessageStatus(List.of(first, second, repeat.get(0).getMessageId()), customer.customerId()))
                .extracting(ApiResponse::getMessageId).containsExactlyInAnyOrder(first, second);
    }

    @Test
    void dlrLogMarksASentMessageDeliveredAtItsDeliveryTime() throws Exception {
        Customer customer = createWebCustomer("10");
        int campaignId = campaignOf(customer).getCampaignId();
        String messageId = insertMessage(customer, campaignId, "15554440010", "Hi", "{}");
        // Marks the message sent with a submit time before the receipts are processed.
        execute("update message set message_status = 1, submit_resp_ts = now() where message_id = ?", messageId);
        // Microsecond precision checks that the delivered time round-trips without loss.
        Instant deliveredTs = Instant.parse("2024-05-01T10:00:05.123456Z");

        // A later ENROUTE receipt of the same message does not replace the DELIVERED one.
        dao.processDlrLog(campaignId, List.of(
                new DlrLog(customer.customerId(), messageId, null, null, 2, deliveredTs, "15550000000", "15554440010", null),
                new DlrLog(customer.customerId(), messageId, null, null, 1, deliveredTs.plusSeconds(1), "15550000000", "15554440010", null)));

        ApiResponse status = dao.getMessageStatus(messageId, customer.customerId()).orElseThrow();
        assertThat(status.getSubmitStatus()).isEqualTo("DELIVERED");
        assertThat(status.getDeliveryStatus()).isEqualTo("DELIVERED");
        // The delivered date is the DELIVERED receipt's time, not that of the later receipt.
        assertThat(status.getDeliveredDate()).isEqualTo(deliveredTs);
    }
}
