/*
 * Exercises OrgChangeDataProvider, which keeps old/new pairs for org fields, structure fields and
 * whole view rows and also compares values. The provider serialises into an operation parameter
 * that OrgOpContext parses back. setUp stores A and its child B in the admin view. values formats
 * a change as old->new, or returns null when no change came back.
 */
package kd.bos.org.opplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.org.OrgTestData;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织变更数据：记录、比较、视图变更，以及作为操作参数传递
 */
class OrgChangeDataProviderTest {

    private DynamicObject a;
    private DynamicObject b;

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
        a = OrgTestData.saveOrg("A", "甲", null, OrgTestData.VIEW_ADMIN);
        b = OrgTestData.saveOrg("B", "乙", a, OrgTestData.VIEW_ADMIN);
    }

    private static String values(OrgChangeData data) {
        return data == null ? null : data.getOldValue() + "->" + data.getNewValue();
    }

    @Test
    void putGetCompareAndModifyView() {
        OrgChangeDataProvider provider = new OrgChangeDataProvider();
        // Equal old and new values record nothing and return null.
        assertNull(provider.putOrgChangeData(1L, "number", "N1", "N1"));
        assertEquals("N1->N2", values(provider.putOrgChangeData(1L, "number", "N1", "N2")));
        // A null old value is recorded as 0 and a DynamicObject by its key, which gives 0->
        // followed by B's id.
        assertEquals("0->" + b.getPkValue(),
            values(provider.putStructureChangeData(1L, 15L, "viewparent", null, b)));

        // 新增视图：取分录的组织、视图、上级、长编码、是否叶子、是否封存
        DynamicObject row = BusinessDataServiceHelper.loadSingle(b.getPkValue(), "bos_org")
            .getDynamicObjectCollection("structure").get(0);
        // true records the row as an added view, and each of its values appears paired with
        // itself.
        provider.modifyView(row, true);
        long bId = (Long) b.getPkValue();
        Map<String, OrgChangeData> added = provider.getViewChangeData(bId, "add").get(1L);
        assertEquals(a.getPkValue() + "->" + a.getPkValue(), values(added.get("viewparent")));
        assertEquals("A!B->A!B", values(added.get("longnumber")));
        assertEquals("false->false", values(added.get("isfreeze")));
        // The bizfreeze form records a change to isfreeze in view 16.
        provider.modifyView(bId, 16L, "isfreeze", new OrgChangeData(false, true), "bizfreeze");
        // The set holds every view touched above (1, 15 and 16) plus 0 for the org-level number
        // change.
        assertEquals(Set.of(0L, 1L, 15L, 16L), provider.getChangedViewIds());

        // 比较：引用按主键，多语言文本按有值且变化的语言
        DynamicObject aCopy = BusinessDataServiceHelper.loadSingle(a.getPkValue(), "bos_org");
        // Two loads of the same org compare by key and give no change.
        assertNull(provider.getChangeData(a, aCopy));
        assertEquals(a.getPkValue() + "->" + b.getPkValue(), values(provider.getChangeData(a, b)));
        // null compares as 0.
        assertEquals(a.getPkValue() + "->0", values(provider.getChangeData(a, null)));

        LocaleString old = new LocaleString();
        old.put("zh_CN", "甲");
        old.put("en_US", "A");
        // The blank English value and the GLang entry count as unchanged, and the Chinese value
        // equals the old one, so no change is returned.
        assertNull(provider.getChangeData(old, Map.of("zh_CN", "甲", "en_US", " ", "GLang", "x")));
        Map<String, String> changed = Map.of("en_US", "A2");
        // newValue holds the map that was passed in.
        assertEquals(changed, provider.getChangeData(old, changed).getNewValue());
        assertNull(provider.getChangeData(5L, 5L));
        assertEquals("5->6", values(provider.getChangeData(5L, 6L)));
    }

    @Test
    void operationParamRoundTripThroughContext() {
        OrgChangeDataProvider provider = new OrgChangeDataProvider();
        provider.putOrgChangeData(1000L, "number", "N1", "N2");
        provider.putStructureChangeData(1000L, 15L, "viewparent", 3L, 4L);
        // true files the view under add and false files it under delete, as the parsed lookups
        // below read.
        provider.modifyView(1000L, 1L, "isleaf", new OrgChangeData(true, true), true);
        provider.modifyView(1000L, 2L, "viewparent", new OrgChangeData(5L, 5L), false);
        provider.getAddNewOrgIds().add(2000L);
        String param = SerializationUtils.toJsonString(provider.convertToOperationParam());

        OrgOpContext context = new OrgOpContext();
        // Passing the serialised provider under orgChangeDataParam marks the context as already
        // compared and rebuilds the provider from it.
        context.setOptionVariables(Map.of("orgChangeDataParam", param));
        assertTrue(context.isCompared());
        OrgChangeDataProvider parsed = context.getChangeDataProvider();
        assertEquals("N1->N2", values(parsed.getOrgProperty(1000L, "number")));
        assertEquals(4L, parsed.getStructureProperty(1000L, 15L, "viewparent").getNewValue());
        assertEquals(true, parsed.getViewChangeData(1000L, "add").get(1L).get("isleaf").getNewValue());
        assertEquals(5L, parsed.getViewChangeData(1000L, "delete").get(2L).get("viewparent").getOldValue());
        assertEquals(provider.getChangedViewIds(), parsed.getChangedViewIds());
        assertEquals(Set.of(2000L), parsed.getAddNewOrgIds());
        // Only org 1000 has data; the id added through getAddNewOrgIds is kept apart from it.
        assertEquals(1, parsed.getData().size());

        OrgOpContext empty = new OrgOpContext();
        empty.setOptionVariables(Map.of());
        assertFalse(empty.isCompared());
    }
}
