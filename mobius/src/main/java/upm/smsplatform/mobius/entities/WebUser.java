package upm.smsplatform.mobius.entities;

/**
 * An enabled web_user row. The DAO fills it through the setters from a double-brace anonymous
 * subclass, so the class stays non-final and the setters stay callable from a subclass.
 */
public class WebUser {
    private String username;
    private int customerId;
    private int webUserId;
    private String password;
    private String apiToken;

    public WebUser() {
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getWebUserId() {
        return webUserId;
    }

    public void setWebUserId(int webUserId) {
        this.webUserId = webUserId;
    }

    /**
     * The password as stored in web_user, used to pick the matching user among those sharing a
     * user name.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }
}
