package upm.smsplatform.mobius.entities;

/**
 * A row of the master schema's country table. countryCode is kept but has no getter.
 */
public class Country {
    private final int countryId;
    private final String countryName;
    private final String countryIso2;
    private final String countryCode;

    public Country(int countryId, String countryName, String countryIso2, String countryCode) {
        this.countryId = countryId;
        this.countryName = countryName;
        this.countryIso2 = countryIso2;
        this.countryCode = countryCode;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryIso2() {
        return countryIso2;
    }
}
