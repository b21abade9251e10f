/*
 * Returns, as JSON, the countries the DAO reports as available to the caller's customer, using a
 * shared converter for the serialization.
 */
package upm.smsplatform.mobius.api.handlers;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import upm.smsplatform.mobius.api.serialization.CountriesToJsonConverter;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.Country;
import upm.smsplatform.mobius.entities.WebUser;

public class CountryApiHandler {

    public static final String COUNTRY_GET_LIST_API_URI = "/api/v1/country/list";

    private final MobiusDAO dao;

    public CountryApiHandler(MobiusDAO dao) {
        this.dao = dao;
    }

    public void processGetCountryList(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws IOException {

        List<Country> countries = dao.getAvailableCountries(webUser.getCustomerId());

        resp.setContentType("application/json");
        // getBytes() uses the platform default charset, as the other handlers here do.
        resp.getOutputStream().write(CountriesToJsonConverter.toJsonString(countries).getBytes());
    }
}
