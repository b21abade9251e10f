/*
 * Serves a JSON HTTP API for phonebooks, phonebook folders and phonebook contacts, with every
 * lookup and write scoped to the customer ID of the given WebUser. Each handler cuts one of the
 * URI prefix constants off the request URI, strips slashes and parses what remains as the record
 * ID. It then loads the record through MobiusDAO and either answers with sendError or writes JSON
 * built by the converter classes. The list handlers share one paging scheme from the page and
 * page_size parameters and send a total count beside the page. The update handlers load the stored
 * record first, then copy over only the non-null fields that the parser returns in update mode.
 */
package upm.smsplatform.mobius.api.handlers;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;

import upm.smsplatform.mobius.api.ApiRequestValidationException;
import upm.smsplatform.mobius.api.serialization.ApiPhonebookContactParser;
import upm.smsplatform.mobius.api.serialization.ApiPhonebookFolderParser;
import upm.smsplatform.mobius.api.serialization.ApiPhonebookParser;
import upm.smsplatform.mobius.api.serialization.PhonebookContactToJsonConverter;
import upm.smsplatform.mobius.api.serialization.PhonebookFolderToJsonConverter;
import upm.smsplatform.mobius.api.serialization.PhonebookToJsonConverter;
import upm.smsplatform.mobius.commons.entities.PhonebookContact;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.Phonebook;
import upm.smsplatform.mobius.entities.PhonebookFolder;
import upm.smsplatform.mobius.entities.WebUser;
import upm.smsplatform.mobius.servlet.ApiServlet;

public class PhonebookApiHandler {

    /**
     * Handlers find IDs by taking the request URI after these prefixes, so each prefix has to
     * match the route it serves exactly, trailing slash included; for example,
     * /api/v1/phonebook/delete/17 minus PHONEBOOK_DELETE_API_URI leaves 17.
     */
    public static final String PHONEBOOK_API_URI = "/api/v1/phonebook";
    public static final String PHONEBOOK_INSTANCE_API_URI = PHONEBOOK_API_URI + "/";
    public static final String PHONEBOOK_LIST_API_URI = PHONEBOOK_API_URI + "/list";
    public static final String PHONEBOOK_CONTACTS_API_URI = PHONEBOOK_API_URI + "/contacts/";

    public static final String PHONEBOOK_CREATE_API_URI = PHONEBOOK_API_URI + "/create";
    public static final String PHONEBOOK_UPDATE_API_URI = PHONEBOOK_API_URI + "/update/";
    public static final String PHONEBOOK_DELETE_API_URI = PHONEBOOK_API_URI + "/delete/";

    /**
     * Resolves to /api/v1/phonebook/list/folder/, which sits under the list URI rather than under
     * the folder URI.
     */
    public static final String PHONEBOOK_LIST_FOLDER_API_URI = PHONEBOOK_LIST_API_URI + "/folder/";

    public static final String PHONEBOOK_FOLDER_API_URI = PHONEBOOK_API_URI + "/folder";
    public static final String PHONEBOOK_FOLDER_INSTANCE_API_URI = PHONEBOOK_FOLDER_API_URI + "/";
    public static final String PHONEBOOK_FOLDER_CREATE_API_URI = PHONEBOOK_FOLDER_API_URI + "/create";
    public static final String PHONEBOOK_FOLDER_DELETE_API_URI = PHONEBOOK_FOLDER_API_URI + "/delete/";
    public static final String PHONEBOOK_FOLDER_UPDATE_API_URI = PHONEBOOK_FOLDER_API_URI + "/update/";
    public static final String PHONEBOOK_FOLDER_LIST_API_URI = PHONEBOOK_FOLDER_API_URI + "/list";

    public static final String PHONEBOOK_CONTACT_API_URI = PHONEBOOK_API_URI + "/contact";
    public static final String PHONEBOOK_CONTACT_INSTANCE_API_URI = PHONEBOOK_CONTACT_API_URI + "/";
    /**
     * Unlike the other contact prefixes, the ID after this prefix is a phonebook ID, because
     * contacts are created into a phonebook.
     */
    public static final String PHONEBOOK_CONTACT_CREATE_API_URI = PHONEBOOK_CONTACT_API_URI + "/create/";
    public static final String PHONEBOOK_CONTACT_UPDATE_API_URI = PHONEBOOK_CONTACT_API_URI + "/update/";
    public static final String PHONEBOOK_CONTACT_DELETE_API_URI = PHONEBOOK_CONTACT_API_URI + "/delete/";


    /**
     * Every DAO call below passes the WebUser's customer ID, except the partition delete and the
     * contact delete, which are only reached after a customer-scoped lookup succeeds.
     */
    private final MobiusDAO dao;

    public PhonebookApiHandler(MobiusDAO dao) {
        this.dao = dao;
    }

    /**
     * Lists the customer's phonebooks that have no folder, one page at a time, alongside the full
     * count.
     */
    public void processGetPhonebookWithoutFolderList(HttpServletRequest req, HttpServletResponse resp,
                                                     WebUser webUser) throws IOException {
        Integer limit = null;
        Integer offset = null;

        // Without a page parameter, limit and offset stay null and are passed to the DAO as null,
        // so page_size alone has no effect; a non-numeric value makes parseInt throw
        // NumberFormatException, which is not caught here.
        Integer pageSize = 50;
        String pageSizeStr = req.getParameter("page_size");
        if (pageSizeStr != null) {
            pageSize = Integer.parseInt(pageSizeStr);
        }

        String pageNumberStr = req.getParameter("page");
        if (pageNumberStr != null) {
            int pageNumber = Integer.parseInt(pageNumberStr);
            limit = pageSize;
            // Pages are 1-based: page=3 with page_size=20 gives limit 20 and offset 20 * (3 - 1) =
            // 40, while page=1 gives offset 0.
            offset = pageSize * (pageNumber - 1);
        }
        List<Phonebook> phoneBooks = dao.getPhonebooksNoFolder(webUser.getCustomerId(), limit, offset);
        // The count ignores limit and offset, so it holds the number of all matching phonebooks
        // and lets a client work out how many pages there are.
        long total = dao.getPhonebooksNoFolderCount(webUser.getCustomerId());

        String phoneBooksJson = ApiServlet.serializeJsonObjectsToList("phone_books",
                phoneBooks.stream().map(PhonebookToJsonConverter::toJsonNode).collect(Collectors.toList()), total);

        resp.setContentType("application/json");
        resp.getOutputStream().write(phoneBooksJson.getBytes());
    }


    /**
     * Lists one page of the phonebooks in a folder, with the folder itself embedded in the
     * response.
     */
    public void processGetPhonebookByFolderList(HttpServletRequest req, HttpServletResponse resp,
                                                WebUser webUser) throws IOException {
        Integer limit = null;
        Integer offset = null;

        Integer pageSize = 50;
        String pageSizeStr = req.getParameter("page_size");
        if (pageSizeStr != null) {
            pageSize = Integer.parseInt(pageSizeStr);
        }

        String pageNumberStr = req.getParameter("page");
        if (pageNumberStr != null) {
            int pageNumber = Integer.parseInt(pageNumberStr);
            limit = pageSize;
            offset = pageSize * (pageNumber - 1);
        }

        String uri = req.getRequestURI();
        // For example, /api/v1/phonebook/list/folder/12/ leaves "12/", and the strip turns that
        // into "12".
        int phonebookFolderId = Integer.parseInt(StringUtils.strip(uri.substring(PHONEBOOK_LIST_FOLDER_API_URI.length()),
                "/"));

        // The folder is looked up first, so an unknown folder, or one that the customer-scoped
        // lookup does not return, gets 404 rather than an empty list.
        Optional<PhonebookFolder> folderOptional = dao.getPhonebookFolderById(webUser.getCustomerId(),
                phonebookFolderId);
        if (folderOptional.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No phonebook folder found with ID: %s", phonebookFolderId));
            return;
        }

        List<Phonebook> phoneBooks = dao.getPhonebooksByFolder(webUser.getCustomerId(), phonebookFolderId, limit, offset);
        long total = dao.getPhonebooksByFolderCount(webUser.getCustomerId(), phonebookFolderId);

        // The two trailing arguments add the folder under the key phone_book_folder next to the
        // phone_books list and the total.
        String phoneBooksJson = ApiServlet.serializeJsonObjectsToList("phone_books",
                phoneBooks.stream().map(PhonebookToJsonConverter::toJsonNode).collect(Collectors.toList()), total,
                "phone_book_folder", PhonebookFolderToJsonConverter.toJsonNode(folderOptional.get()));

        resp.setContentType("application/json");
        resp.getOutputStream().write(phoneBooksJson.getBytes());
    }

    /**
     * Lists one page of the customer's phonebook folders, using the same page and page_size rules
     * as the phonebook lists.
     */
    public void processGetPhonebookFoldersList(HttpServletRequest req, HttpServletResponse resp,
                                               WebUser webUser) throws IOException {
        Integer limit = null;
        Integer offset = null;

        Integer pageSize = 50;
        String pageSizeStr = req.getParameter("page_size");
        if (pageSizeStr != null) {
            pageSize = Integer.parseInt(pageSizeStr);
        }

        String pageNumberStr = req.getParameter("page");
        if (pageNumberStr != null) {
            int pageNumber = Integer.parseInt(pageNumberStr);
            limit = pageSize;
            offset = pageSize * (pageNumber - 1);
        }
        List<PhonebookFolder> phoneBookFolders = dao.getPhonebookFolders(webUser.getCustomerId(), limit, offset);
        long total = dao.getPhonebookFoldersCount(webUser.getCustomerId());

        String phoneBooksJson = ApiServlet.serializeJsonObjectsToList("phone_book_folders",
                phoneBookFolders.stream().map(PhonebookFolderToJsonConverter::toJsonNode).collect(Collectors.toList()),
                total);

        resp.setContentType("application/json");
        resp.getOutputStream().write(phoneBooksJson.getBytes());
    }

    /**
     * Returns one folder as JSON, with the ID taken from the part of the URI after
     * /api/v1/phonebook/folder/.
     */
    public void processGetPhonebookFolderById(HttpServletRequest req, HttpServletResponse resp,
                                              WebUser webUser) throws IOException {
        String uri = req.getRequestURI();
        int folderId = Integer.parseInt(StringUtils.strip(uri.substring(PhonebookApiHandler.PHONEBOOK_FOLDER_INSTANCE_API_URI.length()),
                "/"));

        Optional<PhonebookFolder> phonebookFolder = dao.getPhonebookFolderById(webUser.getCustomerId(), folderId);
        if (phonebookFolder.isPresent()) {
            resp.setContentType("application/json");
            resp.getOutputStream().write(PhonebookFolderToJsonConverter.toJsonString(phonebookFolder.get()).getBytes());
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No phonebook folder found with ID: %s", folderId));
        }
    }

    /**
     * Returns one phonebook as JSON, with the ID taken from the part of the URI after
     * /api/v1/phonebook/.
     */
    public void processGetPhonebookById(HttpServletRequest req, HttpServletResponse resp,
                                        WebUser webUser) throws IOException {
        String uri = req.getRequestURI();
        int phonebookId = Integer.parseInt(StringUtils.strip(uri.substring(PhonebookApiHandler.PHONEBOOK_INSTANCE_API_URI.length()),
                "/"));

        Optional<Phonebook> phonebook = dao.getPhonebookById(webUser.getCustomerId(), phonebookId);
        if (phonebook.isPresent()) {
            resp.setContentType("application/json");
            resp.getOutputStream().write(PhonebookToJsonConverter.toJsonString(phonebook.get()).getBytes());
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No phonebook found with ID: %s", phonebookId));
        }
    }

    /**
     * Contact IDs are parsed as long, while phonebook and folder IDs are parsed as int.
     */
    public void processGetPhonebookContactById(HttpServletRequest req, HttpServletResponse resp,
                                               WebUser webUser) throws IOException {
        String uri = req.getRequestURI();
        long phonebookContactId = Long.parseLong(StringUtils.strip(uri.substring(PhonebookApiHandler.PHONEBOOK_CONTACT_INSTANCE_API_URI.length()),
                "/"));

        Optional<PhonebookContact> phonebookContact = dao.getPhonebookContactById(webUser.getCustomerId(),
                phonebookContactId);
        if (phonebookContact.isPresent()) {
            resp.setContentType("application/json");
            resp.getOutputStream().write(PhonebookContactToJsonConverter.toJsonString(phonebookContact.get()).getBytes());
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No phonebook contact found with ID: %s", phonebookContactId));
        }
    }

    /**
     * Lists one page of the contacts in a phonebook, with the phonebook embedded in the response
     * under phone_book.
     */
    public void processGetPhonebookContactsList(HttpServletRequest req, HttpServletResponse resp,
                                                WebUser webUser) throws IOException {
        Integer limit = null;
        Integer offset = null;

        Integer pageSize = 50;
        String pageSizeStr = req.getParameter("page_size");
        if (pageSizeStr != null) {
            pageSize = Integer.parseInt(pageSizeStr);
        }

        String pageNumberStr = req.getParameter("page");
        if (pageNumberStr != null) {
            int pageNumber = Integer.parseInt(pageNumberStr);
            limit = pageSize;
            offset = pageSize * (pageNumber - 1);
        }

        String uri = req.getRequestURI();
        int phonebookId = Integer.parseInt(StringUtils.strip(uri.substring(PHONEBOOK_CONTACTS_API_URI.length()), "/"));
        // Checking the phonebook first gives 404 for an unknown phonebook, where the contact query
        // alone would only return an empty list.
        Optional<Phonebook> phonebookOptional = dao.getPhonebookById(webUser.getCustomerId(), phonebookId);
        if (phonebookOptional.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No phonebook found with ID: %s", phonebookId));
            return;
        }

        List<PhonebookContact> phoneBookContacts = dao.getContactsByPhonebookId(webUser.getCustomerId(), phonebookId,
                limit, offset);
        long total = dao.getContactsByPhonebookIdCount(webUser.getCustomerId(), phonebookId);

        String phoneBooksJson = ApiServlet.serializeJsonObjectsToList("contacts",
                phoneBookContacts.stream().map(PhonebookContactToJsonConverter::toJsonNode).collect(Collectors.toList()),
                total, "phone_book", PhonebookToJsonConverter.toJsonNode(phonebookOptional.get()));

        resp.setContentType("application/json");
        resp.getOutputStream().write(phoneBooksJson.getBytes());
    }

    /**
     * Creates a phonebook from the request, parsed in create mode (false); the folder is optional,
     * but when one is given it has to exist for this customer.
     */
    public void processCreatePhonebook(HttpServletRequest req, HttpServletResponse resp,
                                       WebUser webUser) throws IOException, ApiRequestValidationException {
        Phonebook phonebook = ApiPhonebookParser.parseApiPhonebook(req, webUser, false);
        if (phonebook.getFolderId() != null) {
            Optional<PhonebookFolder> folder = dao.getPhonebookFolderById(webUser.getCustomerId(),
                    phonebook.getFolderId());
            if (folder.isEmpty()) {
                // The folder ID comes from the request body, not from the URI, so a missing folder
                // is answered with 400 rather than 404.
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No phonebook folder found with ID: %s", phonebook.getFolderId()));
                return;
            }
        }
        // The response is built from the object that createPhonebook returns, not from the parsed
        // input, so any values the DAO sets on it appear in the JSON.
        phonebook = dao.createPhonebook(phonebook);
        resp.setContentType("application/json");
        resp.getOutputStream().write(PhonebookToJsonConverter.toJsonString(phonebook).getBytes());
    }

    /**
     * Creates a folder from the parsed request with no further checks and echoes back the object
     * that the DAO returns.
     */
    public void processCreatePhonebookFolder(HttpServletRequest req, HttpServletResponse resp,
                                             WebUser webUser) throws IOException, ApiRequestValidationException {
        PhonebookFolder phonebookFolder = ApiPhonebookFolderParser.parseApiPhonebookFolder(req, webUser, false);
        phonebookFolder = dao.createPhonebookFolder(phonebookFolder);
        resp.setContentType("application/json");
        resp.getOutputStream().write(PhonebookFolderToJsonConverter.toJsonString(phonebookFolder).getBytes());
    }

    /**
     * Deletes a phonebook by first clearing its contacts partition by partition and then removing
     * the phonebook row.
     */
    public void processDeletePhonebookById(HttpServletRequest req, HttpServletResponse resp,
                                           WebUser webUser) throws IOException {
        String uri = req.getRequestURI();
        int phonebookId = Integer.parseInt(StringUtils.strip(uri.substring(PhonebookApiHandler.PHONEBOOK_DELETE_API_URI.length()),
                "/"));

        Optional<Phonebook> phonebookOpt = dao.getPhonebookById(webUser.getCustomerId(), phonebookId);

        if (phonebookOpt.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No phonebook found with ID: %s", phonebookId));
            return;
        }
        Phonebook phonebook = phonebookOpt.get();
        // Contacts are spread over partitions of 1,000,000 IDs each. For example, a contactIdSeq
        // of 2,500,000 gives 2,500,000 / 1,000,000 + 1 = 3 partitions, numbered 0 to 2.
        int numberOfPartitions = phonebook.getContactIdSeq() / 1_000_000 + 1;

        // Partitions are deleted by phonebook ID and index; with a contactIdSeq of 999,999 this
        // runs once, for index 0 only.
        for (int i = 0; i < numberOfPartitions; i++) {
            dao.deleteContactsPartition(phonebookId, i);
        }

        // The contacts have already been deleted at this point, so a false result here, such as
        // when the row is already gone, still leaves the contacts removed and answers 404.
        if (dao.deletePhonebook(webUser.getCustomerId(), phonebookId)) {
            resp.setContentType("application/json");
            resp.getOutputStream().write("{\"success\": true}".getBytes());
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No phonebook found with ID: %s", phonebookId));
        }
    }

    /**
     * Deletes an empty folder; a non-empty folder is reported with a status code instead of being
     * treated as a server error.
     */
    public void processDeletePhonebookFolderById(HttpServletRequest req, HttpServletResponse resp,
                                                 WebUser webUser) throws IOException, SQLException {
        String uri = req.getRequestURI();
        int phonebookFolderId = Integer.parseInt(StringUtils.strip(uri.substring(PhonebookApiHandler.PHONEBOOK_FOLDER_DELETE_API_URI.length()),
                "/"));

        try {
            if (dao.deletePhonebookFolder(webUser.getCustomerId(), phonebookFolderId)) {
                resp.setContentType("application/json");
                resp.getOutputStream().write("{\"success\": true}".getBytes());
            } else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No phonebook folder found with ID: %s", phonebookFolderId));
            }
        } catch (SQLException ex) {
            // A phonebook still in the folder fails the delete on its foreign key (23503), which
            // is reported as status 420 "Folder not empty". Any other error goes on.
            if (!"23503".equals(ex.getSQLState())) {
                throw ex;
            }
            resp.sendError(420, String.format("Folder not empty, ID: %s", phonebookFolderId));
        }
    }

    /**
     * deletePhonebookContact takes only the contact ID, so this customer-scoped lookup is what
     * restricts the delete to the caller's own contacts.
     */
    public void processDeletePhonebookContactById(HttpServletRequest req, HttpServletResponse resp,
                                                  WebUser webUser) throws IOException {
        String uri = req.getRequestURI();
        long phonebookContactId = Long.parseLong(StringUtils.strip(uri.substring(PhonebookApiHandler.PHONEBOOK_CONTACT_DELETE_API_URI.length()),
                "/"));
        Optional<PhonebookContact> contact = dao.getPhonebookContactById(webUser.getCustomerId(), phonebookContactId);
        if (contact.isPresent()) {
            dao.deletePhonebookContact(phonebookContactId);
            resp.setContentType("application/json");
            resp.getOutputStream().write("{\"success\": true}".getBytes());
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No phonebook contact found with ID: %s", phonebookContactId));
        }
    }

    /**
     * Adds the contacts parsed from the request body to an existing phonebook of the customer.
     */
    public void processCreateContactsInPhonebook(HttpServletRequest req, HttpServletResponse resp,
                                                  WebUser webUser) throws SQLException, IOException, ApiRequestValidationException {
        String uri = req.getRequestURI();
        int phonebookId =  Integer.parseInt(StringUtils.strip(uri.substring(PhonebookApiHandler.PHONEBOOK_CONTACT_CREATE_API_URI.length()),
                "/"));
        // The phonebook is checked before the body is parsed, so an unknown ID gets 404 even when
        // the body is invalid.
        Optional<Phonebook> phonebookOpt = dao.getPhonebookById(webUser.getCustomerId(), phonebookId);
        if (phonebookOpt.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No phonebook found with ID: %s", phonebookId));
            return;
        }
        List<PhonebookContact> contacts = ApiPhonebookContactParser.parseApiPhonebook(req, webUser);
        // An empty contact list skips the DAO but is still answered with success.
        if (!contacts.isEmpty()) {
            dao.createPhonebookContacts(webUser.getCustomerId(), phonebookId, contacts);
        }

        resp.setContentType("application/json");
        resp.getOutputStream().write("{\"success\": true}".getBytes());
    }


    /**
     * Applies a partial update: fields that the parser leaves null keep their stored values, and
     * the merged record is saved as a whole.
     */
    public void processPhonebookUpdate(HttpServletRequest req, HttpServletResponse resp,
                                       WebUser webUser) throws IOException, ApiRequestValidationException {
        String uri = req.getRequestURI();
        int phonebookId = Integer.parseInt(StringUtils.strip(uri.substring(PHONEBOOK_UPDATE_API_URI.length()), "/"));

        Optional<Phonebook> phonebookOptional = dao.getPhonebookById(webUser.getCustomerId(), phonebookId);
        if (phonebookOptional.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No phonebook found with ID: %s", phonebookId));
            return;
        }
        Phonebook phonebook = phonebookOptional.get();
        // Update mode (true) is passed so that the parser accepts a body with fields left out.
        Phonebook phonebookUpdate = ApiPhonebookParser.parseApiPhonebook(req, webUser, true);

        if (phonebookUpdate.getFolderId() != null) {
            // A negative folder ID detaches the phonebook from its folder; for example, -1 sets
            // folderId to null, while 0 or above has to name an existing folder of the customer or
            // the request gets 400.
            if (phonebookUpdate.getFolderId() < 0) {
                phonebook.setFolderId(null);
            } else {
                Optional<PhonebookFolder> folder = dao.getPhonebookFolderById(webUser.getCustomerId(),
                        phonebookUpdate.getFolderId());
                if (folder.isEmpty()) {
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No phonebook folder found with ID: %s",
                            phonebookUpdate.getFolderId()));
                    return;
                }
                phonebook.setFolderId(phonebookUpdate.getFolderId());
            }
        }

        if (phonebookUpdate.getPhonebookName() != null) {
            // A name that is present but blank is rejected, and because this throws before
            // updatePhonebook, nothing is saved.
            if (Strings.isBlank(phonebookUpdate.getPhonebookName())) {
                throw new ApiRequestValidationException("phone_book_name cannot be empty");
            }
            phonebook.setPhonebookName(phonebookUpdate.getPhonebookName());
        }

        if (phonebookUpdate.getCountryId() != null) {
            phonebook.setCountryId(phonebookUpdate.getCountryId());
        }

        dao.updatePhonebook(phonebook);
        resp.setContentType("application/json");
        // The response is built from the merged object held in memory, not re-read from the
        // database after the update.
        resp.getOutputStream().write(PhonebookToJsonConverter.toJsonString(phonebook).getBytes());
    }

    /**
     * Renames a folder; folder_name is the only field taken from the update, and leaving it out
     * saves the folder unchanged.
     */
    public void processPhonebookFolderUpdate(HttpServletRequest req, HttpServletResponse resp,
                                             WebUser webUser) throws IOException, ApiRequestValidationException {
        String uri = req.getRequestURI();
        int phonebookFolderId = Integer.parseInt(StringUtils.strip(uri.substring(PHONEBOOK_FOLDER_UPDATE_API_URI.length()),
                "/"));

        Optional<PhonebookFolder> phonebookFolderOptional = dao.getPhonebookFolderById(webUser.getCustomerId(),
                phonebookFolderId);
        if (phonebookFolderOptional.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No phonebook folder found with ID: %s", phonebookFolderId));
            return;
        }

        PhonebookFolder phonebookFolder = phonebookFolderOptional.get();
        PhonebookFolder phonebookFolderUpdate = ApiPhonebookFolderParser.parseApiPhonebookFolder(req, webUser, true);

        if (phonebookFolderUpdate.getFolderName() != null) {
            if (Strings.isBlank(phonebookFolderUpdate.getFolderName())) {
                throw new ApiRequestValidationException("folder_name cannot be empty");
            }
            phonebookFolder.setFolderName(phonebookFolderUpdate.getFolderName());
        }

        dao.updatePhonebookFolder(phonebookFolder);
        resp.setContentType("application/json");
        resp.getOutputStream().write(PhonebookFolderToJsonConverter.toJsonString(phonebookFolder).getBytes());
    }

    /**
     * Merges the parsed contact update into the stored contact field by field and saves the
     * result.
     */
    public void processPhonebookContactUpdate(HttpServletRequest req, HttpServletResponse resp,
                                              WebUser webUser) throws IOException, ApiRequestValidationException {
        String uri = req.getRequestURI();
        long phonebookContactId = Long.parseLong(StringUtils.strip(uri.substring(PHONEBOOK_CONTACT_UPDATE_API_URI.length()),
                "/"));

        Optional<PhonebookContact> phonebookContactOptional = dao.getPhonebookContactById(webUser.getCustomerId(),
                phonebookContactId);
        if (phonebookContactOptional.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("No phonebook contact found with ID: %s", phonebookContactId));
            return;
        }

        PhonebookContact phonebookContact = phonebookContactOptional.get();
        PhonebookContact phonebookContactUpdate = ApiPhonebookContactParser.parseApiPhonebookUpdate(req, webUser);

        // phone_number is the only field checked for blank content; every other field below
        // replaces the stored value whenever the parser returns it non-null.
        if (phonebookContactUpdate.getPhoneNumber() != null) {
            if (Strings.isBlank(phonebookContactUpdate.getPhoneNumber())) {
                throw new ApiRequestValidationException("phone_number cannot be empty");
            }
            phonebookContact.setPhoneNumber(phonebookContactUpdate.getPhoneNumber());
        }

        if (phonebookContactUpdate.getState() != null) {
            phonebookContact.setState(phonebookContactUpdate.getState());
        }

        if (phonebookContactUpdate.getTz() != null) {
            phonebookContact.setTz(phonebookContactUpdate.getTz());
        }

        if (phonebookContactUpdate.getFirstName() != null) {
            phonebookContact.setFirstName(phonebookContactUpdate.getFirstName());
        }

        if (phonebookContactUpdate.getLastName() != null) {
            phonebookContact.setLastName(phonebookContactUpdate.getLastName());
        }

        if (phonebookContactUpdate.getGender() != null) {
            phonebookContact.setGender(phonebookContactUpdate.getGender());
        }

        if (phonebookContactUpdate.getCustom1() != null) {
            phonebookContact.setCustom1(phonebookContactUpdate.getCustom1());
        }

        if (phonebookContactUpdate.getCustom2() != null) {
            phonebookContact.setCustom2(phonebookContactUpdate.getCustom2());
        }

        if (phonebookContactUpdate.getCustom3() != null) {
            phonebookContact.setCustom3(phonebookContactUpdate.getCustom3());
        }

        if (phonebookContactUpdate.getOptInData() != null) {
            phonebookContact.setOptInData(phonebookContactUpdate.getOptInData());
        }

        // Any validation exception is thrown before this save, so a rejected request leaves the
        // stored contact unchanged.
        dao.updatePhonebookContact(phonebookContact);

        resp.setContentType("application/json");
        resp.getOutputStream().write(PhonebookContactToJsonConverter.toJsonString(phonebookContact).getBytes());
    }

}
