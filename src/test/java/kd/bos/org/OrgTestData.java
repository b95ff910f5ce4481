/*
 * Builds fixtures for the tests. reset clears the platform and sets user 100, tenant t1 and
 * account a1. saveOrg saves an org with one structure row per given view, taking the long number,
 * full name and level from the parent's row in the same view. tree stacks four orgs into a
 * three-level tree on top of that.
 */
package kd.bos.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Platform;

/**
 * 测试数据：清空平台替身，设置请求上下文，按平台的方式（newDynamicObject + save）保存组织。
 */
public final class OrgTestData {

    /** 预置视图编码与ID相同：01 行政组织视图，15 组织单元视图，16 管控视图 */
    public static final long VIEW_ADMIN = 1L;
    public static final long VIEW_UNIT = 15L;

    private OrgTestData() {
    }

    public static void reset() {
        Platform.reset();
        RequestContext ctx = RequestContext.get();
        ctx.setCurrUserId(100L);
        ctx.setTenantId("t1");
        ctx.setAccountId("a1");
    }

    /**
     * 保存一个组织，在每个视图下挂到上级组织（上级为 null 则为根）。
     */
    public static DynamicObject saveOrg(String number, String name, DynamicObject parent, long... viewIds) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", name);
        org.set("enable", "1");
        org.set("status", "C");
        for (long viewId : viewIds) {
            // One structure row is added per view id, each starting as a leaf.
            DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
            row.set("view", viewId);
            row.set("isleaf", true);
            String longNumber = number;
            String fullName = name;
            int level = 1;
            // For parent R, with longnumber R and fullname 总部, child A becomes R!A and 总部_华东 at
            // level 2.
            if (parent != null) {
                // The parent must already have a row in this view; otherwise row returns null and
                // the reads below fail.
                DynamicObject parentRow = row(parent, viewId);
                row.set("viewparent", parent.getPkValue());
                longNumber = parentRow.getString("longnumber") + "!" + number;
                fullName = parentRow.getString("fullname") + "_" + name;
                level = parentRow.getInt("level") + 1;
                // The parent stops being a leaf in this view, which is why it is saved again after
                // the child.
                parentRow.set("isleaf", false);
            }
            row.set("longnumber", longNumber);
            row.set("fullname", fullName);
            row.set("level", level);
        }
        SaveServiceHelper.save(new DynamicObject[] {org});
        if (parent != null) {
            SaveServiceHelper.save(new DynamicObject[] {parent});
        }
        return org;
    }

    /** 组织在指定视图下的结构行 */
    public static DynamicObject row(DynamicObject org, long viewId) {
        for (DynamicObject row : org.getDynamicObjectCollection("structure")) {
            // Matches on view_id and returns null when the org has no row in that view.
            if (row.getLong("view_id") == viewId) {
                return row;
            }
        }
        return null;
    }

    /** 三级组织树：根 R，R 下 A、B，A 下 A1；视图 01 全部在，视图 15 只有 R、A、A1 */
    public static Map<String, DynamicObject> tree() {
        Map<String, DynamicObject> orgs = new HashMap<>();
        // Parents are saved before children so their rows exist. B is in view 01 only, and A1's
        // parent A is in both views.
        orgs.put("R", saveOrg("R", "总部", null, VIEW_ADMIN, VIEW_UNIT));
        orgs.put("A", saveOrg("A", "华东", orgs.get("R"), VIEW_ADMIN, VIEW_UNIT));
        orgs.put("B", saveOrg("B", "华南", orgs.get("R"), VIEW_ADMIN));
        orgs.put("A1", saveOrg("A1", "上海", orgs.get("A"), VIEW_ADMIN, VIEW_UNIT));
        return orgs;
    }

    public static long id(Map<String, DynamicObject> orgs, String number) {
        return (Long) orgs.get(number).getPkValue();
    }
}
