/*
 * Feeds new and loaded orgs to OrgComparator and checks what compare leaves in the OrgOpContext
 * change data provider and on the org objects themselves. Setup saves root R on views 1, 2, 15 and
 * 16, A under R on views 1, 15 and 16, and B under R on views 1, 2 and 15. New orgs are checked
 * for generated ids, master ids, creator and the view rows the comparator adds. Edited orgs are
 * checked for property, structure and view add or delete entries with their old and new values.
 */
package kd.bos.org.opplugin.common;

import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.saveOrg;
import static kd.bos.org.opplugin.common.OrgOpFixture.load;
import static kd.bos.org.opplugin.common.OrgOpFixture.newOrg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.OrgTestData;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;

class OrgComparatorTest {

    /**
     * Saved fresh for each test; their view lists decide which added view rows and parents the
     * comparator derives.
     */
    private DynamicObject r;
    private DynamicObject a;
    private DynamicObject b;

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
        r = saveOrg("R", "总部", null, 1, 2, 15, 16);
        a = saveOrg("A", "华东", r, 1, 15, 16);
        b = saveOrg("B", "华南", r, 1, 2, 15);
    }

    @Test
    void newOrgsGetIdsAndDefaultViews() {
        DynamicObject c = saveOrg("C", "华中", r, 1, 15);
        // N：视图15的新行要补视图16；M：采购视图的行要补视图15，再补视图16
        DynamicObject n = newOrg("N", "新一", 1L, c, 15L, c);
        DynamicObject m = newOrg("M", "新二", 2L, b);
        OrgOpContext ctx = new OrgOpContext();
        // compare fills ids and added rows directly on the objects passed in and records the
        // changes in ctx; the second constructor argument is null here.
        new OrgComparator(ctx, null, Arrays.asList(n, m)).compare();

        OrgChangeDataProvider changes = ctx.getChangeDataProvider();
        long nId = n.getLong("id");
        long mId = m.getLong("id");
        // Ids are nonzero and distinct, and exactly these two orgs are reported as new.
        assertNotEquals(0L, nId);
        assertNotEquals(nId, mId);
        assertEquals(new HashSet<>(Arrays.asList(nId, mId)), changes.getAddNewOrgIds());
        for (DynamicObject org : new DynamicObject[] {n, m}) {
            long id = org.getLong("id");
            assertEquals(id, org.getLong("masterid"));
            assertEquals(100L, org.get("creator_id"));
            assertNotNull(org.getDate("createtime"));
            // Every structure row, including the ones the comparator added, gets its own id, a
            // viewmasterid equal to that id, the owning org, creator 100, and an add entry whose
            // viewparent new value equals the row's parent.
            for (DynamicObject row : org.getDynamicObjectCollection("structure")) {
                assertNotEquals(0L, row.getLong("id"));
                assertEquals(row.getLong("id"), row.getLong("viewmasterid"));
                assertEquals(id, row.get("vieworg_id"));
                assertEquals(100L, row.get("viewcreator_id"));
                OrgChangeData parent = changes.getViewChangeData(id, "add").get(row.getLong("view_id")).get("viewparent");
                assertEquals(row.get("viewparent_id"), parent.getNewValue());
            }
        }
        // 视图16的上级：C 不在视图16，沿视图15向上取到 R
        assertEquals(r.getPkValue(), row(n, 16).get("viewparent_id"));
        // N ends with exactly views 1, 15 and 16; the view 16 row comes from the view 15 rule.
        assertEquals(new HashSet<>(Arrays.asList(1L, 15L, 16L)), changes.getViewChangeData(nId, "add").keySet());
        // M's added view 15 row takes B as parent because B is in view 15, while its view 16 row
        // climbs to R because B is not in view 16.
        assertEquals(b.getPkValue(), row(m, 15).get("viewparent_id"));
        assertEquals(r.getPkValue(), row(m, 16).get("viewparent_id"));
    }

    @Test
    void changesOfStoredOrgsLandInChangeData() {
        DynamicObject c = saveOrg("C", "华中", r, 1, 15, 16);
        // a, b and c are edited in memory only, so compare takes their stored values as the old
        // side of each change.
        DynamicObject a2 = load(a);
        a2.set("number", "AA");
        a2.set("name", "华东区");
        row(a2, 1).set("viewparent", b.getPkValue());
        row(a2, 1).set("longnumber", "R!B!AA");
        row(a2, 1).set("fullname", "总部_华南_华东区");
        row(a2, 15).set("isfreeze", true);
        row(a2, 16).set("isctrlunit", true);
        DynamicObject b2 = load(b);
        b2.getDynamicObjectCollection("structure").addNew().set("view", 3L);
        DynamicObject c2 = load(c);
        c2.getDynamicObjectCollection("structure").remove(row(c2, 15));
        OrgOpContext ctx = new OrgOpContext();
        new OrgComparator(ctx, null, Arrays.asList(a2, b2, c2)).compare();

        OrgChangeDataProvider changes = ctx.getChangeDataProvider();
        long aId = a2.getLong("id");
        assertChange("A", "AA", changes.getOrgProperty(aId, "number"));
        // Names are multilingual: the new value is a map keyed by locale, and the zh_CN entry is
        // checked.
        assertEquals("华东区", ((Map<?, ?>) changes.getOrgProperty(aId, "name").getNewValue()).get("zh_CN"));
        assertChange(r.getPkValue(), b.getPkValue(), changes.getStructureProperty(aId, 1L, "viewparent"));
        assertChange("R!A", "R!B!AA", changes.getStructureProperty(aId, 1L, "longnumber"));
        assertEquals("总部_华南_华东区",
            ((Map<?, ?>) changes.getStructureProperty(aId, 1L, "fullname").getNewValue()).get("zh_CN"));
        assertChange(false, true, changes.getStructureProperty(aId, 15L, "isfreeze"));
        assertChange(false, true, changes.getStructureProperty(aId, 16L, "isctrlunit"));
        // b's number did not change, so there is no number entry and null is returned.
        assertNull(changes.getOrgProperty(b2.getLong("id"), "number"));
        // 新增视图3；删除视图15时视图16一并删除
        assertEquals(new HashSet<>(Arrays.asList(3L)), changes.getViewChangeData(b2.getLong("id"), "add").keySet());
        // The added view 3 row is given an id during compare.
        assertNotEquals(0L, row(b2, 3).getLong("id"));
        assertEquals(new HashSet<>(Arrays.asList(15L, 16L)), changes.getViewChangeData(c2.getLong("id"), "delete").keySet());
        assertNull(row(c2, 16));
        // A deleted row's delete entry keeps the old parent as the viewparent old value.
        assertEquals(r.getPkValue(),
            changes.getViewChangeData(c2.getLong("id"), "delete").get(15L).get("viewparent").getOldValue());
    }

    /**
     * Fails first on a missing entry, so the old and new checks never run against null.
     */
    private static void assertChange(Object oldValue, Object newValue, OrgChangeData changeData) {
        assertNotNull(changeData);
        assertEquals(oldValue, changeData.getOldValue());
        assertEquals(newValue, changeData.getNewValue());
    }
}
