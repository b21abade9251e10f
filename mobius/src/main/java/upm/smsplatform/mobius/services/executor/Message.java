/*
 * Tracks one campaign message, split into segments, until every segment has a submit result, then
 * settles the message once. Each segment is resolved in one of three ways: by handleSubmitSmResp
 * when a SubmitSmResp arrives, by expireSubmitSmResp on timeout, or in bulk by failMessage. All
 * three end in updateSubmitStatus, which returns early while any segment status is null. Settling
 * sets SENT or FAILED, reports impressions, loss-prevention figures and a deliver callback through
 * the shared CampaignRunExecutor, refines failures with the sms-master reject reason and releases
 * the capacity permit. Operator, MCC MNC and reject-reason fields are overwritten by each
 * response, so they hold the last parsed values.
 */
package upm.smsplatform.mobius.services.executor;

import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.pdu.SubmitSmResp;
import com.cloudhopper.smpp.tlv.Tlv;
import com.cloudhopper.smpp.tlv.TlvConvertException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

import upm.simsystem.gsm0340.PduGenerator;
import upm.smsplatform.mobius.entities.Account;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.services.context.MessageSegment;
import upm.smsplatform.mobius.utils.ComplexBilledAmount;
import upm.smsplatform.mobius.utils.UPMTlvTag;

public class Message {
    final Logger logger = LogManager.getLogger(getClass().getName());

    /*
     * Reference to execution parameters valid for all messages in a campaign
     */
    private CampaignRunExecutor campaignRunExecutor;
    /**
     * Supplies the ids, addresses and customer transaction id passed to the deliver callback, and
     * accumulates the billed segment count and router billed amounts as responses arrive.
     */
    private CampaignMessage campaignMessage;

    private int campaignId;

    /**
     * Starts as the value given to the constructor and is replaced when the message settles; the
     * reject-reason mapping can then turn FAILED into a more specific status.
     */
    private MessageStatus messageStatus;
    // Reject reason reported by sms-master.
    private Integer smsMasterMessageStatus;
    private Integer operatorId;
    private String mccmnc;
    private String simPhoneNumber;
    private ComplexBilledAmount routerRateSms; // Only the first rate received among the message segments is kept
    private String customerCurrencyId; // Only one rate is needed
    private Instant submitTs;
    private Instant submitRespTs;
    /**
     * Permit held for this message; it is given back only when the message settles, so it stays
     * held while any segment is unresolved.
     */
    private Semaphore capacitySemaphore;
    /**
     * Every segment must carry a non-null submit status before the message can settle; failMessage
     * returns this same list.
     */
    private ArrayList<MessageSegment> segments;
    /**
     * Settle guard: once true, updateSubmitStatus returns at once, so repeated responses do not
     * repeat the impression, callback or permit release.
     */
    private boolean allSubmitSmRespReceived = false;
    private boolean billCompleted = false;
    private boolean lowBalanceIndicator = false;
    private String clientMessageId;
    private double clickWeight = 0;
    private boolean delivered;
    private boolean filtered;
    // UserData holder.
    private List<PduGenerator.UserData> pduSegments;

    /**
     * Starts as an empty set rather than null.
     */
    private Set<Long> usedShortLinkIds = new HashSet<>();

    public enum MessageStatus {
        NEW(0), SENT(1), FAILED(2), STOP_LIST(3), RESTRICTED_CONTENT(4), INVALID_NUMBER(5), UNROUTABLE(6), FILTERED(7), SKIPPED(8),
        ENROUTE(101), DELIVERED(102), EXPIRED(103), DELETED(104), UNDELIVERABLE(105), ACCEPTED(106), UNKNOWN(107),
        REJECTED(108);

        private final int value;

        private MessageStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Reverse lookup from the stored code by a linear scan over values(). For example, 102
         * returns DELIVERED, while 9 matches no constant and throws RuntimeException. This
         * overloads the generated valueOf(String), which looks up by name instead.
         */
        public static MessageStatus valueOf(int value) {
            for (MessageStatus item : MessageStatus.values()) {
                if (value == item.value) {
                    return item;
                }
            }
            throw new RuntimeException(
                String.format("Value provided is out of %s enumeration.", MessageStatus.class.getName()));
        }
    }

    /**
     * A non-null routerRateSms passed here is never replaced by rates from responses, though those
     * rates are still billed. Segments and semaphore are stored as given.
     */
    public Message(CampaignRunExecutor campaignRunExecutor, CampaignMessage campaignMessage, int campaignId, MessageStatus messageStatus,
        ComplexBilledAmount routerRateSms, String customerCurrencyId, Semaphore capacitySemaphore,
        ArrayList<MessageSegment> segments, Instant submitTs, String clientMessageId) {
        this.campaignRunExecutor = campaignRunExecutor;
        this.campaignMessage = campaignMessage;
        this.campaignId = campaignId;
        this.messageStatus = messageStatus;
        this.routerRateSms = routerRateSms;
        this.customerCurrencyId = customerCurrencyId;
        this.capacitySemaphore = capacitySemaphore;
        this.segments = segments;
        this.submitTs = submitTs;
        this.clientMessageId = clientMessageId;
    }

    /**
     * Nulling after release makes a second call a no-op.
     */
    private void releaseResources() {
        if (capacitySemaphore != null) {
            capacitySemaphore.release();
            capacitySemaphore = null;
        }
    }

    /**
     * Only the first result for a segment is recorded. A late or duplicate response, or one
     * arriving after expireSubmitSmResp set -1, leaves the segment unchanged, and a message that
     * has settled is not settled again.
     */
    public void handleSubmitSmResp(MessageSegment segment, SubmitSmResp pdu) {
        // One timestamp is written to both the segment and the message, so submitRespTs ends up
        // holding the time of the latest first-time response.
        Instant now = Instant.now();

        if (segment.getSubmitStatus() == null) {
            segment.setSubmitTs(now);
            submitRespTs = now;

            segment.setSubmitStatus(pdu.getCommandStatus());
            segment.setRouterMessageId(pdu.getMessageId());

            // Each TLV is optional. When one is absent or cannot be converted, the matching field
            // keeps its earlier value and the error is only logged, so processing goes on with the
            // next TLV.
            Tlv operatorIdTlv = pdu.getOptionalParameter(UPMTlvTag.operator_id);
            if (operatorIdTlv != null) {
                try {
                    operatorId = operatorIdTlv.getValueAsInt();
                    segment.setOperatorId(operatorId);
                } catch (TlvConvertException ex) {
                    logger.error("Cannot get operator id TLV value.", ex);
                }
            }

            Tlv mccmncIdTlv = pdu.getOptionalParameter(UPMTlvTag.mccmnc);
            if (mccmncIdTlv != null) {
                try {
                    mccmnc = mccmncIdTlv.getValueAsString();
                    segment.setMccmnc(mccmnc);
                } catch (TlvConvertException ex) {
                    logger.error("Cannot get MCC MNC TLV value.", ex);
                }
            }

            Tlv smsMasterMessageStatusTlv = pdu.getOptionalParameter(UPMTlvTag.smsmaster_message_status);
            if (smsMasterMessageStatusTlv != null) {
                try {
                    smsMasterMessageStatus = smsMasterMessageStatusTlv.getValueAsInt();
                    segment.setSmsMasterMessageStatus(smsMasterMessageStatus);
                } catch (TlvConvertException ex) {
                    logger.error("Cannot get SMS Master Message status TLV value.", ex);
                }
            }

            // The SIM number is read only while none is known, so the first non-blank value from
            // any segment is kept.
            if (Strings.isBlank(simPhoneNumber)) {
                Tlv simPhoneNumberTlv = pdu.getOptionalParameter(UPMTlvTag.sim_number);
                if (simPhoneNumberTlv != null) {
                    try {
                        simPhoneNumber = simPhoneNumberTlv.getValueAsString();
                    } catch (TlvConvertException ex) {
                        logger.error("Cannot get SIM Number TLV value.", ex);
                    }
                }
            }

            // A single try covers both TLVs, so a conversion failure in either one skips billing
            // for this segment entirely.
            try {
                Tlv routerRateSmsTlv = pdu.getOptionalParameter(UPMTlvTag.router_rate);
                Tlv customerCurrencyIdTlv = pdu.getOptionalParameter(UPMTlvTag.customer_currency_id);
                if (routerRateSmsTlv != null) {
                    // The currency is null when its TLV is absent; it is stored only together with
                    // the first rate kept.
                    String customerCurrencyId = customerCurrencyIdTlv != null ? customerCurrencyIdTlv.getValueAsString() : null;

                    ComplexBilledAmount routerRateSms =
                        ComplexBilledAmount.parse(routerRateSmsTlv.getValueAsString());
                    // Every segment with a parsable rate is billed: the counter rises by one and
                    // its rate is added. For example, a three-segment message with three rated
                    // responses bills three segments even though only the first rate is kept on
                    // this object.
                    if (routerRateSms != null) {
                        // Message object keeps only one rate: the first one received
                        if (this.routerRateSms == null) {
                            this.routerRateSms = routerRateSms;
                            this.customerCurrencyId = customerCurrencyId;
                        }
                        campaignMessage.incrementBilledSegments();
                        campaignMessage.getBilledAmountRouter().add(routerRateSms);
                    } else {
                        logger.error("Cannot parse router rate JSON.");
                    }
                }
            } catch (TlvConvertException ex) {
                logger.error("Cannot gat customer rate sms and customer currency id TLV values.", ex);
            }
        }

        // Runs on every response, so whichever path resolved the other segments, the last
        // outstanding one triggers settlement.
        updateSubmitStatus();
    }

    public void expireSubmitSmResp(MessageSegment segment) {
        Instant now = Instant.now();

        // Only an unresolved segment is expired; a segment that already got its response keeps its
        // real status and no settle attempt is made.
        if (segment.getSubmitStatus() == null) {
            segment.setSubmitTs(now);

            // Any error code
            segment.setSubmitStatus(-1);

            // -1 differs from STATUS_OK, so once the other segments are resolved, this expiry
            // makes the message FAILED.
            updateSubmitStatus();
        }
    }

    /**
     * Forces completion. Every unresolved segment gets -1 and the same timestamp, while resolved
     * ones keep their status. The message then settles, as FAILED if any segment was unresolved,
     * unless it had already settled. Returns the live segment list.
     */
    public List<MessageSegment> failMessage() {
        Instant now = Instant.now();

        this.segments.forEach(segment -> {
            if (segment.getSubmitStatus() == null) {
                segment.setSubmitTs(now);
                // Any error code
                segment.setSubmitStatus(-1);
            }
        });

        updateSubmitStatus();

        return segments;
    }

    /**
     * Does nothing until every segment has a status, nor once the message has settled. With an
     * empty segment list the message counts as SENT.
     */
    private void updateSubmitStatus() {
        if (allSubmitSmRespReceived) {
            return;
        }
        boolean allSubmitSmRespOk = true;
        // Holds the code of the last non-OK segment in list order; for example, statuses 0, 88, -1
        // leave -1. It stays 0 when all segments are OK.
        int submitStatus = 0;
        for (MessageSegment s : segments) {
            // All segments must contain
            // SubmitStatus != null before doing any further
            // operations.
            if (s.getSubmitStatus() == null) {
                // Leaving before the flag is set lets a later response retry settlement.
                return;
            }
            if (s.getSubmitStatus() != SmppConstants.STATUS_OK) {
                allSubmitSmRespOk = false;
                submitStatus = s.getSubmitStatus(); // Any error code
            }
        }
        allSubmitSmRespReceived = true;

        if (allSubmitSmRespOk) {
            messageStatus = MessageStatus.SENT;
            // When billing is on delivery, no impression is sent here, but click-rate loss
            // prevention still sees every SENT message.
            if (!campaignRunExecutor.isBillCampaignsOnDelivery()) {
                campaignRunExecutor.sendImpression(campaignMessage);
            }
            campaignRunExecutor.getLossPrevention().processClickRateLossPrevention(this);
        } else {
            messageStatus = MessageStatus.FAILED;
        }

        Account customer = campaignRunExecutor.getMobiusService().getConfigurationService()
            .getAccountSettings(campaignRunExecutor.getCampaignRun().getCampaign().getCustomerId());

        // A SIM number taken from a response replaces the campaign source address in the callback.
        String src_number = (simPhoneNumber != null) ? simPhoneNumber : campaignMessage.getSrcAddress();

        // Submit status 1026 gets no deliver callback
        if (submitStatus != 1026) {
            // The callback receives SENT or FAILED. The reject-reason refinement below runs after
            // it, so the callback never carries UNROUTABLE, NEW, FILTERED or INVALID_NUMBER.
            campaignRunExecutor.getMobiusService().getMobiusCallbackService()
                .processMessageDeliverCallback(campaignRunExecutor.getCampaignRun().getCampaign(), customer,
                    campaignMessage.getMessageId(), campaignMessage.getConversationId(),
                    campaignMessage.getCustomerTransactionId(), messageStatus, submitStatus, src_number,
                    campaignMessage.getDstAddress(), campaignRunExecutor.getCampaignRun().getCampaign().getCountryId(),
                    operatorId, clientMessageId);
        }

        // Map sms-master reject reasons to a more specific message status
        if (messageStatus == MessageStatus.FAILED && smsMasterMessageStatus != null) {
            // Codes not listed leave FAILED. smsMasterMessageStatus holds the value from the last
            // response that carried the TLV.
            switch (smsMasterMessageStatus) {
                case 403:
                case 407:
                case 498:
                    messageStatus = MessageStatus.UNROUTABLE;
                    break;
                case 410:
                    messageStatus = MessageStatus.NEW;
                    break;
                case 2004:
                    messageStatus = MessageStatus.FILTERED;
                    break;
                case 419:
                case 512:
                    messageStatus = MessageStatus.INVALID_NUMBER;
                    break;
            }

        }

        // Checked after the mapping, so a FAILED message refined to FILTERED by reject code 2004
        // also feeds the filtering rate.
        if (messageStatus == MessageStatus.SENT || messageStatus == MessageStatus.FILTERED) {
            campaignRunExecutor.getLossPrevention().processFilteringRate(this);
        }

        // Release any resources on submitSM completed
        releaseResources();
    }

    public CampaignRunExecutor getCampaignRunExecutor() {
        return campaignRunExecutor;
    }

    public void setCampaignRunExecutor(CampaignRunExecutor campaignRunExecutor) {
        this.campaignRunExecutor = campaignRunExecutor;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public MessageStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    public Integer getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(Integer operatorId) {
        this.operatorId = operatorId;
    }

    public String getMccmnc() {
        return mccmnc;
    }

    public void setMccmnc(String mccmnc) {
        this.mccmnc = mccmnc;
    }

    public ComplexBilledAmount getRouterRateSms() {
        return routerRateSms;
    }

    public void setRouterRateSms(ComplexBilledAmount routerRateSms) {
        this.routerRateSms = routerRateSms;
    }

    public String getCustomerCurrencyId() {
        return customerCurrencyId;
    }

    public void setCustomerCurrencyId(String customerCurrencyId) {
        this.customerCurrencyId = customerCurrencyId;
    }

    public Instant getSubmitTs() {
        return submitTs;
    }

    public void setSubmitTs(Instant submitTs) {
        this.submitTs = submitTs;
    }

    public Instant getSubmitRespTs() {
        return submitRespTs;
    }

    public void setSubmitRespTs(Instant submitRespTs) {
        this.submitRespTs = submitRespTs;
    }

    public Semaphore getCapacitySemaphore() {
        return capacitySemaphore;
    }

    public void setCapacitySemaphore(Semaphore capacitySemaphore) {
        this.capacitySemaphore = capacitySemaphore;
    }

    public ArrayList<MessageSegment> getSegments() {
        return segments;
    }

    public void setSegments(ArrayList<MessageSegment> segments) {
        this.segments = segments;
    }

    public boolean isAllSubmitSmRespReceived() {
        return allSubmitSmRespReceived;
    }

    public void setAllSubmitSmRespReceived(boolean allSubmitSmRespReceived) {
        this.allSubmitSmRespReceived = allSubmitSmRespReceived;
    }

    public boolean isBillCompleted() {
        return billCompleted;
    }

    /**
     * One-way: billCompleted can be set but not cleared through this class.
     */
    public void setBillCompleted() {
        this.billCompleted = true;
    }

    public String getSimPhoneNumber() {
        return simPhoneNumber;
    }

    public void setSimPhoneNumber(String simPhoneNumber) {
        this.simPhoneNumber = simPhoneNumber;
    }

    public boolean isLowBalanceIndicator() {
        return lowBalanceIndicator;
    }

    public void setLowBalanceIndicator(boolean lowBalanceIndicator) {
        this.lowBalanceIndicator = lowBalanceIndicator;
    }

    public CampaignMessage getCampaignMessage() {
        return campaignMessage;
    }

    public void setCampaignMessage(CampaignMessage msg) {
        this.campaignMessage = msg;
    }

    public double getClickWeight() {
        return clickWeight;
    }

    public void setClickWeight(double clickWeight) {
        this.clickWeight = clickWeight;
    }

    /**
     * Adds to the running weight, which starts at 0; setClickWeight replaces it instead.
     */
    public void addClickWeight(double clickWeight) {
        this.clickWeight += clickWeight;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public String getClientMessageId() {
        return clientMessageId;
    }

    public List<PduGenerator.UserData> getPduSegments() {
        return pduSegments;
    }

    public void setPduSegments(List<PduGenerator.UserData> pduSegments) {
        this.pduSegments = pduSegments;
    }

    public Set<Long> getUsedShortLinkIds() {
        return usedShortLinkIds;
    }

    public void setUsedShortLinkIds(Set<Long> usedShortLinkIds) {
        this.usedShortLinkIds = usedShortLinkIds;
    }

    @Override
    public String toString() {
        // Prints campaignRunExecutor through its own toString and lists all segments, but leaves
        // out pduSegments and usedShortLinkIds.
        return "Message{" +
            "campaign=" + campaignRunExecutor +
            ", campaignMessage=" + campaignMessage +
            ", campaignId=" + campaignId +
            ", messageStatus=" + messageStatus +
            ", smsMasterMessageStatus=" + smsMasterMessageStatus +
            ", operatorId=" + operatorId +
            ", mccmnc='" + mccmnc + '\'' +
            ", simPhoneNumber='" + simPhoneNumber + '\'' +
            ", routerRateSms=" + routerRateSms +
            ", customerCurrencyId='" + customerCurrencyId + '\'' +
            ", submitTs=" + submitTs +
            ", submitRespTs=" + submitRespTs +
            ", capacitySemaphore=" + capacitySemaphore +
            ", segments=" + segments +
            ", allSubmitSmRespReceived=" + allSubmitSmRespReceived +
            ", billCompleted=" + billCompleted +
            ", lowBalanceIndicator=" + lowBalanceIndicator +
            ", clientMessageId='" + clientMessageId + '\'' +
            ", clickWeight=" + clickWeight +
            ", delivered=" + delivered +
            ", filtered=" + filtered +
            '}';
    }
}
