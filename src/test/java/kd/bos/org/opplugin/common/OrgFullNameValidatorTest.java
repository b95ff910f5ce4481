/*
 * Checks that an org is reported when its name repeats a sibling's name under the same parent and
 * view, whether that sibling comes in the same batch or is already stored. Each case builds
 * unsaved orgs with newOrg and runs them through validate, which presets keys with OrgComparator
 * before OrgFullNameValidator runs. It then reads back the messages the Collector gathered for
 * each org. setUp resets the store and saves root R with child A in views 1 and 15, so A's name is
 * the stored sibling that most cases clash with.
 */
package kd.bos.org.opplugin.common;

import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.saveOrg;
import static kd.bos.org.opplugin.common.OrgOpFixture.entities;
import static kd.bos.org.opplugin.common.OrgOpFixture.load;
import static kd.bos.org.opplugin.common.OrgOpFixture.newOrg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.OrgTestData;
import kd.bos.org.opplugin.common.OrgOpFixture.Collector;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrgFullNameValidatorTest {

    private DynamicObject r;
    private DynamicObject a;

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
        // R is a root (null parent) and A sits under it; both carry rows for views 1 and 15.
        r = saveOrg("R", "总部", null, 1, 15);
        a = saveOrg("A", "华东", r, 1, 15);
    }

    /** 保存插件的做法：先比较（预置主键），再校验长名称 */
    private static Collector validate(Map<String, String> options, boolean validateFreeze, DynamicObject... orgs) {
        OrgOpContext ctx = new OrgOpContext();
        ctx.setOptionVariables(options);
        // The Collector is built on the same context before anything runs, so the messages the
        // validator raises land in it.
        Collector collector = new Collector(ctx);
        // The comparison runs first, as in the save plugin, so the orgs carry preset keys by the
        // time their names are checked.
        new OrgComparator(ctx, null, Arrays.asList(orgs)).compare();
        OrgFullNameValidator validator = new OrgFullNameValidator(ctx, validateFreeze);
        validator.validate(entities(orgs));
        // The after-delete check runs on every call too, so a case sees messages about removed
        // view rows alongside the plain ones.
        validator.validateAfterDelete();
        return collector;
    }

    /**
     * Wrapping the single M00188 message in a list makes each assertion also require that no other
     * message was raised.
     */
    private static List<String> m00188(String viewName, String parentName, String names) {
        return Collections.singletonList(OrgMessage.getMessage("M00188", viewName, parentName, names));
    }

    @Test
    void sameNameUnderOneParentInTheBatchOrTheStore() {
        DynamicObject n1 = newOrg("N1", "华南", 1L, r);
        DynamicObject n2 = newOrg("N2", "华南", 1L, r);
        DynamicObject n3 = newOrg("N3", "华东", 15L, r);
        DynamicObject n4 = newOrg("N4", "华中", 1L, r);
        DynamicObject n5 = newOrg("N5", "华西", 1L, a);
        DynamicObject n6 = newOrg("N6", "华西", 1L, a);
        DynamicObject n7 = newOrg("N7", "江南", 1L, a);
        for (DynamicObject n : new DynamicObject[] {n5, n6, n7}) {
            n.getLocaleString("name").put("en_US", "East");
        }
        Collector collector = validate(null, false, n1, n2, n3, n4, n5, n6, n7);

        // n1 and n2 share a name under R in view 1; the first passes and only the later n2 is
        // reported.
        assertTrue(collector.messages(n1).isEmpty());
        assertEquals(m00188("行政组织", "总部", "华南"), collector.messages(n2));
        // n3 repeats stored A's name in view 15, so the message names that view rather than view
        // 1.
        assertEquals(m00188("业务单元", "总部", "华东"), collector.messages(n3));
        assertTrue(collector.messages(n4).isEmpty());
        // n6 repeats n5's name under A in both languages, and the message names A as the parent.
        assertEquals(m00188("行政组织", "华东", "华西"), collector.messages(n6));
        // 当前语言不重复时列出重复的语言
        assertEquals(m00188("行政组织", "华东", "English：East"), collector.messages(n7));
    }

    @Test
    void caseFrozenRowsAndIgnoredViews() {
        // E has a lowercase name under R in view 1; the next two cases put an uppercase form of it
        // beside E.
        saveOrg("E", "abc", r, 1);
        DynamicObject lower = newOrg("N1", "ABC", 1L, r);
        // By default names are compared with case, so the uppercase name passes.
        assertTrue(validate(null, false, lower).messages(lower).isEmpty());
        DynamicObject upper = newOrg("N1", "ABC", 1L, r);
        assertEquals(m00188("行政组织", "总部", "ABC"),
            validate(Collections.singletonMap("orgnamecaseinsensitive", "true"), false, upper).messages(upper));

        DynamicObject ignored = newOrg("N2", "华东", 1L, r);
        // Listing view 1 under ignorefullnameuniqueviewids skips the check in that view, so
        // repeating A's name there passes.
        assertTrue(validate(Collections.singletonMap("ignorefullnameuniqueviewids", "1"), false, ignored)
            .messages(ignored).isEmpty());

        DynamicObject frozen = newOrg("N3", "华东", 1L, r);
        frozen.getDynamicObjectCollection("structure").get(0).set("isfreeze", true);
        // With validateFreeze true a frozen row is not checked, so repeating A's name passes.
        assertTrue(validate(null, true, frozen).messages(frozen).isEmpty());
        DynamicObject checked = newOrg("N3", "华东", 1L, r);
        checked.getDynamicObjectCollection("structure").get(0).set("isfreeze", true);
        // With validateFreeze false the same frozen row is checked and gets exactly one message.
        assertEquals(1, validate(null, false, checked).messages(checked).size());

        // 已封存的同级不参与比较
        DynamicObject stored = load(a);
        row(stored, 1).set("isfreeze", true);
        // A's view-1 row is frozen and saved, so later checks in that view no longer count A as a
        // sibling.
        SaveServiceHelper.save(new DynamicObject[] {stored});
        DynamicObject afterFreeze = newOrg("N4", "华东", 1L, r);
        assertTrue(validate(null, false, afterFreeze).messages(afterFreeze).isEmpty());
    }

    @Test
    void removingAViewRowBringsChildrenNextToASameNamedSibling() {
        // A1 sits under A in views 1 and 15, and X, with the same name, sits directly under R in
        // view 15.
        saveOrg("A1", "上海", a, 1, 15);
        DynamicObject x = saveOrg("X", "上海", r, 15);
        DynamicObject a2 = load(a);
        // Dropping A's view-15 row leaves A1 beside X in that view, and the M00189 message reports
        // this with A's name, the view and the clashing name.
        a2.getDynamicObjectCollection("structure").remove(row(a2, 15));
        assertEquals(Collections.singletonList(OrgMessage.getMessage("M00189", "华东", "业务单元", "上海")),
            validate(null, false, a2).messages(a2));

        DynamicObject x2 = load(x);
        x2.set("name", "苏州");
        // Once X is renamed and saved, the same removal brings no clash.
        SaveServiceHelper.save(new DynamicObject[] {x2});
        DynamicObject a3 = load(a);
        a3.getDynamicObjectCollection("structure").remove(row(a3, 15));
        assertTrue(validate(null, false, a3).messages(a3).isEmpty());
    }
}
