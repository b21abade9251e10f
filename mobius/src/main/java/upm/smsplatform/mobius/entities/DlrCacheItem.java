/*
 * Row object annotated for the upm.commons.jdbc mapping: @Id marks id, each @Column names a
 * column, and @Transient marks fields kept only in memory. Besides the column values it carries a
 * linked CampaignMessage and a remove flag, both set and read through plain accessors.
 */
package upm.smsplatform.mobius.entities;

import java.sql.Timestamp;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Id;
import upm.commons.jdbc.annotation.Transient;

public class DlrCacheItem {
    @Id
    long id;
    @Column(name="message_id")
    String messageId;
    @Column(name="part_number")
    int partNumber;
    @Column(name="router_message_id")
    String routerMessageId;
    /**
     * Boxed, so it can be null, unlike partNumber, which defaults to 0.
     */
    @Column(name="state")
    Integer state;
    @Column(name="ts")
    Timestamp ts;
    /**
     * Not a column; stays null until setCampaignMessage is called.
     */
    @Transient
    CampaignMessage campaignMessage;
    /**
     * Not a column; starts false on every new instance and changes only through setRemove.
     */
    @Transient
    boolean remove = false;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public String getRouterMessageId() {
        return routerMessageId;
    }

    public void setRouterMessageId(String routerMessageId) {
        this.routerMessageId = routerMessageId;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Timestamp getTs() {
        return ts;
    }

    public void setTs(Timestamp ts) {
        this.ts = ts;
    }

    public CampaignMessage getCampaignMessage() {
        return campaignMessage;
    }

    public void setCampaignMessage(CampaignMessage campaignMessage) {
        this.campaignMessage = campaignMessage;
    }

    public boolean isRemove() {
        return remove;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }
}
