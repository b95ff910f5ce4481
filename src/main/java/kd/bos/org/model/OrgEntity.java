/*
 * Carries one organization's id, number and name, and optionally its function and its structure in
 * the administrative view, into a synchronization step. It carries back the yzjImorted flag, the
 * yzjOrgId, a success flag and a failure message through setters. Only duty, orgViewStru and these
 * result fields can be changed after construction.
 */
package kd.bos.org.model;

/**
 * 组织实体：传入组织数据，并带回云之家同步结果
 */
public class OrgEntity {

    /** 内码Id */
    private long id;

    /** 组织编码 */
    private String number;

    /** 组织名称 */
    private String name;

    /** 组织职能，编码“01”为行政组织 */
    private Duty duty;

    /** 组织在行政组织视图中的结构 */
    private OrgStructureEntity orgViewStru;

    /** 是否已同步至云之家 */
    private boolean yzjImorted;

    /** 云之家组织Id */
    private String yzjOrgId;

    /** 同步是否成功 */
    private boolean success;

    /** 同步失败的消息 */
    private String msg;

    /**
     * Leaves id at 0 and number and name null, and no setters exist to fill them in later.
     */
    public OrgEntity() {
    }

    public OrgEntity(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Duty getDuty() {
        return duty;
    }

    public void setDuty(Duty duty) {
        this.duty = duty;
    }

    public OrgStructureEntity getOrgViewStru() {
        return orgViewStru;
    }

    public void setOrgViewStru(OrgStructureEntity orgViewStru) {
        this.orgViewStru = orgViewStru;
    }

    public boolean isYzjImorted() {
        return yzjImorted;
    }

    public void setYzjImorted(boolean yzjImorted) {
        this.yzjImorted = yzjImorted;
    }

    public String getYzjOrgId() {
        return yzjOrgId;
    }

    public void setYzjOrgId(String yzjOrgId) {
        this.yzjOrgId = yzjOrgId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * 组织职能
     */
    public static class Duty {

        /** 职能编码 */
        private String number;

        public Duty(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
