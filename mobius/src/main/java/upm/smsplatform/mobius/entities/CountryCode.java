package upm.smsplatform.mobius.entities;

/**
 * A row of the master schema's country_code table: a dialling prefix with the number lengths
 * allowed after it, for one country.
 */
public class CountryCode {
    private final String code;
    private final int minLen;
    private final int maxLen;
    private final int countryId;

    public CountryCode(String code, int minLen, int maxLen, int countryId) {
        this.code = code;
        this.minLen = minLen;
        this.maxLen = maxLen;
        this.countryId = countryId;
    }
}
