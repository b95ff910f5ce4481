/*
 * Tests OrgHistoryUtils on the four-org tree. History rows for orgs and for org structures start
 * today and run to the fixed end date, a delete ends them today, and history objects can be built
 * without saving. Rows are read back from bos_org_history and bos_org_structure_history and keyed
 * by org id, plus view id for structure rows, so each assert can pick out one org in one view.
 */
package kd.bos.org.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.OrgTestData;
import kd.bos.org.utils.Utils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

class OrgHistoryUtilsTest {

    /**
     * Today's midnight and the fixed end date, as milliseconds, are the values the stored start
     * and end dates are compared with.
     */
    private static final long TODAY = Utils.getDate(0).getTime();
    private static final long END = Utils.getEndDate().getTime();

    private Map<String, DynamicObject> orgs;

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
        orgs = OrgTestData.tree();
    }

    private long id(String number) {
        return OrgTestData.id(orgs, number);
    }

    /** 历史行，键为“组织内码/视图内码” */
    private static Map<String, DynamicObject> history(String entity) {
        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadFromCache(entity, null).values()) {
            // Structure history rows have a view property and get the key orgId/viewId; org
            // history rows are keyed by org id alone.
            rows.put(row.getLong("org_id") + (row.containsProperty("view") ? "/" + row.getLong("view_id") : ""), row);
        }
        return rows;
    }

    /**
     * prefix is empty for an org row's own dates and "view" for the dates on its structure
     * entries.
     */
    private static void assertDates(DynamicObject row, String prefix, long start, long end) {
        assertEquals(start, ((Date) row.get(prefix + "startdate")).getTime());
        assertEquals(end, ((Date) row.get(prefix + "enddate")).getTime());
    }

    @Test
    void orgHistoryIsSavedAndEnded() {
        // Three orgs get history through two entry points, and an empty list adds nothing.
        OrgHistoryUtils.saveOrgHistory(Arrays.asList(id("R"), id("A1")));
        OrgHistoryUtils.save(Collections.singletonList(id("B")));
        OrgHistoryUtils.saveOrgHistory(Collections.emptyList());
        Map<String, DynamicObject> rows = history("bos_org_history");
        assertEquals(3, rows.size());
        DynamicObject a1 = rows.get(String.valueOf(id("A1")));
        assertEquals("A1", a1.getString("number"));
        assertEquals("上海", a1.getString("name"));
        assertEquals(100L, a1.getLong("creator_id"));
        assertDates(a1, "", TODAY, END);
        // A1 is in views 1 and 15 below R and A, so both copied structure entries carry R!A!A1 and
        // the creator and dates.
        assertEquals(2, a1.getDynamicObjectCollection("structure").size());
        for (DynamicObject row : a1.getDynamicObjectCollection("structure")) {
            assertEquals("R!A!A1", row.getString("longnumber"));
            assertEquals(100L, row.getLong("viewcreator_id"));
            assertDates(row, "view", TODAY, END);
        }

        OrgHistoryUtils.saveOrgDeleteHistory(Collections.singletonList(id("R")));
        rows = history("bos_org_history");
        // Only R's row is ended today; A1 keeps the end date, so the delete does not reach child
        // orgs.
        assertDates(rows.get(String.valueOf(id("R"))), "", TODAY, TODAY);
        assertDates(rows.get(String.valueOf(id("A1"))), "", TODAY, END);
        assertTrue(ThreadPools.getFailures().isEmpty());

        // 只生成不保存
        DynamicObject[] built = OrgHistoryUtils.genOrgHistoryObject(Collections.singletonList(id("A")));
        assertEquals(1, built.length);
        assertEquals(id("A"), built[0].getLong("org_id"));
        assertEquals(3, history("bos_org_history").size());
        // A null list gives an empty array.
        assertEquals(0, OrgHistoryUtils.genOrgHistoryObject(null).length);
    }

    @Test
    void structureHistoryIsSavedAndEnded() {
        // Without a view number, rows are saved for every view each org is in: R and A in views 1
        // and 15, four rows.
        OrgHistoryUtils.saveOrgStructureHistory(Arrays.asList(id("R"), id("A")));
        // With "15", only view-15 rows are saved: A1 adds one, and B has no row in that view.
        OrgHistoryUtils.saveOrgStructureHistory("15", Arrays.asList(id("B"), id("A1")));
        DynamicObject bRow = OrgTestData.row(orgs.get("B"), OrgTestData.VIEW_ADMIN);
        // Saving by structure row id adds B's view-1 row, for six in total.
        OrgHistoryUtils.saveOrgStructureHistoryById(Collections.singletonList((Long) bRow.getPkValue()));
        Map<String, DynamicObject> rows = history("bos_org_structure_history");
        String r1 = id("R") + "/1", r15 = id("R") + "/15", a1In15 = id("A1") + "/15", b1 = id("B") + "/1";
        assertEquals(6, rows.size());
        assertTrue(rows.keySet().containsAll(Arrays.asList(r1, r15, id("A") + "/1", id("A") + "/15", a1In15, b1)));
        assertEquals("R!A!A1", rows.get(a1In15).getString("longnumber"));
        assertDates(rows.get(b1), "", TODAY, END);

        // With "01", only R's view-1 row is ended and its view-15 row keeps the end date. Without
        // a view number, A1's only stored row, in view 15, is ended.
        OrgHistoryUtils.saveOrgStructureDeleteHistory("01", Collections.singletonList(id("R")));
        OrgHistoryUtils.saveOrgStructureDeleteHistory(Collections.singletonList(id("A1")));
        rows = history("bos_org_structure_history");
        assertDates(rows.get(r1), "", TODAY, TODAY);
        assertDates(rows.get(r15), "", TODAY, END);
        assertDates(rows.get(a1In15), "", TODAY, TODAY);
        assertTrue(ThreadPools.getFailures().isEmpty());

        // Built from the structure row id alone: one object for B in view 1.
        DynamicObject[] built = OrgHistoryUtils.genOrgStructureHistoryObject(Collections.singletonList((Long) bRow.getPkValue()));
        assertEquals(1, built.length);
        assertEquals(id("B"), built[0].getLong("org_id"));
        assertEquals(1L, built[0].getLong("view_id"));
    }
}
