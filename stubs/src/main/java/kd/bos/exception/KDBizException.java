/** Stand-in of the platform class kd.bos.exception.KDBizException: an unchecked business exception carrying its message. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
