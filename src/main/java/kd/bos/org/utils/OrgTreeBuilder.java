/*
 * Appends the sealed marker message M00069 to a tree node's text when its data map flags
 * structure.isfreeze, and otherwise only replaces a null text with the empty string. isTrue
 * accepts a Boolean, "true" in any case, or "1" as the flag.
 */
package kd.bos.org.utils;

import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.entity.tree.TreeNode;

/**
 * 组织树节点构建工具类
 */
public class OrgTreeBuilder {

    /** 节点数据：组织结构是否封存 */
    public static final String KEY_STRUCTURE_ISFREEZE = "structure.isfreeze";

    /**
     * 根据节点数据更新节点的显示名称：已封存的组织增加“（封存）”标识
     * 
     * @param node 树节点，已设置名称
     * @param dataMap 节点数据，structure.isfreeze为true表示组织已封存
     * @param nodeFormat 节点显示格式，调用方传null
     */
    public static void updateNodeLabel(TreeNode node, Map<String, Object> dataMap, String nodeFormat) {
        if (node == null) {
            return;
        }
        String text = node.getText();
        // A null text becomes the empty string, so a frozen node with no name shows only the
        // marker.
        if (text == null) {
            text = "";
        }
        if (dataMap != null && isTrue(dataMap.get(KEY_STRUCTURE_ISFREEZE))) {
            String freezeLabel = BaseMessage.getMessage("M00069");
            // The endsWith check keeps repeated calls from appending the marker twice to a label
            // that already ends with it.
            if (!text.endsWith(freezeLabel)) {
                text = text + freezeLabel;
            }
        }
        node.setText(text);
    }

    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
