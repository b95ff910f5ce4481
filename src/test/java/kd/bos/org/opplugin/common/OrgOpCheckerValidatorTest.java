/*
 * Covers org checkers registered in bos_org_checkerregister, first end to end through the
 * bizfreeze operation and then through OrgCheckerUtils.execute and mergeResult directly.
 * CheckerService serves as both factory and service. Each of its methods logs the call with its
 * arguments into the static CALLS list, and the methods refuse only refuseOrgId. setUp resets the
 * store and clears CALLS, and register writes a registration naming this class, so each test sees
 * only its own calls.
 */
package kd.bos.org.opplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.org.OrgTestData;
import kd.bos.org.utils.OrgCheckerUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务注册的组织校验器：经 bos_org_checkerregister 注册、DispatchService 调用
 */
class OrgOpCheckerValidatorTest {

    /** 测试的业务服务（也是其服务工厂）：记录收到的参数，对 refuseOrgId 返回错误 */
    public static class CheckerService {
        /**
         * Hands back this class whatever name is asked for, so the methods below are what the
         * registrations end up calling.
         */
        public static Object getService(String serviceName) {
            return CheckerService.class;
        }

        /**
         * Each entry holds the method name followed by the arguments received; the list is static,
         * so calls on any instance land in this one list.
         */
        static final List<List<Object>> CALLS = new ArrayList<>();
        static long refuseOrgId;

        public Map<Long, Map<Long, Set<String>>> validate(Long viewId, List<Long> orgIds, Map<String, Object> params) {
            // orgIds is copied so the entry keeps the ids as they were at the call; the operation
            // parameter is read with an upper-case key although the option was set in camel case.
            CALLS.add(Arrays.asList("validate", viewId, new ArrayList<>(orgIds), params.get("ORGCHANGEOPERATIONPARAM")));
            Map<Long, Map<Long, Set<String>>> result = new HashMap<>();
            if (orgIds.contains(refuseOrgId)) {
                // Only the refused org gets an entry, mapping org to view to messages; an empty
                // map means every org passed.
                result.put(refuseOrgId, Map.of(viewId, new LinkedHashSet<>(List.of("有订单"))));
            }
            return result;
        }

        public String batchCheckBizClear(Long orgId, List<String> viewNumbers) {
            CALLS.add(Arrays.asList("batchCheckBizClear", orgId, viewNumbers));
            // A non-null string refuses the org; null lets it pass.
            return orgId == refuseOrgId ? "存在库存" : null;
        }

        public String checkBizClear(Long orgId) {
            CALLS.add(Arrays.asList("checkBizClear", orgId));
            // Never refuses, so its calls show up in CALLS but never in the results.
            return null;
        }
    }

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
        CheckerService.CALLS.clear();
    }

    /**
     * View 0 registers the checker for every view, a real view id limits it to that view, and
     * enable false keeps it from running, as the second test shows.
     */
    private static void register(String operation, long viewId, String method, boolean enable) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_org_checkerregister");
        obj.set("operation", operation);
        obj.set("view", viewId);
        obj.set("app", 1L);
        obj.set("servicefactory", CheckerService.class.getName());
        obj.set("servicename", "checker");
        obj.set("method", method);
        obj.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    @Test
    void registeredCheckerStopsOrgInBizFreeze() {
        DynamicObject a = OrgTestData.saveOrg("A", "甲", null, 1L, 2L);
        DynamicObject b = OrgTestData.saveOrg("B", "乙", null, 1L, 2L);
        long aId = (Long) a.getPkValue();
        long bId = (Long) b.getPkValue();
        // A is refused, so only B should go through.
        CheckerService.refuseOrgId = aId;
        register("bizfreeze", 0L, "validate", true);

        // Both orgs list view number 02 in the change parameter, and the checker is then called
        // with view id 2.
        String param = SerializationUtils.toJsonString(
            Map.of(String.valueOf(aId), Map.of("02", 0L), String.valueOf(bId), Map.of("02", 0L)));
        OperateOption option = OperateOption.create();
        option.setVariableValue("orgChangeOperationParam", param);
        DynamicObject[] orgs = BusinessDataServiceHelper.load(new Object[] {aId, bId}, a.getDynamicObjectType());
        OperationResult result = OperationServiceHelper.executeOperate("bizfreeze", "bos_org", orgs, option);

        // 每个组织单独调用，参数为：变更的视图、组织、操作参数（不区分大小写）
        assertEquals(List.of(Arrays.asList("validate", 2L, List.of(aId), param),
            Arrays.asList("validate", 2L, List.of(bId), param)), CheckerService.CALLS);
        // Only B succeeds because the checker refused A.
        assertEquals(List.of(bId), result.getSuccessPkIds());
        assertEquals(List.of(aId + " 有订单"), result.getAllErrorOrValidateInfo().stream()
            .map(i -> i.getPkValue() + " " + i.getMessage()).collect(Collectors.toList()));
        // The operation writes the id of its change record back into the option as
        // orgChangeRecordId; A's entry there has status F with the checker's message, and B's
        // entry has status D and no result.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(
            Long.parseLong(option.getVariableValue("orgChangeRecordId")), "bos_org_changerecord");
        assertEquals(Set.of(aId + "F有订单", bId + "Dnull"), record.getDynamicObjectCollection("entryentity").stream()
            .map(r -> r.getLong("org_id") + r.getString("detailstatus") + r.getString("detailresult"))
            .collect(Collectors.toSet()));
    }

    @Test
    void executeSelectsCheckersAndMergesResults() {
        // Org 7 is refused. Of the four registrations below, the view-2 one is disabled and the
        // last belongs to bizunfreeze, so only the first two can run.
        CheckerService.refuseOrgId = 7L;
        register("bizfreeze", 3L, "batchCheckBizClear", true);
        register("bizfreeze", 0L, "checkBizClear", true);
        register("bizfreeze", 2L, "checkBizClear", false);
        register("bizunfreeze", 0L, "validate", true);

        Map<Long, Map<Long, Set<String>>> result =
            OrgCheckerUtils.execute("bizfreeze", List.of(7L, 8L), List.of(2L, 3L), null);

        // 指定视图的校验器只收到该视图的编码；停用的和其他操作的校验器不调用
        assertEquals(4, CheckerService.CALLS.size());
        assertEquals(Set.of(List.of("batchCheckBizClear", 7L, List.of("03")), List.of("batchCheckBizClear", 8L,
            List.of("03")), List.of("checkBizClear", 7L), List.of("checkBizClear", 8L)), Set.copyOf(CheckerService.CALLS));
        // Only batchCheckBizClear refuses, for org 7 under view 3; checkBizClear returns null for
        // both orgs and adds nothing.
        assertEquals(Map.of(7L, Map.of(3L, Set.of("存在库存"))), result);

        // 按组织、视图合并，每条信息交给处理器
        Map<Long, Map<Long, Set<String>>> merged = new HashMap<>();
        // merged already holds one message for org 7 under view 3 before the merge.
        merged.put(7L, new HashMap<>(Map.of(3L, new LinkedHashSet<>(List.of("已有")))));
        List<Object> handled = new ArrayList<>();
        // The handler is called only for messages taken from result, and it receives the message
        // as its first parameter.
        OrgCheckerUtils.mergeResult(merged, result, params -> handled.add(params[0]));
        // An empty message set adds nothing, so org 8 never appears in merged.
        OrgCheckerUtils.mergeResult(merged, Map.of(8L, Map.of(2L, Collections.emptySet())));
        // Both messages end up in the one set for org 7 and view 3.
        assertEquals(Map.of(7L, Map.of(3L, Set.of("已有", "存在库存"))), merged);
        assertEquals(List.of("存在库存"), handled);
    }

    @Test
    void failingCheckerRefusesTheOrgs() {
        // CheckerService has no method by this name, so calling the checker fails.
        register("bizfreeze", 0L, "noSuchMethod", true);
        Map<Long, Map<Long, Set<String>>> result = OrgCheckerUtils.execute("bizfreeze", List.of(7L, 8L), List.of(2L), null);
        // The failure refuses every org passed in, each under the requested view 2, with a message
        // starting with the prefix checked below.
        assertEquals(Set.of(7L, 8L), result.keySet());
        assertTrue(result.get(8L).get(2L).iterator().next().startsWith("执行组织业务校验器"));
    }
}
