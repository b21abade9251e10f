package upm.smsplatform.mobius.entities;

/**
 * A row of the master schema's operator table. The constructor takes the name before the
 * country, unlike the SELECT column order.
 */
public class Operator {
    private final int operatorId;
    private final String operatorName;
    private final int countryId;

    public Operator(int operatorId, String operatorName, int countryId) {
        this.operatorId = operatorId;
        this.operatorName = operatorName;
        this.countryId = countryId;
    }
}
