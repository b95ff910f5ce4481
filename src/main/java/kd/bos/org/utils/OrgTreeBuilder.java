package kd.bos.org.utils;

import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;

/**
 * 组织树节点构建工具类
 */
public class OrgTreeBuilder {

    /** 节点数据：组织结构是否封存 */
    public static final String KEY_STRUCTURE_ISFREEZE = "structure.isfreeze";
    /** 节点数据：组织编码 */
    public static final String KEY_NUMBER = "number";

    /**
     * 根据节点数据更新节点的显示名称：按节点格式显示编码和名称，已封存的组织增加“（封存）”标识
     * 
     * @param node 树节点，已设置名称
     * @param dataMap 节点数据，structure.isfreeze为true表示组织已封存，number为组织编码
     * @param nodeFormat 节点显示格式（参见{@link OrgTreeUtils#getOrgTreeNodeFormat()}），为空时只显示名称
     */
    public static void updateNodeLabel(TreeNode node, Map<String, Object> dataMap, String nodeFormat) {
        if (node == null) {
            return;
        }
        String text = node.getText();
        if (text == null) {
            text = "";
        }
        if (dataMap != null && StringUtils.isNotBlank(nodeFormat)) {
            Object number = dataMap.get(KEY_NUMBER);
            text = OrgTreeUtils.formatOrgTreeNodeName(number == null ? null : number.toString(), text, nodeFormat);
        }
        if (dataMap != null && isTrue(dataMap.get(KEY_STRUCTURE_ISFREEZE))) {
            String freezeLabel = BaseMessage.getMessage("M00069");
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
