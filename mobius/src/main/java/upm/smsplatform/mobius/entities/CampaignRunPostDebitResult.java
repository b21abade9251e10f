/*
 * Immutable pair of an error code and a transaction id, both fixed at construction; the id is a
 * primitive long, so it cannot be null.
 */
package upm.smsplatform.mobius.entities;

public class CampaignRunPostDebitResult {
    private final String errorCode;
    private final long trxId;

    public CampaignRunPostDebitResult(String errorCode, long trxId) {
        this.errorCode = errorCode;
        this.trxId = trxId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public long getTrxId() {
        return trxId;
    }
}
