/*
 * Turns a JSON HTTP request body into a PhonebookFolder for the calling web user.
 * parseApiPhonebookFolder checks the Content-Type, then parseFormJson reads and validates
 * folder_id and folder_name. buildPhonebookFolder then assembles the entity, taking the customer
 * id from the WebUser. The update flag only relaxes the rule that folder_name must be present.
 */
package upm.smsplatform.mobius.api.serialization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.util.Strings;

import upm.smsplatform.mobius.api.ApiRequestValidationException;
import upm.smsplatform.mobius.entities.PhonebookFolder;
import upm.smsplatform.mobius.entities.WebUser;

public class ApiPhonebookFolderParser {
    static final String PARAM_FOLDER_ID_STR = "folder_id";
    static final String PARAM_FOLDER_NAME_STR = "folder_name";

    public static PhonebookFolder parseApiPhonebookFolder(
            HttpServletRequest req,
            WebUser webUser,
            boolean update
    )
            throws IOException, ApiRequestValidationException {
        // Only the media type before the first semicolon is compared, so "application/json;
        // charset=UTF-8" yields "application/json". A missing header becomes "" and falls to the
        // default branch, where it is rejected.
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

    private static PhonebookFolder parseFormJson(HttpServletRequest req, WebUser webUser, boolean forUpdate)
            throws IOException, ApiRequestValidationException {

        ServletInputStream inputStream = req.getInputStream();
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = mapper.readTree(new InputStreamReader(inputStream));
        Integer folderId = null;
        String folderName = null;

        // folder_id is optional in both modes. Because asText is used, both 7 and "7" parse to 7,
        // while "7.5" or "abc" raise the validation exception.
        JsonNode folderIdNode = jsonNode.get(PARAM_FOLDER_ID_STR);
        if (folderIdNode != null) {
            try{
                folderId = Integer.parseInt(folderIdNode.asText());
            }
            catch (NumberFormatException ex){
                throw new ApiRequestValidationException("folder_id is incorrect", ex);
            }
        }

        JsonNode folderNameNode = jsonNode.get(PARAM_FOLDER_NAME_STR);
        // A name that is present must be non-blank in every mode, while an absent name is accepted
        // only when forUpdate is true.
        if (folderNameNode != null) {
            folderName = folderNameNode.asText();
            if (Strings.isBlank(folderName)){
                throw new ApiRequestValidationException("folder_name cannot be empty");
            }
        } else {
            if (!forUpdate)
                throw new ApiRequestValidationException("folder_name cannot be empty");
        }

        return buildPhonebookFolder(folderId, folderName, webUser);
    }

    /**
     * The customer id comes from webUser, never from the request body.
     */
    private static PhonebookFolder buildPhonebookFolder(Integer folderId, String folderName, WebUser webUser) {
        return new PhonebookFolder(folderId, webUser.getCustomerId(), folderName);
    }
}
