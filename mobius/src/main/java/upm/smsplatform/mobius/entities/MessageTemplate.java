package upm.smsplatform.mobius.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One message text variant of a campaign, as stored in the message_templates JSON array:
 * [{"id": 1, "text": "...", "enabled": true}, ...]. A template without "enabled" is enabled; a
 * failed heartbeat disables it. Other keys are ignored when read and are not written back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageTemplate {
    private static final ObjectMapper mapper = new ObjectMapper();

    @JsonProperty("id")
    private int id;
    @JsonProperty("text")
    private String text;
    @JsonProperty("enabled")
    private boolean enabled = true;

    /**
     * Used by Jackson when reading.
     */
    private MessageTemplate() {
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Null or blank input gives an empty list. Malformed JSON throws IllegalArgumentException.
     * The list returned is a new mutable list.
     */
    public static List<MessageTemplate> parse(String json) {
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>();
        }
        try {
            List<MessageTemplate> result = mapper.readValue(json, new TypeReference<ArrayList<MessageTemplate>>() {
            });
            // A JSON null parses to null.
            return result != null ? result : new ArrayList<>();
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("Message templates are incorrect: " + json, ex);
        }
    }

    /**
     * Writes the list as a JSON array; serialization failures are rethrown unchecked.
     */
    public static String toJsonString(List<MessageTemplate> templates) {
        try {
            return mapper.writeValueAsString(templates);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }
}
