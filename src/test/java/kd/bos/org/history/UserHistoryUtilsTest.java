/*
 * Tests how UserHistoryUtils turns saved users into history rows and director rows. Each test
 * starts from a reset store with an org tree, one user in charge of department A and one user in
 * department B who is not in charge. The tests then call saveUserHistory, saveUserDeleteHistory or
 * genUserHistoryObject and read the stored entities back through the query helpers. Director data
 * is compared as "org-user" strings, so row order and row ids do not affect the result, while the
 * history entity is checked by row count, names and dates.
 */
package kd.bos.org.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

class UserHistoryUtilsTest {

    /**
     * Primary keys of orgs A and B in the reset test tree, used as department ids and inside the
     * expected pair strings.
     */
    private long a;
    private long b;
    /**
     * u1 starts in charge of A and u2 sits in B without charge; the tests edit and re-save these
     * same objects, so their entry rows build up across steps.
     */
    private DynamicObject u1;
    private DynamicObject u2;

    @BeforeEach
    void setUp() {
        // The reset comes first so that rows from an earlier test cannot inflate counts such as
        // the two history rows asserted later.
        OrgTestData.reset();
        Map<String, DynamicObject> orgs = OrgTestData.tree();
        a = OrgTestData.id(orgs, "A");
        b = OrgTestData.id(orgs, "B");
        u1 = saveUser("张三", a, true);
        u2 = saveUser("李四", b, false);
    }

    /**
     * Builds a user with exactly one department entry row and saves it; the same object is
     * returned, and the tests read its primary key from it.
     */
    private static DynamicObject saveUser(String name, long dpt, boolean inCharge) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", name);
        DynamicObject row = user.getDynamicObjectCollection("entryentity").addNew();
        row.set("dpt", dpt);
        row.set("isincharge", inCharge);
        SaveServiceHelper.save(new DynamicObject[] {user});
        return user;
    }

    /**
     * The cast assumes the primary key is a Long.
     */
    private static long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    /** 实体中 "部门-人员" 对，today 为 true 时只取今天有效的行 */
    private static Set<String> pairs(String entity, boolean today) {
        // With today set, the two filters keep only rows where startdate <= today <= enddate; with
        // it unset, the null filter array reads every row. Because the pairs go into a set, two
        // rows for the same org and user count once.
        QFilter[] filters = today ? new QFilter[] {new QFilter("startdate", "<=", Utils.getDate(0)),
            new QFilter("enddate", ">=", Utils.getDate(0))} : null;
        Set<String> pairs = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "org,user,enddate", filters)) {
            pairs.add(row.getLong("org") + "-" + row.getLong("user"));
        }
        return pairs;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Keeps the order of the users passed in; saveUserHistory receives this list.
     */
    private static List<Long> ids(DynamicObject... users) {
        return Arrays.asList(Arrays.stream(users).map(UserHistoryUtilsTest::id).toArray(Long[]::new));
    }

    /**
     * One chained scenario: each block depends on the rows the block before it left behind, so the
     * blocks cannot be reordered or split apart.
     */
    @Test
    void saveUserHistorySyncsDirectors() {
        // The false argument selects the synchronous call; the second step uses the one-argument
        // overload, which the test treats as asynchronous and follows with a check on ThreadPools
        // failures.
        UserHistoryUtils.saveUserHistory(ids(u1, u2), false);

        DynamicObject[] history = BusinessDataServiceHelper.load("bos_user_history", "user,name,startdate,enddate",
            new QFilter[] {new QFilter("user", "=", id(u1))});
        assertEquals(1, history.length);
        assertEquals("张三", history[0].getString("name"));
        assertEquals(Utils.getDate(0), history[0].getDate("startdate"));
        assertEquals(Utils.getEndDate(), history[0].getDate("enddate"));
        // One history row per user, so two users give two rows.
        assertEquals(2, QueryServiceHelper.query("bos_user_history", "id", null).size());
        String a1 = a + "-" + id(u1);
        // Only u1 is in charge, so A-u1 is the only director pair, and its director-history row is
        // valid today.
        assertEquals(set(a1), pairs("bos_user_director", false));
        assertEquals(set(a1), pairs("bos_user_director_history", true));

        // u1 在 A 保留并增加 B，u2 成为 B 的负责人（异步形式）
        DynamicObject row = u1.getDynamicObjectCollection("entryentity").addNew();
        // u1 keeps A and is also put in charge of B, and u2 becomes in charge of B, so three pairs
        // are expected afterwards.
        row.set("dpt", b);
        row.set("isincharge", true);
        u2.getDynamicObjectCollection("entryentity").get(0).set("isincharge", true);
        SaveServiceHelper.save(new DynamicObject[] {u1, u2});
        // This read happens while A-u1 is still the only director row, so queryOne returns that
        // row. The exists check below then shows that an unchanged pair keeps its row instead of
        // being deleted and inserted again.
        long keptId = QueryServiceHelper.queryOne("bos_user_director", "id", null).getLong("id");
        UserHistoryUtils.saveUserHistory(ids(u1, u2));
        // The checks below rely on ThreadPools reporting no failure from the asynchronous run.
        assertTrue(ThreadPools.getFailures().isEmpty());
        String b1 = b + "-" + id(u1);
        String b2 = b + "-" + id(u2);
        assertEquals(set(a1, b1, b2), pairs("bos_user_director", false));
        assertTrue(QueryServiceHelper.exists("bos_user_director", new QFilter[] {new QFilter("id", "=", keptId)}));
        // A second call for both users adds one history row for each of them, 2 + 2 = 4; the
        // earlier rows stay.
        assertEquals(4, QueryServiceHelper.query("bos_user_history", "id", null).size());

        // u1 不再负责 A：A 的负责人记录删除，历史记录今天失效
        u1.getDynamicObjectCollection("entryentity").get(0).set("isincharge", false);
        SaveServiceHelper.save(new DynamicObject[] {u1});
        // Only u1 is passed in. B-u1 and B-u2 remain because u1 is still in charge of B and u2 was
        // not touched.
        UserHistoryUtils.saveUserHistory(ids(u1), false);
        assertEquals(set(b1, b2), pairs("bos_user_director", false));
        // The director-history row for A is ended rather than removed: its enddate becomes today.
        DynamicObject ended = QueryServiceHelper.queryOne("bos_user_director_history", "enddate",
            new QFilter[] {new QFilter("org", "=", a)});
        assertEquals(Utils.getDate(0), ended.getDate("enddate"));

        // 不再负责任何部门：全部删除
        u2.getDynamicObjectCollection("entryentity").get(0).set("isincharge", false);
        SaveServiceHelper.save(new DynamicObject[] {u2});
        // u2 no longer has a department it is in charge of, so its only pair, B-u2, is removed,
        // and B-u1 is left.
        UserHistoryUtils.saveUserHistory(ids(u2), false);
        assertEquals(set(b1), pairs("bos_user_director", false));
    }

    @Test
    void saveUserDeleteHistoryEndsTodaysRows() {
        // A synchronous save first gives each user one open history row; deleting u1 should then
        // end only u1's rows.
        UserHistoryUtils.saveUserHistory(ids(u1, u2), false);
        UserHistoryUtils.saveUserDeleteHistory(ids(u1));
        assertTrue(ThreadPools.getFailures().isEmpty());

        for (DynamicObject row : QueryServiceHelper.query("bos_user_history", "user,enddate,modifier", null)) {
            boolean deleted = row.getLong("user") == id(u1);
            // u1's row ends today while u2's keeps the far end date from Utils.getEndDate; both
            // rows are expected to carry modifier 100.
            assertEquals(deleted ? Utils.getDate(0) : Utils.getEndDate(), row.getDate("enddate"));
            assertEquals(100L, row.getLong("modifier"));
        }
    }

    @Test
    void genUserHistoryObjectBuildsWithoutSaving() {
        // genUserHistoryObject builds history objects from user ids without storing them. Id stays
        // 0 and bos_user_history stays empty, while user, name, department, creator and enddate
        // are already filled in.
        DynamicObject[] history = UserHistoryUtils.genUserHistoryObject(ids(u2));
        assertEquals(1, history.length);
        assertEquals(id(u2), history[0].getLong("user_id"));
        assertEquals("李四", history[0].getString("name"));
        assertEquals(b, history[0].getDynamicObjectCollection("entryentity").get(0).getLong("dpt_id"));
        assertEquals(100L, history[0].getLong("creator_id"));
        assertEquals(Utils.getEndDate(), history[0].getDate("enddate"));
        assertEquals(0L, history[0].getLong("id"));
        assertTrue(QueryServiceHelper.query("bos_user_history", "id", null).isEmpty());

        // copyUserToHistory takes loaded users plus an empty list; the copies keep the input
        // order, with u1 first, and start today.
        DynamicObject[] copies = UserHistoryUtils.copyUserToHistory(new DynamicObject[] {u1, u2}, Collections.emptyList());
        assertEquals(id(u1), copies[0].getLong("user_id"));
        assertEquals(Utils.getDate(0), copies[1].getDate("startdate"));
    }
}
