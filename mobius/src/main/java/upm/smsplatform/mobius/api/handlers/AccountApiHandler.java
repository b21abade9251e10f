/*
 * Serves the caller's account balance as JSON. The DAO looks up a BalanceInfo for the web user's
 * customer ID, and Jackson serializes that object straight into the response body.
 */
package upm.smsplatform.mobius.api.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.BalanceInfo;
import upm.smsplatform.mobius.entities.WebUser;

public class AccountApiHandler {

    public static final String ACCOUNT_API_URL = "/api/v1/account";
    public static final String ACCOUNT_BALANCE_API_URL = "/api/v1/account/balance";

    private MobiusDAO dao;

    public AccountApiHandler(MobiusDAO dao) {

        this.dao = dao;
    }

    /**
     * SQLException from the lookup and IOException from writing are not caught here, so both
     * propagate to whoever routed the request.
     */
    public void processGetBalance(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws SQLException, IOException {

        BalanceInfo balanceInfo = dao.getAccountBalance(webUser.getCustomerId());

        // A new mapper is built on every call rather than kept in a field.
        ObjectMapper objectMapper = new ObjectMapper();

        byte[] data = objectMapper.writeValueAsBytes(balanceInfo);
        resp.setContentType("application/json");
        resp.getOutputStream().write(data);
    }
}
