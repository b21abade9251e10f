package upm.smsplatform.mobius.entities;

import java.util.regex.Pattern;

/**
 * A named regular expression that a lead field value must match. The regex is compiled once,
 * when the validator is built, so a bad regex throws PatternSyntaxException there.
 */
public class LeadFieldValidator {
    private final int id;
    private final String name;
    private final String regex;
    private final Pattern pattern;

    public LeadFieldValidator(int id, String name, String regex) {
        this.id = id;
        this.name = name;
        this.regex = regex;
        this.pattern = Pattern.compile(regex);
    }

    public String getName() {
        return name;
    }

    /**
     * The whole value must match, so "12a" fails "\d+". A null value never matches.
     */
    public boolean validate(String value) {
        return value != null && pattern.matcher(value).matches();
    }
}
