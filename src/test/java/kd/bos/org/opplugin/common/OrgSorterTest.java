/*
 * Checks that OrgSorter orders a batch parent-first within view 1 and, when asked to save,
 * rebuilds each row's long number, full name and level. setUp stores R with A and B under it, A1
 * and D under A, and C under A1. It then prepares A moved under B, C renamed while its parent A1
 * stays outside the batch, and D unchanged. sort passes the entities in the order D, A, C and
 * reads the context's sorted map for view 1.
 */
package kd.bos.org.opplugin.common;

import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.saveOrg;
import static kd.bos.org.opplugin.common.OrgOpFixture.entities;
import static kd.bos.org.opplugin.common.OrgOpFixture.load;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.OrgTestData;
import kd.bos.org.opplugin.model.OrgOpContext;

class OrgSorterTest {

    private DynamicObject a2;
    private DynamicObject c2;
    private DynamicObject d2;
    private OrgOpContext ctx;

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
        DynamicObject r = saveOrg("R", "总部", null, 1);
        DynamicObject a = saveOrg("A", "华东", r, 1);
        DynamicObject b = saveOrg("B", "华南", r, 1);
        DynamicObject a1 = saveOrg("A1", "上海", a, 1);
        DynamicObject c = saveOrg("C", "徐汇", a1, 1);
        DynamicObject d = saveOrg("D", "浙江", a, 1);
        // A 移到 B 下；C 的上级 A1 不在本次保存中；D 排在其上级 A 之前
        a2 = load(a);
        row(a2, 1).set("viewparent", b.getPkValue());
        c2 = load(c);
        c2.set("name", "徐汇区");
        d2 = load(d);
        ctx = new OrgOpContext();
    }

    private Map<Object, Map<String, Object>> sort(boolean validateAndSave) {
        // The flag decides whether structures are rebuilt; with false the rows keep their stored
        // values.
        new OrgSorter(ctx, entities(d2, a2, c2), Collections.singleton(1L), validateAndSave).sort();
        return ctx.getViewSortedOrgMap().get(1L);
    }

    @Test
    void sortsParentFirstAndRebuildsStructures() {
        Map<Object, Map<String, Object>> sorted = sort(true);

        // A and C stay at the top level because C's parent A1 is not in the batch, while D nests
        // under A's children because its parent A is in the batch.
        assertEquals(Arrays.asList(a2.getPkValue(), c2.getPkValue()), Arrays.asList(sorted.keySet().toArray()));
        assertEquals(Collections.singleton(d2.getPkValue()),
            ((Map<?, ?>) sorted.get(a2.getPkValue()).get("children")).keySet());
        // After the move A is R!B!A at level 3.
        assertStructure("R!B!A", "总部_华南_华东", 3, row(a2, 1));
        assertStructure("R!B!A!D", "总部_华南_华东_浙江", 4, row(d2, 1));
        // C picks up both its ancestor's move and its own new name, one level below A1.
        assertStructure("R!B!A!A1!C", "总部_华南_华东_上海_徐汇区", 5, row(c2, 1));
        // 上级 A1 的结构随 A 调整
        DynamicObject a1Row = (DynamicObject) sorted.get(c2.getPkValue()).get("structure.viewparent");
        assertStructure("R!B!A!A1", "总部_华南_华东_上海", 4, a1Row);
    }

    @Test
    void onlySortsWithoutSave() {
        Map<Object, Map<String, Object>> sorted = sort(false);
        // Without saving, A keeps its old place R!A at level 2 and C keeps its old name.
        assertStructure("R!A", "总部_华东", 2, row(a2, 1));
        assertStructure("R!A!A1!C", "总部_华东_上海_徐汇", 4, row(c2, 1));
        assertEquals("R!A!A1", ((DynamicObject) sorted.get(c2.getPkValue()).get("structure.viewparent")).getString("longnumber"));
    }

    /**
     * Long numbers join numbers with "!" and full names join names with "_", as the expected
     * values show.
     */
    private static void assertStructure(String longNumber, String fullName, int level, DynamicObject row) {
        assertEquals(longNumber, row.getString("longnumber"));
        assertEquals(fullName, row.getString("fullname"));
        assertEquals(level, row.getInt("level"));
    }
}
