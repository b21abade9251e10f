/*
 * Each process method first checks whether its callback applies, then builds an ObjectNode with
 * snake_case keys and hands it to post. post skips a blank URL, serializes the node with Jackson
 * and sends it with the shared HttpClient. Failures and non-2xx answers are logged from the
 * completion handler. Impression and incoming-message callbacks apply no trigger check. Reply
 * callbacks read the account from ConfigurationService, while delivery callbacks receive the
 * account from the caller.
 */
package upm.smsplatform.mobius.services;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.smsplatform.mobius.entities.Account;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignMessage;
import upm.smsplatform.mobius.entities.IncomingMessage;
import upm.smsplatform.mobius.entities.ReplyAction;
import upm.smsplatform.mobius.entities.StoredObject;
import upm.smsplatform.mobius.services.executor.Message;

/**
 * HTTP callbacks to the customer's URLs: each is a POST of one JSON object, sent asynchronously,
 * so SMPP and request threads never wait for the customer. A failure is only logged. Delivery and
 * reply callbacks of API campaigns go out only when the account's API trigger is on, those of the
 * other campaigns only when its regular trigger is on.
 */
@Component("mobius-callback-service")
@Qualifier("mobius-callback-service")
@DependsOn("configuration-service")
public class MobiusCallbackService {
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    @Autowired
    @Qualifier("configuration-service")
    private ConfigurationService configurationService;

    /**
     * One client is shared by every callback. The 10-second bound covers connecting only; the
     * 30-second timeout in post covers the whole exchange.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final JsonNodeFactory factory = new JsonNodeFactory(false);
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * API_INSTANCE and API_TEMPLATE campaigns follow the API trigger. Every other type, including
     * a null type, follows the regular trigger.
     */
    private static boolean isTriggered(Campaign campaign, Account account) {
        if (campaign.getCampaignType() == Campaign.CampaignType.API_INSTANCE
                || campaign.getCampaignType() == Campaign.CampaignType.API_TEMPLATE) {
            return account.isCallbackTriggerAPI();
        }
        return account.isCallbackTriggerRegular();
    }

    // Status SENT/FAILED with the submit status on submit, or a final delivery status with
    // message_state + 100 on a delivery receipt.
    public void processMessageDeliverCallback(Campaign campaign, Account account, String messageId, String conversationId,
                                              String customerTransactionId, Message.MessageStatus status, int statusCode,
                                              String from, String to, Integer countryId, Integer operatorId, String clientMessageId) {
        // Checked before the node is built, so a disabled callback costs nothing; post would also
        // drop a blank URL.
        if (Strings.isBlank(account.getCallbackUrlDelivery()) || !isTriggered(campaign, account)) {
            return;
        }
        ObjectNode node = factory.objectNode();
        node.put("campaign_id", campaign.getCampaignId());
        node.put("message_id", messageId);
        node.put("conversation_id", conversationId);
        node.put("customer_transaction_id", customerTransactionId);
        node.put("client_message_id", clientMessageId);
        // status is sent by its enum name and statusCode as a number. For example, a delivery
        // receipt with message_state 2 is sent with status_code 102.
        node.put("status", status.toString());
        node.put("status_code", statusCode);
        node.put("from", from);
        node.put("to", to);
        // country_id and operator_id are boxed Integers, so a null value is written as JSON null
        // rather than left out.
        node.put("country_id", countryId);
        node.put("operator_id", operatorId);
        // ts is the time the callback is built, in ISO-8601 UTC from Instant.toString, not the
        // time of the event.
        node.put("ts", Instant.now().toString());
        post(account.getCallbackUrlDelivery(), node);
    }

    /**
     * No trigger or account check here; the only gate is post's blank test on the campaign's
     * impression URL.
     */
    public void processImpressionCallback(Campaign campaign, CampaignMessage message) {
        ObjectNode node = factory.objectNode();
        node.put("campaign_id", campaign.getCampaignId());
        node.put("message_id", message.getMessageId());
        node.put("from", message.getSrcAddress());
        node.put("to", message.getDstAddress());
        node.put("ts", Instant.now().toString());
        post(campaign.getImpressionUrl(), node);
    }

    // Every reply goes to the reply URL; a STOP reply also goes to the stop URL.
    public void processReplyCallbacks(ReplyAction.KeywordAction keywordAction, Campaign initialCampaign, String from, String to,
                                      String messageId, String conversationId, String replyText, List<StoredObject> attachments) {
        // The account comes from the initial campaign's customer. A customer without an account
        // row gets a default Account, and its trigger flags decide here.
        Account account = configurationService.getAccountSettings(initialCampaign.getCustomerId());
        if (!isTriggered(initialCampaign, account)) {
            return;
        }
        ObjectNode node = factory.objectNode();
        node.put("campaign_id", initialCampaign.getCampaignId());
        node.put("message_id", messageId);
        node.put("conversation_id", conversationId);
        node.put("from", from);
        node.put("to", to);
        node.put("text", replyText);
        // A reply that matched no keyword action is sent with keyword_action null.
        node.put("keyword_action", keywordAction != null ? keywordAction.toString() : null);
        node.set("attachments", attachmentsJson(attachments));
        node.put("ts", Instant.now().toString());
        // The same node goes to both URLs. post serializes it before returning, so the two bodies
        // are identical.
        post(account.getCallbackUrlReply(), node);
        if (keywordAction == ReplyAction.KeywordAction.STOP) {
            post(account.getCallbackUrlStop(), node);
        }
    }

    /**
     * The URL comes from the caller and no trigger is checked. ts here is the message's own time
     * rather than the send time.
     */
    public void processMessageIncomingCallback(String url, IncomingMessage message) {
        ObjectNode node = factory.objectNode();
        node.put("id", message.getId());
        node.put("from", message.getSrcAddress());
        node.put("to", message.getDstAddress());
        node.put("text", message.getText());
        node.put("encoding", message.getEncoding());
        node.put("total_segments", message.getTotalSegments());
        node.set("attachments", attachmentsJson(message.getAttachmentsInfo()));
        node.put("ts", message.getTs().toString());
        post(url, node);
    }

    /**
     * Always returns an array, empty for a null or empty list, so attachments is never missing
     * from the body.
     */
    private ArrayNode attachmentsJson(List<StoredObject> attachments) {
        ArrayNode array = factory.arrayNode();
        if (attachments != null) {
            attachments.forEach(a -> array.add(a.toJson()));
        }
        return array;
    }

    /**
     * A null or blank URL drops the callback without logging.
     */
    private void post(String url, ObjectNode body) {
        if (Strings.isBlank(url)) {
            return;
        }
        try {
            // URI and serialization errors are thrown here synchronously and land in the catch
            // below; network errors arrive later in whenComplete.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)))
                    .build();
            // The response body is discarded and only the status class is checked. For example,
            // 204 passes, while 302 or 500 is logged as a warning.
            client.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, ex) -> {
                if (ex != null) {
                    logger.error("Callback to {} failed.", url, ex);
                } else if (response.statusCode() / 100 != 2) {
                    logger.warn("Callback to {} answered {}.", url, response.statusCode());
                }
            });
        } catch (Exception ex) {
            logger.error("Cannot send callback to {}.", url, ex);
        }
    }
}
