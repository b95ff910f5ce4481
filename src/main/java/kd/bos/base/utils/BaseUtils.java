/*
 * Independent static helpers that share no state apart from two constants: a Han-script check, an
 * eight-character id built from a random UUID, a copy of the enabled-language map, a filter that
 * ORs a batched id list onto another filter, and a join of the error messages in an
 * OperationResult.
 */
package kd.bos.base.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * 基础工具类：中文判断、短UUID、启用语言、分批ID过滤条件、操作结果错误信息
 */
public class BaseUtils {

    /** 生成短UUID使用的字符 */
    private static final char[] SHORT_UUID_CHARS = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
        'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8',
        '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
        'V', 'W', 'X', 'Y', 'Z'};

    /** 错误信息之间的分隔符 */
    private static final String ERROR_SEPARATOR = "\r\n";

    /**
     * 判断字符串是否全部为中文字符（汉字）
     * 
     * @param str 字符串，一般为单个字符
     * @return 不为空且全部是汉字时返回true
     */
    public static boolean isChinese(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        // Every code point must be in the Han script, not just every char. A supplementary
        // ideograph therefore counts as Chinese, while any letter, digit or punctuation makes the
        // result false.
        return str.codePoints().allMatch(codePoint -> Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN);
    }

    /**
     * 生成8位的短UUID：把UUID的32位十六进制数分成8组，每组映射为一个字母或数字
     * 
     * @return 短UUID
     */
    public static String generateShortUUID() {
        // Removing the hyphens leaves 32 hex digits, which the loop reads in eight groups of four.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        StringBuilder shortUUID = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            // Group i covers hex digits 4i to 4i+3, so its value is 0 to 65535 and is reduced
            // modulo the 62-character table. For example, group "00ff" is 255, and 255 % 62 = 7
            // gives 'h'.
            String group = uuid.substring(i * 4, i * 4 + 4);
            int value = Integer.parseInt(group, 16);
            shortUUID.append(SHORT_UUID_CHARS[value % SHORT_UUID_CHARS.length]);
        }
        return shortUUID.toString();
    }

    /**
     * 获取已启用的语言
     * 
     * @return key：语言编码（如zh_CN），value：语言名称；按启用顺序排列
     */
    public static Map<String, String> getEnableLangMap() {
        // A new LinkedHashMap is always returned, empty when the service gives null, so callers
        // can change it without touching the service's map.
        Map<String, String> enableLangMap = new LinkedHashMap<>(8);
        Map<String, String> enabledLang = I18nServiceHelper.getEnabledLangs();
        if (enabledLang != null) {
            enableLangMap.putAll(enabledLang);
        }
        return enableLangMap;
    }

    /**
     * 在原过滤条件上放开指定的ID：原过滤条件 or id in (ids)，ID按每批1000个拆分为多个in条件
     * 
     * @param filter 原过滤条件，可为null
     * @param ids 需要放开的ID
     * @return 合并后的过滤条件
     */
    public static QFilter getSplitIdFilter(QFilter filter, List<Long> ids) {
        // With no ids, the original filter comes back unchanged, and that filter may itself be
        // null.
        if (ids == null || ids.isEmpty()) {
            return filter;
        }
        QFilter idFilter = null;
        // Ids are split into batches of BaseBatchHandler.LIMIT, and each batch becomes its own
        // id-in condition ORed onto the previous ones. For example, 2500 ids with a limit of 1000
        // would give three conditions.
        List<List<Long>> partitionList = BaseBatchHandler.partitionList(ids, BaseBatchHandler.LIMIT);
        for (List<Long> batchIds : partitionList) {
            QFilter batchFilter = new QFilter("id", "in", batchIds);
            idFilter = idFilter == null ? batchFilter : idFilter.or(batchFilter);
        }
        // Without a base filter, only the combined id conditions are returned.
        if (filter == null) {
            return idFilter;
        }
        return filter.or(idFilter);
    }

    /**
     * 获取操作结果的错误信息
     * 
     * @param operationResult 操作结果
     * @param isAllError 是否返回全部错误信息：true返回全部（换行分隔），false只返回第一条
     * @return 操作成功时返回空字符串，否则返回错误信息
     */
    public static String getOperationResultError(OperationResult operationResult, boolean isAllError) {
        if (operationResult == null) {
            return "";
        }
        // Both error and validation infos are read. Null or empty messages are skipped, so they
        // add no blank lines between entries.
        List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
        if (errorInfoList == null || errorInfoList.isEmpty()) {
            return "";
        }
        StringBuilder error = new StringBuilder();
        for (IOperateInfo errorInfo : errorInfoList) {
            String message = errorInfo.getMessage();
            if (message == null || message.isEmpty()) {
                continue;
            }
            if (error.length() > 0) {
                error.append(ERROR_SEPARATOR);
            }
            error.append(message);
            // In first-only mode the loop stops after the first non-empty message, so no separator
            // is ever added.
            if (!isAllError) {
                break;
            }
        }
        return error.toString();
    }
}
