/*
 * Immutable root organization id and view type for building a tree root. The constructor
 * overwrites the "01" initializer, so a null argument leaves the type null.
 */
package kd.bos.org.model;

/**
 * 组织树参数：生成组织树根节点所需的根组织与视图类型
 */
public class OrgTreeParam {

    /** 根组织Id，为0时取行政组织的根组织 */
    private long rootOrgId;

    /** 组织视图类型（业务职能编码），默认“01”行政组织 */
    private String orgViewType = "01";

    public OrgTreeParam(long rootOrgId, String orgViewType) {
        this.rootOrgId = rootOrgId;
        this.orgViewType = orgViewType;
    }

    public long getRootOrgId() {
        return rootOrgId;
    }

    public String getOrgViewType() {
        return orgViewType;
    }
}
