/**
 * Stand-in of the platform class kd.bos.yzj.model.org.YzjOrgParam: one department in a Yunzhijia call and its result.
 * Its department is its full name path, as the caller gives it (the names below the root joined with "\", the root "\").
 */
package kd.bos.yzj.model.org;

public class YzjOrgParam {

    private long id;
    private String yzjOrgId;
    private String name;
    private String fullname;
    private String sortCode;
    private String moveToYzjOrgId;
    private boolean success;
    private String msg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getYzjOrgId() {
        return yzjOrgId;
    }

    public void setYzjOrgId(String yzjOrgId) {
        this.yzjOrgId = yzjOrgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getSortCode() {
        return sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }

    public String getMoveToYzjOrgId() {
        return moveToYzjOrgId;
    }

    public void setMoveToYzjOrgId(String moveToYzjOrgId) {
        this.moveToYzjOrgId = moveToYzjOrgId;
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

    /** The department path: the full name as given. */
    public String getDepartment() {
        return fullname;
    }
}
