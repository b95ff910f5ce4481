/*
 * Enumerates organization change kinds, each pairing a change-type code with the form id of its
 * change bill and a multilingual label. Callers read these values through three getters, and the
 * label is turned into text only when getDesc is called.
 */
package kd.bos.org.utils;

import kd.bos.base.utils.msg.MultiLangEnumBridge;

public enum OrgChangeType {

    // 重置根组织变更单
    RESETROOT("resetroot", "bos_org_changeresetroot", new MultiLangEnumBridge("重置根组织", "OrgChangeType_0", "bos-org-common")), 
    //职能封存变更单
    BIZFREEZE("bizfreeze", "bos_org_changebizfreeze", new MultiLangEnumBridge("职能封存", "OrgChangeType_1", "bos-org-common")),
    //职能解封变更单
    BIZUNFREEZE("bizunfreeze", "bos_org_changebizunfreeze", new MultiLangEnumBridge("职能解封", "OrgChangeType_2", "bos-org-common"));

    /**
     * 变更类型
     */
    private String changeType;
    
    /**
     * 变更类型对应的变更单的FormId
     */
    private String formId;
    
    /**
     * 变更类型的多语言描述
     */
    private MultiLangEnumBridge desc;

    private OrgChangeType(String changeType, String formId, MultiLangEnumBridge desc) {
        this.changeType = changeType;
        this.formId = formId;
        this.desc = desc;
    }
    
    /**
     * For example, BIZFREEZE returns bos_org_changebizfreeze, the bill form that records that
     * change.
     */
    public String getFormId() {
        return this.formId;
    }

    public String getChangeType() {
        return this.changeType;
    }
    
    /**
     * Asks the bridge for the text on every call, since the enum stores only the bridge and never
     * a resolved string.
     */
    public String getDesc() {
        return this.desc.loadKDString();
    }

}
