package upm.smsplatform.mobius.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A bulk stop-list request: the country, as a numeric id or as an ISO code, a comment and the
 * numbers in request order.
 */
public class ApiStopList {
    private int country;
    /**
     * ISO code; when non-blank it takes precedence over country.
     */
    private String countryCode;
    private String comment;
    private final List<String> stopList = new ArrayList<>();

    public ApiStopList() {
    }

    public int getCountry() {
        return country;
    }

    public void setCountry(int country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Keeps duplicates and order.
     */
    public void addStopList(String number) {
        stopList.add(number);
    }

    public List<String> getStopList() {
        return stopList;
    }
}
