/*
 * Checks OrgTreeOrder, which turns a flat list of id and parentId maps into a nested tree keyed by
 * id, even when children come before their parents. getIds keeps the input order. The static find,
 * findChildrenId and findChildren helpers search one subtree, either one level deep or
 * recursively. A blank id or a missing parentId key makes order() throw KDBizException with a
 * fixed message.
 */
package kd.bos.org.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.org.OrgTestData;

/**
 * 组织树按上下级排序
 */
class OrgTreeOrderTest {

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
    }

    /**
     * Builds an org row with only the two keys that OrgTreeOrder reads, in insertion order.
     */
    private static Map<String, Object> org(Object id, Object parentId) {
        Map<String, Object> org = new LinkedHashMap<>();
        org.put("id", id);
        org.put("parentId", parentId);
        return org;
    }

    @Test
    @SuppressWarnings("unchecked")
    void orderBuildsTheNestedTree() {
        // 下级先于上级出现
        List<Map<String, Object>> orgs = new ArrayList<>(Arrays.asList(org(3L, 2L), org(2L, 1L), org(1L, 0L),
                org(4L, 1L), org(5L, "")));
        // Parent 0 and parent "" both make a root, so the top level holds 1 and 5 in input order,
        // while 3 ends up under 2 and 2 under 1.
        OrgTreeOrder order = new OrgTreeOrder(orgs);
        Map<Object, Map<String, Object>> tree = order.order();
        assertEquals(Arrays.asList(1L, 5L), new ArrayList<>(tree.keySet()));
        // getIds is filled in input order (3, 2, 1, 4, 5), not in tree order.
        assertEquals(Arrays.asList(3L, 2L, 1L, 4L, 5L), order.getIds());
        Map<Object, Map<String, Object>> children = (Map<Object, Map<String, Object>>) tree.get(1L).get("children");
        assertEquals(Arrays.asList(2L, 4L), new ArrayList<>(children.keySet()));

        assertEquals(2L, OrgTreeOrder.find(tree.get(1L), 3L).get("parentId"));
        // find looks only inside the given subtree, so 5, a separate root, yields an empty map
        // rather than null.
        assertTrue(OrgTreeOrder.find(tree.get(1L), 5L).isEmpty());
        List<Long> ids = new ArrayList<>();
        // With false only the direct children 2 and 4 are collected; with true the walk is
        // depth-first, so 3 follows its parent 2.
        OrgTreeOrder.findChildrenId(tree.get(1L), ids, false);
        assertEquals(Arrays.asList(2L, 4L), ids);
        ids.clear();
        OrgTreeOrder.findChildrenId(tree.get(1L), ids, true);
        assertEquals(Arrays.asList(2L, 3L, 4L), ids);
        List<Map<String, Object>> all = new ArrayList<>();
        OrgTreeOrder.findChildren(tree.get(1L), all, true);
        assertEquals(3, all.size());
    }

    @Test
    void blankIdOrMissingParentThrows() {
        KDBizException noId = assertThrows(KDBizException.class,
                () -> new OrgTreeOrder(new ArrayList<>(Arrays.asList(org("", 1L)))).order());
        assertEquals("“组织(id)”参数不能为空，请修改。", noId.getMessage());
        // Leaves out the parentId key entirely, which is a different case from the empty-string
        // parentId that marks a root above.
        Map<String, Object> noParent = new LinkedHashMap<>();
        noParent.put("id", 1L);
        KDBizException e = assertThrows(KDBizException.class,
                () -> new OrgTreeOrder(new ArrayList<>(Arrays.asList(noParent))).order());
        assertEquals("“上级组织(parentId)”参数不能为空，请修改。", e.getMessage());
    }
}
