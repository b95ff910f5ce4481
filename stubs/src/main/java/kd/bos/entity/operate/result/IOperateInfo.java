/** Stand-in of the platform interface kd.bos.entity.operate.result.IOperateInfo: one error or validation message of an operation, with the object's key. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    /** Primary key of the object the message is about (null for a message about the whole operation). */
    Object getPkValue();
}
