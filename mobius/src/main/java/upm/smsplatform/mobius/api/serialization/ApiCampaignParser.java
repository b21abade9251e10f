/*
 * Turns a JSON request body into a Campaign for the calling web user. parseApiCampaign checks the
 * content type, parseFormJson pulls the fields out of the JSON and validates the two required
 * numeric ones, and buildCampaign fills the rest of the Campaign with fixed values. Both
 * country_id and route_id are required; all the other fields are optional and stay null if absent.
 */
package upm.smsplatform.mobius.api.serialization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.util.Strings;

import upm.smsplatform.mobius.api.ApiRequestValidationException;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.CampaignStatus;
import upm.smsplatform.mobius.entities.WebUser;

public class ApiCampaignParser
{
	private static final String PARAM_PRODUCT_TYPE_STR = "product_type";
	private static final String PARAM_NAME_STR = "name";
	private static final String PARAM_COUNTRY_ID_STR = "country_id";
	private static final String PARAM_SRC_ADDRESS_STR = "src_address";
	private static final String PARAM_ROUTE_ID_STR = "route_id";
	private static final String PARAM_ATTACHMENT_ID_STR = "attachment_id";
	private static final String PARAM_ATTACHMENT_FILE_NAME_STR = "attachment_file_name";


	/**
	 * Only a body whose media type is application/json is accepted; any other type, or no
	 * Content-Type header, is rejected with a validation error.
	 */
	public static Campaign parseApiCampaign(HttpServletRequest req, WebUser webUser) throws IOException, ApiRequestValidationException
	{
		String contentType = req.getHeader("Content-Type");
		// Parameters after the first ';' are dropped, so "application/json; charset=UTF-8"
		// matches, but the comparison is exact and case-sensitive.
		String contentTypeSwitcher = contentType == null ? "" : contentType.split(";")[0];
		switch (contentTypeSwitcher)
		{
			case  "application/json":
				return parseFormJson(req, webUser);
			default:
			{
				throw new ApiRequestValidationException(String.format("Incorrect content type: %s. Use one application/json", contentType));
			}
		}
	}


	private static Campaign parseFormJson(HttpServletRequest req, WebUser webUser) throws IOException, ApiRequestValidationException
	{
		ServletInputStream inputStream = req.getInputStream();
		ObjectMapper mapper = new ObjectMapper();
		// The body is read as UTF-8 whatever charset the header names.
		JsonNode jsonNode = mapper.readTree(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

		String product_type = null;
		String name = null;
		String src_address = null;

		String attachment_id = null;
		String attachment_file_name = null;

		JsonNode productTypeNode = jsonNode.get(PARAM_PRODUCT_TYPE_STR);
		if (productTypeNode != null)
		{
			// All whitespace is removed, e.g. " s m s " becomes "sms".
			product_type = productTypeNode.asText().replaceAll("\\s+", "");
		}

		JsonNode nameNode = jsonNode.get(PARAM_NAME_STR);
		if (nameNode != null)
		{
			name = nameNode.asText();
		}

		int country_id;
		JsonNode countryIdNode = jsonNode.get(PARAM_COUNTRY_ID_STR);
		if (countryIdNode != null)
		{
			try
			{
				// The value is read as text, so both 42 and "42" are accepted, while "4.2" or ""
				// fails with "country_id is incorrect".
				country_id = Integer.parseInt(countryIdNode.asText());
			}
			catch (NumberFormatException ex)
			{
				throw new ApiRequestValidationException("country_id is incorrect", ex);
			}
		}
		else
		{
			throw new ApiRequestValidationException("country_id cannot be empty");
		}

		JsonNode srcAddressNode = jsonNode.get(PARAM_SRC_ADDRESS_STR);
		if (srcAddressNode != null)
		{
			src_address = srcAddressNode.asText();
		}

		int route_id;
		JsonNode connectionIdNode = jsonNode.get(PARAM_ROUTE_ID_STR);
		if (connectionIdNode != null)
		{
			try
			{
				// Parsed the same way as country_id; a missing route_id is rejected rather than
				// defaulted.
				route_id = Integer.parseInt(connectionIdNode.asText());
			}
			catch (NumberFormatException ex)
			{
				throw new ApiRequestValidationException("route_id is incorrect", ex);
			}
		}
		else
		{
			throw new ApiRequestValidationException("route_id cannot be empty");
		}

		JsonNode attachmentIdNode = jsonNode.get(PARAM_ATTACHMENT_ID_STR);
		if (attachmentIdNode != null)
		{
			attachment_id = attachmentIdNode.asText();
		}

		JsonNode attachmentFileNameNode = jsonNode.get(PARAM_ATTACHMENT_FILE_NAME_STR);
		if (attachmentFileNameNode != null)
		{
			attachment_file_name = attachmentFileNameNode.asText();
		}

		return buildCampaign(product_type, name, country_id, src_address, route_id, attachment_id, attachment_file_name, webUser);
	}


	/**
	 * The campaign is built as an API template in STOPPED status with a fresh random UUID, the UTC
	 * time zone, the current instant, and the caller's customer and web user ids; connection_id is
	 * passed into two constructor positions.
	 */
	private static Campaign buildCampaign(String product_type, String name, int country_id, String src_address, int connection_id, String attachment_id, String attachmentFileName, WebUser webUser)
	{
		String campaignName = name;
		if (product_type != null)
		{
			// The product type is appended as a tag, e.g. name "Promo" and type "sms" give "Promo
			// #sms", while a null or empty name gives "#sms".
			campaignName = Strings.isEmpty(campaignName) ? "#" + product_type : campaignName + " #" + product_type;
		}

		return new Campaign(Campaign.CampaignType.API_TEMPLATE, 0, 0,
				campaignName, webUser.getCustomerId(), webUser.getWebUserId(), false, "UTC",
				"10819,20819,30819,40819,50819", null, UUID.randomUUID(), CampaignStatus.STOPPED, country_id, src_address,
				null, null, 0, false, null, connection_id, connection_id, attachment_id,
				"{\"shortlink_type\": null, \"shortlink_track\": true, \"shortlink_mobile\": \"\", \"shortlink_desktop\": \"\", \"shortlink_domains\": null, \"shortlink_preview\": \"\", \"shortlink_protocol\": false, \"shortlink_expire_ts\": \"\", \"shortlink_redirect_limit\": 3}",
				0, 0, 0, null, null, Instant.now(), attachmentFileName);
	}
}
