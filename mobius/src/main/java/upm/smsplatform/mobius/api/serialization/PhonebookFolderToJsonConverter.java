/*
 * Maps phonebook folders to JSON objects holding folder id, customer id and name. It offers
 * tree-returning and pretty-printed-string forms for both a single folder and a list. The list and
 * string variants delegate to the single-folder toJsonNode, and Jackson errors are rethrown as
 * RuntimeException.
 */
package upm.smsplatform.mobius.api.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import upm.smsplatform.mobius.entities.PhonebookFolder;

public class PhonebookFolderToJsonConverter {

    /**
     * Package-private, so other classes in this package can read the key. PhonebookToJsonConverter
     * declares its own constant with the same name and value.
     */
    static final String PARAM_CUSTOMER_ID_STR = "customer_id";

    private static final JsonNodeFactory factory = new JsonNodeFactory(false);


    public static ObjectNode toJsonNode(PhonebookFolder phoneBookFolder) {
        final ObjectNode objectNode = factory.objectNode();
        // No key here is conditional: all three are always present in the output object.
        objectNode.put("folder_id", phoneBookFolder.getId());
        objectNode.put(PARAM_CUSTOMER_ID_STR, phoneBookFolder.getCustomerId());
        objectNode.put("folder_name", phoneBookFolder.getFolderName());
        return objectNode;
    }


    /**
     * Preserves list order; an empty list gives [].
     */
    public static ArrayNode toJsonNode(List<PhonebookFolder> phoneBookFolders) {
        final ArrayNode rootNode = factory.arrayNode();

        for (PhonebookFolder phoneBookFolder : phoneBookFolders) {
            final ObjectNode objectNode = toJsonNode(phoneBookFolder);
            rootNode.add(objectNode);
        }

        return rootNode;
    }


    public static String toJsonString(PhonebookFolder phoneBookFolder) {

        try {
            final ObjectNode rootNode = toJsonNode(phoneBookFolder);

            final ObjectMapper mapper = new ObjectMapper();
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);

        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Serializes the array from toJsonNode with the default pretty printer.
     */
    public static String toJsonString(List<PhonebookFolder> phoneBookFolders) {

        try {
            final ArrayNode rootNode = toJsonNode(phoneBookFolders);

            final ObjectMapper mapper = new ObjectMapper();
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);

        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }
}
