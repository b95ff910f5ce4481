/*
 * Immutable pair of an organization's full name and sort code within a view, both fixed by the
 * constructor.
 */
package kd.bos.org.model;

/**
 * 组织结构实体：组织在某个组织视图中的位置
 */
public class OrgStructureEntity {

    /** 长名称 */
    private String fullname;

    /** 排序号 */
    private long sortCode;

    public OrgStructureEntity(String fullname, long sortCode) {
        this.fullname = fullname;
        this.sortCode = sortCode;
    }

    public String getFullname() {
        return fullname;
    }

    public long getSortCode() {
        return sortCode;
    }
}
