/*
 * Holds one phonebook contact as plain fields that callers read and edit through getters and
 * setters. There are two ways to build one: the twelve-argument constructor sets the contact's own
 * columns, and the full-row constructor passes those same twelve values to it and then also keeps
 * operatorName, dropping every other trailing column. getTrackingId reads the JSON in optInData
 * each time it is called, so a later setOptInData changes what it returns.
 */
package upm.smsplatform.mobius.commons.entities;

import java.time.Instant;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A contact of a phonebook (a row of the contact partitions). optInData is JSON text such as
 * {"tracking_id": "..."} or "{}". contactId and phonebookId are null for a contact parsed from an
 * API request that is not stored yet.
 */
public class PhonebookContact {

    /**
     * A single mapper is shared by every instance; getTrackingId only uses it to parse text into a
     * tree.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    Long contactId;
    Integer phonebookId;
    String phoneNumber;
    String state;
    String tz;
    String firstName;
    String lastName;
    String gender;
    String custom1;
    String custom2;
    String custom3;
    String optInData;
    /**
     * Only the full-row constructor sets this, and it has no setter, so a contact built with the
     * twelve-argument constructor always reports null here.
     */
    String operatorName;

    public PhonebookContact(Long contactId, Integer phonebookId, String phoneNumber, String state, String tz,
                            String firstName, String lastName, String gender,
                            String custom1, String custom2, String custom3, String optInData) {
        this.contactId = contactId;
        this.phonebookId = phonebookId;
        this.phoneNumber = phoneNumber;
        this.state = state;
        this.tz = tz;
        this.firstName = firstName;
        this.lastName = lastName;
        this.gender = gender;
        this.custom1 = custom1;
        this.custom2 = custom2;
        this.custom3 = custom3;
        this.optInData = optInData;
    }

    /**
     * The full row. Of the columns after optInData only operatorName is kept: nothing reads the
     * send, click, DNC and HLR columns.
     */
    public PhonebookContact(Long contactId, Integer phonebookId, String phoneNumber, String state, String tz,
                            String firstName, String lastName, String gender,
                            String custom1, String custom2, String custom3, String optInData,
                            Instant lastSendTs, Instant lastClickTs, Integer lastSendCampaignId,
                            Integer lastClickCampaignId, Instant lastCampaignTs, Integer lastCampaignId,
                            Integer lastClickSubmitDelta, Integer dncStatus, Instant lastDncTs, Instant lastMnpTs,
                            String operatorName, Boolean isMobile, Integer nlStatus, Integer provisionStatus,
                            Integer onlineStatus, Integer roamingStatus, Instant lastHlrTs) {
        // The delegation runs first, so operatorName is the only field assigned after it and
        // nothing the twelve-argument constructor sets is overwritten.
        this(contactId, phonebookId, phoneNumber, state, tz, firstName, lastName, gender,
                custom1, custom2, custom3, optInData);
        this.operatorName = operatorName;
    }

    public Long getContactId() {
        return contactId;
    }

    public Integer getPhonebookId() {
        return phonebookId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTz() {
        return tz;
    }

    public void setTz(String tz) {
        this.tz = tz;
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

    public String getOptInData() {
        return optInData;
    }

    public void setOptInData(String optInData) {
        this.optInData = optInData;
    }

    public String getOperatorName() {
        return operatorName;
    }

    /**
     * The tracking_id text of optInData; null when optInData is null, not JSON, or has no
     * tracking_id.
     */
    public String getTrackingId() {
        // A null optInData returns null here without parsing, so the mapper is never asked to read
        // a null.
        if (optInData == null) {
            return null;
        }
        try {
            // get returns null when the key is absent, and also when the parsed value is not an
            // object (for example the text "[1,2]" or "5"). So a contact whose optInData is "{}"
            // has no tracking id.
            JsonNode trackingId = mapper.readTree(optInData).get("tracking_id");
            // A JSON null value is treated like a missing key. Any other value is turned into
            // text: {"tracking_id": 42} gives "42", and {"tracking_id": "ab"} gives "ab".
            return trackingId == null || trackingId.isNull() ? null : trackingId.asText();
        } catch (JsonProcessingException ex) {
            // Text that cannot be parsed as JSON gives null instead of an exception, so a caller
            // cannot tell bad optInData from optInData that simply has no tracking id.
            return null;
        }
    }
}
