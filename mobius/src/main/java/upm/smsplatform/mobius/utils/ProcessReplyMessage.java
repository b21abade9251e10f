/*
 * Holds the four fields of a reply-processing task and exposes them through getters and setters.
 * toString gives a debug view and toJson gives a pretty-printed JSON object. No method is
 * synchronized, so a toJson running while a setter runs on another thread may see a mix of old and
 * new values.
 */
package upm.smsplatform.mobius.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A mutable holder of a reply-processing task. toJson writes every field under a snake_case key.
 */
public class ProcessReplyMessage {
    private String messageId;
    private String templateText;
    /**
     * Primitive ints, so an id that was never given is stored and written as 0, which toJson
     * cannot tell apart from a real 0.
     */
    private int campaignId;
    private int relatedCampaignId;

    /**
     * Stores the values as given with no checks, so null strings are accepted and reach toJson as
     * JSON null.
     */
    public ProcessReplyMessage(String messageId, String templateText, int campaignId, int relatedCampaignId){
        this.messageId = messageId;
        this.templateText = templateText;
        this.campaignId = campaignId;
        this.relatedCampaignId = relatedCampaignId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTemplateText() {
        return templateText;
    }

    public void setTemplateText(String templateText) {
        this.templateText = templateText;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public int getRelatedCampaignId() {
        return relatedCampaignId;
    }

    public void setRelatedCampaignId(int relatedCampaignId) {
        this.relatedCampaignId = relatedCampaignId;
    }

    @Override
    public String toString() {
        // A null string prints as 'null' inside the quotes, for example messageId='null', the same
        // as the text "null" would.
        return "ProcessReplyMessage{" +
                "messageId='" + messageId + '\'' +
                ", templateText='" + templateText + '\'' +
                ", campaignId=" + campaignId +
                ", relatedCampaignId=" + relatedCampaignId +
                '}';
    }

    /**
     * Null strings are written as JSON null. The int ids are always present, including 0.
     */
    public String toJson() {
        try {
            JsonNodeFactory factory = new JsonNodeFactory(false);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode rootNode = factory.objectNode();

            rootNode.put("message_id", messageId);
            rootNode.put("template_text", templateText);
            rootNode.put("campaign_id", campaignId);
            rootNode.put("related_campaign_id", relatedCampaignId);

            // The pretty printer spreads the object over several indented lines, so the result is
            // not single-line JSON.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
        }
        catch (JsonProcessingException ex) {
            // The checked JSON error is rethrown unchecked, so callers need no try block.
            throw new RuntimeException(ex);
        }
    }
}
