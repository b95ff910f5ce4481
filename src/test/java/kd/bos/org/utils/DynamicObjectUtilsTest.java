/*
 * Covers DynamicObjectUtils. copy moves same-named fields and entry rows into another object, with
 * optional ignored fields and source-to-target renames. saveHistory loads the given ids in
 * batches, passes them to a generator and hands whatever it builds to a save callback.
 * getEntityMetadata looks up an entity's metadata. Each test starts from a reset store.
 */
package kd.bos.org.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.OrgTestData;
import kd.bos.org.history.OrgHistoryUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DynamicObjectUtilsTest {

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
    }

    @Test
    void copySameNamedFieldsAndEntries() {
        Map<String, DynamicObject> orgs = OrgTestData.tree();
        DynamicObject a1 = orgs.get("A1");
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bos_org");
        copy.setPkValue(77L);
        DynamicObjectUtils.copy(a1, copy);
        // The copy does not keep the target's own key 77, nor does it take A1's; the key ends at
        // 0.
        assertEquals(0L, copy.getPkValue());
        assertEquals("A1", copy.getString("number"));
        // A1's two structure rows are copied, again without their keys.
        assertEquals(2, copy.getDynamicObjectCollection("structure").size());
        DynamicObject row = copy.getDynamicObjectCollection("structure").get(0);
        assertEquals(0L, row.getPkValue());
        assertEquals("R!A!A1", row.getString("longnumber"));

        // 忽略的字段在分录里也忽略
        DynamicObject partial = BusinessDataServiceHelper.newDynamicObject("bos_org");
        // name and longnumber are skipped both on the org and in its structure rows.
        DynamicObjectUtils.copy(a1, partial, new HashSet<>(Arrays.asList("name", "longnumber")));
        assertEquals("A1", partial.getString("number"));
        assertNotEquals("上海", partial.getString("name"));
        assertNotEquals("R!A!A1", partial.getDynamicObjectCollection("structure").get(0).getString("longnumber"));

        // 主键映射到目标字段，映射优先于忽略
        DynamicObject hist = BusinessDataServiceHelper.newDynamicObject("bos_org_history");
        // id is both ignored and mapped to org; the mapping wins, so A1's key lands in org_id
        // while the history's own key stays 0.
        DynamicObjectUtils.copy(a1, hist, new HashSet<>(Arrays.asList("id", "number")), Collections.singletonMap("id", "org"));
        assertEquals(OrgTestData.id(orgs, "A1"), hist.getLong("org_id"));
        assertEquals(0L, hist.getPkValue());
        assertNotEquals("A1", hist.getString("number"));
        assertEquals("上海", hist.getString("name"));

        // 映射的来源字段只在来源中存在
        DynamicObject a1Row = OrgTestData.row(a1, OrgTestData.VIEW_ADMIN);
        a1Row.set("yzjorgid", "y1");
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        // Although yzjorgid exists only on the source row, the mapping carries its value into
        // fyzjorgid on the org.
        DynamicObjectUtils.copy(a1Row, org, Collections.singletonMap("yzjorgid", "fyzjorgid"));
        assertEquals("y1", org.getString("fyzjorgid"));
    }

    @Test
    void saveHistoryInBatches() {
        // 1001 orgs make one full batch of 1000 and a remainder of 1.
        DynamicObject[] many = new DynamicObject[1001];
        for (int i = 0; i < many.length; i++) {
            many[i] = BusinessDataServiceHelper.newDynamicObject("bos_org");
            many[i].set("number", "N" + i);
        }
        SaveServiceHelper.save(many);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : many) {
            ids.add((Long) org.getPkValue());
        }
        List<String> batches = new ArrayList<>();
        // The generator gets the loaded orgs in args[0]; the save callback gets the batch's ids in
        // args[0] and the built objects in args[1].
        DynamicObjectUtils.saveHistory("bos_org", ids,
            args -> OrgHistoryUtils.copyOrgToHistory((DynamicObject[]) args[0], null),
            args -> {
                DynamicObject[] saved = (DynamicObject[]) args[1];
                batches.add(((List<?>) args[0]).size() + ":" + saved.length);
                // The objects reach the callback already saved, flagged as coming from the
                // database.
                assertTrue(saved[0].getDataEntityState().getFromDatabase());
                return null;
            });
        assertEquals(Arrays.asList("1000:1000", "1:1"), batches);
        // Every org gets one history row across both batches.
        assertEquals(1001, BusinessDataServiceHelper.load("bos_org_history", "id", null).length);
    }

    @Test
    void saveHistoryRetriesWithoutExtensionFields() {
        // ns_namestyle is an extension field of bos_user, which the retry below leaves out.
        assertTrue(DynamicObjectUtils.getEntityMetadata("bos_user").getItems().stream()
            .anyMatch(item -> "ns_namestyle".equals(item.getKey()) && item.isExt()));
        // An unknown entity gives null metadata.
        assertNull(DynamicObjectUtils.getEntityMetadata("no_such"));
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("username", "zhangsan");
        SaveServiceHelper.save(new DynamicObject[] {user});
        List<Long> ids = Collections.singletonList((Long) user.getPkValue());
        List<Object> calls = new ArrayList<>();
        List<DynamicObject> saved = new ArrayList<>();
        // The generator throws on the first attempt, where the flag in args[1] is true and the
        // loaded user includes the extension field.
        DynamicObjectUtils.saveHistory("bos_user", ids, args -> {
            DynamicObject loaded = ((DynamicObject[]) args[0])[0];
            calls.add(args[1] + ":" + loaded.containsProperty("ns_namestyle"));
            if ((Boolean) args[1]) {
                throw new IllegalStateException();
            }
            DynamicObject hist = new DynamicObject(DynamicObjectUtils.getDynamicObjectType("bos_user_history", false));
            DynamicObjectUtils.copy(loaded, hist, Collections.singletonMap("id", "user"));
            return new DynamicObject[] {hist};
        }, args -> saved.addAll(Arrays.asList((DynamicObject[]) args[1])));
        // The failure causes one retry with the flag false and the user loaded without the
        // extension field.
        assertEquals(Arrays.asList("true:true", "false:false"), calls);
        // The history row is saved with the user's key mapped into user_id.
        assertEquals(ids.get(0), saved.get(0).getLong("user_id"));

        // 没有生成历史、或查不到数据：不回调
        DynamicObjectUtils.saveHistory("bos_user", ids, args -> null, args -> saved.add(null));
        // An id with no stored row also skips the callback, so saved still holds only the first
        // history.
        DynamicObjectUtils.saveHistory("bos_user", Collections.singletonList(-5L), args -> null, args -> saved.add(null));
        assertEquals(1, saved.size());
    }
}
