/*
 * Checks that the root org id cache keeps a separate value for each account id in the request
 * context, and that a blank account id makes both put and get throw. It also checks that
 * OrgUnitServiceHelper.getRootOrgId prefers the cached value but queries directly when the account
 * id is blank.
 */
package kd.bos.base.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.OrgTestData;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

class BaseOrgCacheTest {

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
    }

    @Test
    void rootOrgIsKeptPerAccount() {
        BaseOrgCache.putRootOrg(11L);
        // The value put under a1 is not visible from a2, and switching back to a1 returns it as
        // the string "11".
        RequestContext.get().setAccountId("a2");
        assertNull(BaseOrgCache.getRootOrg());
        BaseOrgCache.putRootOrg(22L);
        RequestContext.get().setAccountId("a1");
        assertEquals("11", BaseOrgCache.getRootOrg());
        // Clearing affects only the current account a1, so a2 still returns "22".
        BaseOrgCache.clearRootOrg();
        assertNull(BaseOrgCache.getRootOrg());
        RequestContext.get().setAccountId("a2");
        assertEquals("22", BaseOrgCache.getRootOrg());

        RequestContext.get().setAccountId("");
        // A blank account id is rejected with the message that the current data center is empty.
        RuntimeException e = assertThrows(RuntimeException.class, () -> BaseOrgCache.putRootOrg(1L));
        assertEquals("当前数据中心为空。", e.getMessage());
        assertThrows(RuntimeException.class, BaseOrgCache::getRootOrg);
    }

    @Test
    void rootOrgIdIsFoundAndCached() {
        // With no orgs saved, the lookup yields 0.
        assertEquals(0L, OrgUnitServiceHelper.getRootOrgId());
        Map<String, DynamicObject> orgs = OrgTestData.tree();
        long root = OrgTestData.id(orgs, "R");
        assertEquals(root, OrgUnitServiceHelper.getRootOrgId());
        // After the lookup, the found root id has been put into the cache as a string.
        assertEquals(String.valueOf(root), BaseOrgCache.getRootOrg());
        // 缓存中的值优先
        BaseOrgCache.putRootOrg(OrgTestData.id(orgs, "A"));
        assertEquals(OrgTestData.id(orgs, "A"), OrgUnitServiceHelper.getRootOrgId());
        // 数据中心为空时不用缓存，直接查询
        RequestContext.get().setAccountId("");
        assertEquals(root, OrgUnitServiceHelper.getRootOrgId());
    }
}
