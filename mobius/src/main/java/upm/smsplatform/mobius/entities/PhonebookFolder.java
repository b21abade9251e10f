package upm.smsplatform.mobius.entities;

/**
 * A phone_book_folder row; the name is the folder column. id is null for a folder parsed from a
 * create request until the insert sets it.
 */
public class PhonebookFolder {
    private Integer id;
    private final int customerId;
    private String folderName;

    public PhonebookFolder(Integer id, int customerId, String folderName) {
        this.id = id;
        this.customerId = customerId;
        this.folderName = folderName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }
}
