/*
 * Turns HTTP requests into stop-list data. parseStopList reads the Content-Type header and sends
 * form-urlencoded bodies to one reader and multipart bodies to another; both fill an ApiStopList
 * with a country, a comment and a list of numbers split from one delimited string. The other
 * public methods read a JSON request body instead, either into an ApiStopList or into plain lists
 * of numbers for delete and check calls. Form and multipart input carry the numbers under the
 * stopList key, while JSON input uses stop_list.
 */
package upm.smsplatform.mobius.api.serialization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.logging.log4j.core.util.IOUtils;

import upm.smsplatform.mobius.api.ApiRequestValidationException;
import upm.smsplatform.mobius.api.ApiStopList;

public class ApiStopListParser {

    private static final String PARAM_COUNTRY = "country";
    private static final String PARAM_COMMENT = "comment";
    /**
     * Key for the delimited number string in form and multipart bodies; the JSON reader uses
     * PARAM_STOP_LIST instead.
     */
    private static final String PARAM_STOP_LIST_OLD = "stopList";
    private static final String PARAM_STOP_LIST = "stop_list";

    /**
     * Dispatches on the media type alone, so parameters such as charset or boundary are ignored.
     * Any other type, or none, is rejected with ApiRequestValidationException.
     */
    public static ApiStopList parseStopList(HttpServletRequest req) throws IOException, ApiRequestValidationException {
        final String contentType = req.getHeader("Content-Type");
        // For example "multipart/form-data; boundary=x" becomes "multipart/form-data". A missing
        // header maps to "" so that the switch, which would throw on a null string, falls to the
        // default branch instead.
        final String contentTypeSwitcher = contentType == null ? "" : contentType.split(";")[0];

        switch (contentTypeSwitcher) {
            case "application/x-www-form-urlencoded":
                return parseStopListFromUrlEncoded(req);
            case "multipart/form-data":
                return parseStopListFromMultipart(req);
            default:
                throw new ApiRequestValidationException(String.format("Incorrect content type: %s. Use one of: [application/x-www-form-urlencoded, multipart/form-data, application/json]",
                        contentType));
        }

    }

    private static ApiStopList parseStopListFromUrlEncoded(HttpServletRequest req) {
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric country. On
        // this path that exception is not wrapped in ApiRequestValidationException.
        final int country = Integer.parseInt(req.getParameter(PARAM_COUNTRY));
        final String comment = req.getParameter(PARAM_COMMENT);
        final String stopListStr = req.getParameter(PARAM_STOP_LIST_OLD);
        // Splits on runs of whitespace, commas and semicolons, so "111, 222;333" yields three
        // numbers. A leading separator yields an empty first entry, which is added like any other
        // entry.
        final String[] stopList = stopListStr.split("[\\s,;]+");

        ApiStopList result = new ApiStopList();
        result.setCountry(country);
        result.setComment(comment);
        for (String number : stopList) {
            result.addStopList(number);
        }

        return result;
    }

    private static ApiStopList parseStopListFromMultipart(HttpServletRequest req) throws ApiRequestValidationException {
        // These defaults are kept when a part is absent: country -1, comment null, and an empty
        // number string. The empty string splits into a single empty entry.
        int country = -1;
        String comment = null;
        String stopListStr = "";

        try {
            final Collection<Part> parts = req.getParts();
            for (Part part : parts) {
                final String name = part.getName();
                // Each part is read fully as UTF-8.
                final String value;
                try (InputStreamReader reader = new InputStreamReader(part.getInputStream(), StandardCharsets.UTF_8)) {
                    value = IOUtils.toString(reader);
                }

                // Parts with any other name have already been read in full and are then ignored. A
                // repeated name overwrites the earlier value.
                switch (name) {
                    case PARAM_COUNTRY:
                        country = Integer.parseInt(value);
                        break;
                    case PARAM_COMMENT:
                        comment = value;
                        break;
                    case PARAM_STOP_LIST_OLD:
                        stopListStr = value;
                        break;
                }
            }
        } catch (Exception ex) {
            throw new ApiRequestValidationException("Error parsing request: " + ex.getMessage(), ex);
        }
        final String[] stopList = stopListStr.split("[\\s,;]+");

        ApiStopList result = new ApiStopList();
        result.setCountry(country);
        result.setComment(comment);
        for (String number : stopList) {
            result.addStopList(number);
        }

        return result;
    }

    public static List<String> parseDeleteStopList(final HttpServletRequest req) throws IOException, ServletException {
        final LinkedList<String> result = new LinkedList<>();
        // getParameterMap gives every value of the repeated phone_number[] field in request order.
        // When the field is absent the lookup returns null and the loop throws
        // NullPointerException.
        final String[] numbers = req.getParameterMap().get("phone_number[]");
        for (String number : numbers) {
            result.add(number);
        }
        return result;
    }

    public static List<String> parseDeleteStopListJson(final HttpServletRequest req) throws IOException, ServletException {
        final LinkedList<String> result = new LinkedList<>();

        ServletInputStream inputStream = req.getInputStream();
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode jsonNode = mapper.readTree(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        // stop_list may be an array, whose elements are each converted with asText, or a single
        // value that becomes a one-entry list. When the key is absent the list stays empty. For
        // example {"stop_list": 79001234567} gives ["79001234567"].
        final JsonNode phoneNumberNode = jsonNode.get("stop_list");

        if (phoneNumberNode != null) {
            if (phoneNumberNode.isArray()) {
                for (JsonNode numberNode : phoneNumberNode) {
                    result.add(numberNode.asText());
                }
            } else {
                result.add(phoneNumberNode.asText());
            }
        }

        return result;
    }

    /**
     * Reads the body exactly as parseDeleteStopListJson does, with the same array, scalar and
     * absent-key handling.
     */
    public static List<String> parseCheckStopListJson(final HttpServletRequest req) throws IOException, ServletException {
        final LinkedList<String> result = new LinkedList<>();

        ServletInputStream inputStream = req.getInputStream();
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode jsonNode = mapper.readTree(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        final JsonNode phoneNumberNode = jsonNode.get("stop_list");

        if (phoneNumberNode != null) {
            if (phoneNumberNode.isArray()) {
                for (JsonNode numberNode : phoneNumberNode) {
                    result.add(numberNode.asText());
                }
            } else {
                result.add(phoneNumberNode.asText());
            }
        }

        return result;
    }

    public static ApiStopList parseStopListFormJson(final HttpServletRequest req) throws IOException {
        ServletInputStream inputStream = req.getInputStream();
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode jsonNode = mapper.readTree(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

        // Country is kept as text and stored through setCountryCode rather than parsed for
        // setCountry, so {"country": 7} is stored as "7". Country and comment stay null when their
        // keys are absent.
        String country = null;
        String comment = null;

        JsonNode countryNode = jsonNode.get(PARAM_COUNTRY);
        if (countryNode != null) {
            country = countryNode.asText();
        }

        JsonNode commentNode = jsonNode.get(PARAM_COMMENT);
        if (commentNode != null) {
            comment = commentNode.asText();
        }

        ApiStopList result = new ApiStopList();
        result.setCountryCode(country);
        result.setComment(comment);

        // Unlike the form readers, this takes each number from its own JSON value and does no
        // delimiter splitting, so "1,2" in a single string stays one entry.
        final JsonNode stopListNode = jsonNode.get(PARAM_STOP_LIST);
        if (stopListNode != null) {
            if (stopListNode.isArray()) {
                for (JsonNode numberNode : stopListNode) {
                    result.addStopList(numberNode.asText());
                }
            } else {
                result.addStopList(stopListNode.asText());
            }
        }

        return result;
    }

}
