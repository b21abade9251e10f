/*
 * Groups a campaign message, its executor message and the segment being submitted with a future
 * for the SMPP submit_sm response. This class creates the future but never completes it.
 */
package upm.smsplatform.mobius.services.context;

import com.cloudhopper.smpp.pdu.SubmitSmResp;

import java.util.concurrent.CompletableFuture;

import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.services.executor.Message;

public class MessageProcessingContext {

    /**
     * The future is created with the context and the same instance is returned on every call, so
     * every caller that waits on it shares one result.
     */
    private final CompletableFuture<SubmitSmResp> submitSmCompletableFuture = new CompletableFuture<>();
    private final CampaignMessage campaignMessage;
    private final Message message;
    private final MessageSegment messageSegment;

    public MessageProcessingContext(CampaignMessage campaignMessage, Message message, MessageSegment messageSegment) {
        this.campaignMessage = campaignMessage;
        this.message = message;
        this.messageSegment = messageSegment;
    }

    public CompletableFuture<SubmitSmResp> getSubmitSmCompletableFuture() {
        return submitSmCompletableFuture;
    }

    public CampaignMessage getCampaignMessage() {
        return campaignMessage;
    }

    public Message getMessage() {
        return message;
    }

    public MessageSegment getMessageSegment() {
        return messageSegment;
    }
}
