/*
 * Runs the org change operations bizfreeze, bizunfreeze and resetroot through
 * OperationServiceHelper on bos_org. After each run the tests check the structure freeze flags,
 * the change record and its detail rows, the event parameters, the handover rows, inbox messages
 * and permission cache clearing. Helpers create orgs with views and a business function, add
 * handover rows, and encode per-org parameters into the option. The operation writes
 * orgChangeRecordId and becEventOperationParams back into that same option, so every later read
 * must use the option object passed to that run.
 */
package kd.bos.org.opplugin.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.org.OrgTestData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 组织变更操作（职能封存、职能解封、重置根组织）经平台操作服务执行
 */
class OrgChangeOpPluginTest {

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
    }

    private static long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    /**
     * Saves the org on the given views through OrgTestData, then sets orgbizfunction and saves
     * again; the first element that save returns is what the callers use for ids.
     */
    private static DynamicObject org(String number, long bizId, long... viewIds) {
        DynamicObject org = OrgTestData.saveOrg(number, "组织" + number, null, viewIds);
        org.set("orgbizfunction", bizId);
        return SaveServiceHelper.save(new DynamicObject[] {org})[0];
    }

    /**
     * A bos_org_handover row links an org and a business function id to the org that takes over;
     * the first test shows bizfreeze removing the row it used.
     */
    private static void handover(long orgId, long bizId, long handoverOrgId) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_org_handover");
        obj.set("org", orgId);
        obj.set("biz", bizId);
        obj.set("handoverorg", handoverOrgId);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /** 操作参数 orgChangeOperationParam：组织ID, 业务职能编码, 移交组织ID, ... */
    private static OperateOption option(Object... param) {
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (int i = 0; i < param.length; i += 3) {
            map.computeIfAbsent(param[i].toString(), k -> new HashMap<>()).put((String) param[i + 1], param[i + 2]);
        }
        OperateOption option = OperateOption.create();
        if (param.length > 0) {
            option.setVariableValue("orgChangeOperationParam", SerializationUtils.toJsonString(map));
        }
        return option;
    }

    /**
     * Reloads the orgs by primary key using the first org's type, so the operation sees the stored
     * state, including structure rows saved after the objects were built. At least one org is
     * required.
     */
    private static OperationResult run(String opKey, OperateOption option, DynamicObject... orgs) {
        DynamicObject[] loaded = BusinessDataServiceHelper.load(
            Arrays.stream(orgs).map(DynamicObject::getPkValue).toArray(), orgs[0].getDynamicObjectType());
        return OperationServiceHelper.executeOperate(opKey, "bos_org", loaded, option);
    }

    /**
     * The operation stores the change record id in the option as a string, which is parsed back
     * here.
     */
    private static DynamicObject record(OperateOption option) {
        return BusinessDataServiceHelper.loadSingle(Long.parseLong(option.getVariableValue("orgChangeRecordId")),
            "bos_org_changerecord");
    }

    /**
     * Keys the detail rows by org id; toMap throws if two rows share an org, so every use also
     * asserts one row per org.
     */
    private static Map<Long, DynamicObject> rows(DynamicObject record) {
        return record.getDynamicObjectCollection("entryentity").stream()
            .collect(Collectors.toMap(r -> r.getLong("org_id"), r -> r));
    }

    /**
     * Assumes a structure row exists for the org and view pair.
     */
    private static boolean frozen(long orgId, long viewId) {
        return QueryServiceHelper.queryOne("bos_org_structure", "isfreeze",
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("view", "=", viewId)}).getBoolean("isfreeze");
    }

    /**
     * Groups all error and validation messages by primary key; several messages for one org are
     * concatenated without a separator.
     */
    private static Map<Object, String> errors(OperationResult result) {
        Map<Object, String> errors = new HashMap<>();
        result.getAllErrorOrValidateInfo().forEach(i -> errors.merge(i.getPkValue(), i.getMessage(), String::concat));
        return errors;
    }

    /**
     * Walks nested maps one key at a time; every intermediate value must be a Map, and null comes
     * back only when the last key is missing.
     */
    private static Object path(Object map, String... keys) {
        for (String key : keys) {
            map = ((Map<?, ?>) map).get(key);
        }
        return map;
    }

    @Test
    void bizFreezeFreezesViewsWritesRecordAndNotifies() {
        // a has views 1-3 with handovers for functions 2 and 3, b has only view 1, and c has views
        // 1-2. The parameters ask for function 02 on a with c as handover, 02 on b, and 99 on c.
        // Only a succeeds: b lacks the function and c names an unknown one.
        DynamicObject a = org("A", 0L, 1L, 2L, 3L);
        DynamicObject b = org("B", 0L, 1L);
        DynamicObject c = org("C", 0L, 1L, 2L);
        handover(id(a), 2L, id(c));
        handover(id(a), 3L, id(c));
        handover(id(c), 2L, id(a));
        OperateOption option = option(id(a), "02", id(c), id(b), "02", 0L, id(c), "99", 0L);

        OperationResult result = run("bizfreeze", option, a, b, c);

        assertEquals(List.of(id(a)), result.getSuccessPkIds());
        Map<Object, String> errors = errors(result);
        assertTrue(errors.get(id(c)).startsWith("编码为“99”的业务职能不存在"), errors.get(id(c)));
        assertEquals("组织没有“采购组织”职能，不能执行变更。", errors.get(id(b)));
        // a's view 2 is frozen while its view 3 stays open, and c, which failed, keeps view 2
        // open.
        assertTrue(frozen(id(a), 2L));
        assertFalse(frozen(id(a), 3L));
        assertFalse(frozen(id(c), 2L));

        DynamicObject record = record(option);
        assertEquals("bizfreeze", record.getString("changetype"));
        // Three orgs go in, but the record counts a total of 2 with 1 success and 1 failure.
        // Detail rows exist for a (D) and b (F), and b's row repeats the message from the
        // operation result.
        assertEquals(List.of("C", 2, 1, 1), List.of(record.getString("executionstatus"), record.getInt("totalcount"),
            record.getInt("successcount"), record.getInt("failcount")));
        Map<Long, DynamicObject> rows = rows(record);
        assertEquals("D", rows.get(id(a)).getString("detailstatus"));
        assertEquals(id(c), rows.get(id(a)).getLong("handoverorg_id"));
        assertEquals("F", rows.get(id(b)).getString("detailstatus"));
        assertEquals(errors.get(id(b)), rows.get(id(b)).getString("detailresult"));

        // The event parameters are JSON holding the record id and, under update, the org id,
        // structure and bizfreeze, per-view old and new isfreeze values plus the new handover org.
        Map<?, ?> bec = SerializationUtils.fromJsonString(option.getVariableValue("becEventOperationParams"), Map.class);
        assertEquals(record.getPkValue(), ((Number) bec.get("orgChangeRecordId")).longValue());
        Map<?, ?> views = (Map<?, ?>) path(bec, "update", String.valueOf(id(a)), "structure", "bizfreeze");
        assertEquals(Map.of("oldValue", false, "newValue", true), path(views, "2", "isfreeze"));
        assertEquals(id(c), ((Number) path(views, "2", "handoverOrgId", "newValue")).longValue());

        // The handover row for a's function 2 is consumed; a/3 and c/2 remain. The list comparison
        // assumes the query returns the rows in insertion order.
        assertEquals(List.of(id(a) + "/3", id(c) + "/2"), QueryServiceHelper.query("bos_org_handover", "org,biz", null)
            .stream().map(o -> o.getLong("org") + "/" + o.getLong("biz")).collect(Collectors.toList()));

        // One message to user 100, tagged with the operation name and pointing at the record,
        // whose content carries the counts; the permission cache is cleared once.
        List<MessageInfo> inbox = MessageCenterServiceHelper.getInbox(100L);
        assertEquals(1, inbox.size());
        assertEquals("职能封存", inbox.get(0).getMessageTag().getLocaleValue());
        assertEquals(record.getPkValue(), inbox.get(0).getBizDataId());
        assertTrue(inbox.get(0).getMessageContent().getLocaleValue().contains("总数：2；成功数量：1；失败数量：1"));
        assertEquals(1, PermissionServiceHelper.getClearAllCacheCount());
    }

    @Test
    void bizUnfreezeRecordReusedAndResetRoot() {
        // a carries business function 2 on the org itself, while b has none; the freeze run sets
        // orgChangeSendMessageParam to false, which is why the inbox stays empty.
        DynamicObject a = org("A", 2L, 1L, 2L);
        DynamicObject b = org("B", 0L, 1L);
        OperateOption freeze = option(id(a), "02", 0L);
        freeze.setVariableValue("orgChangeSendMessageParam", "false");
        run("bizfreeze", freeze, a);
        assertTrue(frozen(id(a), 2L));
        assertTrue(MessageCenterServiceHelper.getInbox().isEmpty());

        // 无参数时取组织的业务职能；没有业务职能的组织报错，没有明细行
        OperateOption unfreeze = option();
        // With no parameters the operation falls back to each org's business function, so a is
        // unfrozen and b fails on its empty function.
        OperationResult result = run("bizunfreeze", unfreeze, a, b);
        assertEquals(List.of(id(a)), result.getSuccessPkIds());
        assertEquals("组织的“业务职能”不能为空，请设置后再执行变更。", errors(result).get(id(b)));
        assertFalse(frozen(id(a), 2L));
        DynamicObject record = record(unfreeze);
        assertEquals("bizunfreeze", record.getString("changetype"));
        assertEquals("D", rows(record).get(id(a)).getString("detailstatus"));
        assertEquals(1, MessageCenterServiceHelper.getInbox().size());

        // 沿用选项中的变更记录：失败行在再次执行成功后更新，不新增行
        OperateOption again = option(id(b), "02", 0L);
        // The first run fails because b has no view 2. The org is reloaded, given view 2 and
        // saved, and the same option, still holding the record id, is run again. The record then
        // shows total 1 and success 1: b's F row was updated in place, not duplicated.
        run("bizfreeze", again, b);
        assertEquals("F", rows(record(again)).get(id(b)).getString("detailstatus"));
        b = BusinessDataServiceHelper.loadSingle(b.getPkValue(), "bos_org");
        b.getDynamicObjectCollection("structure").addNew().set("view", 2L);
        SaveServiceHelper.save(new DynamicObject[] {b});
        run("bizfreeze", again, b);
        record = record(again);
        assertEquals(List.of(1, 1), List.of(record.getInt("totalcount"), record.getInt("successcount")));
        assertTrue(frozen(id(b), 2L));

        // 重置根组织：只记录，不改组织结构
        OperateOption reset = option();
        // resetroot only writes a D detail row and a message; a's view 2 stays unfrozen from the
        // earlier unfreeze.
        assertTrue(run("resetroot", reset, a).isSuccess());
        record = record(reset);
        assertEquals("resetroot", record.getString("changetype"));
        assertEquals("D", rows(record).get(id(a)).getString("detailstatus"));
        assertFalse(frozen(id(a), 2L));
        List<MessageInfo> inbox = MessageCenterServiceHelper.getInbox(100L);
        assertEquals("重置根组织", inbox.get(inbox.size() - 1).getMessageTag().getLocaleValue());
    }
}
