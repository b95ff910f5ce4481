/*
 * Works out the org ids a list or F7 picker is limited to, and the function and view scheme it
 * opens with. addOrgFilter fills a set from custom parameters: range, rootId, leaves only, a
 * structure filter, org relations, permissions and the show-disabled flag. It intersects whatever
 * applies and returns false when nothing applies, while addOrgFilterFromCache keeps the fixed part
 * in the page cache. setUp stores the shared tree: R with A and B under it and A1 under A, where
 * view 15 holds R, A and A1.
 */
package kd.bos.org.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.org.OrgTestData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织列表与F7的组织过滤、组织视图初始化
 */
class OrgBillListCommonTest {

    /**
     * Every permission stub below is set for this user id.
     */
    private static final long USER = 100L;
    private static final String PERM_ITEM = "47150e89000000ac";

    private Map<String, DynamicObject> orgs;

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
        orgs = OrgTestData.tree();
    }

    private long id(String number) {
        return OrgTestData.id(orgs, number);
    }

    private Set<Long> ids(String... numbers) {
        Set<Long> set = new HashSet<>();
        for (String number : numbers) {
            set.add(id(number));
        }
        return set;
    }

    /** 按参数计算组织集合（无视图，包含封存），返回null表示没有添加过滤 */
    private Set<Long> filter(String view, Object... keyValues) {
        // A null return stands for no filter, which keeps it apart from a filter that admits
        // nothing: filter("01") gives null, while leaves-only over range A gives an empty set.
        Set<Long> set = new HashSet<>();
        return OrgBillListCommon.addOrgFilter(set, map(keyValues), view) ? set : null;
    }

    private void relation(String from, String fromType, String to, String toType) {
        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("bos_org_orgrelation");
        // A relation row carries the from and to orgs together with the function type on each
        // side.
        rel.set("fromorg", id(from));
        rel.set("fromtype", fromType);
        rel.set("toorg", id(to));
        rel.set("totype", toType);
        SaveServiceHelper.save(new DynamicObject[] {rel});
    }

    private void freeze(String number) {
        DynamicObject org = orgs.get(number);
        // Freezing marks the org's admin-view row and saves it.
        OrgTestData.row(org, OrgTestData.VIEW_ADMIN).set("isfreeze", true);
        SaveServiceHelper.save(new DynamicObject[] {org});
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        // Arguments alternate key and value; an odd count fails on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    @Test
    void listFilterFromPageCacheIsComputedOnceAndCleared() {
        ListView list = new ListView();
        // rootId A limits the list to A's subtree, which is A and A1.
        list.getFormShowParameter().setCustomParam("rootId", String.valueOf(id("A")));
        IPageCache cache = list.getPageCache();
        Set<Long> set = new HashSet<>();
        // The flag before last includes frozen orgs and is true here.
        assertTrue(OrgBillListCommon.addOrgFilterFromCache(set, list, cache, "01", null, true, false));
        assertEquals(ids("A", "A1"), set);

        // 固定部分已缓存：参数改变后仍用缓存的结果，动态部分（封存）每次都重新计算
        list.getFormShowParameter().setCustomParam("rootId", String.valueOf(id("R")));
        freeze("A1");
        set = new HashSet<>();
        // The cached result for root A is reused despite the new rootId, and with frozen orgs
        // excluded A1 drops out.
        assertTrue(OrgBillListCommon.addOrgFilterFromCache(set, list, cache, "01", null, false, false));
        assertEquals(ids("A"), set);

        // Clearing the cache for view 01 makes the next call read rootId R afresh.
        OrgBillListCommon.clearFilterCache(cache, "01");
        set = new HashSet<>();
        assertTrue(OrgBillListCommon.addOrgFilterFromCache(set, list, cache, "01", null, true, false));
        assertEquals(ids("R", "A", "B", "A1"), set);

        // 没有固定过滤时缓存空串，不添加过滤
        ListView plain = new ListView();
        set = new HashSet<>();
        assertFalse(OrgBillListCommon.addOrgFilterFromCache(set, plain, plain.getPageCache(), "15", null, true, false));
        // The empty string is cached under the view number followed by CACHE_COMMON_FIXED_FILTERS.
        assertEquals("", plain.getPageCache().get("15" + OrgBillListCommon.CACHE_COMMON_FIXED_FILTERS));
        assertTrue(set.isEmpty());
    }

    @Test
    void customParamsAloneAndTogether() {
        List<Long> rangeAB = Arrays.asList(id("A"), id("B"));
        // Without parameters no filter is added.
        assertNull(filter("01"));
        // In view 15 the range A, B keeps only A, since B is not in that view.
        assertEquals(ids("A"), filter("15", "range", rangeAB));
        // The leaves of view 01 are B and A1.
        assertEquals(ids("B", "A1"), filter("01", "isOnlyDisplayOrgLeaves", "true"));
        assertEquals(ids("R", "A", "B", "A1"), filter("01", "rootId", id("R")));
        // The serialised QFilter on level 2 picks R's direct children.
        assertEquals(ids("A", "B"), filter("01", "structureFilter", new QFilter("level", "=", 2).toSerializedString()));
        assertNull(filter("15", "isDefaultViewSchemeNumber", "true"));
        // Turning the default view scheme off limits the set to the members of view 15.
        assertEquals(ids("R", "A", "A1"), filter("15", "isDefaultViewSchemeNumber", "false"));
        // 只显示叶子：非叶子根不加入，叶子根加入
        assertEquals(ids("A1"), filter("01", "rootId", id("A"), "isOnlyDisplayOrgLeaves", true));
        assertEquals(ids("A1"), filter("01", "rootId", id("A1"), "isOnlyDisplayOrgLeaves", true));
        assertEquals(ids("B"), filter("01", "rootId", id("R"), "range", rangeAB, "isOnlyDisplayOrgLeaves", true));
        // 条件组合后没有组织：添加了过滤且集合为空
        assertEquals(new HashSet<>(), filter("01", "range", Arrays.asList(id("A")), "isOnlyDisplayOrgLeaves", true));
        // A structure filter that is not a serialised QFilter is rejected with KDBizException.
        assertThrows(KDBizException.class, () -> filter("01", "structureFilter", "not serialized"));
    }

    @Test
    void rootNodeGivesTheLongNumberOfTheSubTree() {
        TreeNode node = new TreeNode(null, String.valueOf(id("A")), "华东");
        node.setLongNumber("R!A");
        Set<Long> set = new HashSet<>();
        // The node's long number R!A selects A and everything below it.
        assertTrue(OrgBillListCommon.addOrgFilter(set, new FormView(), map("rootId", String.valueOf(id("A"))), "01",
            node, true, false));
        assertEquals(ids("A", "A1"), set);
    }

    @Test
    void orgRelationInBothDirections() {
        // The relations saved are R to A and R to A1 with types 15, R to B with types 10, and B to
        // R from 01 to 15.
        relation("R", "15", "A", "15");
        relation("R", "15", "A1", "15");
        relation("R", "10", "B", "10");
        relation("B", "01", "R", "15");
        // 被其授权的组织，本组织有受托职能时加入本组织
        assertEquals(ids("R", "A", "A1"), filter("01", "orgRelation",
            map("orgpkid", id("R"), "directtype", "toorg", "fromtype", "15", "totype", "15")));
        // Only the R to B row has types 10, and R itself is left out of the result.
        assertEquals(ids("B"), filter("01", "orgRelation",
            map("orgpkid", id("R"), "directtype", "toorg", "fromtype", "10", "totype", "10")));
        // 向其授权的组织：委托职能为01时不加本组织，为空时加入
        assertEquals(ids("B"), filter("01", "orgRelation",
            map("orgpkid", id("R"), "directtype", "fromorg", "fromtype", "01", "totype", "15")));
        assertEquals(ids("R", "B"), filter("01", "orgRelation",
            map("orgpkid", id("R"), "directtype", "fromorg", "fromtype", "", "totype", "15")));
        // 与自定义参数取交集；没有关系时不过滤
        assertEquals(ids("A"), filter("01", "range", Arrays.asList(id("A"), id("B")), "orgRelation",
            map("orgpkid", id("R"), "directtype", "toorg", "fromtype", "15", "totype", "15")));
        assertNull(filter("01", "orgRelation", map("orgpkid", id("A1"), "directtype", "toorg", "fromtype", "15",
            "totype", "15")));
    }

    @Test
    void permissionOrgs() {
        // A and A1 are the orgs user 100 administers in view 01, and with the last argument false
        // the list is used as given.
        PermissionServiceHelper.setAdminChargeOrgs(USER, "01", Arrays.asList(id("A"), id("A1")), false);
        assertEquals(ids("A", "A1"), filter("01", "isOrgBaseAdmin", "true"));
        // Intersected with the range A, B, only A remains.
        assertEquals(ids("A"), filter("01", "isOrgBaseAdmin", true, "range", Arrays.asList(id("A"), id("B"))));
        // No administered orgs are set for view 15, and no filter is added.
        assertNull(filter("15", "isOrgBaseAdmin", true));
        PermissionServiceHelper.setAdminChargeOrgs(USER, "01", Arrays.asList(id("A")), true);
        // With the last argument true, the administered list no longer filters.
        assertNull(filter("01", "isOrgBaseAdmin", true));

        // 无视图时取用户有权限的组织，全部组织权限时不过滤
        PermissionServiceHelper.setUserPermOrgs(USER, Arrays.asList(id("B")));
        // Only B is granted, so only B remains.
        assertEquals(ids("B"), filter("01", "isAddUserPermOrgFilter", true));

        // 列表按视图实体、F7按父列表的单据取权限项授权的组织
        PermissionServiceHelper.setPermItemOrgs(USER, "bos", "bos_org", PERM_ITEM, Arrays.asList(id("R")));
        PermissionServiceHelper.setPermItemOrgs(USER, "bos", "bos_user", PERM_ITEM, Arrays.asList(id("A1")));
        Map<String, Object> params = map("isAddUserPermOrgFilter", "true");
        FormView list = new FormView(new FormShowParameter("bos_org"));
        // A list takes the permission item grants of its own form, bos_org, which gives R.
        assertEquals(Arrays.asList(id("R")), OrgBillListCommon.getPermOrgs(list, "01", params, false));
        ListShowParameter parentParam = new ListShowParameter();
        parentParam.setBillFormId("bos_user");
        ListView parent = new ListView(parentParam, null);
        FormShowParameter f7Param = new FormShowParameter("bos_org");
        f7Param.setParentPageId(parent.getPageId());
        // An F7 with the last argument true takes the grants for its parent list's bill form,
        // bos_user, which gives A1.
        assertEquals(Arrays.asList(id("A1")), OrgBillListCommon.getPermOrgs(new FormView(f7Param), "01", params, true));

        PermissionServiceHelper.setAllOrgPerm(USER, true);
        // With permission on all orgs there is nothing to filter, both here and in addOrgFilter.
        assertNull(OrgBillListCommon.getPermOrgs(list, "01", params, false));
        assertNull(filter("01", "isAddUserPermOrgFilter", true));
    }

    @Test
    void hideDisabledDropsFrozenOrgsOfAdminView() {
        freeze("B");
        // Hiding disabled orgs drops the frozen B, and the string false works like the boolean.
        assertEquals(ids("R", "A", "A1"), filter("01", "isshowdisabled", false));
        assertEquals(ids("R", "A", "A1"), filter("01", "isshowdisabled", "false"));
        assertEquals(ids("A"), filter("01", "isshowdisabled", false, "range", Arrays.asList(id("A"), id("B"))));
        // Showing disabled orgs, or using a view other than 01, adds no filter.
        assertNull(filter("01", "isshowdisabled", true));
        assertNull(filter("15", "isshowdisabled", false));
        freeze("R");
        freeze("A");
        freeze("A1");
        // With every org in view 01 frozen, the filter remains but admits nothing.
        assertEquals(new HashSet<>(), filter("01", "isshowdisabled", false));
    }

    @Test
    void initializeOrgViewResolvesFunctionAndScheme() {
        FormShowParameter param = new FormShowParameter();
        // A view scheme given alone sets the function to the same number and locks it.
        param.setCustomParam("orgViewSchemeNumber", "15");
        OrgBillListCommon.initializeOrgView(param, "01");
        assertEquals("15", param.getCustomParam("orgFuncId"));
        assertEquals("15", param.getCustomParam("orgViewSchemeNumber"));
        assertEquals(Boolean.TRUE, param.getCustomParam("islockfunc"));

        // 都没有传：取初始职能或默认职能的默认视图，不锁定，除非页面要求锁定
        param = new FormShowParameter();
        // An initial function 16 opens its scheme 16 unlocked.
        param.setCustomParam("initOrgFuncId", "16");
        assertEquals(map("orgFuncId", "16", "orgViewSchemeNumber", "16"),
            new HashMap<>(OrgBillListCommon.getInitializeOrgView(param, "01")));
        assertEquals(Boolean.FALSE, param.getCustomParam("islockfunc"));
        param = new FormShowParameter();
        // The string true for islockfunc becomes Boolean TRUE, and with nothing else given the
        // default function 01 opens scheme 01.
        param.setCustomParam("islockfunc", "true");
        assertEquals("01", OrgBillListCommon.getInitializeOrgView(param, "01").get("orgViewSchemeNumber"));
        assertEquals(Boolean.TRUE, param.getCustomParam("islockfunc"));

        // A null parameter gives an empty map.
        assertTrue(OrgBillListCommon.getInitializeOrgView(null, "01").isEmpty());
        FormShowParameter unknown = new FormShowParameter();
        unknown.setCustomParam("orgViewSchemeNumber", "99");
        // An unknown scheme number is rejected, and the message mentions the function type.
        KDBizException e = assertThrows(KDBizException.class, () -> OrgBillListCommon.getInitializeOrgView(unknown, "01"));
        assertTrue(e.getMessage().contains("职能类型"), e.getMessage());

        // isIncludeFreeze follows isshowdisabled in the model and is false when that key is
        // absent.
        assertTrue(OrgBillListCommon.isIncludeFreeze(new DataModel(map("isshowdisabled", true))));
        assertFalse(OrgBillListCommon.isIncludeFreeze(new DataModel()));
    }
}
