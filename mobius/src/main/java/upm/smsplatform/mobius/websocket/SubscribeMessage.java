/*
 * Carries the payload of a subscribe request to MessageController.handleSubscribe, which passes
 * its campaign id, conversation id and phone number to WebSocketService. The customer id comes
 * from the session's stored authentication info.
 */
package upm.smsplatform.mobius.websocket;

/**
 * Сообщение для подписки клиента на события.
 * Содержит параметры аутентификации, идентификаторы кампании и беседы, а также номер телефона.
 */
public class SubscribeMessage {
    /**
     * handleSubscribe never reads this token.
     */
    private String authenticate;

    private int campaignId;
    private int conversationId;
    private String phoneNumber;

    public String getAuthenticate() {
        return authenticate;
    }

    public void setAuthenticate(String authenticate) {
        this.authenticate = authenticate;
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

    /**
     * An absent token prints as null and a present one as ***; ids and phone number print
     * unchanged.
     */
    @Override
    public String toString() {
        // Токен аутентификации маскируется, так как строка попадает в лог
        return "SubscribeMessage{" +
                "authenticate='" + (authenticate == null ? null : "***") + '\'' +
                ", campaignId=" + campaignId +
                ", conversationId=" + conversationId +
                ", phoneNumber='" + phoneNumber + '\'' +
                '}';
    }
}
