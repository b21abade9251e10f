package upm.smsplatform.mobius.entities;

/**
 * A zip_code row: one valid code of one country.
 */
public class ZipCode {
    private final int id;
    private final String country;
    private final String code;

    public ZipCode(int id, String country, String code) {
        this.id = id;
        this.country = country;
        this.code = code;
    }

    public String getCountry() {
        return country;
    }

    public String getCode() {
        return code;
    }
}
