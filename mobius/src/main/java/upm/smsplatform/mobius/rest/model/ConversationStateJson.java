/*
 * The JSON binding fills this holder through the setters and callers read it back through the
 * getters. The class does no validation of its own.
 */
package upm.smsplatform.mobius.rest.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of set-conversation-state. state is the numeric Conversation.State code. JSON names are
 * snake_case.
 */
@XmlRootElement
public class ConversationStateJson {

    @XmlElement(name = "conversation_id")
    private int conversationId;

    @XmlElement(name = "phone_number")
    private String phoneNumber;

    /**
     * A plain int with no check against the known codes. An absent state binds to 0, and an
     * unknown code reaches the caller unchanged.
     */
    @XmlElement(name = "state")
    private int state;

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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
