/*
 * Builds pretty-printed JSON for one campaign or a list of campaigns, both through buildNode.
 * buildNode writes the product type derived from the campaign name, followed by id, name, an
 * optional attachment, country and route. The shared static factory creates every node. Jackson
 * serialization errors reach callers as unchecked RuntimeException.
 */
package upm.smsplatform.mobius.api.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Set;

import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.services.MobiusApiService;

public class CampaignsToJsonConverter {

    private static final JsonNodeFactory factory = new JsonNodeFactory(false);


    public static String toJsonString(List<Campaign> campaigns) {

        try {
            final ArrayNode rootNode = factory.arrayNode();

            // Array order follows the input list. One failing campaign aborts the whole list,
            // because buildNode throws rather than skipping it.
            for (Campaign campaign : campaigns) {
                final ObjectNode objectNode = buildNode(campaign);
                rootNode.add(objectNode);
            }

            final ObjectMapper mapper = new ObjectMapper();
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);

        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }


    public static String toJsonString(Campaign campaign) {

        try {
            final ObjectNode rootNode = buildNode(campaign);

            final ObjectMapper mapper = new ObjectMapper();
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);

        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static ObjectNode buildNode(Campaign campaign) {
        final ObjectNode objectNode = factory.objectNode();
        // product_type becomes a plain string when the name yields exactly one type, and an array
        // in set iteration order when it yields several. A name that yields no type throws, so
        // callers get no partial JSON.
        final Set<String> productTypes = MobiusApiService.extractProductType(campaign.getCampaignName());
        if (productTypes.size() == 1) {
            objectNode.put("product_type", productTypes.stream().findFirst().get());
        } else if (productTypes.size() > 1) {
            final ArrayNode arrayNode = factory.arrayNode();
            for (String tag : productTypes) {
                arrayNode.add(tag);
            }
            objectNode.set("product_type", arrayNode);
        } else {
            throw new RuntimeException("No product type.");
        }
        objectNode.put("id", campaign.getCampaignId());
        objectNode.put("name", campaign.getCampaignName());
        // attachment_id is left out, not written as null, when the campaign has no attachment.
        if (campaign.getAttachment() != null)
            objectNode.put("attachment_id", campaign.getAttachment());
        objectNode.put("country_id", campaign.getCountryId());
        // The output key is route_id, but its value comes from the campaign's connection id.
        objectNode.put("route_id", campaign.getConnectionId());
        return objectNode;
    }
}
