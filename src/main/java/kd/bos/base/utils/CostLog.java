/*
 * Logs paired start and end lines for timed work, keyed by the first message argument. The first
 * info call with a key records the current time and the calling method, and logs a start line. The
 * next call with the same key removes that record and logs an end line with the elapsed
 * milliseconds, marked Slow above 300 ms. State lives in an instance HashMap, so calls sharing a
 * key must come in start and end order. A key that is never ended keeps its entry.
 */
package kd.bos.base.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;

/**
 * 耗时日志
 */
@Deprecated
public class CostLog {
    private Log log;
    /**
     * Open timings by key; an entry lives from the start call to the matching end call.
     */
    private final Map<Object, Tag> costMap;

    private static final String SPLIT = "--";
    private static final long SLOW_TIME = 300;


    public CostLog(Log log) {
        this.log = log;
        costMap = new HashMap<>();
    }

    public void info(Object... messages) {
        if (messages == null || messages.length == 0) {
            return;
        }
        StringBuilder logInfo = new StringBuilder();
        StringBuilder msgInfo = new StringBuilder();
        // Every argument, the key included, follows a separator, e.g. info("t1", 5) gives --t1--5.
        for (Object msg : messages) {
            msgInfo.append(SPLIT);
            msgInfo.append(msg);
        }
        Object traceId = messages[0];
        // Removing here means a third call with the same key starts a new timing rather than
        // ending again.
        Tag tag = costMap.remove(traceId);
        if (tag == null) {
            StringBuilder stackTrace = new StringBuilder();
            try {
                StackTraceElement[] stackTraceArr = new Throwable().getStackTrace();
                if (stackTraceArr != null && stackTraceArr.length > 1) {
                    // Frame 0 is info itself, so frame 1 is its caller.
                    StackTraceElement stackTraceElement = stackTraceArr[1];
                    stackTrace.append(stackTraceElement.getClassName());
                    stackTrace.append(".");
                    stackTrace.append(stackTraceElement.getMethodName());
                    stackTrace.append("(");
                    stackTrace.append(stackTraceElement.getLineNumber());
                    stackTrace.append(")");
                }
            } catch (Exception e) {
                log.info("获取方法名出错：" + msgInfo);
            }
            tag = new Tag(System.currentTimeMillis(), stackTrace.toString());
            costMap.put(traceId, tag);
            logInfo.append(tag.getStackTrace());
            logInfo.append(SPLIT);
            logInfo.append("start");
            logInfo.append(msgInfo);
        } else {
            logInfo.append(tag.getStackTrace());
            logInfo.append(SPLIT);
            logInfo.append("end");
            logInfo.append(msgInfo);
            logInfo.append(SPLIT);
            logInfo.append("Cost=");
            long cost = System.currentTimeMillis() - tag.getStartTime();
            logInfo.append(cost);
            logInfo.append("ms");
            // Only more than 300 ms is flagged; exactly 300 is not.
            if (cost > SLOW_TIME) {
                logInfo.append(SPLIT);
                logInfo.append("Slow");
            }
        }
        log.info(logInfo.toString());
    }


    /**
     * 开始时间和方法名
     */
    static class Tag {
        /**
         * Milliseconds from System.currentTimeMillis, subtracted from the end time to get the
         * cost.
         */
        private long startTime;
        private String stackTrace;

        public Tag(long startTime, String stackTrace) {
            this.startTime = startTime;
            this.stackTrace = stackTrace;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public String getStackTrace() {
            return stackTrace;
        }

        public void setStackTrace(String stackTrace) {
            this.stackTrace = stackTrace;
        }
    }
}
