/*
 * A JAXB-annotated holder that the JSON binding fills through the setters and callers read through
 * the getters. No field is checked here, so an absent number stays 0 and an absent string stays
 * null.
 */
package upm.smsplatform.mobius.rest.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of send-conversation-message: the text to send to the subscriber of one conversation.
 * JSON names are snake_case.
 */
@XmlRootElement
public class ConversationMessageJson {

    @XmlElement(name = "conversation_id")
    private int conversationId;

    /**
     * Kept as a plain string, so the number's format is neither checked nor normalised in this
     * class.
     */
    @XmlElement(name = "phone_number")
    private String phoneNumber;

    @XmlElement(name = "message")
    private String message;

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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
