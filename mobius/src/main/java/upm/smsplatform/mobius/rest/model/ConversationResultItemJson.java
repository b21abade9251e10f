/*
 * The JSON binding fills this holder through the setters and callers read it back through the
 * getters. No field is checked here, so a missing number becomes 0 and a missing string becomes
 * null.
 */
package upm.smsplatform.mobius.rest.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of set-conversation-result-item: the new value of the result at a 1-based position. JSON
 * names are snake_case.
 */
@XmlRootElement
public class ConversationResultItemJson {

    @XmlElement(name = "conversation_id")
    private int conversationId;

    @XmlElement(name = "phone_number")
    private String phoneNumber;

    /**
     * The class comment calls this position 1-based, so 0 is below the range; 0 is also what an
     * absent position binds to.
     */
    @XmlElement(name = "position")
    private int position;

    /**
     * Text, whatever kind of value the result item holds.
     */
    @XmlElement(name = "value")
    private String value;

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

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
