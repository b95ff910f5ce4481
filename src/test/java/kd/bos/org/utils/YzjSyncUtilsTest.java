/*
 * Tests YzjSyncUtils and two OrgViewUtils lookups against the department store in
 * YzjOrgServiceImpl and the org tree built by OrgTestData. Each test starts from a fresh tree with
 * sync mode 3 and root name 总部. It seeds departments with addDepartment, links orgs to them with
 * bindYzjOrgId, calls one sync method, and then checks the return value, the collected messages
 * and the resulting departments or bos_org_structure rows. Departments are found by backslash
 * paths such as 华东\上海. Org full names hold the same names joined by underscores under the root, as
 * in 总部_华东_上海.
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
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.OrgTestData;
import kd.bos.org.model.OrgEntity;
import kd.bos.org.model.OrgStructureEntity;
import kd.bos.org.model.OrgUnit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.service.YzjOrgServiceImpl;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 云之家组织同步：新增、删除、移动、改名、排序，保存云之家组织
 */
class YzjSyncUtilsTest {

    /**
     * Org rows keyed by org number (R, A, A1, B); rebuilt in every setUp and read by id() and
     * bindYzjOrgId.
     */
    private Map<String, DynamicObject> orgs;

    @BeforeEach
    void setUp() {
        // After this reset, each test's department store already holds one department, so every
        // department count asserted below is one more than the departments the test itself adds.
        OrgTestData.reset();
        orgs = OrgTestData.tree();
        YzjOrgServiceImpl.setSyncMode(3);
        // The root name is the first segment of every full name, and paths leave it out: 总部_华南_广州
        // is looked up as 华南\广州.
        YzjOrgServiceImpl.setRootOrgName("总部");
    }

    private long id(String number) {
        return OrgTestData.id(orgs, number);
    }

    /**
     * Sets only duty, full name and sort code. addYzjOrg acts only on duty 01 entities, and the
     * sort code becomes the department weight.
     */
    private static OrgEntity entity(String duty, String fullname, long sortCode) {
        OrgEntity entity = new OrgEntity();
        entity.setDuty(new OrgEntity.Duty(duty));
        entity.setOrgViewStru(new OrgStructureEntity(fullname, sortCode));
        return entity;
    }

    /**
     * Gives null when no department has that path, which the tests use to assert that a department
     * is absent.
     */
    private static String yzjId(String path) {
        Map<String, Object> dept = YzjOrgServiceImpl.findByPath(path);
        return dept == null ? null : (String) dept.get("id");
    }

    /**
     * Writes the id both to the org's fyzjorgid and to its admin-view structure row, then saves
     * the org so later queries see the link.
     */
    private void bindYzjOrgId(String number, String yzjOrgId) {
        DynamicObject org = orgs.get(number);
        org.set("fyzjorgid", yzjOrgId);
        OrgTestData.row(org, OrgTestData.VIEW_ADMIN).set("yzjorgid", yzjOrgId);
        SaveServiceHelper.save(new DynamicObject[] {org});
    }

    /**
     * Returns the view-01 structure row whose yzjorgid matches, or null, which tests use to show
     * that a unit was not saved.
     */
    private static DynamicObject adminRow(String yzjOrgId) {
        return QueryServiceHelper.queryOne("bos_org_structure",
            "org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,sortcode,isleaf,isfreeze",
            new QFilter[] {new QFilter("view.number", "=", "01"), new QFilter("yzjorgid", "=", yzjOrgId)});
    }

    @Test
    void addYzjOrgCreatesOrBindsDepartments() {
        String eastId = YzjOrgServiceImpl.addDepartment(null, "华东", 1);
        OrgEntity east = entity("01", "总部_华东", 1);
        OrgEntity shanghai = entity("01", "总部_华东_上海", 3);
        OrgEntity south = entity("01", "总部_华南", 2);
        OrgEntity guangzhou = entity("01", "总部_华南_广州", 4);
        OrgEntity other = entity("02", "总部_核算", 5);

        // 华东 already exists and is bound rather than created. 上海, 华南 and 广州 are created, and each
        // parent comes before its child in the list.
        assertTrue(YzjSyncUtils.addYzjOrg(Arrays.asList(east, shanghai, south, guangzhou, other)));

        assertEquals(eastId, east.getYzjOrgId());
        assertTrue(east.isYzjImorted() && east.isSuccess());
        assertEquals(yzjId("华东\\上海"), shanghai.getYzjOrgId());
        assertEquals(yzjId("华南"), south.getYzjOrgId());
        assertEquals(yzjId("华南\\广州"), guangzhou.getYzjOrgId());
        assertTrue(shanghai.isYzjImorted() && shanghai.isSuccess() && guangzhou.isSuccess());
        // Sort code 3 of the 上海 entity became its department weight.
        assertEquals(3L, YzjOrgServiceImpl.findByPath("华东\\上海").get("weight"));
        assertEquals(yzjId("华南"), YzjOrgServiceImpl.findByPath("华南\\广州").get("parentId"));
        // The duty 02 entity is skipped: no id and no 核算 department.
        assertNull(other.getYzjOrgId());
        assertNull(yzjId("核算"));
        // Four departments from this test plus the one present from setup give 5.
        assertEquals(5, YzjOrgServiceImpl.getDepartments().size());
    }

    @Test
    void addYzjOrgRefusals() {
        // 云之家部门已绑定到别的组织
        String eastId = YzjOrgServiceImpl.addDepartment(null, "华东", 1);
        // The 华东 department is linked to org B, so an entity for A's full name 总部_华东 cannot take
        // it.
        bindYzjOrgId("B", eastId);
        OrgEntity east = entity("01", "总部_华东", 1);
        assertFalse(YzjSyncUtils.addYzjOrg(Collections.singletonList(east)));
        assertFalse(east.isSuccess() || east.isYzjImorted());
        assertEquals(OrgMessage.getMessage("M00126"), east.getMsg());
        // Nothing was created: the setup department plus 华东 still give 2.
        assertEquals(2, YzjOrgServiceImpl.getDepartments().size());

        // 云之家新增失败：上级部门不存在
        OrgEntity beijing = entity("01", "总部_华北_北京", 1);
        assertFalse(YzjSyncUtils.addYzjOrg(Collections.singletonList(beijing)));
        assertFalse(beijing.isSuccess());
        // The missing parent's message carries the path that was tried, 华北\北京.
        assertEquals(OrgMessage.getMessage("M00123", "上级部门不存在：华北\\北京"), beijing.getMsg());
        assertNull(yzjId("华北\\北京"));
        // 前一个组织新增失败，后一个成功
        OrgEntity south = entity("01", "总部_华南", 2);
        // A failure early in the list does not stop later entries, but the overall result is
        // false.
        assertFalse(YzjSyncUtils.addYzjOrg(Arrays.asList(beijing, south)));
        assertFalse(beijing.isSuccess());
        assertTrue(south.isSuccess());
    }

    @Test
    void otherSyncModeSendsNothing() {
        // With mode 0, each call below returns its success value and changes nothing.
        YzjOrgServiceImpl.setSyncMode(0);
        String eastId = YzjOrgServiceImpl.addDepartment(null, "华东", 1);
        bindYzjOrgId("A", eastId);
        OrgEntity south = entity("01", "总部_华南", 2);
        List<String> errors = new ArrayList<>();

        assertTrue(YzjSyncUtils.addYzjOrg(Collections.singletonList(south)));
        assertTrue(YzjSyncUtils.delYzjOrg(Collections.singletonList(id("A")), errors));
        assertEquals("", YzjSyncUtils.moveYzjOrg(YzjServiceFactory.getOrgService(), eastId, "none"));
        assertEquals("", YzjSyncUtils.updateYzjOrgName("", "华北"));
        // The weight stays 1, the value it was created with.
        YzjSyncUtils.updateOrgSortCode(eastId, 9);

        assertNull(south.getYzjOrgId());
        assertEquals(2, YzjOrgServiceImpl.getDepartments().size());
        assertEquals(1L, YzjOrgServiceImpl.getDepartment(eastId).get("weight"));
        assertTrue(errors.isEmpty());
    }

    @Test
    void delYzjOrgByIdThenByFullname() {
        String eastId = YzjOrgServiceImpl.addDepartment(null, "华东", 1);
        String shanghaiId = YzjOrgServiceImpl.addDepartment(eastId, "上海", 1);
        YzjOrgServiceImpl.addDepartment(null, "华南", 2);
        // Only A1 is linked. B keeps no id, so it must be deleted by its full-name path.
        bindYzjOrgId("A1", shanghaiId);

        Map<Long, String> yzjIds = new HashMap<>();
        yzjIds.put(id("A1"), shanghaiId);
        // An org with no linked id maps to "" rather than being left out.
        yzjIds.put(id("B"), "");
        assertEquals(yzjIds, OrgViewUtils.getOrgYzjId(Arrays.asList(id("A1"), id("B"))));
        Map<Long, String> paths = new HashMap<>();
        // The root org's path is a single backslash.
        paths.put(id("R"), "\\");
        paths.put(id("A1"), "华东\\上海");
        assertEquals(paths, OrgViewUtils.getOrgYzjFullname(Arrays.asList(id("R"), id("A1"))));

        List<String> errors = new ArrayList<>();
        // A1 is removed by its linked id 上海, and B by its path 华南.
        assertTrue(YzjSyncUtils.delYzjOrg(Arrays.asList(id("A1"), id("B")), errors));
        assertTrue(errors.isEmpty());
        assertNull(YzjOrgServiceImpl.getDepartment(shanghaiId));
        assertNull(yzjId("华南"));
        assertNotNull(yzjId("华东"));
        // 按长名称删除：华南在云之家中已不存在，华东存在
        assertTrue(YzjSyncUtils.delYzjOrg(Arrays.asList(id("A"), id("B")), errors));
        assertTrue(errors.isEmpty());
        assertNull(yzjId("华东"));
    }

    @Test
    void delYzjOrgErrors() {
        String eastId = YzjOrgServiceImpl.addDepartment(null, "华东", 1);
        YzjOrgServiceImpl.addDepartment(eastId, "上海", 1);
        String southId = YzjOrgServiceImpl.addDepartment(null, "华南", 2);
        YzjOrgServiceImpl.addDepartment(southId, "广州", 1);
        // 华东 and 华南 each keep a child, so neither can be deleted.
        bindYzjOrgId("A", eastId);
        List<String> errors = new ArrayList<>();

        // 按云之家ID删除失败
        assertFalse(YzjSyncUtils.delYzjOrg(Collections.singletonList(id("A")), errors));
        // 按长名称删除失败
        assertFalse(YzjSyncUtils.delYzjOrg(Collections.singletonList(id("B")), errors));
        // Messages from both calls gather in the same list, in call order.
        assertEquals(Arrays.asList(OrgMessage.getMessage("M00124", "部门下存在下级部门，不能删除：华东"),
            OrgMessage.getMessage("M00124", "部门下存在下级部门，不能删除：华南")), errors);
        assertNotNull(YzjOrgServiceImpl.getDepartment(eastId));
        assertNotNull(YzjOrgServiceImpl.getDepartment(southId));
        // 按云之家ID删除失败、按长名称删除成功
        assertFalse(YzjSyncUtils.delYzjOrg(Arrays.asList(id("A"), id("A1")), errors));
        assertNull(yzjId("华东\\上海"));
        assertNotNull(YzjOrgServiceImpl.getDepartment(eastId));

        // 找不到组织的长名称
        OrgTestData.reset();
        YzjOrgServiceImpl.setSyncMode(3);
        // Cleared so that only this call's message is compared.
        errors.clear();
        // An id outside the tree has no full name, which gives M00127.
        assertFalse(YzjSyncUtils.delYzjOrg(Collections.singletonList(12345L), errors));
        assertEquals(Collections.singletonList(OrgMessage.getMessage("M00127")), errors);
        // An empty list succeeds and adds no message.
        assertTrue(YzjSyncUtils.delYzjOrg(Collections.emptyList(), errors));
    }

    @Test
    void moveRenameAndSortDepartment() {
        String eastId = YzjOrgServiceImpl.addDepartment(null, "华东", 1);
        String southId = YzjOrgServiceImpl.addDepartment(null, "华南", 2);
        String cityId = YzjOrgServiceImpl.addDepartment(eastId, "上海", 1);

        // The two-argument form uses the default org service.
        YzjSyncUtils.moveYzjOrg(cityId, southId);
        assertEquals(southId, YzjOrgServiceImpl.getDepartment(cityId).get("parentId"));
        // Unlike the rename messages, this text is returned without being wrapped in OrgMessage.
        assertEquals("目标上级部门不存在：none",
            YzjSyncUtils.moveYzjOrg(YzjServiceFactory.getOrgService(), cityId, "none"));

        // Success returns "". The stored path shows the new name under 华南, where the department
        // was just moved.
        assertEquals("", YzjSyncUtils.updateYzjOrgName(cityId, "广州"));
        assertEquals("华南\\广州", YzjOrgServiceImpl.getDepartment(cityId).get("department"));
        // A blank id gives M00128. An unknown id gives M00125 naming the id.
        assertEquals(OrgMessage.getMessage("M00128"), YzjSyncUtils.updateYzjOrgName(" ", "深圳"));
        assertEquals(OrgMessage.getMessage("M00125", "部门不存在：none"), YzjSyncUtils.updateYzjOrgName("none", "深圳"));

        // The sort code is written as the department weight.
        YzjSyncUtils.updateOrgSortCode(cityId, 42);
        assertEquals(42L, YzjOrgServiceImpl.getDepartment(cityId).get("weight"));
    }

    @Test
    void addOrgUnitStoresYzjOrgsUnderTheirParents() {
        // y2 names y1 as parent but is listed first, yet both are saved. An empty parent places
        // the unit under root R, and the last argument becomes the sort code.
        List<OrgUnit> units = Arrays.asList(
            new OrgUnit(0, "y2", "y1", "Y2", "测试", null, null, null, null, true, true, "8"),
            new OrgUnit(0, "y1", "", "Y1", "研发", null, null, null, null, true, true, "7"));
        assertTrue(YzjSyncUtils.addOrgUnit(units));
        // 上级为已保存的云之家组织；上级找不到时全部不保存
        assertTrue(YzjSyncUtils.addAdminOrgStructure(Collections.singletonList(
            new OrgUnit(0, "y3", "y2", "Y3", "运维", null, null, null, null, true, true))));
        // y5's parent none cannot be found, so the whole batch is rejected, y4 included.
        assertFalse(YzjSyncUtils.addOrgUnit(Arrays.asList(
            new OrgUnit(0, "y4", "", "Y4", "财务", null, null, null, null, true, true),
            new OrgUnit(0, "y5", "none", "Y5", "审计", null, null, null, null, true, true))));
        assertNull(adminRow("y4"));

        DynamicObject dev = adminRow("y1");
        DynamicObject test = adminRow("y2");
        DynamicObject ops = adminRow("y3");
        // y1 sits under the root, so its full name is 总部_研发.
        assertEquals(id("R"), dev.getLong("parent"));
        assertEquals("总部_研发", dev.getString("fullname"));
        assertEquals(7L, dev.getLong("sortcode"));
        assertFalse(dev.getBoolean("isleaf"));
        assertEquals(dev.getLong("org"), test.getLong("parent"));
        // The long number joins org numbers with '!', and the level counts the segments: R!Y1!Y2
        // is level 3.
        assertEquals("R!Y1!Y2", test.getString("longnumber"));
        assertEquals("总部_研发_测试", test.getString("fullname"));
        assertEquals(3, test.getInt("level"));
        assertEquals("y1", test.getString("yzjparentorgid"));
        assertFalse(test.getBoolean("isleaf"));
        assertEquals(test.getLong("org"), ops.getLong("parent"));
        assertEquals("总部_研发_测试_运维", ops.getString("fullname"));
        assertTrue(ops.getBoolean("isleaf"));
        assertEquals("y1", QueryServiceHelper.queryOne("bos_org", "fyzjorgid",
            new QFilter[] {new QFilter("id", "=", dev.getLong("org"))}).getString("fyzjorgid"));

        // Both an empty list and null return false.
        assertFalse(YzjSyncUtils.addOrgUnit(new ArrayList<>()));
        assertFalse(YzjSyncUtils.addAdminOrgStructure(null));
    }

    @Test
    void updateAdminOrgStructureRewritesRowsFoundByYzjId() {
        bindYzjOrgId("A", "ya");
        DynamicObject row = OrgTestData.row(orgs.get("A"), OrgTestData.VIEW_ADMIN);
        // Frozen before the update, so the later assertion shows that the update clears the flag.
        row.set("isfreeze", true);
        SaveServiceHelper.save(new DynamicObject[] {orgs.get("A")});
        Map<String, OrgUnit> update = new HashMap<>();
        update.put("ya", new OrgUnit(0, "ya2", "yp", "A", "华东", null, null, null, null, true, true, "5"));

        // The row is found by old id ya and rewritten with id ya2, parent yp and sort code 5.
        assertTrue(YzjSyncUtils.updateAdminOrgStructure(update, Collections.singletonList("ya")));
        DynamicObject updated = adminRow("ya2");
        assertEquals(id("A"), updated.getLong("org"));
        assertEquals("yp", updated.getString("yzjparentorgid"));
        assertEquals(5L, updated.getLong("sortcode"));
        assertFalse(updated.getBoolean("isfreeze"));
        assertTrue(updated.getBoolean("isleaf"));

        // No row holds ya any more, so the same update now fails.
        assertFalse(YzjSyncUtils.updateAdminOrgStructure(update, Collections.singletonList("ya")));
        // An empty update map fails even for an existing id.
        assertFalse(YzjSyncUtils.updateAdminOrgStructure(new HashMap<>(), Collections.singletonList("ya2")));
    }
}
