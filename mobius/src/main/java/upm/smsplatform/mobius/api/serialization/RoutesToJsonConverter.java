/*
 * Renders a list of routes as a pretty-printed JSON array of objects holding only id and name, in
 * list order; an empty list gives []. Unlike the other converters, it creates its node factory and
 * mapper inside each call rather than sharing a static factory. Jackson failures are wrapped in
 * RuntimeException.
 */
package upm.smsplatform.mobius.api.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import upm.smsplatform.mobius.entities.Route;

public class RoutesToJsonConverter {

    public static String toJsonString(List<Route> routes) {

        try {
            final JsonNodeFactory factory = new JsonNodeFactory(false);
            final ObjectMapper mapper = new ObjectMapper();

            final ArrayNode rootNode = factory.arrayNode();
            for (Route route : routes) {
                // Each route gets its own object node; no other route fields are copied.
                final ObjectNode objectNode = factory.objectNode();
                objectNode.put("id", route.getId());
                objectNode.put("name", route.getName());
                rootNode.add(objectNode);
            }

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);

        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }
}
