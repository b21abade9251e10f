/*
 * Turns an incoming HTTP request into one or more ApiRequest objects, reading a form-urlencoded,
 * multipart or JSON body chosen by its Content-Type. Each format-specific reader collects the same
 * named fields into local strings and passes them to buildApiRequest, which converts types,
 * expands template placeholders, applies defaults and fills the ApiRequest. The optOut flag is
 * passed through every reader: it drops template, zip and state and forces both ignore flags to
 * "true". Parse failures surface as ApiRequestValidationException with the message prefixed "Error
 * parsing request: ", except malformed JSON, which arrives as an IOException. The only shared
 * state is a static Random used for placeholder expansion.
 */
package upm.smsplatform.mobius.api.serialization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.logging.log4j.core.util.IOUtils;
import org.apache.logging.log4j.util.Strings;

import upm.smsplatform.mobius.api.ApiRequest;
import upm.smsplatform.mobius.api.ApiRequestValidationException;

public class ApiRequestParser {
    /**
     * Matches one brace-delimited placeholder, and the first alternative that fits wins. {a5} is
     * five lowercase letters (group 1), {A5} capitals (2), {d5} digits (3), {w5} lowercase letters
     * or digits (4) and {W5} capitals or digits (5). Any other brace content without a closing
     * brace is captured whole by group 6 as a pipe-separated word list, such as {hi|hello}. So
     * {abc} is a one-word list and stays abc.
     */
    private final static String REGEXP_ROTATE = "\\{(?:a(\\d+)|A(\\d+)|d(\\d+)|w(\\d+)|W(\\d+)|((?:[^|}]*\\|)*(?:[^|}]*)))\\}";
    private static final String ALPHA_SMALL_CHARS = "abcdefghijklmnopqrstuvwxyz";
    private static final String ALPHA_CAPITAL_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String ALPHANUM_SMALL_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final String ALPHANUM_CAPITAL_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String NUM_CHARS = "0123456789";
    /**
     * One generator is shared by every placeholder expansion across all requests. It is not
     * explicitly seeded, so expansions differ between runs.
     */
    private static final Random rand = new Random();

    /**
     * These parameter names are used by all three readers. text and to are accepted as
     * alternatives to message_text and phone_number.
     */
    private static final String PARAM_CONVERSATION_ID_STR = "conversation_id";
    private static final String PARAM_CUSTOMER_TRANSACTION_ID_STR = "customer_transaction_id";
    private static final String PARAM_MESSAGE_TEXT_STR = "message_text";
    private static final String PARAM_PRODUCT_TYPE_STR = "product_type";
    private static final String PARAM_PRIORITY_STR = "priority";
    private static final String PARAM_FROM_STR = "from";
    private static final String PARAM_TEXT_STR = "text";
    private static final String PARAM_TO_STR = "to";
    private static final String PARAM_IGNORE_SCHEDULE_STR = "ignore_schedule";
    private static final String PARAM_IGNORE_STOP_LIST_STR = "ignore_stop_list";
    private static final String PARAM_TEMPLATE_STR = "template";
    private static final String PARAM_ZIP_STR = "zip";

    public static final String PARAM_PHONE_NUMBER_STR = "phone_number";
    public static final String PARAM_STATE_STR = "state";
    public static final String PARAM_TIMEZONE_STR = "timezone";
    public static final String PARAM_FIRST_NAME_STR = "first_name";
    public static final String PARAM_LAST_NAME_STR = "last_name";
    public static final String PARAM_GENDER_STR = "gender";
    public static final String PARAM_COUNTRY_STR = "country";
    public static final String PARAM_CUSTOM_1_STR = "custom_1";
    public static final String PARAM_CUSTOM_2_STR = "custom_2";
    public static final String PARAM_CUSTOM_3_STR = "custom_3";
    public static final String PARAM_CUSTOM_4_STR = "custom_4";
    public static final String PARAM_CUSTOM_5_STR = "custom_5";
    public static final String PARAM_CUSTOM_6_STR = "custom_6";
    public static final String PARAM_CUSTOM_7_STR = "custom_7";
    public static final String PARAM_CUSTOM_8_STR = "custom_8";
    public static final String PARAM_CUSTOM_9_STR = "custom_9";
    public static final String PARAM_CUSTOM_10_STR = "custom_10";
    public static final String PARAM_ATTACHMENT_ID = "attachment_id";
    public static final String PARAM_CLIENT_MESSAGE_ID = "client_message_id";
    public static final String PARAM_ATTACHMENT = "attachment";


    /**
     * Dispatches on the media type only. The part before the first ';' is compared exactly and
     * case-sensitively, so "application/json; charset=UTF-8" selects JSON while "Application/JSON"
     * is rejected. The form readers yield a single request in an unmodifiable list, while JSON may
     * yield several.
     */
    public static List<ApiRequest> parseApiRequest(HttpServletRequest req, boolean optOut) throws ApiRequestValidationException, IOException {
        String contentType = req.getHeader("Content-Type");
        // A missing header becomes an empty string, which falls to the default branch. The error
        // message then shows the content type as null.
        String contentTypeSwitcher = contentType == null ? "" : contentType.split(";")[0];
        switch (contentTypeSwitcher){
            case "application/x-www-form-urlencoded":
                return List.of(parseFormUlrEncoded(req, optOut));
            case "multipart/form-data":
                return List.of(parseFormMultipart(req, optOut));
            case "application/json":
                return parseFormJson(req, optOut);
            default:
                throw new ApiRequestValidationException(String.format("Incorrect content type: %s. Use one of: [application/x-www-form-urlencoded, multipart/form-data, application/json]",
                        contentType));
        }
    }

    /**
     * Central builder shared by all readers. Any exception thrown inside, such as
     * NumberFormatException from priority or a failure during placeholder expansion, is rethrown
     * as ApiRequestValidationException with the cause attached. phone_number must be a list; every
     * reader passes one, possibly empty.
     */
    private static ApiRequest buildApiRequest(String conversationId, String customerTransactionId, String from,
                                              List<String> phone_number, String message_text, String template,
                                              String product_type, String zip, String state,
                                              String priority, String timezone, String ignore_schedule,
                                              String ignore_stop_list, String first_name, String last_name,
                                              String gender, String country, String custom_1, String custom_2, String custom_3,
                                              String custom_4, String custom_5, String custom_6, String custom_7,
                                              String custom_8, String custom_9, String custom_10,
                                              String attachment_id, String client_message_id, byte[] attachment) throws ApiRequestValidationException {
        try {
            boolean isTemplate = false;
            if (template != null){
                // parseBoolean yields true only for "true" in any letter case. Values such as
                // "yes" or "1" leave the message text unexpanded.
                isTemplate = Boolean.parseBoolean(template);
            }

            if(isTemplate) {
                // Replace rotation placeholders with random characters or one of the listed words
                final Pattern pattern = Pattern.compile(REGEXP_ROTATE);
                // Each match is replaced by a generated string. For example, "Code {d4}" fills
                // group 3, so chars is the ten digits, n is 4 and charslen is 10, giving four
                // random digits such as "Code 0381". With template on, a null message_text makes
                // matcher throw, which becomes a validation error.
                message_text = pattern.matcher(message_text).replaceAll(r -> {
                    int n = 0;
                    String chars = "-";
                    String words[] = null;
                    if (r.group(1) != null) {
                        chars = ALPHA_SMALL_CHARS;
                        // A count too large for an int makes parseInt fail, which rejects the
                        // request. A count of 0 yields an empty replacement.
                        n = Integer.parseInt(r.group(1));
                    } else if (r.group(2) != null) {
                        chars = ALPHA_CAPITAL_CHARS;
                        n = Integer.parseInt(r.group(2));
                    } else if (r.group(3) != null) {
                        chars = NUM_CHARS;
                        n = Integer.parseInt(r.group(3));
                    } else if (r.group(4) != null) {
                        chars = ALPHANUM_SMALL_CHARS;
                        n = Integer.parseInt(r.group(4));
                    } else if (r.group(5) != null) {
                        chars = ALPHANUM_CAPITAL_CHARS;
                        n = Integer.parseInt(r.group(5));
                    } else if (r.group(6) != null) {
                        // split drops trailing empty strings, so {x|y|} picks only between x and
                        // y, and {} gives one empty word and is simply removed. A list of
                        // separators only, such as {|}, leaves no words; nextInt(0) then throws
                        // and the request is rejected.
                        words = r.group(6).split("\\|");
                        n = 1;
                    }
                    // charslen is the size of whichever pool is in use. For a word list n is 1, so
                    // exactly one word is picked.
                    int charslen = words != null ? words.length : chars.length();
                    StringBuilder result = new StringBuilder();
                    for (int i = 0; i < n; i++) {
                        if (words != null) {
                            result.append(words[rand.nextInt(charslen)]);
                        } else {
                            result.append(chars.charAt(rand.nextInt(charslen)));
                        }
                    }
                    // Quoting is needed because replaceAll treats $ and \ in the returned text as
                    // group references and escapes. Without it, a word list such as {$5|$10} would
                    // throw or be mangled.
                    return java.util.regex.Matcher.quoteReplacement(result.toString());
                });
            }

            ApiRequest apiRequest = new ApiRequest();
            apiRequest.setConversationId(conversationId);
            apiRequest.setCustomerTransactionId(customerTransactionId);
            apiRequest.setFrom(from);
            // Recipients are appended to the list ApiRequest holds, in the order the reader
            // collected them.
            apiRequest.getTo().addAll(phone_number);
            apiRequest.setMessageText(message_text);
            apiRequest.setTemplate(isTemplate);
            // Requests that give no product type are tagged API.
            apiRequest.setProductType(product_type != null ? product_type :"API");
            // Optional fields are set only when present, so a null leaves whatever value
            // ApiRequest starts with. The personal, custom and attachment fields below are set
            // unconditionally, nulls included.
            if (zip != null)
                apiRequest.setZip(zip);
            if (state != null)
                apiRequest.setState(state);
            if(priority != null)
                apiRequest.setPriority(Integer.parseInt(priority));
            if (timezone != null)
                apiRequest.setTimezone(timezone);
            if (ignore_schedule != null)
                apiRequest.setIgnoreSchedule(Boolean.parseBoolean(ignore_schedule));
            if (ignore_stop_list != null)
                apiRequest.setIgnoreStopList(Boolean.parseBoolean(ignore_stop_list));

            apiRequest.setFirstName(first_name);
            apiRequest.setLastName(last_name);
            apiRequest.setGender(gender);
            apiRequest.setCountry(country);
            apiRequest.setCustom1(custom_1);
            apiRequest.setCustom2(custom_2);
            apiRequest.setCustom3(custom_3);
            apiRequest.setCustom4(custom_4);
            apiRequest.setCustom5(custom_5);
            apiRequest.setCustom6(custom_6);
            apiRequest.setCustom7(custom_7);
            apiRequest.setCustom8(custom_8);
            apiRequest.setCustom9(custom_9);
            apiRequest.setCustom10(custom_10);

            apiRequest.setAttachmentId(attachment_id);
            apiRequest.setClientMessageId(client_message_id);
            // For urlencoded and JSON input this holds the base64-decoded bytes; for multipart it
            // holds the raw part content.
            apiRequest.setAttachment(attachment);

            return apiRequest;
        } catch (Exception ex) {
            throw new ApiRequestValidationException("Error parsing request: " + ex.getMessage(), ex);
        }
    }

    // Attachment data that is not base64 is an error of the request.
    private static byte[] decodeAttachment(String attachment) throws ApiRequestValidationException {
        try {
            // The basic decoder accepts only the standard alphabet with optional padding. Line
            // breaks or the URL-safe '-' and '_' characters raise IllegalArgumentException, and an
            // empty string decodes to an empty array.
            return Base64.getDecoder().decode(attachment);
        } catch (IllegalArgumentException ex) {
            throw new ApiRequestValidationException("Error parsing request: " + ex.getMessage(), ex);
        }
    }

    /**
     * Reads fields with getParameter, which returns the first value when a name repeats, so this
     * format carries at most one recipient. Per the servlet API, these values may come from the
     * query string as well as the body.
     */
    private static ApiRequest parseFormUlrEncoded(HttpServletRequest req, boolean optOut) throws ApiRequestValidationException {
        String conversation_id = req.getParameter(PARAM_CONVERSATION_ID_STR);
        String customer_transaction_id = req.getParameter(PARAM_CUSTOMER_TRANSACTION_ID_STR);
        String phone_number = req.getParameter(PARAM_PHONE_NUMBER_STR);
        String message_text = req.getParameter(PARAM_MESSAGE_TEXT_STR);
        String product_type = req.getParameter(PARAM_PRODUCT_TYPE_STR);
        String priority = req.getParameter(PARAM_PRIORITY_STR);
        String timezone = req.getParameter(PARAM_TIMEZONE_STR);
        String from = req.getParameter(PARAM_FROM_STR);

        // message_text takes precedence, and text is read only when message_text is absent.
        if (message_text ==null){
            message_text = req.getParameter(PARAM_TEXT_STR);
        }
        if(phone_number ==null){
            phone_number = req.getParameter(PARAM_TO_STR);
        }

        String template = null;
        String zip = null;
        String state = null;
        // With optOut, both ignore flags are fixed to "true" and template, zip and state stay null
        // whatever the request sends. Without optOut, an absent flag stays null and
        // buildApiRequest leaves it unset. This differs from the multipart and JSON readers, which
        // default absent flags to "false".
        String ignore_schedule = "true";
        String ignore_stop_list = "true";
        if(!optOut){
            ignore_schedule = req.getParameter(PARAM_IGNORE_SCHEDULE_STR);
            ignore_stop_list = req.getParameter(PARAM_IGNORE_STOP_LIST_STR);
            template = req.getParameter(PARAM_TEMPLATE_STR);
            zip = req.getParameter(PARAM_ZIP_STR);
            state = req.getParameter(PARAM_STATE_STR);
        }

        LinkedList<String> phone_number_list = new LinkedList<>();
        // A missing recipient yields an empty list rather than an error at this stage.
        if (phone_number!=null){
            phone_number_list.add(phone_number);
        }

        String first_name = req.getParameter(PARAM_FIRST_NAME_STR);
        String last_name = req.getParameter(PARAM_LAST_NAME_STR);
        String gender = req.getParameter(PARAM_GENDER_STR);
        String country = req.getParameter(PARAM_COUNTRY_STR);
        String custom_1 = req.getParameter(PARAM_CUSTOM_1_STR);
        String custom_2 = req.getParameter(PARAM_CUSTOM_2_STR);
        String custom_3 = req.getParameter(PARAM_CUSTOM_3_STR);
        String custom_4 = req.getParameter(PARAM_CUSTOM_4_STR);
        String custom_5 = req.getParameter(PARAM_CUSTOM_5_STR);
        String custom_6 = req.getParameter(PARAM_CUSTOM_6_STR);
        String custom_7 = req.getParameter(PARAM_CUSTOM_7_STR);
        String custom_8 = req.getParameter(PARAM_CUSTOM_8_STR);
        String custom_9 = req.getParameter(PARAM_CUSTOM_9_STR);
        String custom_10 = req.getParameter(PARAM_CUSTOM_10_STR);

        String attachment_id = req.getParameter(PARAM_ATTACHMENT_ID);
        String client_message_id = req.getParameter(PARAM_CLIENT_MESSAGE_ID);
        String attachmentStr = req.getParameter(PARAM_ATTACHMENT);
        byte[] attachment = null;
        // Blank values, including whitespace-only ones, count as no attachment, so attachment
        // stays null.
        if(Strings.isNotBlank(attachmentStr)){
            attachment = decodeAttachment(attachmentStr);
        }
        return buildApiRequest(conversation_id, customer_transaction_id, from, phone_number_list,
                message_text, template, product_type, zip, state, priority, timezone, ignore_schedule,
                ignore_stop_list, first_name, last_name, gender, country, custom_1, custom_2, custom_3, custom_4,
                custom_5, custom_6, custom_7, custom_8, custom_9, custom_10, attachment_id, client_message_id,
                attachment
                );

    }

    /**
     * Walks every part once. Later parts overwrite earlier ones for the same single-valued name,
     * while phone_number and to parts accumulate into the recipient list in arrival order. Part
     * names not listed in the switch are ignored.
     */
    private static ApiRequest parseFormMultipart(HttpServletRequest req, boolean optOut) throws ApiRequestValidationException {
        String conversation_id = null;
        String customer_transaction_id = null;
        List<String> phone_number = new LinkedList<>();
        String message_text = null;
        String product_type = null;
        String priority = null;
        String timezone = null;
        String from = null;

        String template = null;
        String zip = null;
        String state = null;
        // Absent flags are explicitly "false" here, unlike the urlencoded reader, which leaves
        // them null.
        String ignore_schedule = "false";
        String ignore_stop_list = "false";

        String first_name = null;
        String last_name = null;
        String gender = null;
        String country = null;
        String custom_1 = null;
        String custom_2 = null;
        String custom_3 = null;
        String custom_4 = null;
        String custom_5 = null;
        String custom_6 = null;
        String custom_7 = null;
        String custom_8 = null;
        String custom_9 = null;
        String custom_10 = null;

        String attachment_id = null;
        String client_message_id = null;
        byte[] attachment = null;

        try {
            // Per the servlet API, getParts throws when the request is not multipart or the
            // servlet has no multipart configuration. That exception, like IO errors while reading
            // a part, is wrapped by the catch below.
            Collection<Part> parts = req.getParts();
            for(Part part: parts){
                String name = part.getName();
                if (PARAM_ATTACHMENT.equals(name)){
                    try (InputStream in = part.getInputStream()) {
                        // The attachment part is kept as raw bytes and is not base64-decoded.
                        attachment = in.readAllBytes();
                    }
                }else {
                    String value;
                    // Text parts are always decoded as UTF-8, whatever charset the part declares.
                    try (InputStreamReader reader = new InputStreamReader(part.getInputStream(), StandardCharsets.UTF_8)) {
                        value = IOUtils.toString(reader);
                    }
                    // A part with no name makes this string switch throw NullPointerException,
                    // which is then turned into a validation error.
                    switch (name) {
                        case PARAM_CONVERSATION_ID_STR -> conversation_id = value;
                        case PARAM_CUSTOMER_TRANSACTION_ID_STR -> customer_transaction_id = value;
                        case PARAM_PHONE_NUMBER_STR, PARAM_TO_STR -> phone_number.add(value);
                        // message_text and text share one slot, so whichever of those parts comes
                        // last wins.
                        case PARAM_MESSAGE_TEXT_STR, PARAM_TEXT_STR -> message_text = value;
                        case PARAM_TEMPLATE_STR -> {
                            if (!optOut)
                                template = value;
                        }
                        case PARAM_PRODUCT_TYPE_STR -> product_type = value;
                        case PARAM_ZIP_STR -> {
                            if (!optOut)
                                zip = value;
                        }
                        case PARAM_STATE_STR -> {
                            if (!optOut)
                                state = value;
                        }
                        case PARAM_PRIORITY_STR -> priority = value;
                        case PARAM_TIMEZONE_STR -> timezone = value;
                        case PARAM_IGNORE_SCHEDULE_STR -> {
                            if (!optOut)
                                ignore_schedule = value;
                        }
                        case PARAM_IGNORE_STOP_LIST_STR -> {
                            if (!optOut)
                                ignore_stop_list = value;
                        }
                        case PARAM_FROM_STR -> from = value;
                        case PARAM_FIRST_NAME_STR -> first_name = value;
                        case PARAM_LAST_NAME_STR -> last_name = value;
                        case PARAM_GENDER_STR -> gender = value;
                        case PARAM_COUNTRY_STR -> country = value;
                        case PARAM_CUSTOM_1_STR -> custom_1 = value;
                        case PARAM_CUSTOM_2_STR -> custom_2 = value;
                        case PARAM_CUSTOM_3_STR -> custom_3 = value;
                        case PARAM_CUSTOM_4_STR -> custom_4 = value;
                        case PARAM_CUSTOM_5_STR -> custom_5 = value;
                        case PARAM_CUSTOM_6_STR -> custom_6 = value;
                        case PARAM_CUSTOM_7_STR -> custom_7 = value;
                        case PARAM_CUSTOM_8_STR -> custom_8 = value;
                        case PARAM_CUSTOM_9_STR -> custom_9 = value;
                        case PARAM_CUSTOM_10_STR -> custom_10 = value;
                        case PARAM_ATTACHMENT_ID -> attachment_id = value;
                        case PARAM_CLIENT_MESSAGE_ID -> client_message_id = value;
                    }
                }
            }
        } catch (Exception ex){
            throw new ApiRequestValidationException("Error parsing request: " + ex.getMessage(), ex);
        }
        // This runs after the loop so optOut overrides any flag values the parts carried, giving
        // the same forced values as the other readers.
        if(optOut){
            ignore_schedule = "true";
            ignore_stop_list = "true";
        }
        return buildApiRequest(conversation_id, customer_transaction_id, from, phone_number,
                message_text, template, product_type, zip, state, priority, timezone, ignore_schedule,
                ignore_stop_list, first_name, last_name, gender, country, custom_1, custom_2, custom_3, custom_4,
                custom_5, custom_6, custom_7, custom_8, custom_9, custom_10, attachment_id, client_message_id,
                attachment);

    }

    /**
     * Reads one JSON object and takes each scalar with asText. Numbers and booleans therefore work
     * as strings (priority 5 becomes "5"), an explicit null becomes the text "null", and an object
     * or array value becomes an empty string. A node that is not an object has no fields, so every
     * value keeps its default.
     */
    private static  ApiRequest parseNode(JsonNode jsonNode, boolean optOut) throws ApiRequestValidationException {
        String conversation_id = null;
        String customer_transaction_id = null;
        String from = null;
        List<String> phone_number = null;
        String message_text = null;
        String product_type = null;
        String priority = null;
        String timezone = null;

        String template = null;
        String zip = null;
        String state = null;
        String ignore_schedule = "false";
        String ignore_stop_list = "false";

        String first_name = null;
        String last_name = null;
        String gender = null;
        String country = null;
        String custom_1 = null;
        String custom_2 = null;
        String custom_3 = null;
        String custom_4 = null;
        String custom_5 = null;
        String custom_6 = null;
        String custom_7 = null;
        String custom_8 = null;
        String custom_9 = null;
        String custom_10 = null;

        String attachment_id = null;
        String client_message_id = null;
        byte[] attachment = null;

        JsonNode conversationIdNode = jsonNode.get(PARAM_CONVERSATION_ID_STR);
        if(conversationIdNode!=null){
            conversation_id = conversationIdNode.asText();
        }
        JsonNode customerTransactionIdNode = jsonNode.get(PARAM_CUSTOMER_TRANSACTION_ID_STR);
        if(customerTransactionIdNode!=null){
            customer_transaction_id = customerTransactionIdNode.asText();
        }
        JsonNode fromNode = jsonNode.get(PARAM_FROM_STR);
        if(fromNode!=null){
            from = fromNode.asText();
        }
        // phone_number wins when both keys are present; to is read only when phone_number is
        // missing.
        JsonNode toNode = jsonNode.get(PARAM_PHONE_NUMBER_STR);
        if(toNode==null) {
            toNode = jsonNode.get(PARAM_TO_STR);
        }
        phone_number = new LinkedList<>();
        if(toNode!=null){
            // An array gives one recipient per element, so ["111","222"] yields two recipients. A
            // single value gives one.
            if(toNode.isArray()) {
                for (JsonNode toSubNode : toNode) {
                    phone_number.add(toSubNode.asText());
                }
            }else {
                phone_number.add(toNode.asText());
            }
        }

        JsonNode textNode = jsonNode.get(PARAM_MESSAGE_TEXT_STR);
        if(textNode==null){
            textNode = jsonNode.get(PARAM_TEXT_STR);
        }
        if(textNode!=null){
            message_text = textNode.asText();
        }

        JsonNode productTypeNode = jsonNode.get(PARAM_PRODUCT_TYPE_STR);
        if(productTypeNode!=null){
            product_type = productTypeNode.asText();
        }

        JsonNode priorityNode = jsonNode.get(PARAM_PRIORITY_STR);
        if(priorityNode!=null){
            priority = priorityNode.asText();
        }

        JsonNode timezoneNode = jsonNode.get(PARAM_TIMEZONE_STR);
        if(timezoneNode!=null){
            timezone = timezoneNode.asText();
        }

        JsonNode firstNameNode = jsonNode.get(PARAM_FIRST_NAME_STR);
        if(firstNameNode!=null){
            first_name = firstNameNode.asText();
        }
        JsonNode lastNameNode = jsonNode.get(PARAM_LAST_NAME_STR);
        if(lastNameNode!=null){
            last_name = lastNameNode.asText();
        }
        JsonNode genderNode = jsonNode.get(PARAM_GENDER_STR);
        if(genderNode!=null){
            gender = genderNode.asText();
        }
        JsonNode countryNode = jsonNode.get(PARAM_COUNTRY_STR);
        if(countryNode!=null){
            country = countryNode.asText();
        }

        JsonNode custom1Node = jsonNode.get(PARAM_CUSTOM_1_STR);
        if(custom1Node!=null){
            custom_1 = custom1Node.asText();
        }
        JsonNode custom2Node = jsonNode.get(PARAM_CUSTOM_2_STR);
        if(custom2Node!=null){
            custom_2 = custom2Node.asText();
        }
        JsonNode custom3Node = jsonNode.get(PARAM_CUSTOM_3_STR);
        if(custom3Node!=null){
            custom_3 = custom3Node.asText();
        }
        JsonNode custom4Node = jsonNode.get(PARAM_CUSTOM_4_STR);
        if(custom4Node!=null){
            custom_4 = custom4Node.asText();
        }

        JsonNode custom5Node = jsonNode.get(PARAM_CUSTOM_5_STR);
        if(custom5Node!=null){
            custom_5 = custom5Node.asText();
        }
        JsonNode custom6Node = jsonNode.get(PARAM_CUSTOM_6_STR);
        if(custom6Node!=null){
            custom_6 = custom6Node.asText();
        }
        JsonNode custom7Node = jsonNode.get(PARAM_CUSTOM_7_STR);
        if(custom7Node!=null){
            custom_7 = custom7Node.asText();
        }
        JsonNode custom8Node = jsonNode.get(PARAM_CUSTOM_8_STR);
        if(custom8Node!=null){
            custom_8 = custom8Node.asText();
        }

        JsonNode custom9Node = jsonNode.get(PARAM_CUSTOM_9_STR);
        if(custom9Node!=null){
            custom_9 = custom9Node.asText();
        }
        JsonNode custom10Node = jsonNode.get(PARAM_CUSTOM_10_STR);
        if(custom10Node!=null){
            custom_10 = custom10Node.asText();
        }

        JsonNode attachmentIdNode = jsonNode.get(PARAM_ATTACHMENT_ID);
        if(attachmentIdNode!=null){
            attachment_id = attachmentIdNode.asText();
        }
        JsonNode clientMessageIdNode = jsonNode.get(PARAM_CLIENT_MESSAGE_ID);
        if(clientMessageIdNode!=null){
            client_message_id = clientMessageIdNode.asText();
        }
        JsonNode attachmentNode = jsonNode.get(PARAM_ATTACHMENT);
        if(attachmentNode!=null){
            // There is no blank check here, unlike the urlencoded reader, so an empty string gives
            // an empty attachment rather than none.
            attachment = decodeAttachment(attachmentNode.asText());
        }

        // With optOut, these five keys are not read at all and both flags are forced to "true".
        if(!optOut){
            JsonNode ignoreSheduleNode = jsonNode.get(PARAM_IGNORE_SCHEDULE_STR);
            if(ignoreSheduleNode!=null){
                ignore_schedule = ignoreSheduleNode.asText();
            }
            JsonNode ignoreStopListNode = jsonNode.get(PARAM_IGNORE_STOP_LIST_STR);
            if(ignoreStopListNode!=null){
                ignore_stop_list = ignoreStopListNode.asText();
            }

            JsonNode templateNode = jsonNode.get(PARAM_TEMPLATE_STR);
            if(templateNode!=null){
                template = templateNode.asText();
            }

            JsonNode zipNode = jsonNode.get(PARAM_ZIP_STR);
            if(zipNode!=null){
                zip = zipNode.asText();
            }

            JsonNode stateNode = jsonNode.get(PARAM_STATE_STR);
            if(stateNode!=null){
                state = stateNode.asText();
            }
        } else {
            ignore_schedule = "true";
            ignore_stop_list = "true";
        }

        return buildApiRequest(conversation_id, customer_transaction_id, from, phone_number,
                message_text, template, product_type, zip, state, priority, timezone,
                ignore_schedule, ignore_stop_list, first_name, last_name, gender, country, custom_1, custom_2, custom_3,
                custom_4, custom_5, custom_6, custom_7, custom_8, custom_9, custom_10, attachment_id, client_message_id,
                attachment);
    }

    /**
     * Parses the whole body as UTF-8 JSON. Malformed JSON makes Jackson throw an IOException
     * subtype, which propagates unwrapped rather than as a validation error.
     */
    private static List<ApiRequest> parseFormJson(HttpServletRequest req, boolean optOut) throws IOException, ApiRequestValidationException {

        ServletInputStream inputStream = req.getInputStream();

        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = mapper.readTree(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

        List<ApiRequest> requestList = new LinkedList<>();
        // A top-level array yields one request per element in order, and an empty array yields an
        // empty list. The first element that fails aborts the whole batch, so no partial list is
        // returned.
        if(jsonNode.isArray()){
            for(JsonNode subNode: jsonNode){
                requestList.add(parseNode(subNode, optOut));
            }
        }else {
            requestList.add(parseNode(jsonNode, optOut));
        }


        // Unlike the single-element lists from the form readers, this result is a modifiable
        // LinkedList.
        return requestList;
    }
}
