/** Stand-in of the platform class kd.bos.servicehelper.workflow.MessageCenterServiceHelper: sends messages into an in-memory inbox. */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> INBOX = new ArrayList<>();

    /** Puts each message with at least one receiver into the inbox; returns an empty map. */
    public static synchronized Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        if (messages != null) {
            for (MessageInfo message : messages) {
                if (message == null || message.getUserIds() == null || message.getUserIds().isEmpty()) {
                    continue;
                }
                INBOX.add(message);
            }
        }
        return new HashMap<>();
    }

    /** Stub-only: every message sent since the last reset, in order. */
    public static synchronized List<MessageInfo> getInbox() {
        return new ArrayList<>(INBOX);
    }

    /** Stub-only: the messages sent to that user. */
    public static synchronized List<MessageInfo> getInbox(long userId) {
        List<MessageInfo> mine = new ArrayList<>();
        for (MessageInfo message : INBOX) {
            if (message.getUserIds().contains(userId)) {
                mine.add(message);
            }
        }
        return mine;
    }

    /** Stub-only: empties the inbox. */
    public static synchronized void reset() {
        INBOX.clear();
    }
}
