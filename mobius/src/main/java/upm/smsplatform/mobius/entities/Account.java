/*
 * Holds one customer's callback settings: six callback URL strings (start, stop, help, delivery,
 * reply, incoming) and two boolean trigger flags. Every field has a getter and a setter. The class
 * has a no-argument constructor and one constructor that takes all fields. Neither the
 * constructors nor the setters check their values, so any URL may be null or empty.
 */
package upm.smsplatform.mobius.entities;

public class Account {
    private int customerId;
    private String callbackUrlStart;
    private String callbackUrlStop;
    private String callbackUrlHelp;
    private String callbackUrlDelivery;
    private String callbackUrlReply;
    private String callbackUrlIncoming;
    private boolean callbackTriggerRegular;
    private boolean callbackTriggerAPI;

    /**
     * Leaves customerId at 0, every URL null and both flags false until the setters fill them.
     */
    public Account() {
    }

    /**
     * Six of the arguments are Strings in a row, so swapping two URLs still compiles; callers must
     * pass them in the order start, stop, help, delivery, reply, incoming.
     */
    public Account(int customerId, String callbackUrlStart, String callbackUrlStop, String callbackUrlHelp, String callbackUrlDelivery, String callbackUrlReply, String callbackUrlIncoming,
            boolean callbackTriggerRegular, boolean callbackTriggerAPI) {
        this.customerId = customerId;
        this.callbackUrlStart = callbackUrlStart;
        this.callbackUrlStop = callbackUrlStop;
        this.callbackUrlHelp = callbackUrlHelp;
        this.callbackUrlDelivery = callbackUrlDelivery;
        this.callbackUrlReply = callbackUrlReply;
        this.callbackUrlIncoming = callbackUrlIncoming;
        this.callbackTriggerRegular = callbackTriggerRegular;
        this.callbackTriggerAPI = callbackTriggerAPI;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getCallbackUrlStart() {
        return callbackUrlStart;
    }

    public void setCallbackUrlStart(String callbackUrlStart) {
        this.callbackUrlStart = callbackUrlStart;
    }

    public String getCallbackUrlStop() {
        return callbackUrlStop;
    }

    public void setCallbackUrlStop(String callbackUrlStop) {
        this.callbackUrlStop = callbackUrlStop;
    }

    public String getCallbackUrlHelp() {
        return callbackUrlHelp;
    }

    public void setCallbackUrlHelp(String callbackUrlHelp) {
        this.callbackUrlHelp = callbackUrlHelp;
    }

    public String getCallbackUrlDelivery() {
        return callbackUrlDelivery;
    }

    public void setCallbackUrlDelivery(String callbackUrlDelivery) {
        this.callbackUrlDelivery = callbackUrlDelivery;
    }

    public String getCallbackUrlReply() {
        return callbackUrlReply;
    }

    public void setCallbackUrlReply(String callbackUrlReply) {
        this.callbackUrlReply = callbackUrlReply;
    }

    public String getCallbackUrlIncoming() {
        return callbackUrlIncoming;
    }

    public void setCallbackUrlIncoming(String callbackUrlIncoming) {
        this.callbackUrlIncoming = callbackUrlIncoming;
    }

    public boolean isCallbackTriggerRegular() {
        return callbackTriggerRegular;
    }

    /**
     * The parameter name has an "is" prefix, but it writes the plain field; the getter uses the
     * bean-style "is" name for the boolean.
     */
    public void setCallbackTriggerRegular(boolean isCallbackTriggerRegular) {
        this.callbackTriggerRegular = isCallbackTriggerRegular;
    }

    public boolean isCallbackTriggerAPI() {
        return callbackTriggerAPI;
    }

    /**
     * Works the same way as the regular-trigger setter: the "is" prefix appears only on the
     * parameter and the getter.
     */
    public void setCallbackTriggerAPI(boolean isCallbackTriggerAPI) {
        this.callbackTriggerAPI = isCallbackTriggerAPI;
    }

    @Override
    public String toString() {
        // Prints the URLs in alphabetical order by suffix, then the two flags, and customerId
        // last, so the order does not follow the declarations.
        return "Account [callbackUrlDelivery=" + callbackUrlDelivery + ", callbackUrlHelp=" + callbackUrlHelp + ", callbackUrlIncoming=" + callbackUrlIncoming + ", callbackUrlReply="
                + callbackUrlReply + ", callbackUrlStart=" + callbackUrlStart + ", callbackUrlStop=" + callbackUrlStop + ", callbackTriggerRegular=" + callbackTriggerRegular
                + ", callbackTriggerAPI=" + callbackTriggerAPI + ", customerId=" + customerId + "]";
    }

}
