/*
 * Mutable record of one SMS segment as it is submitted: owner and campaign ids, addresses,
 * encoding, submit and response timestamps, statuses, routing details and its place among the
 * parts of a longer message. The constructor sets the values known at submit time, while the
 * response timestamp, both statuses, operator id, mccmnc and router message id start null and are
 * filled later through setters. Every field has a getter and a setter, and toString prints all of
 * them except the message.
 */
package upm.smsplatform.mobius.services.context;

import java.time.Instant;

import upm.smsplatform.mobius.services.executor.Message;

public class MessageSegment {
    private String smsId;
    private int customerId;
    private int campaignId;
    private int campaignRunId;
    private String messageId;
    private String srcAddress;
    private String dstAddress;
    private String encodingName;
    private Instant submitTs;
    /**
     * Reference to the executor message this segment belongs to, kept so later steps can reach the
     * whole message from a single segment.
     */
    private Message message;
    /**
     * Stays null until the submit response time is set.
     */
    private Instant submitRespTs;
    /**
     * A boxed Integer, so a status that has not been set yet reads as null rather than 0.
     */
    private Integer submitStatus;
    /**
     * Also boxed and null until set, apart from submitStatus.
     */
    private Integer smsMasterMessageStatus;
    /**
     * Null until set, since the constructor takes no operator id.
     */
    private Integer operatorId;
    /**
     * Null until set, like the operator id.
     */
    private String mccmnc;
    /**
     * Null until set; it is separate from messageId, which the constructor fills at submit time.
     */
    private String routerMessageId;

    /**
     * Count of parts in the whole message; nothing in this class checks it against segmentNumber.
     */
    private int totalSegments;

    /**
     * Position of this part within totalSegments; no range is enforced here, so any int is stored
     * as given.
     */
    private int segmentNumber;

    /**
     * The segment count and segment number come last in the argument list. Both are plain ints, so
     * swapping them compiles without complaint.
     */
    public MessageSegment(Message message, String smsId, int customerId, int campaignId, int campaignRunId, String messageId, String srcAddress, String dstAddress, String encodingName, Instant submitTs, int totalSegments, int segmentNumber) {
        this.message = message;
        this.smsId = smsId;
        this.customerId = customerId;
        this.campaignId = campaignId;
        this.campaignRunId = campaignRunId;
        this.messageId = messageId;
        this.srcAddress = srcAddress;
        this.dstAddress = dstAddress;
        this.encodingName = encodingName;
        this.submitTs = submitTs;
        this.totalSegments = totalSegments;
        this.segmentNumber = segmentNumber;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public String getSmsId() {
        return smsId;
    }

    public void setSmsId(String smsId) {
        this.smsId = smsId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public int getCampaignRunId() {
        return campaignRunId;
    }

    public void setCampaignRunId(int campaignRunId) {
        this.campaignRunId = campaignRunId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSrcAddress() {
        return srcAddress;
    }

    public void setSrcAddress(String srcAddress) {
        this.srcAddress = srcAddress;
    }

    public String getDstAddress() {
        return dstAddress;
    }

    public void setDstAddress(String dstAddress) {
        this.dstAddress = dstAddress;
    }

    public String getEncodingName() {
        return encodingName;
    }

    public void setEncodingName(String encodingName) {
        this.encodingName = encodingName;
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

    public Integer getSubmitStatus() {
        return submitStatus;
    }

    public void setSubmitStatus(Integer submitStatus) {
        this.submitStatus = submitStatus;
    }

    public Integer getSmsMasterMessageStatus() {
        return smsMasterMessageStatus;
    }

    public void setSmsMasterMessageStatus(Integer smsMasterMessageStatus) {
        this.smsMasterMessageStatus = smsMasterMessageStatus;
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

    public String getRouterMessageId() {
        return routerMessageId;
    }

    public void setRouterMessageId(String routerMessageId) {
        this.routerMessageId = routerMessageId;
    }

    public int getTotalSegments() {
        return totalSegments;
    }

    public void setTotalSegments(int totalSegments) {
        this.totalSegments = totalSegments;
    }

    public int getSegmentNumber() {
        return segmentNumber;
    }

    public void setSegmentNumber(int segmentNumber) {
        this.segmentNumber = segmentNumber;
    }

    /**
     * String fields appear in single quotes and unset values print as null. The message reference
     * is left out of the output.
     */
    @Override
    public String toString() {
        return "MessageSegment{" +
                "smsId='" + smsId + '\'' +
                ", customerId=" + customerId +
                ", campaignId=" + campaignId +
                ", campaignRunId=" + campaignRunId +
                ", messageId='" + messageId + '\'' +
                ", srcAddress='" + srcAddress + '\'' +
                ", dstAddress='" + dstAddress + '\'' +
                ", encodingName='" + encodingName + '\'' +
                ", submitTs=" + submitTs +
                ", submitRespTs=" + submitRespTs +
                ", submitStatus=" + submitStatus +
                ", smsMasterMessageStatus=" + smsMasterMessageStatus +
                ", operatorId=" + operatorId +
                ", mccmnc='" + mccmnc + '\'' +
                ", routerMessageId='" + routerMessageId + '\'' +
                ", totalSegments=" + totalSegments +
                ", segmentNumber=" + segmentNumber +
                '}';
    }
}
