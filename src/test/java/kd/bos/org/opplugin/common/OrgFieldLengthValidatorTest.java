/*
 * Checks OrgFieldLengthValidator against a limit of 1000 characters on the long number and full
 * name of structure rows. validate runs OrgComparator first, puts each org's extended entity into
 * the context under its id, and then calls validateSubStructureField. That call measures the
 * stored rows below renamed, renumbered or moved orgs and reports through a Collector per org.
 * validateStructureField instead checks stored lengths on its own and returns its messages as
 * text. Row lengths are built with x(n), so every length can be counted exactly.
 */
package kd.bos.org.opplugin.common;

import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.saveOrg;
import static kd.bos.org.opplugin.common.OrgOpFixture.entities;
import static kd.bos.org.opplugin.common.OrgOpFixture.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.OrgTestData;
import kd.bos.org.opplugin.common.OrgOpFixture.Collector;
import kd.bos.org.opplugin.model.OrgOpContext;

class OrgFieldLengthValidatorTest {

    private DynamicObject r;

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
        // R is the single root on view 1; every long number below starts with R! and every full
        // name starts with R's name and an underscore.
        r = saveOrg("R", "总部", null, 1);
    }

    /**
     * A string of n copies of x, used to reach exact lengths.
     */
    private static String x(int n) {
        return String.join("", Collections.nCopies(n, "x"));
    }

    /** 比较后按保存插件的方式校验，返回收集信息的校验器 */
    private static Collector validate(DynamicObject... orgs) {
        OrgOpContext ctx = new OrgOpContext();
        Collector collector = new Collector(ctx);
        // Comparison has to run before validation, because the validator works from the changes
        // that compare records in ctx.
        new OrgComparator(ctx, null, Arrays.asList(orgs)).compare();
        for (ExtendedDataEntity e : entities(orgs)) {
            ctx.getDataEntityMap().put(e.getDataEntity().getLong("id"), e);
        }
        new OrgFieldLengthValidator(ctx).validateSubStructureField();
        return collector;
    }

    @Test
    void renamedOrgsPushingRowsBelowPastTheLimit() {
        // 长编码上限1000：R!A!xxx… 为994，R!D!xxx… 为996
        DynamicObject a = saveOrg("A", "华东", r, 1);
        saveOrg(x(990), "上海", a, 1);
        DynamicObject b = saveOrg("B", "华南", r, 1);
        saveOrg("B1", x(990), b, 1);
        DynamicObject d = saveOrg("D", "华北", r, 1);
        saveOrg(x(992), "北京", d, 1);
        // A grows by 9 (A to A123456789), so 994 becomes 1003. B's name grows by 8, so its child's
        // full name of 996 becomes 1004. D grows by 4, so 996 becomes exactly 1000, which is still
        // allowed.
        DynamicObject a2 = load(a);
        a2.set("number", "A123456789");
        DynamicObject b2 = load(b);
        b2.set("name", "华南12345678");
        DynamicObject d2 = load(d);
        d2.set("number", "DDDDD");
        Collector collector = validate(a2, b2, d2);

        assertEquals(Arrays.asList(OrgMessage.getMessage("M00220", 1000)), collector.messages(a2));
        assertEquals(Arrays.asList(OrgMessage.getMessage("M00221", 1000)), collector.messages(b2));
        assertTrue(collector.messages(d2).isEmpty());
    }

    @Test
    void movedOrgsPushingRowsBelowPastTheLimit() {
        DynamicObject a = saveOrg("A", "华东", r, 1);
        saveOrg("A1", x(993), a, 1);
        DynamicObject t = saveOrg("T", "顶级", null, 1);
        saveOrg(x(997), "下级", t, 1);
        DynamicObject b = saveOrg("B", "华南", r, 1);
        DynamicObject c = saveOrg("C", "华中", r, 1);
        saveOrg(x(995), "武汉", c, 1);
        // A 移到 B 下：长名称 总部_华东_xxx…(999) 增加3；T 移到 R 下：长编码 T!xxx…(999) 增加2；C 移到 B 下：长编码 R!C!xxx…(999) 增加2
        DynamicObject a2 = load(a);
        row(a2, 1).set("viewparent", b.getPkValue());
        row(a2, 1).set("longnumber", "R!B!A");
        row(a2, 1).set("fullname", "总部_华南_华东");
        DynamicObject t2 = load(t);
        row(t2, 1).set("viewparent", r.getPkValue());
        row(t2, 1).set("longnumber", "R!T");
        row(t2, 1).set("fullname", "总部_顶级");
        DynamicObject c2 = load(c);
        row(c2, 1).set("viewparent", b.getPkValue());
        row(c2, 1).set("longnumber", "R!B!C");
        row(c2, 1).set("fullname", "总部_华南_华中");
        // Each row below sits at 999, so any growth goes over the limit. Only A's case involves
        // the full name, so A gets the full-name message while T and C get the long-number one.
        Collector collector = validate(a2, t2, c2);

        assertEquals(Arrays.asList(OrgMessage.getMessage("M00223", 1000)), collector.messages(a2));
        assertEquals(Arrays.asList(OrgMessage.getMessage("M00222", 1000)), collector.messages(t2));
        assertEquals(Arrays.asList(OrgMessage.getMessage("M00222", 1000)), collector.messages(c2));
    }

    @Test
    void longestRowBelowCountsWhenAShorterOneComesFirst() {
        // A 编码增加2，D 编码增加5，可容长编码995：A 下先存 R!A!xxx…(996)，后存 R!A!yyy…(999)
        DynamicObject a = saveOrg("A", "华东", r, 1);
        saveOrg(x(992), "上海", a, 1);
        saveOrg(String.join("", Collections.nCopies(995, "y")), "南京", a, 1);
        DynamicObject a2 = load(a);
        a2.set("number", "A12");
        DynamicObject d2 = load(saveOrg("D", "华北", r, 1));
        d2.set("number", "D12345");

        // The longer row reaches 999 + 2 = 1001 and triggers M00220, whereas the row stored first
        // alone would give only 998.
        assertEquals(Arrays.asList(OrgMessage.getMessage("M00220", 1000)), validate(a2, d2).messages(a2));
    }

    @Test
    void longestFullNameBelowCountsWhenAShorterOneComesFirst() {
        // A 名称增加2，D 名称增加5，可容长名称995：A 下先存 总部_华东_xxx…(996)，后存 总部_华东_yyy…(999)
        DynamicObject a = saveOrg("A", "华东", r, 1);
        saveOrg("A1", x(990), a, 1);
        saveOrg("A2", String.join("", Collections.nCopies(993, "y")), a, 1);
        DynamicObject a2 = load(a);
        a2.set("name", "华东12");
        DynamicObject d2 = load(saveOrg("D", "华北", r, 1));
        d2.set("name", "华北12345");

        // The longer full name reaches 999 + 2 = 1001, whereas the first stored one alone gives
        // 998.
        assertEquals(Arrays.asList(OrgMessage.getMessage("M00221", 1000)), validate(a2, d2).messages(a2));
    }

    @Test
    void renamedOrgAndItsParentBothCheckedOnTheRowBelow() {
        // R 名称增加5，A 名称增加2，可容长名称995：总部_华东_xxx…(996) 对 A 未超长，对 R 超长
        DynamicObject a = saveOrg("A", "华东", r, 1);
        saveOrg("A1", x(990), a, 1);
        DynamicObject r2 = load(r);
        r2.set("name", "总部12345");
        DynamicObject a2 = load(a);
        a2.set("name", "华东12");
        Collector collector = validate(r2, a2);

        // The row reaches 996 + 5 = 1001 with R's growth but only 998 with A's, so only R is
        // reported.
        assertEquals(Arrays.asList(OrgMessage.getMessage("M00221", 1000)), collector.messages(r2));
        assertTrue(collector.messages(a2).isEmpty());
    }

    @Test
    void healthCheckOfStoredLengths() {
        DynamicObject a = saveOrg("A", "华东", r, 1);
        // Created before the rows below are saved yet still sees them, so each call reads the
        // stored rows afresh.
        OrgFieldLengthValidator validator = new OrgFieldLengthValidator();
        saveOrg(x(985), "上海", a, 1);
        // The long number is R!A! plus 985 characters, which is 989, and the full name is short,
        // so no text is returned.
        assertEquals("", validator.validateStructureField());
        // 长编码 R!A!xxx… 为990，长名称 总部_华东_xxx… 为996
        saveOrg(x(986), x(990), a, 1);
        // Both fields are reported, long number first, joined by CRLF; each message gives the
        // measured length and the 1000 limit.
        assertEquals(BaseMessage.getMessage("M00077", "长编码", 990, 1000) + "\r\n"
            + BaseMessage.getMessage("M00077", "长名称", 996, 1000), validator.validateStructureField());
    }
}
