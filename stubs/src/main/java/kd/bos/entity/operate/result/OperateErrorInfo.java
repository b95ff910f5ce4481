/** Stand-in of the platform class kd.bos.entity.operate.result.OperateErrorInfo: an error/validation message with its object's key. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private String message;
    private Object pkValue;

    public OperateErrorInfo(String title, String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String toString() {
        return (pkValue == null ? "" : pkValue + ": ") + message;
    }
}
