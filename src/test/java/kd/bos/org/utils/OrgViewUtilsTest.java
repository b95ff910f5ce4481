/*
 * Checks OrgViewUtils, OrgLeafUtils and YzjSyncUtils on org structure rows saved per view and read
 * back through row(). The areas are: sub-org and all-org id queries and view filters, long number
 * filters, leaf and unit flags after child changes (by org id, by view map, by view tree type and
 * by yzj ids), freezing an org together with its sub-orgs and its linked yzj departments and user
 * entries, and rebuilding long numbers, full names and levels after a rename, a renumber or a
 * move. Also covered: deriving parents in business views from ancestors, root name, sort code and
 * common fields, and validation of org names and numbers.
 */
package kd.bos.org.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormView;
import kd.bos.lang.Lang;
import kd.bos.org.OrgTestData;
import kd.bos.org.manager.OrgLeafUtils;
import kd.bos.org.model.OrgEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.service.YzjOrgServiceImpl;

/**
 * 组织视图工具（OrgViewUtils）、叶子标识（OrgLeafUtils、YzjSyncUtils）测试：
 * 视图 01 中 R 下 A、B，A 下 A1；视图 15、16 中只有 R、A、A1。
 */
class OrgViewUtilsTest {

    /**
     * View id 16, which tests also address by the view number "16".
     */
    private static final long VIEW_CTRL = 16L;

    /**
     * JUnit 5 creates a new instance per test by default, so this map starts empty each time and
     * setUp fills it.
     */
    private Map<String, DynamicObject> orgs = new HashMap<>();

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
        // R, A and A1 go into all three views; B only into the admin view.
        long[] all = {OrgTestData.VIEW_ADMIN, OrgTestData.VIEW_UNIT, VIEW_CTRL};
        orgs.put("R", OrgTestData.saveOrg("R", "总部", null, all));
        orgs.put("A", OrgTestData.saveOrg("A", "华东", orgs.get("R"), all));
        orgs.put("B", OrgTestData.saveOrg("B", "华南", orgs.get("R"), OrgTestData.VIEW_ADMIN));
        orgs.put("A1", OrgTestData.saveOrg("A1", "上海", orgs.get("A"), all));
    }

    private long id(String number) {
        return OrgTestData.id(orgs, number);
    }

    private List<Long> ids(String... numbers) {
        List<Long> ids = new ArrayList<>();
        for (String number : numbers) {
            ids.add(id(number));
        }
        return ids;
    }

    private static Set<Long> set(List<Long> ids) {
        return new HashSet<>(ids);
    }

    /** 组织在视图中的结构行（从库中读取） */
    private DynamicObject row(String number, String view) {
        // Matches one structure row by org id and view number, so each org and view pair has to be
        // unique.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "id",
            new QFilter[] {new QFilter("org", "=", id(number)), new QFilter("view.number", "=", view)});
    }

    /**
     * Saves at once so the next row() read sees the change.
     */
    private void setRow(String number, String view, String property, Object value) {
        DynamicObject row = row(number, view);
        row.set(property, value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    @Test
    void subOrgIdsInAView() {
        List<Long> root = Collections.singletonList(id("R"));
        // From the cases below: the first flag adds the given orgs themselves and the second adds
        // all deeper levels, so (false, false) from R gives A and B only.
        assertEquals(set(ids("A", "B")), set(OrgViewUtils.getSubOrgId("01", root, false, false, null)));
        assertEquals(set(ids("R", "A", "B", "A1")), set(OrgViewUtils.getSubOrgId("01", root, true, true, null)));
        // View 15 has no B, so recursion from R there gives A and A1.
        assertEquals(set(ids("A", "A1")), set(OrgViewUtils.getSubOrgId("15", root, false, true, null)));
        // The extra filter keeps only level 3 among the descendants of R and A, which is A1.
        assertEquals(set(ids("A1")), set(OrgViewUtils.getSubOrgId("01", ids("R", "A"), false, true,
            new QFilter("level", "=", 3))));
        assertTrue(OrgViewUtils.getSubOrgId("01", new ArrayList<>(), true, true, null).isEmpty());

        // Rows come back with A first and then A1, as the long number check shows.
        DynamicObject[] grand = OrgViewUtils.getSubOrg("01", ids("A"), "id,org,longnumber", null, true, true);
        assertEquals(Arrays.asList("R!A", "R!A!A1"), Arrays.asList(grand[0].getString("longnumber"),
            grand[1].getString("longnumber")));
        assertEquals(2, OrgViewUtils.getSubOrg("01", ids("R"), "id", "longnumber", false, false).length);

        // Freezing B only in view 01: the second flag of getAllOrgId drops frozen rows, and the
        // first flag drops orgs whose bos_org enable is false.
        setRow("B", "01", "isfreeze", true);
        assertEquals(set(ids("R", "A", "B", "A1")), set(OrgViewUtils.getAllOrgId("01", false, false)));
        assertEquals(set(ids("R", "A", "A1")), set(OrgViewUtils.getAllOrgId("01", false, true)));
        DynamicObject a1 = BusinessDataServiceHelper.loadSingle(id("A1"), "bos_org");
        a1.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] {a1});
        // 经 bos_org 保存的结构行默认可用
        assertEquals(set(ids("R", "A", "B")), set(OrgViewUtils.getAllOrgId("01", true, false)));
        // View 16 holds R, A and A1, hence three rows.
        assertEquals(3, QueryServiceHelper.query("bos_org_structure", "id",
            new QFilter[] {OrgViewUtils.getOrgViewFilter("16")}).size());
    }

    @Test
    void longNumberFilters() {
        List<String> longNumbers = new ArrayList<>(Arrays.asList("R!A!A1", "R!A", "R!B"));
        // R!A!A1 is removed from the list since R!A already covers it; the filter then matches
        // R!A, R!A!A1 and R!B in view 01, which is three rows.
        QFilter filter = OrgViewUtils.genSoleLongNumberFilter(longNumbers, true);
        assertEquals(Arrays.asList("R!A", "R!B"), longNumbers);
        assertEquals(3, QueryServiceHelper.query("bos_org_structure", "id",
            new QFilter[] {filter, OrgViewUtils.getOrgViewNumberFilter("01")}).size());
        assertNull(OrgViewUtils.genLongNumberFilter(new ArrayList<>(), true));
        // Superior long numbers are listed nearest first; a top-level number has none.
        assertEquals(Arrays.asList("a!b", "a"), OrgViewUtils.getAllSuperiorLongnumber("a!b!c"));
        assertTrue(OrgViewUtils.getAllSuperiorLongnumber("a").isEmpty());
    }

    @Test
    void parentBecomesLeafWhenItLosesItsLastChild() {
        // Sets isstatsum on A first, so the reset of that flag below can be seen.
        setRow("A", "01", "isstatsum", true);
        // After this call A is a leaf in every view, with isstatsum cleared and isbizunit set.
        OrgViewUtils.updateParentIsLeaf(ids("A1"));
        for (String view : new String[] {"01", "15", "16"}) {
            DynamicObject a = row("A", view);
            assertTrue(a.getBoolean("isleaf"), view);
            assertFalse(a.getBoolean("isstatsum"));
            assertTrue(a.getBoolean("isbizunit"));
        }
        setRow("A", "01", "isctrlunit", true);
        setRow("A", "16", "isctrlunit", true);
        // With true, isctrlunit is kept in view 01 but cleared in view 16.
        OrgViewUtils.doUpdateParentIsLeaf(ids("A"), true);
        assertTrue(row("A", "01").getBoolean("isctrlunit"));
        assertFalse(row("A", "16").getBoolean("isctrlunit"));

        OrgViewUtils.updateParentIsLeaf(ids("A"));
        assertFalse(row("R", "01").getBoolean("isleaf"));
        // With false, A in view 15 is a non-leaf again, with control and statsum flags set and
        // bizunit cleared.
        OrgViewUtils.doUpdateParentIsLeaf(ids("A"), false);
        DynamicObject a = row("A", "15");
        assertFalse(a.getBoolean("isleaf"));
        assertTrue(a.getBoolean("isctrlunit") && a.getBoolean("isstatsum") && !a.getBoolean("isbizunit"));
    }

    @Test
    void orgLeafUtilsUpdatesParentsByView() {
        // 新组织 C 保存到 B 下，B 的叶子标识尚未更新
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("bos_org");
        c.set("number", "C");
        c.set("name", "广州");
        // Builds C's structure row by hand under B in the admin view, so B's leaf flag is stale
        // until the update.
        DynamicObject cRow = c.getDynamicObjectCollection("structure").addNew();
        cRow.set("view", OrgTestData.VIEW_ADMIN);
        cRow.set("viewparent", id("B"));
        cRow.set("longnumber", "R!B!C");
        SaveServiceHelper.save(new DynamicObject[] {c});
        // B is then a non-leaf with control and statsum flags, and A stays a non-leaf in view 16.
        OrgLeafUtils.updateParentOrgLeaf(Arrays.asList((Long) c.getPkValue(), id("A1")));
        DynamicObject b = row("B", "01");
        assertFalse(b.getBoolean("isleaf"));
        assertTrue(b.getBoolean("isctrlunit") && b.getBoolean("isstatsum") && !b.getBoolean("isbizunit"));
        assertFalse(row("A", "16").getBoolean("isleaf"));

        // A1 删除后，A 在各视图成为叶子；管控视图中只有根组织仍是管控单元
        DeleteServiceHelper.delete("bos_org_structure", new QFilter[] {new QFilter("org", "=", id("A1"))});
        // The map limits the update to views 01 and 16, so A in view 15 keeps its non-leaf flag.
        Map<String, List<Long>> viewOrgMap = new HashMap<>();
        viewOrgMap.put("01", ids("A"));
        viewOrgMap.put("16", ids("A"));
        OrgLeafUtils.updateParentOrgLeaf(viewOrgMap);
        DynamicObject a = row("A", "16");
        assertTrue(a.getBoolean("isleaf") && !a.getBoolean("isctrlunit") && !a.getBoolean("isstatsum"));
        assertTrue(row("A", "01").getBoolean("isctrlunit"));
        assertFalse(row("A", "15").getBoolean("isleaf"));
        // Updates every view-16 row by filter; R ends as a leaf that is still a control unit.
        OrgLeafUtils.updateOrgLeaf(new QFilter("view.number", "=", "16"), true);
        assertTrue(row("R", "16").getBoolean("isleaf") && row("R", "16").getBoolean("isctrlunit"));
    }

    @Test
    void orgLeafUtilsUpdatesParentsInAViewWhoseTreeTypeDiffers() {
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
        view.set("number", "99");
        // A view whose number 99 differs from its treetype "01"; the update still reaches X in
        // that view.
        view.set("treetype", "01");
        SaveServiceHelper.save(new DynamicObject[] {view});
        orgs.put("X", OrgTestData.saveOrg("X", "西部", null, (Long) view.getPkValue()));
        orgs.put("X1", OrgTestData.saveOrg("X1", "成都", orgs.get("X"), (Long) view.getPkValue()));
        setRow("X", "99", "isleaf", true);
        OrgLeafUtils.updateParentOrgLeaf(ids("X1"));
        assertFalse(row("X", "99").getBoolean("isleaf"));
    }

    @Test
    void yzjParentIsLeafByYzjIds() {
        // Gives every structure row a yzj id of "y" plus the org number, and a parent yzj id,
        // empty for rows without a parent.
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_org_structure", "id", null)) {
            row.set("yzjorgid", "y" + row.getDynamicObject("org").getString("number"));
            DynamicObject parent = row.getDynamicObject("parent");
            row.set("yzjparentorgid", parent == null ? "" : "y" + parent.getString("number"));
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        setRow("B", "01", "isleaf", false);
        // B has no children and becomes a leaf again; A has A1 and stays a non-leaf.
        YzjSyncUtils.updateOrgParentIsLeaf(Arrays.asList("yA", "yB"));
        assertTrue(row("B", "01").getBoolean("isleaf"));
        assertFalse(row("A", "01").getBoolean("isleaf"));
        setRow("A", "01", "isleaf", true);
        setRow("A", "16", "isleaf", true);
        setRow("A1", "16", "isctrlunit", true);
        // Limited to view 16: A becomes a non-leaf with control and statsum set, A1 becomes a leaf
        // without control, and A in view 01 keeps the leaf flag set above.
        YzjSyncUtils.updateOrgParentIsLeaf(Arrays.asList("yA", "yA1"), "16");
        DynamicObject a = row("A", "16");
        assertTrue(!a.getBoolean("isleaf") && a.getBoolean("isctrlunit") && a.getBoolean("isstatsum"));
        assertTrue(row("A1", "16").getBoolean("isleaf") && !row("A1", "16").getBoolean("isctrlunit"));
        assertTrue(row("A", "01").getBoolean("isleaf"));
    }

    @Test
    void freezeOrgWithSubOrgs() {
        // Sync mode 3 is set before adding departments, and each department is linked to its org
        // through fyzjorgid and fyzjimorted.
        YzjOrgServiceImpl.setSyncMode(3);
        String yA = YzjOrgServiceImpl.addDepartment(null, "华东", 1);
        String yA1 = YzjOrgServiceImpl.addDepartment(yA, "上海", 1);
        for (String[] yzj : new String[][] {{"A", yA}, {"A1", yA1}}) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(id(yzj[0]), "bos_org");
            org.set("fyzjorgid", yzj[1]);
            org.set("fyzjimorted", true);
            SaveServiceHelper.save(new DynamicObject[] {org});
        }
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("username", "zhangsan");
        // The user belongs to A1 and B, so freezing A should remove only the A1 entry.
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", id("A1"));
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", id("B"));
        SaveServiceHelper.save(new DynamicObject[] {user});

        List<String> errors = new ArrayList<>();
        // Freezing A also freezes A1, only in view 01, stamps sealuptime, clears both yzj link
        // fields and deletes both departments; view 15 and B are untouched.
        assertTrue(OrgViewUtils.freezeOrg(ids("A"), true, errors), errors.toString());
        for (String number : new String[] {"A", "A1"}) {
            assertTrue(row(number, "01").getBoolean("isfreeze"));
            assertNotNull(row(number, "01").getDate("sealuptime"));
            DynamicObject org = BusinessDataServiceHelper.loadSingle(id(number), "bos_org");
            assertEquals("", org.getString("fyzjorgid"));
            assertFalse(org.getBoolean("fyzjimorted"));
        }
        assertFalse(row("A", "15").getBoolean("isfreeze"));
        assertFalse(row("B", "01").getBoolean("isfreeze"));
        assertNull(YzjOrgServiceImpl.getDepartment(yA));
        assertNull(YzjOrgServiceImpl.getDepartment(yA1));
        user = BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user");
        assertEquals(1, user.getDynamicObjectCollection("entryentity").size());
        assertEquals(id("B"), user.getDynamicObjectCollection("entryentity").get(0).getLong("dpt_id"));

        // A1 is already frozen, so false is returned and the message is added to the given error
        // list.
        assertFalse(OrgViewUtils.freezeOrg(ids("A1"), false, errors));
        assertEquals(BaseMessage.getMessage("M00062"), errors.get(0));
    }

    @Test
    void renameAndRenumberRebuildStructure() {
        // The new name is written into the full names of A and A1, joined with "_", in views 01
        // and 15.
        OrgViewUtils.updateOrgName(ids("A"), Collections.singletonMap(id("A"), "华东区"));
        for (String view : new String[] {"01", "15"}) {
            assertEquals("总部_华东区", row("A", view).getString("fullname"));
            assertEquals("总部_华东区_上海", row("A1", view).getString("fullname"));
        }
        // Renumbering A to E rewrites the long numbers of A and A1 in every view, keeps level 3,
        // and rebuilds the full name from the given name; B is unchanged.
        OrgViewUtils.updateLongNumberAndFullname(new OrgEntity(id("A"), "E", "华东"));
        for (String view : new String[] {"01", "16"}) {
            assertEquals("R!E", row("A", view).getString("longnumber"));
            assertEquals("R!E!A1", row("A1", view).getString("longnumber"));
            assertEquals("总部_华东_上海", row("A1", view).getString("fullname"));
            assertEquals(3, row("A1", view).getInt("level"));
        }
        assertEquals("R!B", row("B", "01").getString("longnumber"));

        // 行政视图中把 A 移到 B 下：A 的新结构行由调用方生成，其下级随之重建
        DynamicObject a = row("A", "01");
        a.set("parent", id("B"));
        a.set("longnumber", "R!B!E");
        a.set("fullname", "总部_华南_华东");
        a.set("level", 3);
        SaveServiceHelper.save(new DynamicObject[] {a});
        Map<Long, DynamicObject> newParentMap = new HashMap<>();
        newParentMap.put(id("A"), a);
        // The caller has already saved A's new admin row; A1 is rebuilt from it with long number,
        // full name, level 4 and parent A, while view 15 stays as before.
        OrgViewUtils.updateAdminOrgStructure(ids("A"), newParentMap);
        DynamicObject a1 = row("A1", "01");
        assertEquals("R!B!E!A1", a1.getString("longnumber"));
        assertEquals("总部_华南_华东_上海", a1.getString("fullname"));
        assertEquals(4, a1.getInt("level"));
        assertEquals(id("A"), a1.getLong("parent_id"));
        assertFalse(row("A", "01").getBoolean("isleaf"));
        assertEquals("R!E!A1", row("A1", "15").getString("longnumber"));
    }

    @Test
    void businessViewParentsFromOrgUnitView() {
        // View number 10 maps to the fisaccounting property; an unknown view number gives "".
        assertEquals("fisaccounting", OrgViewUtils.getOrgBizProName("10"));
        assertEquals("核算组织", OrgViewUtils.getOrgBiz("10").getString("name"));
        assertEquals("", OrgViewUtils.getOrgBizProName("99"));
        // 核算视图 10 中有 R、A1，A1 的上级还是行政上级 A（A 不是核算组织）
        for (String number : new String[] {"R", "A1"}) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(id(number), "bos_org");
            org.set("fisaccounting", true);
            DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
            row.set("view", 10L);
            row.set("viewparent", "R".equals(number) ? null : id("A"));
            row.set("longnumber", "R".equals(number) ? "R" : "R!A!A1");
            row.set("level", "R".equals(number) ? 1 : 3);
            row.set("fullname", "R".equals(number) ? "总部" : "总部_华东_上海");
            SaveServiceHelper.save(new DynamicObject[] {org});
        }
        // A1 is re-parented to the nearest ancestor that is in view 10, which is R, and its long
        // number, full name and level are rebuilt to match; R becomes a non-leaf.
        OrgViewUtils.updateViewParent("10");
        DynamicObject a1 = row("A1", "10");
        assertEquals(id("R"), a1.getLong("parent_id"));
        assertEquals("R!A1", a1.getString("longnumber"));
        assertEquals("总部_上海", a1.getString("fullname"));
        assertEquals(2, a1.getInt("level"));
        assertFalse(row("R", "10").getBoolean("isleaf"));

        // 采购视图 02 中只有 A1，上溯到的 A 和根组织 R 都不是采购组织：A1 成为一级组织
        DynamicObject org = BusinessDataServiceHelper.loadSingle(id("A1"), "bos_org");
        org.set("fispurchase", true);
        DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
        row.set("view", 2L);
        row.set("viewparent", id("A"));
        row.set("longnumber", "R!A!A1");
        row.set("level", 3);
        SaveServiceHelper.save(new DynamicObject[] {org});
        // No ancestor of A1 is in view 02, so A1 becomes top level with long number "A1" and level
        // 1.
        OrgViewUtils.updateViewParent("02");
        assertEquals("A1", row("A1", "02").getString("longnumber"));
        assertEquals(1, row("A1", "02").getInt("level"));
    }

    @Test
    void rootNameSortCodeAndCommonFields() {
        assertEquals("总部", OrgViewUtils.getRootOrgFullName());
        assertEquals("总部", OrgViewUtils.getRootOrgFullNameByParentId());
        // Sort code asserted for input 1.
        assertEquals(1999999, OrgViewUtils.getNewOrgSortCode(1));

        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        // Fills creator, modifier, both times, enable and status on a new org.
        OrgViewUtils.genCommonField(org, true);
        assertEquals(100L, org.getLong("creator_id"));
        assertEquals(100L, org.getLong("modifier_id"));
        assertNotNull(org.getDate("createtime"));
        assertNotNull(org.getDate("modifytime"));
        assertTrue(org.getBoolean("enable"));
        assertEquals("C", org.getString("status"));

        OrgTestData.reset();
        // With no orgs saved, the root full name is empty rather than null.
        assertEquals("", OrgViewUtils.getRootOrgFullName());
    }

    @Test
    void orgNameChecks() {
        // Each check returns "" when the name is valid, otherwise the message: blank, reserved
        // word "NULL", reserved character backslash.
        assertEquals(BaseMessage.getMessage("M00004"), OrgViewUtils.isOrgNameValid(" "));
        assertEquals(BaseMessage.getMessage("M00033", "NULL"), OrgViewUtils.isOrgNameValid("NULL"));
        assertEquals(BaseMessage.getMessage("M00010", "\\"), OrgViewUtils.isOrgNameValid("华\\东"));
        // With "-" as the second argument "华_东" passes, while the view variant below rejects "_".
        assertEquals("", OrgViewUtils.isOrgNameValid("华_东", "-"));
        FormView view = new FormView();
        // The view variant returns a boolean and posts the message as an error notification.
        assertFalse(OrgViewUtils.isOrgNameValid(view, "华_东"));
        assertTrue(OrgViewUtils.isOrgNameValid(view, "华东"));
        assertEquals(Collections.singletonList(BaseMessage.getMessage("M00010", "_")),
            view.getNotifications("error"));

        LocaleString name = new LocaleString("华东");
        name.put("en_US", "East_China");
        // For a zh_CN caller the bad English value gives a message naming the language; for an
        // en_US caller it gives the plain reserved-character message.
        assertEquals(OrgMessage.getMessage("M00202", "English", "_"),
            OrgViewUtils.isOrgNameValid(name, null, null, Lang.zh_CN));
        assertEquals(BaseMessage.getMessage("M00010", "_"), OrgViewUtils.isOrgNameValid(name, null, null, Lang.en_US));
        // Maps each locale to its offending characters.
        assertEquals(Collections.singletonMap("en_US", Collections.singletonList("_")),
            OrgViewUtils.getOrgNameReserveChar(name, null, null, true));
        assertEquals(BaseMessage.getMessage("M00004"), OrgViewUtils.isOrgNameValid(null, null, null, Lang.zh_CN));
        name.put("en_US", "null");
        assertEquals(BaseMessage.getMessage("M00033", "null"), OrgViewUtils.isOrgNameValid(name, null, null, Lang.zh_CN));
    }

    @Test
    void orgNumberChecks() {
        // Number checks: reserved word, reserved "!", a number already used by another org, the
        // org's own number and id 0 with a new number.
        assertEquals(BaseMessage.getMessage("M00032", "null"), OrgViewUtils.isOrgNumberValid("null"));
        assertEquals(BaseMessage.getMessage("M00009", "!"), OrgViewUtils.isOrgNumberValid("A!1"));
        assertEquals(BaseMessage.getMessage("M00006"), OrgViewUtils.isOrgNumberValid(id("B"), "A"));
        assertEquals("", OrgViewUtils.isOrgNumberValid(id("A"), "A"));
        assertEquals("", OrgViewUtils.isOrgNumberValid(0, "C"));
        FormView view = new FormView();
        assertFalse(OrgViewUtils.isOrgNumberValid(view, "A!1"));

        // "1000" with the flag set is rejected with a tip carrying 1 and 1000; "1001", "0100" and
        // a false flag pass.
        assertTrue(OrgViewUtils.isNumberUnSupport(view, "1000", true));
        assertEquals(Collections.singletonList(BaseMessage.getMessage("M00066", 1, 1000)),
            view.getNotifications("tip"));
        assertFalse(OrgViewUtils.isNumberUnSupport(view, "1001", true));
        assertFalse(OrgViewUtils.isNumberUnSupport(view, "0100", true));
        assertFalse(OrgViewUtils.isNumberUnSupport(view, "100", false));
    }
}
