/*
 * Does the same lookup as OrgMessage but against UserMsgEnum: each method maps the ID to a
 * constant, delegates to BaseMessageUtils, and returns the ID unchanged if anything throws.
 */
package kd.bos.base.utils.msg;

public class UserMessage implements IBaseMessage {
    public static String getMessage(String msgId){
        try {
            return BaseMessageUtils.getMessage(UserMsgEnum.valueOf(msgId), msgId);
        }catch (Exception e){
            // For example, an ID that names no UserMsgEnum constant comes back as-is.
            return msgId;
        }
    }

    public static String getMessage(String msgId, Object... params){
        try {
            return BaseMessageUtils.getMessage(UserMsgEnum.valueOf(msgId), msgId, params);
        }catch (Exception e){
            return msgId;
        }
    }

    public static String getMessageWithObj(String msgId, String objectName, Object... params){
        try {
            return BaseMessageUtils.getMessageWithObj(UserMsgEnum.valueOf(msgId), msgId, objectName, params);
        }catch (Exception e){
            return msgId;
        }
    }
}
