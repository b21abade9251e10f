package upm.smsplatform.mobius.entities;

import java.time.Instant;

/**
 * A phone_book row, or a phonebook parsed from an API request, where id, folderId and countryId
 * may be null. A null folderId means the phonebook is in no folder.
 */
public class Phonebook {
    private Integer id;
    private String phonebookName;
    private final int customerId;
    private Integer folderId;
    private final Instant phonebookTs;
    private Integer countryId;
    private final int contactIdSeq;

    /**
     * contactIdSeq is the highest contact id handed out in this phonebook.
     */
    public Phonebook(Integer id, String phonebookName, int customerId, Integer folderId, Instant phonebookTs, Integer countryId, int contactIdSeq) {
        this.id = id;
        this.phonebookName = phonebookName;
        this.customerId = customerId;
        this.folderId = folderId;
        this.phonebookTs = phonebookTs;
        this.countryId = countryId;
        this.contactIdSeq = contactIdSeq;
    }

    /**
     * For a phonebook parsed from a request: contactIdSeq starts at 0.
     */
    public Phonebook(Integer id, String phonebookName, int customerId, Integer folderId, Instant phonebookTs, Integer countryId) {
        this(id, phonebookName, customerId, folderId, phonebookTs, countryId, 0);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getPhonebookName() {
        return phonebookName;
    }

    public void setPhonebookName(String phonebookName) {
        this.phonebookName = phonebookName;
    }

    public int getCustomerId() {
        return customerId;
    }

    public Integer getFolderId() {
        return folderId;
    }

    public void setFolderId(Integer folderId) {
        this.folderId = folderId;
    }

    public Instant getPhonebookTs() {
        return phonebookTs;
    }

    public Integer getCountryId() {
        return countryId;
    }

    public void setCountryId(Integer countryId) {
        this.countryId = countryId;
    }

    public int getContactIdSeq() {
        return contactIdSeq;
    }
}
