/*
 * Maps phonebooks to JSON objects with id, customer, country, name, an optional folder and a
 * timestamp. It offers tree and pretty-printed-string forms for one phonebook or a list. Every
 * variant delegates to the single-phonebook toJsonNode, and Jackson errors are rethrown unchecked.
 */
package upm.smsplatform.mobius.api.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import upm.smsplatform.mobius.entities.Phonebook;

public class PhonebookToJsonConverter {


    /**
     * Package-private key constants, visible to other classes in this package.
     */
    static final String PARAM_CUSTOMER_ID_STR = "customer_id";
    static final String PARAM_PHONE_BOOK_TS_STR = "phone_book_ts";

    private static final JsonNodeFactory factory = new JsonNodeFactory(false);


    public static ObjectNode toJsonNode(Phonebook phoneBook) {
        final ObjectNode objectNode = factory.objectNode();
        objectNode.put("id", phoneBook.getId());
        objectNode.put(PARAM_CUSTOMER_ID_STR, phoneBook.getCustomerId());
        objectNode.put("country_id", phoneBook.getCountryId());
        objectNode.put("phone_book_name", phoneBook.getPhonebookName());
        // folder_id is the only optional key and is left out when the phonebook has no folder.
        if (phoneBook.getFolderId() != null) {
            objectNode.put("folder_id", phoneBook.getFolderId());
        }
        // phone_book_ts is always written from the timestamp's toString, so a phonebook without a
        // timestamp throws NullPointerException here. Inside a list, that exception fails the
        // whole conversion.
        objectNode.put(PARAM_PHONE_BOOK_TS_STR, phoneBook.getPhonebookTs().toString());
        return objectNode;
    }


    /**
     * Keeps input order; an empty list gives an empty array.
     */
    public static ArrayNode toJsonNode(List<Phonebook> phoneBooks) {
        final ArrayNode rootNode = factory.arrayNode();

        for (Phonebook phoneBook : phoneBooks) {
            final ObjectNode objectNode = toJsonNode(phoneBook);
            rootNode.add(objectNode);
        }

        return rootNode;
    }


    public static String toJsonString(Phonebook phoneBook) {

        try {
            final ObjectNode rootNode = toJsonNode(phoneBook);

            final ObjectMapper mapper = new ObjectMapper();
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);

        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }


    public static String toJsonString(List<Phonebook> phoneBooks) {

        try {
            final ArrayNode rootNode = toJsonNode(phoneBooks);

            final ObjectMapper mapper = new ObjectMapper();
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);

        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }
}
