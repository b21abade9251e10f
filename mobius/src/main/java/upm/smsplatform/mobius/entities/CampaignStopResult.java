/*
 * Holds a single error code, set in the constructor and exposed only through a getter.
 */
package upm.smsplatform.mobius.entities;

public class CampaignStopResult {
    private final String error_code;

    public CampaignStopResult(String error_code) {
        this.error_code = error_code;
    }

    public String getError_code() {
        return error_code;
    }
}
