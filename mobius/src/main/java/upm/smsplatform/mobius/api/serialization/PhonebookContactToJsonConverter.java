/*
 * Converts phonebook contacts into Jackson trees or pretty-printed strings. The list and string
 * methods all delegate to the single-contact toJsonNode, so a field change made there applies to
 * every output form. The node-returning overloads are public and return unserialized trees that a
 * caller can nest inside other JSON.
 */
package upm.smsplatform.mobius.api.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import upm.smsplatform.mobius.commons.entities.PhonebookContact;

public class PhonebookContactToJsonConverter {


    /**
     * Key for the operator name; every other key in this class is written as a literal.
     */
    private static final String PARAM_OPERATOR_NAME_STR = "operator_name";

    private static final JsonNodeFactory factory = new JsonNodeFactory(false);


    public static ObjectNode toJsonNode(PhonebookContact contact) {
        final ObjectNode objectNode = factory.objectNode();

        // contact_id, phone_book_id and phone_number are always written. Every later field is
        // written only when non-null, so an absent value yields a missing key rather than a JSON
        // null.
        objectNode.put("contact_id", contact.getContactId());
        objectNode.put("phone_book_id", contact.getPhonebookId());
        objectNode.put("phone_number", contact.getPhoneNumber());

        if (contact.getState() != null)
            objectNode.put("state", contact.getState());

        if (contact.getTz() != null)
            objectNode.put("tz", contact.getTz());

        if (contact.getFirstName() != null)
            objectNode.put("first_name", contact.getFirstName());

        if (contact.getLastName() != null)
            objectNode.put("last_name", contact.getLastName());

        if (contact.getGender() != null)
            objectNode.put("gender", contact.getGender());

        if (contact.getCustom1() != null)
            objectNode.put("custom_1", contact.getCustom1());

        if (contact.getCustom2() != null)
            objectNode.put("custom_2", contact.getCustom2());

        if (contact.getCustom3() != null)
            objectNode.put("custom_3", contact.getCustom3());

        if (contact.getOperatorName() != null)
            objectNode.put(PARAM_OPERATOR_NAME_STR, contact.getOperatorName());

        // tracking id
        if (contact.getTrackingId() != null) {
            objectNode.put("tracking_id", contact.getTrackingId());
        }

        return objectNode;
    }


    /**
     * Keeps list order and returns an empty array for an empty list.
     */
    public static ArrayNode toJsonNode(List<PhonebookContact> contacts) {
        final ArrayNode rootNode = factory.arrayNode();

        for (PhonebookContact contact : contacts) {
            final ObjectNode objectNode = toJsonNode(contact);
            rootNode.add(objectNode);
        }

        return rootNode;
    }


    /**
     * Builds the tree through toJsonNode and then pretty-prints it. A Jackson failure is rethrown
     * unchecked.
     */
    public static String toJsonString(PhonebookContact contact) {

        try {
            final ObjectNode rootNode = toJsonNode(contact);

            final ObjectMapper mapper = new ObjectMapper();
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);

        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String toJsonString(List<PhonebookContact> contacts) {

        try {
            final ArrayNode rootNode = toJsonNode(contacts);

            final ObjectMapper mapper = new ObjectMapper();
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);

        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }
}
