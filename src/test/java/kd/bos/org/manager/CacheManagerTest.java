/*
 * Checks that removing caches by entity name and by primary keys does not throw, including blank,
 * null and unknown names and a null key array. It also checks that the license check reports no
 * galaxy license after the shared test data is reset.
 */
package kd.bos.org.manager;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.org.OrgTestData;
import kd.bos.org.utils.GalaOrBSLicenseJudgeUtils;

class CacheManagerTest {

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
    }

    @Test
    void removeCacheAndLicenceMode() {
        assertDoesNotThrow(() -> CacheManager.removeCache("bos_org"));
        assertDoesNotThrow(() -> CacheManager.removeCacheByPrimaryKey("bos_org_structure", 1L, 2L));
        // 空标识直接返回，不去取元数据
        assertDoesNotThrow(() -> CacheManager.removeCache(" "));
        // A null entity name, and an unknown entity with a null key array, must both return
        // without an exception.
        assertDoesNotThrow(() -> CacheManager.removeCacheByPrimaryKey(null, 1L));
        assertDoesNotThrow(() -> CacheManager.removeCacheByPrimaryKey("no_such", (Object[]) null));
        // 许可服务替身不授予单组织管理模式
        assertFalse(GalaOrBSLicenseJudgeUtils.isGalaxyLicense());
    }
}
