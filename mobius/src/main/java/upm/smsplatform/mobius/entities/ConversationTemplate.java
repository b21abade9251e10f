package upm.smsplatform.mobius.entities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

/**
 * In-memory form of a conversation script read from JSON: ordered questions, lookup by key, and
 * the final and error messages. Item classes are inner, not static, so they share this template's
 * node factory.
 */
public class ConversationTemplate {
    private final Logger logger = LogManager.getLogger(this.getClass().getName());
    private final JsonNodeFactory factory = new JsonNodeFactory(false);
    private final ObjectMapper mapper = new ObjectMapper();

    /* ********** Question classes ************* */
    final Map<String, ConversationTemplateItem> questionMap = new HashMap<>();

    /**
     * One poll choice. nextQuestion holds the key of the item to jump to when it is picked, or
     * null when the JSON gives none.
     */
    public class Option {
        String code;
        String option;
        String nextQuestion; /* reference conversation template item key */

        public Option(String code, String option, String nextQuestion) {
            this.code = code;
            this.option = option;
            this.nextQuestion = nextQuestion;
        }

        public String getOption() {
            return option;
        }

        public String getNextQuestion() {
            return nextQuestion;
        }
    }

    /**
     * Base for every question type. The answer_type property picks the concrete subclass in
     * loadTemplateItem.
     */
    public abstract class ConversationTemplateItem {
        int position;
        String fieldName;      /* final result field name */
        String question;       /* question to ask */
        String answerType;     /* type of answer so validation process can be correct - possible values: text, number, zip_code, poll, single_choice, opt_in*/
        String attachmentId;   /* attached file that will be sent along question */
        String key;            /* only one question with the specify key must exist!*/
        String nextQuestionKey;
        /**
         * Maps an answer to the key of the following question. It is filled only through
         * putAnswerToNextQuestionMap, never from JSON.
         */
        private final Map<String, String> nextQuestionMap = new ConcurrentHashMap<>();

        public void putAnswerToNextQuestionMap(String answer, String nextQuestionKey) {
            nextQuestionMap.put(answer, nextQuestionKey);
        }

        public String getNextQuestionByAnswer(String answer) {
            return nextQuestionMap.get(answer);
        }

        public String getNextQuestionKey() {
            return nextQuestionKey;
        }

        public int getPosition() {
            return position;
        }

        public String getKey() {
            return key;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getQuestion() {
            return question;
        }

        public void setQuestion(String question) {
            this.question = question;
        }

        public String getAnswerType() {
            return answerType;
        }

        public void setAnswerType(String answerType) {
            this.answerType = answerType;
        }

        public String getAttachmentId() {
            return attachmentId;
        }

        public void setAttahcmentId(String attachmentId) {
            this.attachmentId = attachmentId;
        }

        /**
         * Only fields whose property is present are overwritten, so absent ones keep their
         * defaults (position 0, the rest null). attachment_id, key and next_question also treat an
         * explicit JSON null as absent.
         */
        public void loadNode(JsonNode node) {
            // position
            JsonNode positionNode = node.get("position");
            if (positionNode != null) {
                this.position = positionNode.asInt();
            }

            // field_name
            JsonNode fieldNameNode = node.get("field_name");
            if (fieldNameNode != null) {
                this.fieldName = fieldNameNode.asText();
            }

            // question
            JsonNode questionNode = node.get("question");
            if (questionNode != null) {
                this.question = questionNode.asText();
            }

            // answer type
            JsonNode answerTypeNode = node.get("answer_type");
            if (answerTypeNode != null) {
                this.answerType = answerTypeNode.asText();
            }

            // attachment id
            JsonNode attachmentNode = node.get("attachment_id");
            if (attachmentNode != null && !attachmentNode.isNull()) {
                this.attachmentId = attachmentNode.asText();
            }

            // key
            JsonNode keyNode = node.get("key");
            if (keyNode != null && !keyNode.isNull()) {
                this.key = keyNode.asText();
            }

            // next question
            JsonNode nextNode = node.get("next_question");
            if (nextNode != null && !nextNode.isNull()) {
                this.nextQuestionKey = nextNode.asText();
            }
        }

        /**
         * Writes only the common fields below, with null fields written as JSON null. key and
         * next_question are not written.
         */
        public ObjectNode toJson() {
            ObjectNode node = factory.objectNode();
            node.put("position", this.position);
            node.put("field_name", this.fieldName);
            node.put("question", this.question);
            node.put("answer_type", this.answerType);
            node.put("attachment_id", this.attachmentId);
            return node;
        }

        @Override
        public String toString() {
            return "ConversationTemplateItem{" +
                    "position=" + position +
                    ", fieldName='" + fieldName + '\'' +
                    ", question='" + question + '\'' +
                    ", answerType='" + answerType + '\'' +
                    ", attachmentId='" + attachmentId + '\'' +
                    '}';
        }
    }

    public class TextConversationTemplateItem extends ConversationTemplateItem {
        String validatorRegex; /* RegEx validator string, null value allowed */

        public TextConversationTemplateItem() {
            super();
        }

        public String getValidatorRegex() {
            return validatorRegex;
        }

        public void setValidatorRegex(String validatorRegex) {
            this.validatorRegex = validatorRegex;
        }

        @Override
        public void loadNode(JsonNode node) {
            super.loadNode(node);
            // regex validator; an explicit JSON null means none, as toJson writes it
            JsonNode validationRegexNode = node.get("validator");
            if (validationRegexNode != null && !validationRegexNode.isNull()) {
                this.validatorRegex = validationRegexNode.asText();
            }
        }

        @Override
        public ObjectNode toJson() {
            ObjectNode node = super.toJson();
            node.put("validator", validatorRegex);
            return node;
        }

        @Override
        public String toString() {
            return "TextConversationTemplateItem{" +
                    "position=" + position +
                    ", fieldName='" + fieldName + '\'' +
                    ", question='" + question + '\'' +
                    ", answerType='" + answerType + '\'' +
                    ", validatorRegex='" + validatorRegex + '\'' +
                    '}';
        }
    }

    public class NumericConversationTemplateItem extends ConversationTemplateItem {
        Integer minValue;
        Integer maxValue;

        public NumericConversationTemplateItem() {
            super();
        }

        public Integer getMinValue() {
            return minValue;
        }

        public void setMinValue(Integer minValue) {
            this.minValue = minValue;
        }

        public Integer getMaxValue() {
            return maxValue;
        }

        public void setMaxValue(Integer maxValue) {
            this.maxValue = maxValue;
        }

        @Override
        public void loadNode(JsonNode node) {
            super.loadNode(node);


            // min value
            JsonNode minValueNode = node.get("min_val");
            // A present but non-numeric value becomes 0 through asInt rather than staying null.
            if (minValueNode != null) {
                this.minValue = minValueNode.asInt();
            }

            // max value
            JsonNode maxValueNode = node.get("max_val");
            if (maxValueNode != null) {
                this.maxValue = maxValueNode.asInt();
            }
        }

        @Override
        public ObjectNode toJson() {
            ObjectNode node = super.toJson();
            // Unset bounds are left out, so a reload keeps them null.
            if (minValue != null) {
                node.put("min_val", minValue);
            }
            if (maxValue != null) {
                node.put("max_val", maxValue);
            }
            return node;
        }

        @Override
        public String toString() {
            return "NumericConversationTemplateItem{" +
                    "position=" + position +
                    ", fieldName='" + fieldName + '\'' +
                    ", question='" + question + '\'' +
                    ", answerType='" + answerType + '\'' +
                    ", minValue=" + minValue +
                    ", maxValue=" + maxValue +
                    '}';
        }
    }

    public class SingleChoiceConversationTemplateItem extends ConversationTemplateItem {
        final Map<String, String> options = new LinkedHashMap<>();

        public SingleChoiceConversationTemplateItem() {
            super();
        }

        @Override
        public String getQuestion() {
            List<String> strings = new ArrayList<>();
            strings.add(super.getQuestion());
            strings.addAll(options.entrySet().stream().map(e -> e.getKey() + " - " + e.getValue()).collect(Collectors.toList()));
            return Strings.join(strings, '\n');
        }

        public Map<String, String> getOptions() {
            return options;
        }

        @Override
        public void loadNode(JsonNode node) {
            super.loadNode(node);
            // options
            JsonNode optionsNode = node.get("options");
            // options is required: if it is absent, optionsNode is null and the loop throws. Each
            // entry needs position and option. The key is the position as decimal text, so a
            // repeated position replaces the earlier text but keeps its first place in the order.
            for (JsonNode option : optionsNode) {
                int position = option.get("position").asInt();
                String value = option.get("option").asText();
                options.put(String.format("%d", position), value);
            }
        }

        @Override
        public ObjectNode toJson() {
            ObjectNode node = super.toJson();
            // The entries are written as loadNode reads them: position and option.
            ArrayNode optionsArray = node.putArray("options");
            for (Map.Entry<String, String> option : options.entrySet()) {
                optionsArray.addObject().put("position", Integer.parseInt(option.getKey())).put("option", option.getValue());
            }
            return node;
        }

        @Override
        public String toString() {
            return "SingleChoiceConversationTemplateItem{" +
                    "position=" + position +
                    ", fieldName='" + fieldName + '\'' +
                    ", question='" + question + '\'' +
                    ", answerType='" + answerType + '\'' +
                    ", options=" + options +
                    '}';
        }
    }

    public class ZipCodeConversationTemplateItem extends ConversationTemplateItem {
        String zipCountry;     /* Country associated to zip code for validation process, null value allowed */

        public ZipCodeConversationTemplateItem() {
            super();
        }

        public String getZipCountry() {
            return zipCountry;
        }

        public void setZipCountry(String zipCountry) {
            this.zipCountry = zipCountry;
        }

        @Override
        public void loadNode(JsonNode node) {
            super.loadNode(node);

            // zipCountry
            JsonNode zipCountryNode = node.get("zip_country");
            if (zipCountryNode != null && !zipCountryNode.isNull()) {
                this.zipCountry = zipCountryNode.asText();
            }
        }

        @Override
        public ObjectNode toJson() {
            ObjectNode node = super.toJson();
            if (zipCountry != null) {
                node.put("zip_country", this.zipCountry);
            }
            return node;
        }

        @Override
        public String toString() {
            return "ZipCodeConversationTemplateItem{" +
                    "position=" + position +
                    ", fieldName='" + fieldName + '\'' +
                    ", question='" + question + '\'' +
                    ", answerType='" + answerType + '\'' +
                    ", zipCountry='" + zipCountry + '\'' +
                    '}';
        }
    }

    public class OptInConversationTemplateItem extends ConversationTemplateItem {
        final Map<String, String> keywords = new LinkedHashMap<>();

        public OptInConversationTemplateItem() {
            super();
        }

        public Map<String, String> getKeywords() {
            return keywords;
        }

        @Override
        public void loadNode(JsonNode node) {
            super.loadNode(node);

            // keywords
            JsonNode keywordsNode = node.get("keywords");
            // keywords is required in the same way. Each entry is stripped and upper-cased, and
            // blank results are dropped. For example, " stop " becomes "STOP", and entries that
            // match after this collapse into one.
            for (JsonNode keyword : keywordsNode) {
                String s = keyword.asText();

                if (s != null) {
                    s = s.strip().toUpperCase();
                    if (s.length() > 0) {
                        keywords.put(s, s);
                    }
                }
            }
        }

        @Override
        public ObjectNode toJson() {
            ObjectNode node = super.toJson();
            ArrayNode keywordsArray = node.putArray("keywords");
            for (Map.Entry<String, String> keyword : keywords.entrySet()) {
                keywordsArray.add(keyword.getKey());
            }
            return node;
        }

        @Override
        public String toString() {
            return "OptInChoiceConversationTemplateItem{" +
                    "position=" + position +
                    ", fieldName='" + fieldName + '\'' +
                    ", question='" + question + '\'' +
                    ", answerType='" + answerType + '\'' +
                    ", keywords=" + keywords +
                    '}';
        }
    }

    public class PollConversationTemplateItem extends ConversationTemplateItem {
        final Map<String, Option> options = new HashMap<>();
        final Map<String, Option> altOptions = new HashMap<>();
        public static final String WRONG_ANSWER = "__INVALID__";

        public PollConversationTemplateItem() {
            super();
        }

        public Map<String, Option> getOptions() {
            return options;
        }

        public Map<String, Option> getAltOptions() {
            return options;
        }

        @Override
        public void loadNode(JsonNode node) {
            super.loadNode(node);
            // options, indexed by code, by normalized option text and by both combined
            JsonNode optionsNode = node.get("options");
            // Each option is stored under three keys: the code, the text reduced to lowercase
            // letters and digits, and the code followed by that text, all lowercase as the answers
            // they are looked up with. The '|' inside the character class is literal, so pipes
            // survive. For example, code "A" with "Yes, sure!" gives "a", "yessure" and
            // "ayessure". A later option with an equal key replaces an earlier one.
            for (JsonNode optionNode : optionsNode) {
                String code = optionNode.get("code").asText();
                String value = optionNode.get("option").asText();
                JsonNode nextQuestionNode = optionNode.get("next_question");
                String nextQuestion = nextQuestionNode != null && !nextQuestionNode.isNull() ? nextQuestionNode.asText() : null;
                Option option = new Option(code, value, nextQuestion);
                options.put(code.toLowerCase(), option);
                String altValue = value.replaceAll("[^\\p{N}|\\p{L}]", "").toLowerCase();
                options.put(altValue, option);
                options.put(code.toLowerCase() + altValue, option);
            }
        }

        @Override
        public ObjectNode toJson() {
            ObjectNode node = super.toJson();
            // Each option sits under three keys, so it is written once, as loadNode reads it.
            ArrayNode optionsArray = node.putArray("options");
            for (Option option : new LinkedHashSet<>(options.values())) {
                optionsArray.addObject().put("code", option.code).put("option", option.option).put("next_question", option.nextQuestion);
            }
            return node;
        }

        @Override
        public String toString() {
            return "PollConversationTemplateItem{" +
                    "position=" + position +
                    ", fieldName='" + fieldName + '\'' +
                    ", question='" + question + '\'' +
                    ", answerType='" + answerType + '\'' +
                    ", options=" + options +
                    '}';
        }
    }

    /* ********** Template classes ************* */
    private List<ConversationTemplateItem> questions = new ArrayList<>();          /* questions list */
    private String finalMessage;                              /* final message */
    private String finalAttachmentId;                         /* final attached file that will be sent along final message*/
    private String errorMessage;                              /* error message */

    /* Get the list of questions */
    public List<ConversationTemplateItem> getQuestions() {
        return questions;
    }

    /**
     * Returns null for an unknown key. Items loaded without a key all sit under the null key, so
     * the last of them wins.
     */
    public ConversationTemplateItem getQuestionByKey(String key) {
        return questionMap.get(key);
    }

    /* Set the list of questions */
    public void setQuestions(List<ConversationTemplateItem> questions) {
        this.questions = questions;
    }

    /* Get the final message */
    public String getFinalMessage() {
        return finalMessage;
    }

    /* Set the final message */
    public void setFinalMessage(String finalMessage) {
        this.finalMessage = finalMessage;
    }

    /* Get the final attachment ID */
    public String getFinalAttachmentId() {
        return finalAttachmentId;
    }

    /* Set the final attachment ID */
    public void setFinalAttachmentId(String finalAttachmentId) {
        this.finalAttachmentId = finalAttachmentId;
    }

    /* Get the error message */
    public String getErrorMessage() {
        return errorMessage;
    }

    /* Set the error message */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Convert this class to a pretty printed JSON string, data format: {
     *     "questions": [
     *      x
     *     ],
     *     "final_message": "string",
     *     "final_attachment_id": Nullable string,
     *     "error_message": "string"
     * }
     *
     * @return JSON string data, or null on failure
     */
    public String save() {
        // Returns null on a serialization failure instead of throwing. Null fields are written as
        // JSON null.
        try {
            ObjectNode rootNode = factory.objectNode();
            ArrayNode questionsArray = rootNode.putArray("questions");
            for (ConversationTemplateItem item : this.questions) {
                questionsArray.add(item.toJson());
            }
            rootNode.put("final_message", this.finalMessage);
            rootNode.put("final_attachment_id", this.finalAttachmentId);
            rootNode.put("error_message", this.errorMessage);
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);

        } catch (JsonProcessingException ex) {
            logger.error("Cannot save {} to JSON.", getClass().getName(), ex);
            return null;
        }
    }

    /**
     * Chooses the item subclass from answer_type. A missing or unknown type throws
     * RuntimeException, which aborts the whole load.
     */
    private ConversationTemplateItem loadTemplateItem(JsonNode node) {
        // Read node type
        JsonNode typeNode = node.get("answer_type");
        ConversationTemplateItem item = null;
        if (typeNode != null) {
            String type = typeNode.asText();
            switch (type) {
                case "text":
                    item = new TextConversationTemplateItem();
                    break;

                case "number":
                    item = new NumericConversationTemplateItem();
                    break;

                case "zip_code":
                    item = new ZipCodeConversationTemplateItem();
                    break;

                case "single_choice":
                    item = new SingleChoiceConversationTemplateItem();
                    break;

                case "opt_in":
                    item = new OptInConversationTemplateItem();
                    break;

                case "poll":
                    item = new PollConversationTemplateItem();
                    break;

                default:
                    logger.error("Incorrect answer type.");
                    throw new RuntimeException("Incorrect answer type.");
            }
            // Fields are read only after the type is chosen, because each subclass reads its own
            // extra properties.
            item.loadNode(node);

        } else {
            logger.error("No answer type specified.");
            throw new RuntimeException("No answer type specified.");
        }

        return item;
    }

    /**
     * Load JSON data to a class object:
     * data format: {
     *     "questions": [
     *      x
     *     ],
     *     "final_message": "string",
     *     "final_attachment_id": Nullable string,
     *     "error_message": "string"
     * }
     *
     * x = {
     *  "position": number,
     *  "field_name": "string",
     *  "question": "string",
     *  "answer_type": "enum text|number|zip_code|single_choice|opt_in|poll",
     *  "attachment_id": Nullable string,
     *  "key": Nullable string,
     *  "next_question": Nullable string
     * }
     *
     * When answer_type is text, there is a validator object to validate the input:
     *  "answer_type": "text",
     *  "validator": Nullable "string"
     *
     * When answer_type is number, there are two optional properties min_val and max_val to define the range value.
     *  "answer_type": "number",
     *  "min_val": Nullable number
     *  "max_val": Nullable number
     *
     * When answer_type is zip_code, there is an optional property zip_country to identify the country:
     *  "answer_type": "zip_code",
     *  "zip_country": Nullable "string"
     *
     * When answer_type is single_choice, there is a required property options:
     *  "answer_type": "single_choice",
     *  "options": [{"position": number, "option": "string"}, ...]
     *
     * When answer_type is opt_in, there is a required property keywords:
     *  "answer_type": "opt_in",
     *  "keywords": ["string", ...]
     *
     * When answer_type is poll, there is a required property options to set options to vote on:
     *  "answer_type": "poll",
     *  "options": [{"code": "string", "option": "string", "next_question": Nullable "string"}, ...]
     *
     * @param data JSON string data
     * @return the loaded template
     */
    public static ConversationTemplate load(String data) {
        // Each call builds a fresh template, so questions never accumulate across loads.
        ConversationTemplate conversationTemplate = new ConversationTemplate();
        conversationTemplate.loadData(data);
        return conversationTemplate;
    }

    /**
     * Questions keep JSON array order. position is stored but never used to sort. A missing or
     * non-array questions property leaves the template with no questions. Malformed JSON is logged
     * and rethrown unchecked.
     */
    private void loadData(String data) {
        try {
            JsonNode rootNode = mapper.readTree(data);

            // final message
            JsonNode finalMessageNode = rootNode.get("final_message");
            if (finalMessageNode != null) {
                this.finalMessage = finalMessageNode.asText();
            }

            // final attachment id
            JsonNode finalAttachmentIdNode = rootNode.get("final_attachment_id");
            if (finalAttachmentIdNode != null && !finalAttachmentIdNode.isNull()) {
                this.finalAttachmentId = finalAttachmentIdNode.asText();
            }

            // error message
            JsonNode errorMessageNode = rootNode.get("error_message");
            if (errorMessageNode != null) {
                this.errorMessage = errorMessageNode.asText();
            }

            // questions array
            JsonNode questionsNode = rootNode.get("questions");
            if (questionsNode != null && questionsNode.isArray()) {
                for (JsonNode question : questionsNode) {
                    ConversationTemplateItem item = loadTemplateItem(question);
                    this.questions.add(item);
                    // With a duplicate key, the later item replaces the earlier one in the map,
                    // while both stay in the list.
                    this.questionMap.put(item.getKey(), item);
                }
            }
        } catch (JsonProcessingException ex) {
            logger.error("Cannot load JSON data to {}.", getClass().getName(), ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        return "ConversationTemplate{" +
                "questions=" + questions +
                ", finalMessage='" + finalMessage + '\'' +
                ", finalAttachmentId='" + finalAttachmentId + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
