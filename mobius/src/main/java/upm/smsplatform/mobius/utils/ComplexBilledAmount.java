/*
 * Holds a set of decimal amounts keyed by string, merges them by adding values key by key, and
 * converts them to and from a flat JSON object of key-to-number pairs. Parsing never throws. Null
 * or malformed input gives an empty amount.
 */
package upm.smsplatform.mobius.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ComplexBilledAmount {
    static final Logger logger = LogManager.getLogger(ComplexBilledAmount.class.getName());
    /**
     * This is a HashMap, so the key order in toJson and toString is not defined.
     */
    private Map<String, BigDecimal> values = new HashMap<>();

    public ComplexBilledAmount() {}

    /**
     * Adds each key of val into this object and returns this for chaining. For example, {A:1} plus
     * {A:2, B:5} gives {A:3, B:5}. Only this object's monitor is held, and val is read without its
     * lock.
     */
    public synchronized ComplexBilledAmount add(ComplexBilledAmount val) {
        for(Map.Entry<String, BigDecimal> pair : val.values.entrySet()) {
            BigDecimal current_value = this.values.get(pair.getKey());
            if(current_value != null) {
                current_value = current_value.add(pair.getValue());
                this.values.put(pair.getKey(), current_value);
            }
            else {
                // A key that is new to this object takes val's BigDecimal as is. BigDecimal is
                // immutable, so the two objects sharing it cannot affect each other.
                this.values.put(pair.getKey(), pair.getValue());
            }
        }
        return this;
    }

    public synchronized String toJson() {
        try {
            JsonNodeFactory factory = new JsonNodeFactory(false);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode rootNode = factory.objectNode();

            for(Map.Entry<String, BigDecimal> pair : this.values.entrySet()) {
                rootNode.put(pair.getKey(), pair.getValue());
            }

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
        }
        catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }
    /**
     * Each field becomes a BigDecimal through asDouble, so precision is limited to a double. A
     * non-numeric text value becomes 0. For example, {"X":1.5} gives X=1.5, and a top-level array
     * gives no fields.
     */
    public static ComplexBilledAmount parse(String data) {
        if(data == null) return new ComplexBilledAmount();
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(data);

            ComplexBilledAmount object = new ComplexBilledAmount();

            Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();

            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                object.values.put(field.getKey(), BigDecimal.valueOf(field.getValue().asDouble()));
            }
            return object;
        }
        catch (JsonProcessingException ex) {
            logger.error("JSON parsing error.", ex);
        }
       return new ComplexBilledAmount();
    }

    /**
     * Returns the live internal map, so changes made through it change this amount.
     */
    public Map<String, BigDecimal> getValues() {
        return this.values;
    }

    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    @Override
    public String toString() {
        // Every entry is followed by ", ", including the last, for example "ComplexBilledAmount
        // [values=A: 3, B: 5, ]".
        String str = "ComplexBilledAmount [values=%s]";
        String val = "";
        for(Map.Entry<String, BigDecimal> pair : this.values.entrySet()) {
            val = val + pair.getKey() + ": " + pair.getValue() + ", ";
        }
        return String.format(str, val);
    }

}
