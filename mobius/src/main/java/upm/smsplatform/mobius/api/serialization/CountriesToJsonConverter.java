/*
 * Builds one three-key object per country, appends each to a single array and serializes that
 * array in one call; the factory and mapper are created anew on every call, so no state is shared
 * between calls.
 */
package upm.smsplatform.mobius.api.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import upm.smsplatform.mobius.entities.Country;

/**
 * Serializes countries as an array of objects holding id, ISO code and name.
 */
public class CountriesToJsonConverter {

    /**
     * Output is pretty-printed, and an empty list gives "[ ]". Serialization failures are rethrown
     * unchecked.
     */
    public static String toJsonString(List<Country> countries) {

        try {
            final JsonNodeFactory factory = new JsonNodeFactory(false);
            final ObjectMapper mapper = new ObjectMapper();

            final ArrayNode rootNode = factory.arrayNode();
            // Array order follows the list's iteration order, with one object per country and no
            // deduplication.
            for (Country country : countries) {
                final ObjectNode objectNode = factory.objectNode();
                objectNode.put("id", country.getCountryId());
                objectNode.put("country_iso_code", country.getCountryIso2());
                // Unlike the campaign and contact converters, no key is skipped here, so a null
                // ISO code or name is written as JSON null.
                objectNode.put("name", country.getCountryName());
                rootNode.add(objectNode);
            }

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);

        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }
}
