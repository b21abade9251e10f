/*
 * Turns a JSON HTTP request body into a Phonebook for the calling web user. parseApiPhonebook
 * gates on Content-Type, then parseFormJson reads and validates id, country_id, folder_id and
 * phone_book_name, and buildPhonebook assembles the entity. Creation (update false) requires
 * country_id and phone_book_name; on update any field may be absent and stays null. Numeric fields
 * are nullable Integer, so an absent value stays null rather than becoming 0.
 */
package upm.smsplatform.mobius.api.serialization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Instant;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.util.Strings;

import upm.smsplatform.mobius.api.ApiRequestValidationException;
import upm.smsplatform.mobius.entities.Phonebook;
import upm.smsplatform.mobius.entities.WebUser;

public class ApiPhonebookParser {
    static final String PARAM_ID_STR = "id";
    static final String PARAM_COUNTRY_ID_STR = "country_id";
    static final String PARAM_FOLDER_ID_STR = "folder_id";
    static final String PARAM_PHONE_BOOK_NAME_STR = "phone_book_name";

    public static Phonebook parseApiPhonebook(
            HttpServletRequest req,
            WebUser webUser,
            boolean update
    )
            throws IOException, ApiRequestValidationException {
        // The text before the first ';' must equal "application/json" exactly. A null header
        // becomes "" and is rejected by the default branch.
        String contentType = req.getHeader("Content-Type");
        // multipart/form-data; boundary=--------------------------883776232443694329441539
        String contentTypeSwitcher = contentType == null ? "" : contentType.split(";")[0];

        switch (contentTypeSwitcher) {
            case "application/json":
                return parseFormJson(req, webUser, update);
            default:
                throw new ApiRequestValidationException(
                        String.format("Incorrect content type: %s. Use one application/json", contentType)
                );
        }
    }

    private static Phonebook parseFormJson(HttpServletRequest req, WebUser webUser, boolean forUpdate)
            throws IOException, ApiRequestValidationException {

        ServletInputStream inputStream = req.getInputStream();
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = mapper.readTree(new InputStreamReader(inputStream));
        Integer id = null;
        Integer countryId = null;
        Integer folderId = null;
        String phonebookName = null;

        // id and folder_id are optional in both modes. asText accepts 5 or "5", but "5.0" fails
        // with that field's own message.
        JsonNode idNode = jsonNode.get(PARAM_ID_STR);
        if (idNode != null) {
            try{
                id = Integer.parseInt(idNode.asText());
            }
            catch (NumberFormatException ex){
                throw new ApiRequestValidationException("id is incorrect", ex);
            }
        }

        JsonNode countryIdNode = jsonNode.get(PARAM_COUNTRY_ID_STR);
        // country_id is validated before phone_book_name, so a create request missing both reports
        // only "country_id cannot be empty".
        if (countryIdNode != null) {
            try{
                countryId = Integer.parseInt(countryIdNode.asText());
            }
            catch (NumberFormatException ex){
                throw new ApiRequestValidationException("country_id is incorrect", ex);
            }
        } else {
            if (!forUpdate)
                throw new ApiRequestValidationException("country_id cannot be empty");
        }
        JsonNode folderIdNode = jsonNode.get(PARAM_FOLDER_ID_STR);
        if (folderIdNode != null) {
            try{
                folderId = Integer.parseInt(folderIdNode.asText());
            }
            catch (NumberFormatException ex){
                throw new ApiRequestValidationException("folder_id is incorrect", ex);
            }
        }

        JsonNode phonebookNameNode = jsonNode.get(PARAM_PHONE_BOOK_NAME_STR);
        // A present name must be non-blank even on update; an absent name passes only on update.
        if (phonebookNameNode != null) {
            phonebookName = phonebookNameNode.asText();
            if (Strings.isBlank(phonebookName)){
                throw new ApiRequestValidationException("phone_book_name cannot be empty");
            }
        } else {
            if (!forUpdate)
                throw new ApiRequestValidationException("phone_book_name cannot be empty");
        }

        return buildPhonebook(id, countryId, folderId, phonebookName, webUser);
    }

    /**
     * The customer id comes from webUser rather than the body. Instant.now() supplies the fifth
     * constructor argument at parse time, so every call, update or create, carries a fresh
     * instant.
     */
    private static Phonebook buildPhonebook(Integer id, Integer countryId, Integer folderId, String phonebookName, WebUser webUser) {
        return new Phonebook(id, phonebookName, webUser.getCustomerId(), folderId, Instant.now(), countryId);
    }
}
