/*
 * Collects one send request as a mutable bean that is filled step by step: scalar fields through
 * their setters, destinations by adding to the list that getTo returns. Nothing here validates,
 * trims or copies. Each setter stores its argument, and each getter returns the stored value or
 * reference. Fields are plain and the list is an ArrayList, so the class has no synchronization of
 * its own.
 */
package upm.smsplatform.mobius.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One send request of the HTTP API: the destinations, the text and the values that become the
 * message placeholders. Fields not given stay null, false or empty.
 */
public class ApiRequest {
    /**
     * Destination numbers in request order; the list itself is returned and filled by the parser.
     */
    private final List<String> to = new ArrayList<>();
    /**
     * The string setters below store their argument as is, with no trimming or checks, so an empty
     * string stays distinct from null.
     */
    private String conversationId;
    private String customerTransactionId;
    private String from;
    private String messageText;
    private boolean template;
    /**
     * The parser sets "API" when the request names no product type.
     */
    private String productType;
    private String zip;
    private String state;
    /**
     * Stays null when the request has no priority.
     */
    private Integer priority;
    private String timezone;
    /**
     * Both flags default to false, so a request that omits them reads back as false from
     * isIgnoreSchedule and isIgnoreStopList.
     */
    private boolean ignoreSchedule;
    private boolean ignoreStopList;
    /**
     * Name, gender and country are free text here, with no format check.
     */
    private String firstName;
    private String lastName;
    private String gender;
    private String country;
    /**
     * custom1 to custom10 are ten separate fields, each with its own getter and setter. A request
     * that fills only custom3 leaves the other nine null.
     */
    private String custom1;
    private String custom2;
    private String custom3;
    private String custom4;
    private String custom5;
    private String custom6;
    private String custom7;
    private String custom8;
    private String custom9;
    private String custom10;
    /**
     * Either the id of a stored image, or, for inline attachment data, the id the service assigns.
     */
    private String attachmentId;
    private String clientMessageId;
    /**
     * Inline attachment bytes, already base64-decoded.
     */
    private byte[] attachment;

    /**
     * Leaves every field at its default; the destination list starts empty rather than null.
     */
    public ApiRequest() {
    }

    /**
     * Returns the live list, so adding to it changes this request. The field is final and
     * initialised, so the result is never null and is empty when no destination was added.
     */
    public List<String> getTo() {
        return to;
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

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Unboxing the result directly throws NullPointerException when no priority was set, so
     * compare it with null first.
     */
    public Integer getPriority() {
        return priority;
    }

    /**
     * Takes a primitive and boxes it, so once this is called the field cannot go back to null. For
     * example, setPriority(0) makes getPriority return 0, not null.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public boolean isIgnoreSchedule() {
        return ignoreSchedule;
    }

    public void setIgnoreSchedule(boolean ignoreSchedule) {
        this.ignoreSchedule = ignoreSchedule;
    }

    public boolean isIgnoreStopList() {
        return ignoreStopList;
    }

    public void setIgnoreStopList(boolean ignoreStopList) {
        this.ignoreStopList = ignoreStopList;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCustom1() {
        return custom1;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public String getCustom2() {
        return custom2;
    }

    public void setCustom2(String custom2) {
        this.custom2 = custom2;
    }

    public String getCustom3() {
        return custom3;
    }

    public void setCustom3(String custom3) {
        this.custom3 = custom3;
    }

    public String getCustom4() {
        return custom4;
    }

    public void setCustom4(String custom4) {
        this.custom4 = custom4;
    }

    public String getCustom5() {
        return custom5;
    }

    public void setCustom5(String custom5) {
        this.custom5 = custom5;
    }

    public String getCustom6() {
        return custom6;
    }

    public void setCustom6(String custom6) {
        this.custom6 = custom6;
    }

    public String getCustom7() {
        return custom7;
    }

    public void setCustom7(String custom7) {
        this.custom7 = custom7;
    }

    public String getCustom8() {
        return custom8;
    }

    public void setCustom8(String custom8) {
        this.custom8 = custom8;
    }

    public String getCustom9() {
        return custom9;
    }

    public void setCustom9(String custom9) {
        this.custom9 = custom9;
    }

    public String getCustom10() {
        return custom10;
    }

    public void setCustom10(String custom10) {
        this.custom10 = custom10;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public void setClientMessageId(String clientMessageId) {
        this.clientMessageId = clientMessageId;
    }

    /**
     * Returns the stored array itself, so changes made through it are seen by this request.
     */
    public byte[] getAttachment() {
        return attachment;
    }

    /**
     * Keeps the caller's array without copying, so later writes to that array change this
     * request's attachment.
     */
    public void setAttachment(byte[] attachment) {
        this.attachment = attachment;
    }
}
