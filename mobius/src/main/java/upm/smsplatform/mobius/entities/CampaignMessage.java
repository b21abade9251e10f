/*
 * Carries one outgoing campaign message: ids, source and destination addresses, text, encoding,
 * segment counts, a router billing amount, stop-list settings, short-link details and a
 * placeholder map. Placeholders arrive as a JSON object string; parsePlaceholders turns it into a
 * String-to-String map with Jackson, and getPlaceholdersStr writes the map back out. Three
 * constructors fill different sets of fields. The two shorter ones set createTs to the current
 * time and billedSegments to zero, while the full one takes both from the caller. Short links are
 * collected in a list that callers fill through its getter.
 */
package upm.smsplatform.mobius.entities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.commons.entities.CampaignShortLink;
import upm.smsplatform.mobius.utils.ComplexBilledAmount;

public class CampaignMessage {
    private final Logger logger = LogManager.getLogger(getClass().getName());
    /**
     * Stays null unless the batch constructor or setBatchId sets it.
     */
    private Integer batchId; // nullable
    private String messageId;
    private String conversationId;
    private String customerTransactionId;
    private String srcAddress;
    private String dstAddress;
    /**
     * Null means no stop list; the two shorter constructors set it to null explicitly.
     */
    private Integer stopListId; // nullable
    private String messageText;
    private String encoding;
    private int totalSegments;
    private int billedSegments;
    /**
     * Starts as a new ComplexBilledAmount, but the full constructor overwrites it with whatever
     * the caller passes, including null.
     */
    private ComplexBilledAmount billedAmountRouter = new ComplexBilledAmount();
    private boolean ignoreStopList = false;
    private String shortlinkDomain;
    private String shortlinkDomainHashtag;
    private Integer templateId;
    private Instant createTs;
    /**
     * Starts as an empty map, which callers may write to like a parsed one.
     */
    private Map<String, String> placeholders = new HashMap<>();
    private Long linkReference;
    private String simPhoneNumber;
    /**
     * A primitive, so it stays 0 until setAddressId is called; no constructor sets it.
     */
    private long addressId;

    /**
     * Final and created empty here; the getter returns this same list, so callers add links to it
     * directly.
     */
    private final List<CampaignShortLink> shortlinks = new LinkedList<>();

    /**
     * Builds a message with every field supplied, including the caller's createTs. Placeholders
     * are parsed last, so a bad string leaves the map empty while all other fields are already
     * set.
     */
    public CampaignMessage(String messageId, String conversationId, String customerTransactionId, String srcAddress,
                           String dstAddress, Integer stopListId, String messageText, String encoding,
                           int totalSegments, int billedSegments, BigDecimal billedAmountPlatform,
                           ComplexBilledAmount billedAmountRouter, boolean ignoreStopList, String placeholdersStr,
                           Integer templateId, Instant createTs, Long linkReference, String simPhoneNumber) {
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.customerTransactionId = customerTransactionId;
        this.srcAddress = srcAddress;
        this.dstAddress = dstAddress;
        this.stopListId = stopListId;
        this.messageText = messageText;
        this.encoding = encoding;
        this.totalSegments = totalSegments;
        this.billedSegments = billedSegments;
        this.billedAmountRouter = billedAmountRouter;
        this.ignoreStopList = ignoreStopList;
        this.templateId = templateId;
        this.createTs = createTs;
        this.linkReference = linkReference;
        this.simPhoneNumber = simPhoneNumber;
        parsePlaceholders(placeholdersStr);
    }

    /**
     * batchId is an int here and is boxed, so this constructor always sets a non-null batch id;
     * linkReference stays null.
     */
    public CampaignMessage(int batchId, String messageId, String conversationId,
                           String customerTransactionId, String srcAddress, String dstAddress,
                           String messageText, String encoding, int totalSegments, boolean ignoreStopList, String placeholdersStr) {
        this.batchId = batchId;
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.customerTransactionId = customerTransactionId;
        this.srcAddress = srcAddress;
        this.dstAddress = dstAddress;
        this.messageText = messageText;
        this.encoding = encoding;
        this.totalSegments = totalSegments;
        this.stopListId = null;
        this.billedSegments = 0;
        this.ignoreStopList = ignoreStopList;
        this.createTs = Instant.now();
        parsePlaceholders(placeholdersStr);
    }

    /**
     * Same as the batch constructor, except batchId stays null and linkReference is set.
     */
    public CampaignMessage(String messageId, String conversationId,
                           String customerTransactionId, String srcAddress, String dstAddress,
                           String messageText, String encoding, int totalSegments, boolean ignoreStopList, String placeholdersStr, Long linkReference) {
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.customerTransactionId = customerTransactionId;
        this.srcAddress = srcAddress;
        this.dstAddress = dstAddress;
        this.messageText = messageText;
        this.encoding = encoding;
        this.totalSegments = totalSegments;
        this.stopListId = null;
        this.billedSegments = 0;
        this.ignoreStopList = ignoreStopList;
        this.createTs = Instant.now();
        this.linkReference = linkReference;
        parsePlaceholders(placeholdersStr);
    }

    /**
     * Input that is null, empty or only whitespace fails isNoneBlank and leaves the current map
     * unchanged. Valid JSON such as {"tracking_id":"abc"} replaces the whole map. Invalid JSON is
     * logged, and the earlier map is kept.
     */
    private void parsePlaceholders(String placeholdersStr) {
        if (StringUtils.isNoneBlank(placeholdersStr)) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // The diamond with an anonymous TypeReference takes Map<String, String> from the
                // field's type; the parsed map replaces the old one rather than being merged into
                // it.
                placeholders = objectMapper.readValue(placeholdersStr, new TypeReference<>() {
                });
            } catch (JsonProcessingException ex) {
                logger.error("Placeholders is incorrect: {}", placeholdersStr, ex);
            }
        }
    }

    public Integer getBatchId() {
        return batchId;
    }

    public void setBatchId(Integer batchId) {
        this.batchId = batchId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSrcAddress() {
        return srcAddress;
    }

    public void setSrcAddress(String srcAddress) {
        this.srcAddress = srcAddress;
    }

    public String getDstAddress() {
        return dstAddress;
    }

    public void setDstAddress(String dstAddress) {
        this.dstAddress = dstAddress;
    }

    public Integer getStopListId() {
        return stopListId;
    }

    public void setStopListId(Integer stopListId) {
        this.stopListId = stopListId;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getTotalSegments() {
        return totalSegments;
    }

    public void setTotalSegments(int totalSegments) {
        this.totalSegments = totalSegments;
    }

    public int getBilledSegments() {
        return billedSegments;
    }

    public void setBilledSegments(int billedSegments) {
        this.billedSegments = billedSegments;
    }

    /**
     * Adds one to the billed count; starting from the 0 set by the shorter constructors, three
     * calls give 3.
     */
    public void incrementBilledSegments() {
        this.billedSegments++;
    }

    public ComplexBilledAmount getBilledAmountRouter() {
        return billedAmountRouter;
    }

    public void setBilledAmountRouter(ComplexBilledAmount billedAmountRouter) {
        this.billedAmountRouter = billedAmountRouter;
    }

    public boolean isIgnoreStopList() {
        return ignoreStopList;
    }

    public void setIgnoreStopList(boolean ignoreStopList) {
        this.ignoreStopList = ignoreStopList;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getCustomerTransactionId() {
        return customerTransactionId;
    }

    public void setCustomerTransactionId(String customerTransactionId) {
        this.customerTransactionId = customerTransactionId;
    }

    /**
     * Creates a new ObjectMapper on each call. An empty map serializes to "{}", so this returns
     * "{}" rather than null when nothing has been parsed; it returns null only when serialization
     * throws.
     */
    public String getPlaceholdersStr() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(placeholders);
        } catch (JsonProcessingException ex) {
            logger.error("Cannot serialize placeholders.", ex);
            return null;
        }
    }

    /**
     * Uses the same parse, so passing a blank string does not clear placeholders that are already
     * there.
     */
    public void setPlaceholdersStr(String placeholdersStr) {
        parsePlaceholders(placeholdersStr);
    }

    public String getShortlinkDomain() {
        return shortlinkDomain;
    }

    public void setShortlinkDomain(String shortlinkDomain) {
        this.shortlinkDomain = shortlinkDomain;
    }

    public String getShortlinkDomainHashtag() {
        return shortlinkDomainHashtag;
    }

    public void setShortlinkDomainHashtag(String shortlinkDomainHashtag) {
        this.shortlinkDomainHashtag = shortlinkDomainHashtag;
    }

    public Integer getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Integer templateId) {
        this.templateId = templateId;
    }

    public Instant getCreateTs() {
        return createTs;
    }

    public void setCreateTs(Instant createTs) {
        this.createTs = createTs;
    }

    /**
     * Returns the stored map itself; while no string has parsed, this is the empty starting map.
     */
    public Map<String, String> getPlaceholders() {
        return placeholders;
    }

    public Long getLinkReference() {
        return linkReference;
    }

    public void setLinkReference(Long linkReference) {
        this.linkReference = linkReference;
    }

    public String getSimPhoneNumber() {
        return simPhoneNumber;
    }

    public void setSimPhoneNumber(String simPhoneNumber) {
        this.simPhoneNumber = simPhoneNumber;
    }

    /**
     * Returns the live list, not a copy, so any addition is seen by everyone holding this message.
     */
    public List<CampaignShortLink> getShortlinks() {
        return shortlinks;
    }

    /**
     * Reads the "tracking_id" placeholder; the default given is null, so a missing key yields
     * null.
     */
    public String getTrackingId() {
        return this.placeholders.getOrDefault("tracking_id", null);
    }

    public void setAddressId(long addressId) {
        this.addressId = addressId;
    }

    public long getAddressId() {
        return this.addressId;
    }
}
