package upm.smsplatform.mobius.entities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.commons.entities.CampaignShortLink;

/**
 * A campaign row plus in-memory state. The params JSON text is the source of the derived settings
 * (queue priority, short-link and third-party shortener options, timezone-based schedule, skip
 * engagement, resend minutes, short links); they are parsed once whenever params is set. The same
 * instance is shared by the run, the cache and the reply handling, so updates are copied into it
 * with update() instead of replacing it.
 */
public class Campaign implements Cloneable {
    private final Logger logger = LogManager.getLogger(this.getClass().getName());

    private static final ObjectMapper mapper = new ObjectMapper();

    private CampaignType campaignType;
    private int campaignId;
    /**
     * 0 when the column is NULL.
     */
    private final int addressBookId;
    private String campaignName;
    private final int customerId;
    private final int webUserId;
    private boolean scheduleEnabled;
    private String scheduleTz;
    private String scheduleTimes;
    private String impressionUrl;
    private UUID campaignUuid;
    private CampaignStatus campaignStatus;
    /**
     * Set with each status change; the constructor has no such argument, so a row read from the
     * database carries null.
     */
    private String statusString;
    private final int countryId;
    private final String srcAddress;
    private final String campaignDescription;
    private Integer relatedCampaignId; // nullable
    private int priority;
    private Instant stopTs; // nullable
    private Integer connectionId; // nullable
    private Integer replyConnectionId; // nullable
    /**
     * The attachment id.
     */
    private String attachment;
    private String params;
    private int totalMessages;
    /**
     * In memory only: added to totalMessages when message ids are generated.
     */
    private int idOffset;
    private List<ReplyAction> replyActions = new ArrayList<>();
    private final String conversationTemplateStr;
    /**
     * Parsed on first use. Two threads may both parse; each gets an equal template and the last one
     * stays.
     */
    private volatile ConversationTemplate conversationTemplate;
    private List<MessageTemplate> messageTemplates;
    private final Instant createTs;

    // Derived from params; 0, false or null when params is null, malformed or lacks the key.
    private long queuePriority;
    private boolean shortlinkUseProtocol;
    private boolean shortlinkUseSubdomain;
    private boolean thirdPartyUrlShortenerEnabled;
    private int thirdPartyUrlShortenerLinkMaxMessages;
    private boolean timezoneBasedSchedule;
    private boolean skipEngagement;
    private Integer secondStageResendQuestionIfNoAnswerMin; // nullable
    private CampaignShortLink[] shortlinks; // nullable

    /**
     * params, conversationTemplate and messageTemplates are JSON texts and may be null. Malformed
     * params are logged and leave the derived settings at their defaults; malformed message
     * templates throw IllegalArgumentException. The reply-action list starts empty.
     */
    public Campaign(CampaignType campaignType, int campaignId, int addressBookId, String campaignName, int customerId, int webUserId,
            boolean scheduleEnabled, String scheduleTz, String scheduleTimes, String impressionUrl, UUID campaignUuid,
            CampaignStatus campaignStatus, int countryId, String srcAddress, String campaignDescription, Integer relatedCampaignId,
            int priority, boolean boost, Instant stopTs, Integer connectionId, Integer replyConnectionId, String attachment,
            String params, int totalMessages, int messagesSentTotal, int messagesFailedTotal, String conversationTemplate,
            String messageTemplates, Instant createTs, String attachmentName) {
        this.campaignType = campaignType;
        this.campaignId = campaignId;
        this.addressBookId = addressBookId;
        this.campaignName = campaignName;
        this.customerId = customerId;
        this.webUserId = webUserId;
        this.scheduleEnabled = scheduleEnabled;
        this.scheduleTz = scheduleTz;
        this.scheduleTimes = scheduleTimes;
        this.impressionUrl = impressionUrl;
        this.campaignUuid = campaignUuid;
        this.campaignStatus = campaignStatus;
        this.countryId = countryId;
        this.srcAddress = srcAddress;
        this.campaignDescription = campaignDescription;
        this.relatedCampaignId = relatedCampaignId;
        this.priority = priority;
        this.stopTs = stopTs;
        this.connectionId = connectionId;
        this.replyConnectionId = replyConnectionId;
        this.attachment = attachment;
        this.totalMessages = totalMessages;
        this.conversationTemplateStr = conversationTemplate;
        this.messageTemplates = MessageTemplate.parse(messageTemplates);
        this.createTs = createTs;
        setParams(params);
    }

    /**
     * Copies what a reloaded row may have changed into this live instance: schedule fields,
     * priority, params with the settings derived from them, message templates, reply actions, stop
     * time, connection ids, impression URL and attachment. The status is kept, because the run
     * sets it and a row read just before a change would turn it back; totalMessages and idOffset
     * are kept, because the API path counts ahead of the database.
     */
    public void update(Campaign from) {
        this.scheduleEnabled = from.scheduleEnabled;
        this.scheduleTz = from.scheduleTz;
        this.scheduleTimes = from.scheduleTimes;
        this.priority = from.priority;
        setParams(from.params);
        this.messageTemplates = new ArrayList<>(from.messageTemplates);
        // A new list replaces the old one, so readers iterating the old list are not disturbed.
        this.replyActions = new ArrayList<>(from.replyActions);
        this.stopTs = from.stopTs;
        this.connectionId = from.connectionId;
        this.replyConnectionId = from.replyConnectionId;
        this.impressionUrl = from.impressionUrl;
        this.attachment = from.attachment;
    }

    /**
     * A copy with a new random UUID and its own reply-action and message-template lists (holding
     * the same elements). The short-link array is shared. Every other field, the id included, is
     * copied as it is.
     */
    @Override
    public Campaign clone() {
        try {
            Campaign copy = (Campaign) super.clone();
            copy.campaignUuid = UUID.randomUUID();
            copy.replyActions = new ArrayList<>(replyActions);
            copy.messageTemplates = new ArrayList<>(messageTemplates);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public CampaignType getCampaignType() {
        return campaignType;
    }

    public void setCampaignType(CampaignType campaignType) {
        this.campaignType = campaignType;
    }

    public int getAddressBookId() {
        return addressBookId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public int getCustomerId() {
        return customerId;
    }

    public int getWebUserId() {
        return webUserId;
    }

    public boolean isScheduleEnabled() {
        return scheduleEnabled;
    }

    public void setScheduleEnabled(boolean scheduleEnabled) {
        this.scheduleEnabled = scheduleEnabled;
    }

    public String getScheduleTz() {
        return scheduleTz;
    }

    public void setScheduleTz(String scheduleTz) {
        this.scheduleTz = scheduleTz;
    }

    public String getScheduleTimes() {
        return scheduleTimes;
    }

    public void setScheduleTimes(String scheduleTimes) {
        this.scheduleTimes = scheduleTimes;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public UUID getCampaignUuid() {
        return campaignUuid;
    }

    public CampaignStatus getCampaignStatus() {
        return campaignStatus;
    }

    public void setCampaignStatus(CampaignStatus campaignStatus) {
        this.campaignStatus = campaignStatus;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getSrcAddress() {
        return srcAddress;
    }

    public String getCampaignDescription() {
        return campaignDescription;
    }

    public Integer getRelatedCampaignId() {
        return relatedCampaignId;
    }

    public void setRelatedCampaignId(Integer relatedCampaignId) {
        this.relatedCampaignId = relatedCampaignId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Instant getStopTs() {
        return stopTs;
    }

    public Integer getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(Integer connectionId) {
        this.connectionId = connectionId;
    }

    public Integer getReplyConnectionId() {
        return replyConnectionId;
    }

    /**
     * The attachment id, not its file name.
     */
    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getParams() {
        return params;
    }

    /**
     * Stores the text and derives the settings from it again, starting from the defaults, so a
     * key removed from params resets its setting. Malformed JSON is logged and leaves the
     * defaults. Valid text is parsed before any setting changes, so other threads see old or new
     * values, never the defaults in between.
     */
    public void setParams(String params) {
        this.params = params;
        if (StringUtils.isBlank(params)) {
            setDerivedDefaults();
            return;
        }
        try {
            JsonNode root = mapper.readTree(params);
            JsonNode resendNode = root.path("second_stage_resend_question_if_no_answer_min");
            JsonNode shortlinksNode = root.path("shortlinks");
            CampaignShortLink[] shortlinks = shortlinksNode.isArray()
                    ? mapper.treeToValue(shortlinksNode, CampaignShortLink[].class) : null;

            this.queuePriority = root.path("queue_priority").asLong(0);
            this.shortlinkUseProtocol = root.path("shortlink_protocol").asBoolean(false);
            this.shortlinkUseSubdomain = root.path("shortlink_subdomain").asBoolean(false);
            this.thirdPartyUrlShortenerEnabled = root.path("third_party_url_shortener_enabled").asBoolean(false);
            this.thirdPartyUrlShortenerLinkMaxMessages = root.path("third_party_url_shortener_link_max_messages").asInt(0);
            this.timezoneBasedSchedule = root.path("timezone_based_schedule").asBoolean(false);
            this.skipEngagement = root.path("skip_engagement").asBoolean(false);
            this.secondStageResendQuestionIfNoAnswerMin = resendNode.isMissingNode() || resendNode.isNull()
                    ? null : resendNode.asInt();
            this.shortlinks = shortlinks;
        } catch (JsonProcessingException ex) {
            logger.error("(Campaign ID: {}): Params are incorrect: {}", campaignId, params, ex);
            setDerivedDefaults();
        }
    }

    private void setDerivedDefaults() {
        queuePriority = 0;
        shortlinkUseProtocol = false;
        shortlinkUseSubdomain = false;
        thirdPartyUrlShortenerEnabled = false;
        thirdPartyUrlShortenerLinkMaxMessages = 0;
        timezoneBasedSchedule = false;
        skipEngagement = false;
        secondStageResendQuestionIfNoAnswerMin = null;
        shortlinks = null;
    }

    public int getTotalMessages() {
        return totalMessages;
    }

    public void setTotalMessages(int totalMessages) {
        this.totalMessages = totalMessages;
    }

    public int getIdOffset() {
        return idOffset;
    }

    public void setIdOffset(int idOffset) {
        this.idOffset = idOffset;
    }

    /**
     * The list itself, mutable; empty until reply actions are added.
     */
    public List<ReplyAction> getReplyActions() {
        return replyActions;
    }

    /**
     * Null when the campaign has no conversation template text. Malformed JSON throws an
     * unchecked exception on each call.
     */
    public ConversationTemplate getConversationTemplate() {
        ConversationTemplate template = conversationTemplate;
        if (template == null && StringUtils.isNotBlank(conversationTemplateStr)) {
            template = ConversationTemplate.load(conversationTemplateStr);
            conversationTemplate = template;
        }
        return template;
    }

    /**
     * The list itself, mutable; empty when the campaign has none.
     */
    public List<MessageTemplate> getMessageTemplates() {
        return messageTemplates;
    }

    public Instant getCreateTs() {
        return createTs;
    }

    /**
     * params "shortlinks": [{"placeholder": "link1", "position": 1}, ...]; null when the key is
     * absent.
     */
    public CampaignShortLink[] getShortlinks() {
        return shortlinks;
    }

    public boolean isThirdPartyUrlShortenerEnabled() {
        return thirdPartyUrlShortenerEnabled;
    }

    public int getThirdPartyUrlShortenerLinkMaxMessages() {
        return thirdPartyUrlShortenerLinkMaxMessages;
    }

    public boolean isShortlinkUseProtocol() {
        return shortlinkUseProtocol;
    }

    public boolean isShortlinkUseSubdomain() {
        return shortlinkUseSubdomain;
    }

    /**
     * params "queue_priority", 0 when absent.
     */
    public long getQueuePriority() {
        return queuePriority;
    }

    public boolean isTimezoneBasedSchedule() {
        return timezoneBasedSchedule;
    }

    /**
     * Changes only the in-memory value; params keeps its text, so the next setParams or update
     * derives the value from params again.
     */
    public void setTimezoneBasedSchedule(boolean timezoneBasedSchedule) {
        this.timezoneBasedSchedule = timezoneBasedSchedule;
    }

    public boolean isSkipEngagement() {
        return skipEngagement;
    }

    /**
     * params "second_stage_resend_question_if_no_answer_min", null when absent.
     */
    public Integer getSecondStageResendQuestionIfNoAnswerMin() {
        return secondStageResendQuestionIfNoAnswerMin;
    }

    /**
     * Short form used as a log prefix, e.g. "(Campaign ID: 42)".
     */
    @Override
    public String toString() {
        return String.format("(Campaign ID: %d)", campaignId);
    }

    /**
     * Codes are stored in campaign.type.
     */
    public enum CampaignType {
        SIMPLE(0),
        API_TEMPLATE(1),
        API_INSTANCE(2),
        RESPONDER(3),
        OPTIN(4),
        SECOND_STAGE(5),
        DRIP(6);

        private final int value;

        CampaignType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search by code; an unknown code throws a RuntimeException and never returns
         * null.
         */
        public static CampaignType valueOf(int value) {
            for (CampaignType item : CampaignType.values()) {
                if (value == item.value)
                    return item;
            }
            throw new RuntimeException(String.format("Value provided is out of %s enumeration.",
                    CampaignType.class.getName()));
        }
    }
}
