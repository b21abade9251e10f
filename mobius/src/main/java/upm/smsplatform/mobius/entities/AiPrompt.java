/*
 * Pairs a prompt id with its text and a creativity number, and defines four public string
 * constants with fixed id-like values. Only a full constructor exists. Every field can be changed
 * through its setter, and creativity is stored as given with no range check.
 */
package upm.smsplatform.mobius.entities;

public class AiPrompt {

    private String id;
    private String text;
    private double creativity;

    public static final String TEMPLATE_INSTRUCTIONS = "campaign_rewriter";
    public static final String POLL_ANSWER_INSTRUCTIONS = "poll_answer_check_system_msg";
    public static final String POLL_ANSWER_QUESTION_TEMPLATE = "poll_answer_check_user_msg_question";
    public static final String POLL_ANSWER_ANSWER_TEMPLATE = "poll_answer_check_user_msg_answer";

    public AiPrompt(String id, String text, double creativity) {
        this.id = id;
        this.text = text;
        this.creativity = creativity;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public double getCreativity() {
        return creativity;
    }

    public void setCreativity(double creativity) {
        this.creativity = creativity;
    }

}
