/*
 * Answers the route list URI with all routes that MobiusDAO returns for the WebUser's customer ID,
 * converted to JSON by RoutesToJsonConverter.
 */
package upm.smsplatform.mobius.api.handlers;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import upm.smsplatform.mobius.api.serialization.RoutesToJsonConverter;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.Route;
import upm.smsplatform.mobius.entities.WebUser;

public class RouteApiHandler {

    public static final String ROUTE_GET_LIST_API_URI = "/api/v1/route/list";

    private final MobiusDAO dao;

    public RouteApiHandler(MobiusDAO dao) {
        this.dao = dao;
    }

    /**
     * No request parameters are read and there is no paging, so the whole list goes out in one
     * response body.
     */
    public void processGetRouteList(HttpServletRequest req, HttpServletResponse resp, WebUser webUser)
            throws IOException {
        List<Route> routes = dao.getRoutes(webUser.getCustomerId());
        resp.setContentType("application/json");
        resp.getOutputStream().write(RoutesToJsonConverter.toJsonString(routes).getBytes());
    }


}
