package kd.bos.org.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.OrgTestData;

class OrgViewUtilsTest {

    private Map<String, DynamicObject> orgs;

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
        orgs = OrgTestData.tree();
    }

    private long id(String number) {
        return OrgTestData.id(orgs, number);
    }

    private static Set<Long> set(List<Long> ids) {
        return new HashSet<>(ids);
    }

    @Test
    void subOrgIdsInAView() {
        List<Long> root = Collections.singletonList(id("R"));
        assertEquals(set(Arrays.asList(id("A"), id("B"))), set(OrgViewUtils.getSubOrgId("01", root, false, false, null)));
        assertEquals(set(Arrays.asList(id("R"), id("A"), id("B"), id("A1"))),
                set(OrgViewUtils.getSubOrgId("01", root, true, true, null)));
        assertEquals(set(Arrays.asList(id("A"), id("A1"))), set(OrgViewUtils.getSubOrgId("15", root, false, true, null)));
    }
}
