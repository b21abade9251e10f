/*
 * Holds the campaign id, conversation id and phone number of one notification as a mutable bean.
 * The three-argument constructor fills every field at once, while the empty constructor and
 * setters fill it field by field.
 */
package upm.smsplatform.mobius.websocket;

/**
 * Класс для передачи уведомлений через WebSocket.
 * Содержит основную информацию об уведомлении, например, идентификаторы кампании, беседы и номер телефона.
 */
public class NotificationMessage {
    /**
     * Ids are primitive ints, so after the empty constructor both read as 0 until set, and
     * phoneNumber reads as null.
     */
    private int campaignId;
    private int conversationId;
    private String phoneNumber;

    public NotificationMessage() {
    }

    public NotificationMessage(int campaignId, int conversationId, String phoneNumber) {
        this.campaignId = campaignId;
        this.conversationId = conversationId;
        this.phoneNumber = phoneNumber;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
