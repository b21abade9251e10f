package upm.smsplatform.mobius.servlet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.api.ApiException;
import upm.smsplatform.mobius.api.ApiLowBalanceException;
import upm.smsplatform.mobius.api.ApiRequestValidationException;
import upm.smsplatform.mobius.api.handlers.AccountApiHandler;
import upm.smsplatform.mobius.api.handlers.CampaignApiServletHandler;
import upm.smsplatform.mobius.api.handlers.CountryApiHandler;
import upm.smsplatform.mobius.api.handlers.MessageApiHandler;
import upm.smsplatform.mobius.api.handlers.ObjectStoreApiHandler;
import upm.smsplatform.mobius.api.handlers.PhonebookApiHandler;
import upm.smsplatform.mobius.api.handlers.RouteApiHandler;
import upm.smsplatform.mobius.api.handlers.StopListApiHandler;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.WebUser;
import upm.smsplatform.mobius.services.ConfigurationService;
import upm.smsplatform.mobius.services.MobiusApiService;
import upm.smsplatform.mobius.services.MobiusService;

/**
 * The public HTTP API under /api/v1. Every request is authenticated first, by an API token
 * ("Authorization: Bearer <token>") or by HTTP Basic credentials of an enabled web user; the body
 * is not read for that. Routes are matched exactly first, then by the longest path prefix. An
 * unknown path gets 404, a known path with another method 405.
 */
public class ApiServlet extends HttpServlet {
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    @FunctionalInterface
    private interface Handler {
        void handle(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws Exception;
    }

    private record Route(String method, String uri, Handler handler) {
    }

    private final transient MobiusDAO dao;
    private final transient Map<String, List<Route>> exactRoutes = new HashMap<>();
    private final transient List<Route> prefixRoutes = new ArrayList<>();

    public ApiServlet(MobiusDAO dao, ConfigurationService configurationService, MobiusService mobiusService,
                      Configuration configuration, MobiusApiService mobiusApiService) {
        this.dao = dao;
        AccountApiHandler account = new AccountApiHandler(dao);
        CountryApiHandler country = new CountryApiHandler(dao);
        RouteApiHandler route = new RouteApiHandler(dao);
        CampaignApiServletHandler campaign = new CampaignApiServletHandler(dao, configurationService, mobiusService,
                configuration, mobiusApiService);
        MessageApiHandler message = new MessageApiHandler(dao, mobiusApiService);
        ObjectStoreApiHandler objectStore = new ObjectStoreApiHandler(dao, configuration);
        PhonebookApiHandler phonebook = new PhonebookApiHandler(dao);
        StopListApiHandler stopList = new StopListApiHandler(dao);

        exact("GET", AccountApiHandler.ACCOUNT_BALANCE_API_URL, account::processGetBalance);
        exact("GET", CountryApiHandler.COUNTRY_GET_LIST_API_URI, country::processGetCountryList);
        exact("GET", RouteApiHandler.ROUTE_GET_LIST_API_URI, route::processGetRouteList);

        exact("GET", CampaignApiServletHandler.CAMPAIGN_LIST_API_URI, campaign::processGetCampaignList);
        exact("POST", CampaignApiServletHandler.CAMPAIGN_API_URI, campaign::processCampaignCreate);
        prefix("POST", CampaignApiServletHandler.CAMPAIGN_ARCHIVE_API_URI, campaign::processArchiveCampaign);

        exact("POST", MessageApiHandler.BLASTME_POST_MSG_URI, (req, resp, user) -> message.processApiRequest(req, resp, user, false));
        exact("POST", MessageApiHandler.INFINITE_API_URI, (req, resp, user) -> message.processApiRequest(req, resp, user, false));
        exact("POST", MessageApiHandler.INFINITE_OPT_OUT_API_URI, (req, resp, user) -> message.processApiRequest(req, resp, user, true));
        exact("POST", MessageApiHandler.BLASTME_GET_MSG_STATUS_URI, message::processGetMessagesStatuses);
        exact("POST", MessageApiHandler.INFINITE_GET_MSG_STATUS_URI, message::processGetMessagesStatuses);
        prefix("GET", MessageApiHandler.INFINITE_GET_MSG_STATUS_BASE_URI,
                (req, resp, user) -> message.processGetMessageStatus(req, resp, MessageApiHandler.INFINITE_GET_MSG_STATUS_BASE_URI, user));
        prefix("GET", MessageApiHandler.INFINITE_API_BASE_URI,
                (req, resp, user) -> message.processGetMessageStatus(req, resp, MessageApiHandler.INFINITE_API_BASE_URI, user));
        prefix("GET", MessageApiHandler.BLASTME_BASE_URI,
                (req, resp, user) -> message.processGetMessageStatus(req, resp, MessageApiHandler.BLASTME_BASE_URI, user));

        exact("POST", ObjectStoreApiHandler.IMAGE_STORE_API_URI, objectStore::processUploadImage);
        exact("GET", ObjectStoreApiHandler.IMAGE_STORE_LIST_API_URI, objectStore::processGetImageList);
        prefix("POST", ObjectStoreApiHandler.IMAGE_STORE_DELETE_API_URI, objectStore::processDeleteImage);
        exact("GET", ObjectStoreApiHandler.OBJ_STORE_LIST_API_URI, objectStore::processGetObjectList);
        prefix("GET", ObjectStoreApiHandler.OBJ_STORE_INFO_API_URI, objectStore::processGetObjectInfo);
        prefix("POST", ObjectStoreApiHandler.OBJ_STORE_DELETE_API_URI, objectStore::processDeleteObject);
        prefix("GET", ObjectStoreApiHandler.OBJ_STORE_DOWNLOAD_API_URI, objectStore::processGetObject);

        exact("GET", PhonebookApiHandler.PHONEBOOK_LIST_API_URI, phonebook::processGetPhonebookWithoutFolderList);
        prefix("GET", PhonebookApiHandler.PHONEBOOK_LIST_FOLDER_API_URI, phonebook::processGetPhonebookByFolderList);
        exact("POST", PhonebookApiHandler.PHONEBOOK_CREATE_API_URI, phonebook::processCreatePhonebook);
        prefix("POST", PhonebookApiHandler.PHONEBOOK_UPDATE_API_URI, phonebook::processPhonebookUpdate);
        prefix("POST", PhonebookApiHandler.PHONEBOOK_DELETE_API_URI, phonebook::processDeletePhonebookById);
        prefix("GET", PhonebookApiHandler.PHONEBOOK_INSTANCE_API_URI, phonebook::processGetPhonebookById);
        exact("GET", PhonebookApiHandler.PHONEBOOK_FOLDER_LIST_API_URI, phonebook::processGetPhonebookFoldersList);
        exact("POST", PhonebookApiHandler.PHONEBOOK_FOLDER_CREATE_API_URI, phonebook::processCreatePhonebookFolder);
        prefix("POST", PhonebookApiHandler.PHONEBOOK_FOLDER_UPDATE_API_URI, phonebook::processPhonebookFolderUpdate);
        prefix("POST", PhonebookApiHandler.PHONEBOOK_FOLDER_DELETE_API_URI, phonebook::processDeletePhonebookFolderById);
        prefix("GET", PhonebookApiHandler.PHONEBOOK_FOLDER_INSTANCE_API_URI, phonebook::processGetPhonebookFolderById);
        prefix("POST", PhonebookApiHandler.PHONEBOOK_CONTACT_CREATE_API_URI, phonebook::processCreateContactsInPhonebook);
        prefix("POST", PhonebookApiHandler.PHONEBOOK_CONTACT_UPDATE_API_URI, phonebook::processPhonebookContactUpdate);
        prefix("POST", PhonebookApiHandler.PHONEBOOK_CONTACT_DELETE_API_URI, phonebook::processDeletePhonebookContactById);
        prefix("GET", PhonebookApiHandler.PHONEBOOK_CONTACT_INSTANCE_API_URI, phonebook::processGetPhonebookContactById);
        prefix("GET", PhonebookApiHandler.PHONEBOOK_CONTACTS_API_URI, phonebook::processGetPhonebookContactsList);

        exact("GET", StopListApiHandler.LEGACY_STOP_LIST_API_URI, stopList::processGetStopListLegacy);
        exact("POST", StopListApiHandler.LEGACY_STOP_LIST_DELETE_API_URI, stopList::processStopListDeleteLegacy);
        exact("POST", StopListApiHandler.LEGACY_STOP_LIST_CLEAR_API_URI, stopList::processStopListClear);
        exact("POST", StopListApiHandler.LEGACY_STOP_LIST_IMPORT_API_URI, stopList::processStopListImportLegacy);
        exact("GET", StopListApiHandler.STOP_LIST_API_URI, stopList::processGetStopList);
        exact("POST", StopListApiHandler.STOP_LIST_API_GET_URI, stopList::processCheckStopList);
        exact("POST", StopListApiHandler.STOP_LIST_DELETE_API_URI, stopList::processStopListDelete);
        exact("POST", StopListApiHandler.STOP_LIST_CLEAR_API_URI, stopList::processStopListClear);
        exact("POST", StopListApiHandler.STOP_LIST_IMPORT_API_URI, stopList::processStopListImport);

        prefixRoutes.sort(Comparator.comparingInt((Route r) -> r.uri().length()).reversed());
    }

    private void exact(String method, String uri, Handler handler) {
        exactRoutes.computeIfAbsent(uri, k -> new ArrayList<>()).add(new Route(method, uri, handler));
    }

    private void prefix(String method, String uri, Handler handler) {
        prefixRoutes.add(new Route(method, uri, handler));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String uri = req.getRequestURI();
        List<Route> candidates = exactRoutes.containsKey(uri) ? exactRoutes.get(uri)
                : prefixRoutes.stream().filter(r -> uri.startsWith(r.uri())).toList();
        if (candidates.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Not found.");
            return;
        }
        Optional<Route> route = candidates.stream().filter(r -> r.method().equals(req.getMethod())).findFirst();
        if (route.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method not allowed.");
            return;
        }

        Optional<WebUser> webUser = authenticate(req);
        if (webUser.isEmpty()) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"mobius\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not authenticated.");
            return;
        }

        try {
            route.get().handler().handle(req, resp, webUser.get());
        } catch (Exception ex) {
            sendError(req, resp, ex);
        }
    }

    // A user name listed more than once is matched by its password.
    private Optional<WebUser> authenticate(HttpServletRequest req) {
        String authorization = req.getHeader("Authorization");
        if (authorization == null) {
            return Optional.empty();
        }
        if (authorization.startsWith("Bearer ")) {
            return dao.getWebUserByAuthToken(authorization.substring("Bearer ".length()).strip());
        }
        if (authorization.startsWith("Basic ")) {
            try {
                String credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).strip()),
                        StandardCharsets.UTF_8);
                int colon = credentials.indexOf(':');
                if (colon > 0) {
                    String password = credentials.substring(colon + 1);
                    return dao.getWebUser(credentials.substring(0, colon)).stream()
                            .filter(u -> password.equals(u.getPassword())).findFirst();
                }
            } catch (IllegalArgumentException ex) {
                logger.warn("Malformed Basic credentials.");
            }
        }
        return Optional.empty();
    }

    // Errors of the request itself (validation, numbers, JSON, a missing parameter, a message id
    // too short to name its campaign) give 400, low balance 402, a missing file 404 and
    // anything else 500.
    private void sendError(HttpServletRequest req, HttpServletResponse resp, Exception ex) throws IOException {
        int status;
        String message;
        if (ex instanceof ApiRequestValidationException || ex instanceof NumberFormatException
                || ex instanceof JsonProcessingException || ex instanceof NullPointerException
                || ex instanceof StringIndexOutOfBoundsException) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            message = ex instanceof ApiRequestValidationException ? ex.getMessage() : "Bad request.";
        } else if (ex instanceof ApiLowBalanceException) {
            status = HttpServletResponse.SC_PAYMENT_REQUIRED;
            message = ex.getMessage();
        } else if (ex instanceof FileNotFoundException) {
            status = HttpServletResponse.SC_NOT_FOUND;
            message = "Not found.";
        } else {
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            message = ex instanceof ApiException ? "Error processing API request." : "Internal error.";
        }
        if (status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
            logger.error("API request {} failed.", req.getRequestURI(), ex);
        } else {
            logger.warn("API request {} refused: {}", req.getRequestURI(), ex.toString());
        }
        if (!resp.isCommitted()) {
            resp.sendError(status, message);
        }
        if (req.isAsyncStarted()) {
            req.getAsyncContext().complete();
        }
    }

    // One JSON object: the items under listName, then "total" unless it is null, then the extra
    // object under extraName.
    public static String serializeJsonObjectsToList(String listName, List<ObjectNode> items, Long total) {
        return serializeJsonObjectsToList(listName, items, total, null, null);
    }

    public static String serializeJsonObjectsToList(String listName, List<ObjectNode> items, Long total, String extraName, ObjectNode extra) {
        ObjectNode root = JsonNodeFactory.instance.objectNode();
        root.putArray(listName).addAll(items);
        if (total != null) {
            root.put("total", total);
        }
        if (extraName != null) {
            root.set(extraName, extra);
        }
        try {
            return new ObjectMapper().writeValueAsString(root);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }
}
