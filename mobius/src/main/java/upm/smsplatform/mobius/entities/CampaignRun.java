/*
 * Holds the data of one campaign run as a plain mutable object: the constructor fills every stored
 * field, getters and setters read or replace them one at a time without checks, and toString
 * renders them for logs. Nothing is shared between instances, and no call order is required.
 */
package upm.smsplatform.mobius.entities;

import java.math.BigDecimal;
import java.time.Instant;

import upm.smsplatform.mobius.utils.ComplexBilledAmount;

/**
 * One run of a campaign with its connection id, router billing, error code and hold id.
 */
public class CampaignRun {
    private Campaign campaign;
    private int campaignRunId;
    private int customerConnId;
    /**
     * The constructor and setter keep the exact reference they are given; no copy is made here, so
     * the run and its caller share one billing object.
     */
    private ComplexBilledAmount billedAmountRouter;
    private String errorCode;
    private Instant created;
    private Long holdId;
    /**
     * Unlike the other fields, holdAmount has a getter but no setter, so it keeps the constructor
     * value for the life of the run.
     */
    private BigDecimal holdAmount;

    /**
     * holdId is a Long, so a run without a hold can carry null; errorCode may also be null.
     */
    public CampaignRun(Campaign campaign, int campaignRunId, int customerConnId,
                       BigDecimal holdAmount,
                       BigDecimal billedAmountPlatform, ComplexBilledAmount billedAmountRouter,
                       Instant created, String errorCode, Long holdId) {
        this.campaign = campaign;
        this.campaignRunId = campaignRunId;
        this.customerConnId = customerConnId;
        this.billedAmountRouter = billedAmountRouter;
        this.created = created;
        this.errorCode = errorCode;
        this.holdId = holdId;
        this.holdAmount = holdAmount;
    }

    /**
     * May return null when the run was built without a hold amount, as nothing in the constructor
     * replaces a null.
     */
    public BigDecimal getHoldAmount() {
        return holdAmount;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public int getCampaignRunId() {
        return campaignRunId;
    }

    public void setCampaignRunId(int campaignRunId) {
        this.campaignRunId = campaignRunId;
    }

    public int getCustomerConnId() {
        return customerConnId;
    }

    public void setCustomerConnId(int customerConnId) {
        this.customerConnId = customerConnId;
    }

    public ComplexBilledAmount getBilledAmountRouter() {
        return billedAmountRouter;
    }

    public void setBilledAmountRouter(ComplexBilledAmount billedAmountRouter) {
        this.billedAmountRouter = billedAmountRouter;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Instant getCreated() {
        return created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    public Long getHoldId() {
        return holdId;
    }

    public void setHoldId(Long holdId) {
        this.holdId = holdId;
    }

    /**
     * billedAmountRouter prints under the label "billedAmountSms", and the campaign prints through
     * its own toString.
     */
    @Override
    public String toString() {
        // holdAmount is not part of this string, so a log line shows holdId but not the amount
        // held; a null errorCode prints as 'null' inside the quotes.
        return "CampaignRun{" +
                "campaign=" + campaign +
                ", campaignRunId=" + campaignRunId +
                ", customerConnId=" + customerConnId +
                ", billedAmountSms=" + billedAmountRouter +
                ", errorCode='" + errorCode + '\'' +
                ", created=" + created +
                ", holdId=" + holdId +
                '}';
    }

}
