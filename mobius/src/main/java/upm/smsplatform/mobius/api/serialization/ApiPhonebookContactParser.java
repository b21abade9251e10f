/*
 * Turns JSON request bodies into PhonebookContact objects, for creating contacts or updating one.
 * Both public entry points accept only application/json, then hand each JSON object to
 * parseContactNode, which reads the known fields and validates contact_id and phone_number. The
 * forUpdate flag is the only difference between creation and update: it makes phone_number
 * optional. An optional tracking_id is moved into a small JSON opt-in document instead of being
 * stored as its own field.
 */
package upm.smsplatform.mobius.api.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.util.Strings;

import upm.smsplatform.mobius.api.ApiRequestValidationException;
import upm.smsplatform.mobius.commons.entities.PhonebookContact;
import upm.smsplatform.mobius.entities.WebUser;

public class ApiPhonebookContactParser
{
	static final String PARAM_CONTACT_ID_STR = "contact_id";
	static final String PARAM_PHONEBOOK_ID_STR = "phone_book_id";
	static final String PARAM_PHONE_NUMBER_STR = "phone_number";
	static final String PARAM_STATE_STR = "state";
	static final String PARAM_TZ_STR = "tz";
	static final String PARAM_FIRST_NAME_STR = "first_name";
	static final String PARAM_LAST_NAME_STR = "last_name";
	static final String PARAM_GENDER_STR = "gender";
	static final String PARAM_CUSTOM_1_STR = "custom_1";
	static final String PARAM_CUSTOM_2_STR = "custom_2";
	static final String PARAM_CUSTOM_3_STR = "custom_3";
	static final String PARAM_TRACKING_ID = "tracking_id";


	/**
	 * For creation, the body may be one contact object or an array of them; the result is always a
	 * list.
	 */
	public static List<PhonebookContact> parseApiPhonebook(HttpServletRequest req, WebUser webUser) throws IOException, ApiRequestValidationException
	{
		String contentType = req.getHeader("Content-Type");
		String contentTypeSwitcher = contentType == null ? "" : contentType.split(";")[0];
		switch (contentTypeSwitcher)
		{
			case "application/json":
				return parseFormJson(req, webUser);
			default:
			{
				throw new ApiRequestValidationException(String.format("Incorrect content type: %s. Use one application/json", contentType));
			}
		}
	}

	/**
	 * For update, the body must be one contact object; phone_number may be left out.
	 */
	public static PhonebookContact parseApiPhonebookUpdate(HttpServletRequest req, WebUser webUser) throws IOException, ApiRequestValidationException
	{
		String contentType = req.getHeader("Content-Type");
		String contentTypeSwitcher = contentType == null ? "" : contentType.split(";")[0];
		switch (contentTypeSwitcher)
		{
			case "application/json":
				return parseFormJsonForUpdate(req, webUser);
			default:
			{
				throw new ApiRequestValidationException(String.format("Incorrect content type: %s. Use one application/json", contentType));
			}
		}
	}


	private static List<PhonebookContact> parseFormJson(HttpServletRequest req, WebUser webUser) throws IOException, ApiRequestValidationException
	{
		ServletInputStream inputStream = req.getInputStream();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode jsonNode = mapper.readTree(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		LinkedList<PhonebookContact> result = new LinkedList<>();

		// Elements are parsed in array order; one invalid element fails the whole request, so no
		// partial list is returned.
		if (jsonNode.isArray()) {
			for (JsonNode subNode : jsonNode) {
				result.add(parseContactNode(subNode, false));
			}
		} else {
			result.add(parseContactNode(jsonNode, false));
		}

		return result;
	}

	private static PhonebookContact parseFormJsonForUpdate(HttpServletRequest req, WebUser webUser) throws IOException, ApiRequestValidationException
	{
		ServletInputStream inputStream = req.getInputStream();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode jsonNode = mapper.readTree(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

		return parseContactNode(jsonNode, true);
	}

	/**
	 * Returns a contact built only from the fields present; absent fields stay null, and
	 * phone_book_id is always null here.
	 */
	private static PhonebookContact parseContactNode(JsonNode jsonNode, boolean forUpdate) throws ApiRequestValidationException
	{
		Long contact_id = null;
		Integer phone_book_id = null;
		String phone_number = null;
		String state = null;
		String tz = null;
		String first_name = null;
		String last_name = null;
		String gender = null;
		String custom_1 = null;
		String custom_2 = null;
		String custom_3 = null;
		String trackingId = null;

		JsonNode contactIdNode = jsonNode.get(PARAM_CONTACT_ID_STR);
		if (contactIdNode != null)
		{
			try
			{
				// contact_id is optional, but if it is present it must parse as a long, read from
				// its text form, so both 7 and "7" work.
				contact_id = Long.parseLong(contactIdNode.asText());
			}
			catch (NumberFormatException ex)
			{
				throw new ApiRequestValidationException("contact_id is incorrect", ex);
			}
		}

		JsonNode phoneNumberNode = jsonNode.get("phone_number");
		if (phoneNumberNode != null)
		{
			phone_number = phoneNumberNode.asText();
			// A phone_number that is present but blank is rejected even on update, since only
			// absence is allowed there.
			if (Strings.isBlank(phone_number))
			{
				throw new ApiRequestValidationException("phone_number cannot be empty");
			}
		}
		else if (!forUpdate)
		{
			throw new ApiRequestValidationException("phone_number cannot be empty");
		}

		JsonNode stateNode = jsonNode.get("state");
		if (stateNode != null)
		{
			state = stateNode.asText();
		}

		JsonNode tzNode = jsonNode.get("tz");
		if (tzNode != null)
		{
			tz = tzNode.asText();
		}

		JsonNode firstNameNode = jsonNode.get("first_name");
		if (firstNameNode != null)
		{
			first_name = firstNameNode.asText();
		}

		JsonNode lastNameNode = jsonNode.get("last_name");
		if (lastNameNode != null)
		{
			last_name = lastNameNode.asText();
		}

		JsonNode genderNode = jsonNode.get("gender");
		if (genderNode != null)
		{
			gender = genderNode.asText();
		}

		JsonNode custom1Node = jsonNode.get("custom_1");
		if (custom1Node != null)
		{
			custom_1 = custom1Node.asText();
		}

		JsonNode custom2Node = jsonNode.get("custom_2");
		if (custom2Node != null)
		{
			custom_2 = custom2Node.asText();
		}

		JsonNode custom3Node = jsonNode.get("custom_3");
		if (custom3Node != null)
		{
			custom_3 = custom3Node.asText();
		}

		JsonNode trackingIdNode = jsonNode.get(PARAM_TRACKING_ID);
		if (trackingIdNode != null)
		{
			trackingId = trackingIdNode.asText();
		}


		// The opt-in data stays "{}" unless a non-empty tracking_id is given, in which case it
		// becomes a pretty-printed object holding just that tracking_id.
		String optInData = "{}";
		try
		{
			JsonNodeFactory factory = new JsonNodeFactory(false);
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode rootNode = factory.objectNode();
			if (trackingId != null && !trackingId.isEmpty())
			{
				rootNode.put("tracking_id", trackingId);
				optInData = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
			}

		}
		catch (JsonProcessingException ex)
		{
			// The serialization error is rethrown unchecked, so callers see it as a
			// RuntimeException and not as a validation error.
			throw new RuntimeException(ex);
		}

		return new PhonebookContact(contact_id, phone_book_id, phone_number, state, tz, first_name, last_name, gender, custom_1, custom_2, custom_3, optInData);
	}

}
