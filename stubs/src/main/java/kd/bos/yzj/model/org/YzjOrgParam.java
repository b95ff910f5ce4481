/**
 * Stand-in of the platform class kd.bos.yzj.model.org.YzjOrgParam: one department in a Yunzhijia call and its result.
 * Its department is its full name path: a Yunzhijia path ("A\B", the names below the root joined with "\", the root
 * itself "\") is taken as it is; an ERP org full name ("Root_A_B", joined with the org full-name separator) drops its
 * first (root) name and joins the rest with "\". A single name is the root ("\\", as YzjSyncUtils writes it) when it
 * is the Yunzhijia root's name (YzjSyncUtils takes the ERP root and the Yunzhijia root to have one name), otherwise
 * the path of a department right below the root.
 */
package kd.bos.yzj.model.org;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.service.YzjOrgServiceImpl;

public class YzjOrgParam {

    /** The path YzjSyncUtils uses for the root when it builds paths from org full names. */
    public static final String ROOT_PATH = "\\\\";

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

    /** The Yunzhijia department path of the full name (see the class comment); null without a full name. */
    public String getDepartment() {
        if (fullname == null) {
            return null;
        }
        if (fullname.indexOf('\\') >= 0) {
            return fullname;
        }
        String sep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
        if (sep == null || sep.isEmpty() || !fullname.contains(sep)) {
            return fullname.equals(YzjOrgServiceImpl.getRootName()) ? ROOT_PATH : fullname;
        }
        List<String> names = new ArrayList<>();
        for (String part : fullname.split(Pattern.quote(sep), -1)) {
            names.add(part);
        }
        return String.join("\\", names.subList(1, names.size()));
    }
}
