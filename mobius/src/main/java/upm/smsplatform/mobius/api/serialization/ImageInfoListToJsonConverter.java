/*
 * Serializes attachment metadata to pretty-printed JSON, either as one object or as an array built
 * from the same per-item toJsonNode. Each object carries id and name, plus creation and last-use
 * timestamps as their toString text when present. Jackson failures are rethrown as
 * RuntimeException.
 */
package upm.smsplatform.mobius.api.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import upm.smsplatform.mobius.entities.AttachmentInfo;

public class ImageInfoListToJsonConverter {

    private static final JsonNodeFactory factory = new JsonNodeFactory(false);

    public static String toJsonString(List<AttachmentInfo> images) {

        try {
            final ObjectMapper mapper = new ObjectMapper();

            final ArrayNode rootNode = factory.arrayNode();
            // Array order follows the input list; an empty list serializes as [].
            for (AttachmentInfo image : images) {
                final ObjectNode objectNode = toJsonNode(image);
                rootNode.add(objectNode);
            }

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);

        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }


    public static String toJsonString(AttachmentInfo image) {

        try {
            final ObjectMapper mapper = new ObjectMapper();

            final ObjectNode rootNode = toJsonNode(image);

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);

        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }


    private static ObjectNode toJsonNode(AttachmentInfo image) {
        final ObjectNode objectNode = factory.objectNode();
        objectNode.put("id", image.getId());
        objectNode.put("name", image.getName());

        // Null timestamps are left out of the object rather than written as null, so readers must
        // treat create_ts and last_use_ts as optional keys.
        if (image.getCreated() != null) {
            objectNode.put("create_ts", image.getCreated().toString());
        }

        if (image.getLastUsed() != null) {
            objectNode.put("last_use_ts", image.getLastUsed().toString());
        }
        return objectNode;
    }

}
