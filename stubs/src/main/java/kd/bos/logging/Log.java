/** Stand-in of the platform interface kd.bos.logging.Log: a logger; see LogFactory for where lines go. */
package kd.bos.logging;

public interface Log {

    void info(String msg);

    /** Message with arguments: "{}" placeholders are replaced in order, other arguments are appended. */
    void info(String msg, Object... args);

    void info(String msg, Throwable t);

    void warn(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);
}
