/*
 * Resolves organization message IDs to localized text by mapping each ID to an OrgMsgEnum constant
 * and handing it to BaseMessageUtils; if any step throws, the ID string itself is returned.
 */
package kd.bos.base.utils.msg;

public class OrgMessage implements IBaseMessage{

    /**
     * 获取多语言消息
     * @param msgId 消息ID
     * @return 待处理的多语言消息
     */
    public static String getMessage(String msgId){
        try {
            return BaseMessageUtils.getMessage(OrgMsgEnum.valueOf(msgId), msgId);
        }catch (Exception e){
            // An ID with no matching constant, or a null ID, makes valueOf throw, so the caller
            // gets the raw ID back instead of an exception.
            return msgId;
        }
    }

    /**
     * 获取多语言消息
     * @param msgId 消息ID
     * @param params 参数对象数组
     * @return 待处理的多语言消息
     */
    public static String getMessage(String msgId, Object... params){
        try {
            return BaseMessageUtils.getMessage(OrgMsgEnum.valueOf(msgId), msgId, params);
        }catch (Exception e){
            return msgId;
        }
    }

    /**
     * Works like the parameterized getMessage, but also passes objectName through to
     * BaseMessageUtils.getMessageWithObj.
     */
    public static String getMessageWithObj(String msgId, String objectName, Object... params){
        try {
            return BaseMessageUtils.getMessageWithObj(OrgMsgEnum.valueOf(msgId), msgId, objectName, params);
        }catch (Exception e){
            return msgId;
        }
    }
}
