package kd.bos.base.utils.msg;

public class BaseMessage implements IBaseMessage{

    /**
     * 获取提示信息文本
     *
     * @param code: 对应配置的错误代码
     * @return java.lang.String
     */
    public static String getMessage(String code){
        try{
            return BaseMessageUtils.getMessage(BaseMsgEnum.valueOf(code),code);
        }catch (Exception e){
            return code;
        }
    }

    /**
     * 获取提示信息文本
     *
     * @param code: 对应配置的错误代码
     * @param params: 错误替换变量信息
     * @return java.lang.String
     */
    public static String getMessage(String code,Object... params){
        try{
            return BaseMessageUtils.getMessage(BaseMsgEnum.valueOf(code),code,params);
        }catch (Exception e){
            return code;
        }
    }

    /**
     * 获取提示信息文本
     *
     * @param code: 对应配置的错误代码
     * @param fieldObj: 错误字段或者对象
     * @param params: 错误替换变量信息
     * @return java.lang.String
     */
    public static String getMessageWithObj(String code, String fieldObj, Object... params) {
        try{
            return BaseMessageUtils.getMessageWithObj(BaseMsgEnum.valueOf(code),code,fieldObj,params);
        }catch (Exception e){
            return code;
        }
    }
}
