/*
 * Keeps track of messages that currently hold acquired capacity, using one process-wide instance
 * backed by a ConcurrentHashMap keyed by campaign message id. addMessage and removeMessage are
 * meant to be called in pairs, and each logs an error when the pairing breaks. printMessages logs
 * whatever entries are left over and then empties the map.
 */
package upm.smsplatform.mobius.debug;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.services.executor.Message;

public class CapacityDebug {
    final Logger logger = LogManager.getLogger(getClass().getName());
    
    private CapacityDebug() {};
    /**
     * Created eagerly when the class loads, so every caller of getInstance shares this one map.
     */
    private static final CapacityDebug instance = new CapacityDebug();
    public static CapacityDebug getInstance() {return instance;}

    private Map<String, Message> acquiredCapacityMessagesMap = new ConcurrentHashMap<>();

    public void addMessage(Message msg) {
        // put returns the value it replaced, so a non-null result means the same id was added
        // twice with no remove in between; the newer message stays in the map.
        Message prev = acquiredCapacityMessagesMap.put(msg.getCampaignMessage().getMessageId(), msg);
        if (prev != null) {
            logger.error("Capacity for message acquired already. {}", prev.toString());
        }
    }

    public void removeMessage(Message msg) {
        // A null result means the id was never added or has already been removed or printed.
        Message m = acquiredCapacityMessagesMap.remove(msg.getCampaignMessage().getMessageId());
        if (m == null) {
            logger.error("No message found for id {}.", msg.getCampaignMessage().getMessageId());
        }
    }

    /**
     * Returns at once when the map is empty, so no start or stop lines are logged; otherwise it
     * clears the map after logging, so each leftover message is printed once.
     */
    public void printMessages() {
        if (acquiredCapacityMessagesMap.isEmpty()) {
            return;
        }
        logger.error("Start acquired messages printing.");
        for (Message m : acquiredCapacityMessagesMap.values()) {
            logger.error(m.toString());
        }
        logger.error("Stop acquired messages printing.");
        acquiredCapacityMessagesMap.clear();
    }

    /**
     * Puts the same key into a HashMap twice and prints each put result: null the first time, then
     * the earlier value.
     */
    public static void main(String[] args) {
        Map<String, String> testMap = new HashMap<>();

        String key = "Zhopa";
        String value = "Value Zhoppa";
        String res = testMap.put(key, value);
        System.out.println(res);

        res = testMap.put(key, value);
        System.out.println(res);

    }
}
