package kd.bos.base.utils.msg;

import java.util.Map;

import kd.bos.base.utils.IBaseCallback;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BaseMessageUtils {

    /**
     * Full-width colon between the field or object keyword and the message, e.g. "number" and "X"
     * give "number：X".
     */
    private static final String SPLIT_OBJECT = "：";

    /**
     * 返回消息文本
     *
     * @param messageMap 消息枚举,key为枚举常量名称
     * @param code       消息枚举 key
     * @return java.lang.String
     */
    public static String getMessage(Map<String, MultiLangEnumBridge> messageMap, String code) {
        // A key not in the map falls back to returning the code itself. A null map throws.
        MultiLangEnumBridge multiLangEnumBridge = messageMap.get(code);
        if (multiLangEnumBridge == null) {
            return code;
        }

        return multiLangEnumBridge.loadKDString();
    }

    /**
     * 返回消息文本
     *
     * @param baseMessage 消息枚举,key为枚举常量名称
     * @param code        消息枚举 key
     * @return java.lang.String
     */
    public static String getMessage(IBaseMessage baseMessage, String code) {
        // A null message source or bridge yields the code unchanged. Otherwise the code is not
        // used to pick the text.
        if (baseMessage == null) {
            return code;
        }

        MultiLangEnumBridge multiLangEnumBridge = baseMessage.getMultiLangEnumBridge();
        if (multiLangEnumBridge == null) {
            return code;
        }

        return multiLangEnumBridge.loadKDString();
    }

    /**
     * 返回消息文本
     *
     * @param messageMap 消息枚举,key为枚举常量名称
     * @param code       消息枚举 key
     * @param params     替换变量
     * @return java.lang.String
     */
    public static String getMessage(Map<String, MultiLangEnumBridge> messageMap, String code, Object... params) {
        MultiLangEnumBridge multiLangEnumBridge = messageMap.get(code);
        if (multiLangEnumBridge == null) {
            return code;
        }

        return multiLangEnumBridge.loadKDString(params);
    }

    /**
     * 返回消息文本
     *
     * @param baseMessage 消息枚举,key为枚举常量名称
     * @param code        消息枚举 key
     * @param params      替换变量
     * @return java.lang.String
     */
    public static String getMessage(IBaseMessage baseMessage, String code, Object... params) {
        if (baseMessage == null) {
            return code;
        }

        MultiLangEnumBridge multiLangEnumBridge = baseMessage.getMultiLangEnumBridge();
        if (multiLangEnumBridge == null) {
            return code;
        }

        return multiLangEnumBridge.loadKDString(params);
    }

    /**
     * 返回消息文本
     *
     * @param messageMap 消息枚举,key为枚举常量名称
     * @param code       消息枚举 key
     * @param fieldObj   消息字段或者对象关键字
     * @param params     替换变量
     * @return java.lang.String
     */
    public static String getMessageWithObj(Map<String, MultiLangEnumBridge> messageMap, String code, String fieldObj, Object... params) {
        // Java string concatenation turns a null fieldObj into the text "null" rather than
        // failing.
        return fieldObj + SPLIT_OBJECT + getMessage(messageMap, code, params);
    }

    /**
     * 返回消息文本
     *
     * @param baseMessage 消息枚举,key为枚举常量名称
     * @param code        消息枚举 key
     * @param fieldObj    消息字段或者对象关键字
     * @param params      替换变量
     * @return java.lang.String
     */
    public static String getMessageWithObj(IBaseMessage baseMessage, String code, String fieldObj, Object... params) {
        return fieldObj + SPLIT_OBJECT + getMessage(baseMessage, code, params);
    }

    /**
     * 显示等待加载窗口
     *
     * @return void
     */
    public static void showLoading(IFormView view, IBaseCallback handler) {
        // Default loading text comes from message key M00064.
        showLoading(view, BaseMessage.getMessage("M00064"), handler);
    }

    /**
     * 显示等待加载窗口
     *
     * @return void
     */
    public static void showLoading(IFormView view, String msg, IBaseCallback handler) {
        // A null view or handler skips both the loading window and the callback.
        if (view == null || handler == null) {
            return;
        }
        view.showLoading(new LocaleString(msg));
        // The finally block hides the loading window even when the handler throws. The exception
        // still reaches the caller.
        try {
            handler.handle();
        } finally {
            view.hideLoading();
        }
    }
}
