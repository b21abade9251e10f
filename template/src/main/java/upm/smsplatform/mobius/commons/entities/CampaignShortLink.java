package upm.smsplatform.mobius.commons.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One short link of a campaign: the [placeholder] it fills and its position in the campaign's
 * link list. The campaign's definitions are read from its params JSON; per-message copies made
 * with clone() get their own linkId and messageReference. Keys of the JSON other than
 * placeholder and position are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CampaignShortLink implements Cloneable {
    @JsonProperty("placeholder")
    String placeholder;
    @JsonProperty("position")
    int position;
    String linkId;
    long messageReference;

    public String getPlaceholder() {
        return placeholder;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public int getPosition() {
        return position;
    }

    public long getMessageReference() {
        return messageReference;
    }

    public void setMessageReference(long messageReference) {
        this.messageReference = messageReference;
    }

    /**
     * A shallow copy: every field is a primitive or an immutable String.
     */
    @Override
    public CampaignShortLink clone() throws CloneNotSupportedException {
        return (CampaignShortLink) super.clone();
    }

    @Override
    public String toString() {
        return "CampaignShortLink{" +
                "placeholder='" + placeholder + '\'' +
                ", position=" + position +
                ", linkId='" + linkId + '\'' +
                ", messageReference=" + messageReference +
                '}';
    }
}
