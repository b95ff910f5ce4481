/*
 * Holds organization message texts, each wrapped in a MultiLangEnumBridge with its default Chinese
 * text, a resource key and the bos-org-common project, and exposes the bridge through
 * IBaseMessage. Texts containing %s, %1$s and similar are format templates, so callers must supply
 * the arguments in that order. For example, M00188 takes three: the name quoted before the parent,
 * the parent organization's name, and the duplicated names.
 */
package kd.bos.base.utils.msg;

/**
 * 组织的多语言消息枚举，通过{@link OrgMessage}获取
 */
public enum OrgMsgEnum implements IBaseMessage {
    /**
     * Each key is OrgMsgEnum_ followed by the constant's number without leading zeros; for
     * example, M00022 uses OrgMsgEnum_22.
     */
    M00001(new MultiLangEnumBridge("组织的“业务职能”不能为空，请设置后再执行变更。", "OrgMsgEnum_1", "bos-org-common")),
    M00022(new MultiLangEnumBridge("编码为“%s”的业务职能不存在，请修改。", "OrgMsgEnum_22", "bos-org-common")),
    M00075(new MultiLangEnumBridge("执行组织业务校验器“%1$s”时发生异常：%2$s", "OrgMsgEnum_75", "bos-org-common")),
    M00123(new MultiLangEnumBridge("在云之家中新增组织失败：%s", "OrgMsgEnum_123", "bos-org-common")),
    M00124(new MultiLangEnumBridge("在云之家中删除组织失败：%s", "OrgMsgEnum_124", "bos-org-common")),
    M00125(new MultiLangEnumBridge("在云之家中修改组织名称失败：%s", "OrgMsgEnum_125", "bos-org-common")),
    M00126(new MultiLangEnumBridge("云之家中的该部门已关联了其他组织，请检查。", "OrgMsgEnum_126", "bos-org-common")),
    M00127(new MultiLangEnumBridge("在云之家中删除组织失败：未找到待删除组织的长名称。", "OrgMsgEnum_127", "bos-org-common")),
    M00128(new MultiLangEnumBridge("组织的云之家ID为空，无法同步到云之家。", "OrgMsgEnum_128", "bos-org-common")),
    M00188(new MultiLangEnumBridge("“%1$s”中上级组织“%2$s”下已存在同名的组织：%3$s，同一上级下的组织名称不能重复，请修改。", "OrgMsgEnum_188", "bos-org-common")),
    M00189(new MultiLangEnumBridge("组织“%1$s”移出“%2$s”后，其下级组织的名称重复：%3$s，同一上级下的组织名称不能重复，请修改。", "OrgMsgEnum_189", "bos-org-common")),
    M00202(new MultiLangEnumBridge("“名称”的%1$s内容不能包含“%2$s”，请修改。", "OrgMsgEnum_202", "bos-org-common")),
    M00220(new MultiLangEnumBridge("修改“编码”后，组织及其下级组织的“长编码”长度将超过最大长度%s，请修改“编码”。", "OrgMsgEnum_220", "bos-org-common")),
    M00221(new MultiLangEnumBridge("修改“名称”后，组织及其下级组织的“长名称”长度将超过最大长度%s，请修改“名称”。", "OrgMsgEnum_221", "bos-org-common")),
    M00222(new MultiLangEnumBridge("调整上级组织后，组织及其下级组织的“长编码”长度将超过最大长度%s，请修改上级组织。", "OrgMsgEnum_222", "bos-org-common")),
    M00223(new MultiLangEnumBridge("调整上级组织后，组织及其下级组织的“长名称”长度将超过最大长度%s，请修改上级组织。", "OrgMsgEnum_223", "bos-org-common")),
    M00227(new MultiLangEnumBridge("组织没有“%s”职能，不能执行变更。", "OrgMsgEnum_227", "bos-org-common"));

    /**
     * Set once for each constant and returned unchanged by getMultiLangEnumBridge.
     */
    private final MultiLangEnumBridge multiLangEnumBridge;

    private OrgMsgEnum(MultiLangEnumBridge multiLangEnumBridge) {
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    @Override
    public MultiLangEnumBridge getMultiLangEnumBridge() {
        return this.multiLangEnumBridge;
    }
}
