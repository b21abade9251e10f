/*
 * Holds one reply as an immutable value: the constructor copies its nineteen arguments into final
 * fields without checking or converting any of them. Getters then read the fields back one by one,
 * and toString prints all of them on one line. There is no setter, so every value must be known
 * when the reply is built.
 */
package upm.smsplatform.mobius.entities;

import java.time.Instant;

import upm.smsplatform.mobius.commons.entities.Conversation;
import upm.smsplatform.mobius.entities.ReplyAction.KeywordAction;
import upm.smsplatform.mobius.utils.ComplexBilledAmount;

/**
 * One reply to a campaign message, kept until the reply log is written. keywordAction,
 * replyActionId, conversationState and operatorId may be null. conversationId is kept but not
 * written to the log.
 */
public class ReplyLog {
    private final String replyId;
    private final Instant replyTs;
    private final String srcAddress;
    private final String dstAddress;
    private final String replyText;
    private final String encodingName;
    private final int totalSegments;
    private final int customerId;
    private final int campaignId;
    private final int countryId;
    /**
     * The campaign message replied to (column message_id).
     */
    private final String mobiusMessageId;
    /**
     * Has no getter, so toString is the only code that reads it.
     */
    private final String conversationId;
    /**
     * Boxed so it can hold the null the class comment allows; unboxing it into a long without a
     * null check throws NullPointerException.
     */
    private final Long replyActionId;
    private final KeywordAction keywordAction;
    private final String replyKeyword;
    private final ComplexBilledAmount routerRate;
    /**
     * ";"-joined file store ids of the reply's attachments, "" when there are none.
     */
    private final String attachmentsIds;
    private final Conversation.State conversationState;
    /**
     * Boxed for the same reason as replyActionId, and unboxing a null throws in the same way.
     */
    private final Integer operatorId;

    /**
     * The parameters ts and messageId are stored as replyTs and mobiusMessageId. Four String
     * parameters run from srcAddress to encodingName and four int parameters from totalSegments to
     * countryId, so swapped arguments still compile and callers must keep to this order.
     */
    public ReplyLog(String replyId, Instant ts, String srcAddress, String dstAddress, String replyText, String encodingName,
            int totalSegments, int customerId, int campaignId, int countryId, String messageId, String conversationId,
            Long replyActionId, KeywordAction keywordAction, String replyKeyword, ComplexBilledAmount routerRate,
            String attachmentsIds, Conversation.State conversationState, Integer operatorId) {
        this.replyId = replyId;
        this.replyTs = ts;
        this.srcAddress = srcAddress;
        this.dstAddress = dstAddress;
        this.replyText = replyText;
        this.encodingName = encodingName;
        this.totalSegments = totalSegments;
        this.customerId = customerId;
        this.campaignId = campaignId;
        this.countryId = countryId;
        this.mobiusMessageId = messageId;
        this.conversationId = conversationId;
        this.replyActionId = replyActionId;
        this.keywordAction = keywordAction;
        this.replyKeyword = replyKeyword;
        this.routerRate = routerRate;
        // Stored as given: unlike IncomingMessage, nothing turns a null into the empty value, so
        // the caller must pass "" itself when there are no attachments.
        this.attachmentsIds = attachmentsIds;
        this.conversationState = conversationState;
        this.operatorId = operatorId;
    }

    public String getReplyId() {
        return replyId;
    }

    public Instant getReplyTs() {
        return replyTs;
    }

    public String getSrcAddress() {
        return srcAddress;
    }

    public String getDstAddress() {
        return dstAddress;
    }

    public String getReplyText() {
        return replyText;
    }

    public String getEncodingName() {
        return encodingName;
    }

    public int getTotalSegments() {
        return totalSegments;
    }

    public int getCustomerId() {
        return customerId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getMobiusMessageId() {
        return mobiusMessageId;
    }

    public Long getReplyActionId() {
        return replyActionId;
    }

    /**
     * May return null, and a switch on a null enum throws NullPointerException, so check for null
     * first.
     */
    public KeywordAction getKeywordAction() {
        return keywordAction;
    }

    public String getReplyKeyword() {
        return replyKeyword;
    }

    public ComplexBilledAmount getRouterRate() {
        return routerRate;
    }

    public String getAttachmentsIds() {
        return attachmentsIds;
    }

    public Conversation.State getConversationState() {
        return conversationState;
    }

    public Integer getOperatorId() {
        return operatorId;
    }

    @Override
    public String toString() {
        // Prints nulls as "null", including conversationId, which has no getter, and shows
        // routerRate through its own toString.
        return "ReplyLog [replyId=" + replyId + ", replyTs=" + replyTs + ", srcAddress=" + srcAddress + ", dstAddress=" + dstAddress
                + ", replyText=" + replyText + ", encodingName=" + encodingName + ", totalSegments=" + totalSegments
                + ", customerId=" + customerId + ", campaignId=" + campaignId + ", countryId=" + countryId
                + ", mobiusMessageId=" + mobiusMessageId + ", conversationId=" + conversationId + ", replyActionId=" + replyActionId
                + ", keywordAction=" + keywordAction + ", replyKeyword=" + replyKeyword + ", routerRate=" + routerRate
                + ", attachmentsIds=" + attachmentsIds + ", conversationState=" + conversationState + ", operatorId=" + operatorId + "]";
    }
}
