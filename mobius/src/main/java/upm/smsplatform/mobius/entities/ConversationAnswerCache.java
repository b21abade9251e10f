/*
 * Stores, per question, a valid answer for each raw answer, and returns it later for the same
 * question and answer. Answers are grouped by question, and each group records when it was last
 * read or written. clean drops whole groups that have been idle since a given instant. put and
 * clean lock this cache so that creating a group and removing stale ones cannot interleave, while
 * get and getSize read without the lock.
 */
package upm.smsplatform.mobius.entities;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConversationAnswerCache {
    private final Map<String, ConversationQuestion> questionMap = new ConcurrentHashMap<>();

    public static class ConversationQuestion {
        private final Map<String, String> answerMap = new ConcurrentHashMap<>();
        /**
         * Refreshed by the constructor, put and get, and compared by clean with its cutoff, so any
         * lookup keeps the whole question alive, even one that finds no answer.
         */
        private Instant lastUseTs;

        public ConversationQuestion(String answer, String validAnswer) {
            this.lastUseTs = Instant.now();
            put(answer, validAnswer);
        }

        public void put(String answer, String validAnswer) {
            answerMap.put(answer, validAnswer);
            this.lastUseTs = Instant.now();
        }

        public String get(String answer) {
            this.lastUseTs = Instant.now();
            return answerMap.get(answer);
        }

        public Instant getLastUseTs() {
            return lastUseTs;
        }

        public int getSize() {
            return answerMap.size();
        }
    }

    /**
     * The check for an existing group and its creation both happen under the lock, so two
     * concurrent puts for a new question cannot each create a group and lose the other's answer; a
     * repeated answer overwrites its earlier valid answer.
     */
    public void put(String question, String answer, String validAnswer) {
        synchronized (this) {
            ConversationQuestion conversationQuestion = questionMap.get(question);
            if (conversationQuestion == null) {
                questionMap.put(question, new ConversationQuestion(answer, validAnswer));
            } else {
                conversationQuestion.put(answer, validAnswer);
            }
        }
    }

    /**
     * Returns null when either the question or the answer is unknown.
     */
    public String get(String question, String answer) {
        ConversationQuestion conversationQuestion = questionMap.get(question);
        if (conversationQuestion != null) {
            return conversationQuestion.get(answer);
        }
        return null;
    }

    /**
     * Counts answers, not questions: two questions holding 3 and 1 answers give 4.
     */
    public int getSize() {
        int result = 0;
        for (Map.Entry<String, ConversationQuestion> entry: questionMap.entrySet()) {
            result += entry.getValue().getSize();
        }
        return result;
    }

    /**
     * Removes each question last used strictly before startTs and returns how many answers went
     * with them; ConcurrentHashMap permits removal while iterating its entry set.
     */
    public int clean(Instant startTs) {
        int result = 0;
        synchronized (this) {
            for (Map.Entry<String, ConversationQuestion> entry: questionMap.entrySet()) {
                if (entry.getValue().getLastUseTs().isBefore(startTs)) {
                    result += entry.getValue().getSize();
                    questionMap.remove(entry.getKey());
                }
            }
        }
        return result;
    }
}
