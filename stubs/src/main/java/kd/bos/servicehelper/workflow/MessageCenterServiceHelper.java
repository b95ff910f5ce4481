/** Stand-in of the platform class kd.bos.servicehelper.workflow.MessageCenterServiceHelper: sends messages into an in-memory inbox. */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> INBOX = new ArrayList<>();
    private static long nextMessageId = 1L;

    /**
     * Puts each message with at least one receiver into the inbox and gives it an id.
     * Returns {"success": all sent, "ids": ids given, "failed": count of messages without receivers}.
     */
    public static synchronized Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        List<Long> ids = new ArrayList<>();
        int failed = 0;
        if (messages != null) {
            for (MessageInfo message : messages) {
                if (message == null || message.getUserIds() == null || message.getUserIds().isEmpty()) {
                    failed++;
                    continue;
                }
                message.setId(nextMessageId++);
                INBOX.add(message);
                ids.add(message.getId());
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", failed == 0);
        result.put("ids", ids);
        result.put("failed", failed);
        return result;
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
        nextMessageId = 1L;
    }
}
