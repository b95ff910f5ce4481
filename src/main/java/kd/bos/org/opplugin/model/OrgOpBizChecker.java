/*
 * Immutable pairing of an operation type with the change data a registered checker must examine,
 * keyed by organization id, then view id, then property name. The constructor keeps a reference to
 * the given map, so later changes to it show through the getter.
 */
package kd.bos.org.opplugin.model;

import java.util.Map;

/**
 * 业务注册的组织校验器：校验的操作类型及其要校验的组织视图变更数据
 *
 */
public class OrgOpBizChecker {

    /**
     * 业务注册的校验器的操作类型
     */
    private final String operation;
    /**
     * 组织ID -> 视图ID -> 属性 -> 变更数据
     */
    private final Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewPropertyChangedMap;

    public OrgOpBizChecker(String operation, Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewMap) {
        this.operation = operation;
        this.orgViewPropertyChangedMap = orgViewMap;
    }

    public String getOperation() {
        return operation;
    }

    public Map<Long, Map<Long, Map<String, OrgChangeData>>> getOrgViewPropertyChangedMap() {
        return orgViewPropertyChangedMap;
    }
}
