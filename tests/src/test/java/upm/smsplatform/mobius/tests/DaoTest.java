package upm.smsplatform.mobius.tests;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import upm.smsplatform.mobius.api.ApiResponse;
import upm.smsplatform.mobius.api.ApiStopList;
import upm.smsplatform.mobius.commons.entities.Conversation;
import upm.smsplatform.mobius.commons.entities.PhonebookContact;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.entities.CampaignRun;
import upm.smsplatform.mobius.entities.DlrLog;
import upm.smsplatform.mobius.entities.InsertCampaignMessageResult;
import upm.smsplatform.mobius.entities.Phonebook;
import upm.smsplatform.mobius.entities.ReplyAction;
import upm.smsplatform.mobius.entities.ReplyLog;
import upm.smsplatform.mobius.entities.StopListItem;
import upm.smsplatform.mobius.entities.StoredObject;
import upm.smsplatform.mobius.utils.ComplexBilledAmount;

/**
 * The data layer against the real schema, through the service's own DAO bean (set up from the
 * service's Configuration).
 */
class DaoTest extends MobiusTestBase {
    static final int SIMPLE = 0;

    @Autowired
    @Qualifier("dao")
    MobiusDAO dao;

    Campaign campaignOf(Customer customer) {
        return dao.getCampaign(createCampaign(customer, SIMPLE, "DAO", "{}")).orElseThrow();
    }

    @Test
    void startCampaignOpensOneRunAtATime() {
        Customer customer = createWebCustomer("10");
        Campaign campaign = campaignOf(customer);
        Instant startTs = Instant.parse("2024-05-01T10:00:00Z");

        CampaignRun run = dao.executeStartCampaign(campaign, startTs).orElseThrow();
        CampaignRun second = dao.executeStartCampaign(campaign).orElseThrow();

        assertThat(run.getErrorCode()).isEqualTo("OK");
        assertThat(query("select campaign_id from campaign_run where campaign_run_id = ? and stop_ts is null", run.getCampaignRunId()))
                .containsExactly(List.of(campaign.getCampaignId()));
        assertThat(campaignStatus(campaign.getCampaignId())).isEqualTo(1);
        assertThat(((Timestamp) queryValue("select start_ts from campaign where campaign_id = ?", campaign.getCampaignId())).toInstant())
                .isEqualTo(startTs);
        assertThat(second.getErrorCode()).isEqualTo("CAMPAIGN_ALREADY_RUNNING");
        assertThat(queryValue("select count(*) from campaign_run where campaign_id = ?", campaign.getCampaignId())).isEqualTo(1L);
    }

    @Test
    void runHoldsAHundredSegmentsWhileTheBalanceLastsAndStopReleasesTheHold() {
        Customer customer = createWebCustomer("1.5");
        execute("insert into customer_pl_rate (customer_id, fees, currency_id, start_date, end_date) values (?, 0.01, 'USD', now() - interval '1 day', now() + interval '1 day')",
                customer.customerId());
        Campaign campaign = campaignOf(customer);
        int runId = dao.executeStartCampaign(campaign).orElseThrow().getCampaignRunId();

        // A hold is 100 segments at 0.01 = 1.00; the balance of 1.5 covers one.
        var held = dao.executeCampaignRunIncreaseHold(runId, BigDecimal.ZERO).orElseThrow();
        var refused = dao.executeCampaignRunIncreaseHold(runId, held.getHoldAmount()).orElseThrow();

        assertThat(held.getErrorCode()).isEqualTo("OK");
        assertThat(held.getHoldAmount()).isEqualByComparingTo("1.00");
        assertThat(refused.getErrorCode()).isEqualTo("LOW_BALANCE");
        assertThat(refused.getHoldAmount()).isEqualByComparingTo("1.00");
        assertThat((BigDecimal) queryValue("select hold_amount from bill_account where account_id = ?", customer.accountId()))
                .isEqualByComparingTo("1.00");

        var stopped = dao.executeStopCampaign(runId, 5, "done").orElseThrow();

        assertThat(stopped.getError_code()).isEqualTo("OK");
        assertThat((BigDecimal) queryValue("select hold_amount from bill_account where account_id = ?", customer.accountId()))
                .isEqualByComparingTo("0");
        assertThat(query("select campaign_status, campaign_status_string from campaign where campaign_id = ?", campaign.getCampaignId()))
                .containsExactly(List.of(5, "done"));
        assertThat(queryValue("select stop_ts from campaign_run where campaign_run_id = ?", runId)).isNotNull();
    }

    CampaignMessage apiMessage(int campaignId, int number, String transactionId) {
        return new CampaignMessage(number, String.format("M%09d-%012d", campaignId, number), null, transactionId,
                "15550000000", "1555444000" + number, "Hello", "GSM", 1, false, "{}");
    }

    @Test
    void insertedMessagesReportDuplicateTransactionIdsAndAreReadBackByStatus() throws Exception {
        Customer customer = createWebCustomer("10");
        int campaignId = campaignOf(customer).getCampaignId();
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
        assertThat(queryValue("select count(*) from message where campaign_id = ?", campaignId)).isEqualTo(2L);

        ApiResponse status = dao.getMessageStatus(first, customer.customerId()).orElseThrow();
        assertThat(status.getSubmitStatus()).isEqualTo("NEW");
        assertThat(status.getCustomerTransactionId()).isEqualTo("T1");
        assertThat(status.getTo()).isEqualTo("15554440001");
        assertThat(dao.getMessageStatus(first, customer.customerId() + 100000)).isEmpty();
        assertThat(dao.getMessageStatus(List.of(first, second, repeat.get(0).getMessageId()), customer.customerId()))
                .extracting(ApiResponse::getMessageId).containsExactlyInAnyOrder(first, second);
        assertThat(dao.getMessageById(campaignId, second).orElseThrow().getCustomerTransactionId()).isEqualTo("T2");
    }

    @Test
    void dlrLogMarksASentMessageDeliveredAtItsDeliveryTime() throws Exception {
        Customer customer = createWebCustomer("10");
        int campaignId = campaignOf(customer).getCampaignId();
        String messageId = insertMessage(customer, campaignId, "15554440010", "Hi", "{}");
        execute("update message set message_status = 1, submit_resp_ts = now() where message_id = ?", messageId);
        Instant deliveredTs = Instant.parse("2024-05-01T10:00:05.123456Z");

        // A later ENROUTE receipt of the same message does not replace the DELIVERED one.
        dao.processDlrLog(campaignId, List.of(
                new DlrLog(customer.customerId(), messageId, null, null, 2, deliveredTs, "15550000000", "15554440010", null),
                new DlrLog(customer.customerId(), messageId, null, null, 1, deliveredTs.plusSeconds(1), "15550000000", "15554440010", null)));

        ApiResponse status = dao.getMessageStatus(messageId, customer.customerId()).orElseThrow();
        assertThat(status.getSubmitStatus()).isEqualTo("DELIVERED");
        assertThat(status.getDeliveryStatus()).isEqualTo("DELIVERED");
        assertThat(status.getDeliveredDate()).isEqualTo(deliveredTs);
    }

    ReplyLog reply(Campaign campaign, String replyId, String from, String text, ReplyAction.KeywordAction action) {
        return new ReplyLog(replyId, Instant.now(), from, "15550000000", text, "GSM", 1, campaign.getCustomerId(),
                campaign.getCampaignId(), campaign.getCountryId(), null, null, -1L, action, text, new ComplexBilledAmount(),
                "", null, null);
    }

    @Test
    void replyLogStoresRepliesAndPutsStopRepliesOnTheStopList() throws Exception {
        Customer customer = createWebCustomer("10");
        Campaign campaign = campaignOf(customer);

        dao.processReplyLog(campaign.getCampaignId(), List.of(
                reply(campaign, "R1", "15554440020", "hello, there", ReplyAction.KeywordAction.NONE),
                reply(campaign, "R2", "15554440021", "STOP", ReplyAction.KeywordAction.STOP)));

        assertThat(query("select reply_id, src_address, reply_text, reply_action from reply_log where campaign_id = ? order by reply_id", campaign.getCampaignId()))
                .containsExactly(List.of("R1", "15554440020", "hello, there", 0), List.of("R2", "15554440021", "STOP", 1));
        assertThat(dao.getStopList(customer.customerId(), List.of("15554440020", "15554440021")))
                .extracting(StopListItem::getPhoneNumber).containsExactly("15554440021");
    }

    ApiStopList stopList(Integer country, String countryCode, String... numbers) {
        ApiStopList list = new ApiStopList();
        if (country != null) {
            list.setCountry(country);
        }
        list.setCountryCode(countryCode);
        list.setComment("asked");
        for (String number : numbers) {
            list.addStopList(number);
        }
        return list;
    }

    @Test
    void stopListKeepsOneRowPerNumberAndIsListedDeletedAndCleared() {
        Customer customer = createWebCustomer("10");
        int customerId = customer.customerId();

        dao.insertStopList(customerId, stopList(COUNTRY_ID, null, "15554440032", "15554440031"));
        // The ISO code is taken for the country; a number already listed keeps its row.
        dao.insertStopList(customerId, stopList(null, "US", "15554440033", "15554440031"));

        assertThat(dao.getStopList(customerId, null, null))
                .extracting(StopListItem::getPhoneNumber, StopListItem::getCountryId, StopListItem::getCountryIsoCode, StopListItem::getUserComment)
                .containsExactly(tuple("15554440031", COUNTRY_ID, "US", "asked"), tuple("15554440032", COUNTRY_ID, "US", "asked"),
                        tuple("15554440033", COUNTRY_ID, "US", "asked"));
        assertThat(dao.getStopList(customerId, 1, 1)).extracting(StopListItem::getPhoneNumber).containsExactly("15554440032");
        assertThat(queryValue("select count(*) from stop_log where customer_id = ?", customerId)).isEqualTo(4L);

        assertThat(dao.deleteFromStopList(customerId, List.of("15554440031", "15559999999"))).isEqualTo(1);
        assertThat(dao.getStopListCount(customerId)).isEqualTo(2);
        dao.clearStopList(customerId);
        assertThat(dao.getStopListCount(customerId)).isZero();
    }

    PhonebookContact contact(String number, String firstName) {
        return new PhonebookContact(null, null, number, "NY", "America/New_York", firstName, "Doe", null, null, null, null, "{}");
    }

    @Test
    void phonebookContactsGoIntoThePhonebooksPartitionWithoutRepeatingNumbers() throws Exception {
        Customer customer = createWebCustomer("10");
        int phonebookId = dao.createPhonebook(new Phonebook(null, "Leads", customer.customerId(), null, null, COUNTRY_ID)).getId();
        long firstId = phonebookId * 1_000_000_000L + 1;

        int added = dao.createPhonebookContacts(customer.customerId(), phonebookId,
                List.of(contact("15554440041", "Ann"), contact("15554440042", "Bob")));
        int addedAgain = dao.createPhonebookContacts(customer.customerId(), phonebookId,
                List.of(contact("15554440042", "Bob"), contact("15554440043", "Eve")));

        assertThat(added).isEqualTo(2);
        assertThat(addedAgain).isEqualTo(1);
        assertThat(queryValue("select to_regclass(?)::text", String.format("mobius.contact_%07d", phonebookId * 1000)))
                .isEqualTo(String.format("contact_%07d", phonebookId * 1000));
        List<PhonebookContact> contacts = dao.getContactsByPhonebookId(customer.customerId(), phonebookId, null, null);
        assertThat(contacts).extracting(PhonebookContact::getContactId).containsExactly(firstId, firstId + 1, firstId + 2);
        assertThat(contacts).extracting(PhonebookContact::getPhoneNumber, PhonebookContact::getFirstName).containsExactlyInAnyOrder(
                tuple("15554440041", "Ann"), tuple("15554440042", "Bob"), tuple("15554440043", "Eve"));

        PhonebookContact ann = contacts.stream().filter(c -> c.getFirstName().equals("Ann")).findFirst().orElseThrow();
        assertThat(dao.deletePhonebookContact(ann.getContactId())).isTrue();
        assertThat(dao.getContactsByPhonebookId(customer.customerId(), phonebookId, null, null))
                .extracting(PhonebookContact::getFirstName).containsExactlyInAnyOrder("Bob", "Eve");
    }

    @Test
    void storedObjectsAreReadBackOnlyByTheirCustomerInCreationOrder() {
        Customer customer = createWebCustomer("10");
        StoredObject first = new StoredObject("fs-1", "a.png", "image/png", 10, null, customer.customerId());
        StoredObject second = new StoredObject("fs-2", "b.pdf", "application/pdf", 20, null, customer.customerId());
        dao.insertAttachmentsInfo(List.of(first));
        dao.insertAttachmentsInfo(List.of(second));

        StoredObject read = dao.getStoredObjectInfo(customer.customerId(), first.getId()).orElseThrow();
        assertThat(List.of(read.getFsId(), read.getFileName(), read.getContentType(), read.getSize())).containsExactly("fs-1", "a.png", "image/png", 10);
        assertThat(dao.getStoredObjectInfo(customer.customerId() + 100000, first.getId())).isEmpty();
        assertThat(dao.getStoredObjectInfoList(customer.customerId(), null, null)).extracting(StoredObject::getId)
                .containsExactly(first.getId(), second.getId());
        assertThat(dao.getStoredObjectInfoList(customer.customerId(), 1, 1)).extracting(StoredObject::getId).containsExactly(second.getId());
    }

    @Test
    void conversationsRoundTripTheirChatAndResultWhileInProgress() {
        Customer customer = createWebCustomer("10");
        int campaignId = campaignOf(customer).getCampaignId();
        Conversation conversation = new Conversation(campaignId, "15554440050", "15550000000", Conversation.State.IN_PROGRESS,
                Instant.now().truncatedTo(ChronoUnit.MICROS));
        conversation.getConversationItemList().add(new Conversation.OutConversationItem("Your name?", 1, "M1"));
        conversation.getConversationItemList().add(new Conversation.InConversationItem("Ann", "f1;f2"));
        Conversation optedOut = new Conversation(campaignId, "15554440051", "15550000000", Conversation.State.OPTED_OUT, Instant.now());
        dao.insertConversation(conversation);
        dao.insertConversation(optedOut);

        Conversation.ConversationResultItem answer = new Conversation.ConversationResultItem();
        answer.setPosition(1);
        answer.setFieldName("first_name");
        answer.setQuestion("Your name?");
        answer.setAnswer("Ann");
        conversation.addResultItem(answer);
        conversation.getConversationItemList().add(new Conversation.OutConversationItem("Thanks", Conversation.OutConversationItem.State.DELIVERED, "M2"));
        conversation.setState(Conversation.State.WARNING);
        dao.updateConversationMessagesAndResult(conversation);

        List<Conversation> inProgress = dao.getAllInProgressConversations().stream().filter(c -> c.getCampaignId() == campaignId).toList();
        assertThat(inProgress).hasSize(1);
        Conversation read = inProgress.get(0);
        assertThat(read.getId()).isEqualTo(conversation.getId()).isNotZero();
        assertThat(List.of(read.getState(), read.getTargetPhoneNumber(), read.getSystemPhoneNumber(), read.getCreateTs()))
                .containsExactly(Conversation.State.WARNING, "15554440050", "15550000000", conversation.getCreateTs());
        assertThat(read.getConversationJsonStr()).isEqualTo(conversation.getConversationJsonStr());
        assertThat(read.getConversationResultJsonStr()).isEqualTo(conversation.getConversationResultJsonStr());
    }
}
