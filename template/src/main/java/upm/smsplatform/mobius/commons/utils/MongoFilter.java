package upm.smsplatform.mobius.commons.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A contact filter written as a MongoDB-style JSON object, turned into SQL conditions. Each key is
 * a contact column; its value is a string (equality) or {"$in": [strings]}. All keys must match,
 * e.g. {"state": "NY", "gender": {"$in": ["f", "m"]}} gives "t.state = ?" and
 * "t.gender in (?, ?)" with binds NY, f, m. Values only ever become binds.
 */
public class MongoFilter {

    private static final ObjectMapper mapper = new ObjectMapper();

    private static final Set<String> COLUMNS = Set.of("phone_number", "state", "tz", "first_name", "last_name",
            "gender", "custom_1", "custom_2", "custom_3");

    /**
     * The filter text is not JSON, not an object, names an unknown column, or has a value of
     * another shape.
     */
    public static class MongoFilterException extends Exception {
        public MongoFilterException(String message) {
            super(message);
        }

        public MongoFilterException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final List<String> conditions = new ArrayList<>();
    private final List<Object> binds = new ArrayList<>();

    /**
     * A null or blank filter has no conditions. Columns are prefixed with tableAlias and a dot.
     */
    public MongoFilter(String filter, String tableAlias) throws MongoFilterException {
        if (filter == null || filter.isBlank()) {
            return;
        }
        JsonNode root;
        try {
            root = mapper.readTree(filter);
        } catch (JsonProcessingException ex) {
            throw new MongoFilterException(String.format("Filter is not valid JSON: %s", filter), ex);
        }
        if (!root.isObject()) {
            throw new MongoFilterException(String.format("Filter is not a JSON object: %s", filter));
        }
        Iterator<Map.Entry<String, JsonNode>> fields = root.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String column = field.getKey();
            JsonNode value = field.getValue();
            if (!COLUMNS.contains(column)) {
                throw new MongoFilterException(String.format("Unknown filter field: %s", column));
            }
            String columnRef = tableAlias + "." + column;
            if (value.isTextual()) {
                conditions.add(columnRef + " = ?");
                binds.add(value.asText());
            } else if (value.isObject() && value.size() == 1 && value.get("$in") != null && value.get("$in").isArray()) {
                JsonNode values = value.get("$in");
                for (JsonNode item : values) {
                    if (!item.isTextual()) {
                        throw new MongoFilterException(String.format("Filter field %s: $in takes strings only", column));
                    }
                    binds.add(item.asText());
                }
                // An empty $in matches nothing; SQL has no empty in-list.
                conditions.add(values.isEmpty() ? "false"
                        : columnRef + " in (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")");
            } else {
                throw new MongoFilterException(String.format("Filter field %s: expected a string or {\"$in\": [...]}", column));
            }
        }
    }

    /**
     * Conditions to be joined with "and", in the order of the filter's keys.
     */
    public List<String> getConditions() {
        return conditions;
    }

    /**
     * Values for the conditions' placeholders, in order.
     */
    public List<Object> getBinds() {
        return binds;
    }
}
