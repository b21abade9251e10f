/*
 * Handles sending SMS and querying message status. Sending first switches the request to async
 * mode, then parses the body into ApiRequest objects and hands them to the API service. When the
 * service's future finishes, its callback writes either the JSON responses or an error status
 * chosen by exception type, then completes the async context. Status queries read a JSON array of
 * IDs from the body, or a single ID from the end of the URL, look them up for the caller's
 * customer and write JSON back.
 */
package upm.smsplatform.mobius.api.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.api.ApiException;
import upm.smsplatform.mobius.api.ApiLowBalanceException;
import upm.smsplatform.mobius.api.ApiRequest;
import upm.smsplatform.mobius.api.ApiRequestValidationException;
import upm.smsplatform.mobius.api.ApiResponse;
import upm.smsplatform.mobius.api.serialization.ApiRequestParser;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.WebUser;
import upm.smsplatform.mobius.services.MobiusApiService;

public class MessageApiHandler {

    /**
     * The *_BASE_URI constants end in a slash because they serve as prefixes; the text after them
     * is the ID.
     */
    public static final String BLASTME_BASE_URI = "/api/v1/sms/";
    public static final String BLASTME_POST_MSG_URI = "/api/v1/sms/text";
    public static final String BLASTME_GET_MSG_STATUS_URI = "/api/v1/sms/status";

    public static final String INFINITE_API_URI = "/api/v1/campaign/infinite";
    public static final String INFINITE_API_BASE_URI = "/api/v1/campaign/infinite/";
    public static final String INFINITE_OPT_OUT_API_URI = "/api/v1/campaign/infinite/optout";

    public static final String INFINITE_GET_MSG_STATUS_URI = "/api/v1/campaign/infinite/status";
    public static final String INFINITE_GET_MSG_STATUS_BASE_URI = "/api/v1/campaign/infinite/status/";

    final Logger logger = LogManager.getLogger(this.getClass().getName());

    private final MobiusDAO dao;
    private final MobiusApiService apiService;

    public MessageApiHandler(MobiusDAO dao, MobiusApiService apiService) {
        this.dao = dao;
        this.apiService = apiService;
    }

    /**
     * optOut is passed to the parser. The calling thread returns once the callback is registered,
     * and the response is written later on whichever thread completes the future.
     */
    public void processApiRequest(HttpServletRequest req, HttpServletResponse resp, WebUser webUser, boolean optOut)
            throws ServletException, IOException, ApiException {
        // Async mode must start before the future is handed off; otherwise the container would
        // finish the response when this method returns.
        AsyncContext ctx = req.startAsync(req, resp);

        // Parse errors are thrown to the caller here and never reach the callback below.
        List<ApiRequest> apiRequests = ApiRequestParser.parseApiRequest(req, optOut);

        apiService.processApiRequest(webUser.getCustomerId(), webUser.getWebUserId(), apiRequests)
                .handle((apiResponses, ex) -> {

                    if(ex == null) {
                        try {
                            String data = jsonToString(apiResponses);
                            resp.setContentType("application/json");
                            resp.getOutputStream().write(data.getBytes());

                            // Completing the context is what actually ends the response once the
                            // body has been written.
                            ctx.complete();
                        } catch (IOException e) {

                            // Writing the body failed, so a 500 is attempted; if that also fails,
                            // the error is only logged.
                            try {
                                logger.error("API Processing Error.", e);
                                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "API Processing Error.");

                                ctx.complete();
                            } catch (IOException exe) {
                                logger.error("Api request processing error.", exe);
                            }
                        }
                    }

                    else {
                        try {
                            // Low balance maps to 402, validation errors to 400 with the
                            // exception's message, and anything else to 500 with a generic
                            // message.
                            if (ex instanceof ApiLowBalanceException) {
                                logger.warn("Low balance exception caught.", ex);
                                resp.sendError(HttpServletResponse.SC_PAYMENT_REQUIRED, ex.getMessage());
                            } else if (ex instanceof ApiRequestValidationException) {
                                logger.warn("API request validation error.", ex);
                                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
                            } else {
                                logger.error("Error processing API request.", ex);
                                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error processing API request.");
                            }
                            ctx.complete();
                        } catch (IOException exe) {
                            logger.error("Api request processing error.", exe);
                        }
                    }
                    // handle() needs a return value; nothing uses this result, so null is
                    // returned.
                    return null;
                });
    }

    public void processGetMessagesStatuses(HttpServletRequest req, HttpServletResponse resp, WebUser webUser)
            throws ServletException, IOException {
        // The body must be a JSON array of IDs; any other JSON shape yields an empty list.
        List<String> messageIds = parseJsonGetStatus(req.getInputStream());
        List<ApiResponse> statuses = dao.getMessageStatus(messageIds, webUser.getCustomerId());


        resp.setContentType("application/json");
        resp.getOutputStream().write(jsonToString(statuses).getBytes());
    }

    /**
     * urlBase tells the method where the ID starts: with "/api/v1/campaign/infinite/status/" and a
     * URI ".../status/abc", the ID is "abc".
     */
    public void processGetMessageStatus(HttpServletRequest req, HttpServletResponse resp, String urlBase, WebUser webUser)
            throws ServletException, IOException {

        String uri = req.getRequestURI();
        String messageId = uri.substring(urlBase.length());


        Optional<ApiResponse> status = dao.getMessageStatus(messageId, webUser.getCustomerId());

        if (status.isPresent()) {
            resp.setContentType("application/json");
            resp.getOutputStream().write(status.get().toJsonStr().getBytes());
        } else {
            // A 404 also covers an ID that exists for another customer, since the lookup is scoped
            // by customer ID.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Not found. Bad Message ID.");
        }
    }

    private List<String> parseJsonGetStatus(InputStream inputStream) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // The reader decodes the body with the platform default charset.
        JsonNode jsonNode = mapper.readTree(new InputStreamReader(inputStream));
        List<String> requestList = new ArrayList<>();
        if (jsonNode.isArray()) {
            for (JsonNode item : jsonNode) {
                // asText() turns non-string elements into text, so the number 12 becomes "12".
                requestList.add(item.asText());
            }
        }
        return requestList;
    }

    private String jsonToString(List<ApiResponse> responses) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // One response is a bare object; none or several are an array.
        if (responses.size() != 1) {
            sb.append("[");
        }
        // Joins with ", ": three responses give "[a, b, c]", none give "[]", and one gives just
        // "a".
        for (ApiResponse response : responses) {
            if (!first) {
                sb.append(", ");
            } else {
                first = false;
            }
            sb.append(response.toJsonStr());
        }
        if (responses.size() != 1) {
            sb.append("]");
        }
        return sb.toString();
    }
}
