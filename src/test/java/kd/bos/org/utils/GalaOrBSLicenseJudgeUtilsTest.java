package kd.bos.org.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.org.OrgTestData;

class GalaOrBSLicenseJudgeUtilsTest {

    @Test
    void licenceModeIsNotGalaxy() {
        OrgTestData.reset();
        // 许可服务替身不授予单组织管理模式
        assertFalse(GalaOrBSLicenseJudgeUtils.isGalaxyLicense());
    }
}
