/*
 * Tests UserUtils against data saved through the platform services. It covers pinyin and unique
 * user-name generation, default avatar creation, and keeping the usertype string and the usertypes
 * rows in step. It also covers loading user types and the query filters built on usertype, the
 * administrator-charge user filter and its page cache, and the name merge style taken from a
 * system parameter and the default country. Each test starts from OrgTestData.reset, so no data
 * from an earlier test remains and the current user is 100.
 */
package kd.bos.base.utils.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.PageCache;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.org.OrgTestData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class UserUtilsTest {

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
    }

    /** 保存人员：用户类型字符串与所在部门（可为 0 表示无部门） */
    private static DynamicObject saveUser(String name, String username, String usertype, long dpt) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", name);
        user.set("username", username);
        user.set("usertype", usertype);
        if (dpt != 0L) {
            user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dpt);
        }
        // Saving gives the object the primary key that id() reads later.
        SaveServiceHelper.save(new DynamicObject[] {user});
        return user;
    }

    /**
     * Runs the filter against bos_user and collects the ids. Using a set makes the asserts
     * independent of row order.
     */
    private static Set<Long> userIds(QFilter filter) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id", new QFilter[] {filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static Set<String> usernames(QFilter filter) {
        Set<String> names = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "username", new QFilter[] {filter})) {
            names.add(row.getString("username"));
        }
        return names;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Casts the primary key to Long, so the object must already have a Long key, for example after
     * it is saved.
     */
    private static long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    @Test
    void pinyinAndUniqueUserNames() {
        assertEquals("zhangsan", UserUtils.getFullSpellByName("张三"));
        assertEquals("zs", UserUtils.getFirstSpellByName("张三"));
        // Only letters and digits are kept: the hyphen, spaces, caret, underscore and exclamation
        // mark are dropped, giving zhangsanA3.
        assertEquals("zhangsanA3", UserUtils.formatNameSpell("zhang-san ^A_3!"));

        // These saved users give the name clashes that the numbering below has to step past.
        DynamicObject zs = saveUser("张三", "zhangsan", "1", 0L);
        saveUser("张三", "zhangsan1", "1", 0L);
        saveUser("李四", "lisi", "1", 0L);

        // 库中 zhangsan、zhangsan1 与集合中 zhangsan2 都已占用；大写的拼音按小写比对
        Set<String> exists = new HashSet<>(Collections.singleton("zhangsan2"));
        // The space is removed before matching, and 3 is the first free suffix. The call also adds
        // both stored names and its own result to exists, as the next assert checks.
        assertEquals("zhangsan3", UserUtils.getUserNameByFullPinyin(0L, "zhang san", exists));
        assertTrue(exists.containsAll(Arrays.asList("zhangsan", "zhangsan1", "zhangsan3")));
        // With false, the result keeps the input's case. zhangsan3 is now in exists, so the suffix
        // moves on to 4.
        assertEquals("ZhangSan4", UserUtils.getUserNameByFullPinyin(0L, "ZhangSan", exists, false));

        // 超过32位截断；加序号后超长则去掉一位重来
        String a32 = "a".repeat(32);
        // 40 a's are cut to 32, and no suffix is needed because nothing clashes.
        assertEquals(a32, UserUtils.getUserNameByFullPinyin(0L, "a".repeat(40), new HashSet<>()));
        // 32 a's are taken, and adding the suffix 1 would make 33 characters, so one character is
        // dropped. The 31 a's are free and come back without a suffix.
        assertEquals("a".repeat(31), UserUtils.getUserNameByFullPinyin(0L, a32, new HashSet<>(Collections.singleton(a32))));
        // 拼音为空时用用户ID
        assertEquals("77", UserUtils.getUserNameByFullPinyin(77L, "--", null));

        // 自己的用户名不算已占用
        assertEquals(Collections.singleton("zhangsan1"), UserUtils.getExistsUserNames(id(zs), "zhang"));

        // 原生SQL读取 t_sec_user_u
        Map<String, Map<Long, String>> all = UserUtils.getAllUserNames(true, "ZHANG");
        assertEquals(set("zhangsan", "zhangsan1"), all.keySet());
        assertEquals(Collections.singletonMap(id(zs), "zhangsan"), all.get("zhangsan"));

        // 只填空白字段
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", "张三");
        user.set("simplepinyin", "keep");
        // zhangsan and zhangsan1 are stored, so with an empty set the username becomes zhangsan2,
        // and fullpinyin is filled from the name.
        UserUtils.transUserNamePinyin(user, new HashSet<>());
        assertEquals("zhangsan2", user.getString("username"));
        assertEquals("zhangsan", user.getString("fullpinyin"));
        assertEquals("keep", user.getString("simplepinyin"));

        DynamicObject noName = BusinessDataServiceHelper.newDynamicObject("bos_user");
        UserUtils.transUserNamePinyin(noName, new HashSet<>());
        // With no name set, the username ends up all digits, matching the id fallback shown above.
        assertTrue(noName.getString("username").matches("\\d+"));
    }

    @Test
    void defaultAvatar() {
        DynamicObject withPicture = BusinessDataServiceHelper.newDynamicObject("bos_user");
        withPicture.set("name", "李四");
        withPicture.set("picturefield", "/own.png");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", "张三");
        user.set("fullpinyin", "zhangsan");
        user.set("gender", 1);

        // Only the user without picturefield gets an avatar. The path lies in the user image
        // folder, is named after fullpinyin plus a word-character part with a .png ending, and is
        // uploaded exactly once.
        UserUtils.createAvatar(Arrays.asList(withPicture, user));

        String path = user.getString("picturefield");
        assertTrue(path.matches(java.util.regex.Pattern.quote(UserUtils.getUserImageAbstractFolder()) + "zhangsan-\\w+\\.png"), path);
        assertEquals("/own.png", withPicture.getString("picturefield"));
        assertEquals(Collections.singletonList(path), FileServiceFactory.getUploadedPaths());
    }

    @Test
    void parseUserTypeKeepsRowsAndStringInStep() {
        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // A new user with nothing set gets usertype "1" and one usertypes row pointing at type 1.
        UserUtils.parseUserType(fresh);
        assertEquals("1", fresh.getString("usertype"));
        assertEquals(1L, fresh.getDynamicObjectCollection("usertypes").get(0).getDynamicObject("fbasedataid").getPkValue());

        DynamicObject fromString = BusinessDataServiceHelper.newDynamicObject("bos_user");
        fromString.set("usertype", "2,99,3");
        // 99 is dropped, so both the string and the rows hold only 2 and 3.
        UserUtils.parseUserType(fromString);
        assertEquals("2,3", fromString.getString("usertype"));
        assertEquals(2, fromString.getDynamicObjectCollection("usertypes").size());

        DynamicObject fromRows = BusinessDataServiceHelper.newDynamicObject("bos_user");
        fromRows.set("usertype", "1");
        fromRows.getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", 4L);
        fromRows.getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", 2L);
        // When rows already exist they take precedence, and the string is rebuilt from them in row
        // order: 4,2.
        UserUtils.parseUserType(fromRows);
        assertEquals("4,2", fromRows.getString("usertype"));
        // checkUserType looks for the id among the rows. Types 4 and 2 both fall in category 2, as
        // getAllUserTypeId("2", true) in the next test shows, and neither falls in category 1.
        assertTrue(UserUtils.checkUserType(fromRows, 4L));
        assertFalse(UserUtils.checkUserType(fromRows, 1L));
        assertTrue(UserUtils.checkUserTypeCategory(fromRows, "2"));
        assertFalse(UserUtils.checkUserTypeCategory(fromRows, "1"));

        DynamicObject saved = saveUser("王五", "wangwu", "", 0L);
        // A saved user with an empty usertype and no rows keeps both empty, unlike a new object,
        // which gets the default 1.
        UserUtils.parseUserType(saved);
        assertEquals("", saved.getString("usertype"));
        assertTrue(saved.getDynamicObjectCollection("usertypes").isEmpty());
    }

    @Test
    void userTypeLoadsAndFilters() {
        // Both new types are category 2. disabled is visible but never enabled; hidden is enabled
        // but never made visible.
        DynamicObject disabled = BusinessDataServiceHelper.newDynamicObject("bos_usertype");
        disabled.set("number", "5");
        disabled.set("category", "2");
        disabled.set("isvisible", true);
        DynamicObject hidden = BusinessDataServiceHelper.newDynamicObject("bos_usertype");
        hidden.set("number", "6");
        hidden.set("category", "2");
        hidden.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {disabled, hidden});

        // The four preset types plus hidden are returned, and disabled is left out.
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L, id(hidden))), UserUtils.getAllUserType().keySet());
        // With "2" and true, only the presets 2, 3 and 4 come back, while getUserTypeByCategory
        // also returns disabled but not hidden.
        assertEquals(new HashSet<>(Arrays.asList(2L, 3L, 4L)), new HashSet<>(UserUtils.getAllUserTypeId("2", true)));
        assertEquals(new HashSet<>(Arrays.asList(2L, 3L, 4L, id(disabled))), new HashSet<>(UserUtils.getUserTypeByCategory("2")));

        // Each user is named u plus its usertype string, so the expected sets read as the usertype
        // values each filter matches.
        for (String type : new String[] {"1", "1,2", "2,1", "3,1,4", "11", "2", "3"}) {
            saveUser("u" + type, "u" + type, type, 0L);
        }
        // Matching is by whole comma-separated items: type 1 hits 1, 1,2, 2,1 and 3,1,4, but not
        // 11.
        assertEquals(set("u1", "u1,2", "u2,1", "u3,1,4"), usernames(UserUtils.getUserTypeJoinFilter(1L)));
        // A user matches when its string holds either 1 or 3, so u3 joins the type-1 set.
        assertEquals(set("u1", "u1,2", "u2,1", "u3,1,4", "u3"), usernames(UserUtils.getUserTypesLikeFilter(Arrays.asList(1L, 3L))));
        // Category 2 covers types 2, 3 and 4, so u1 and u11 fall out.
        assertEquals(set("u1,2", "u2,1", "u3,1,4", "u2", "u3"), usernames(UserUtils.getUserTypeJoinFilter("2")));
        // Category 2 limited to ids 1 and 3 leaves only type 3, which matches u3,1,4 and u3.
        assertEquals(set("u3,1,4", "u3"), usernames(UserUtils.getUserTypeJoinFilter("2", Arrays.asList(1L, 3L))));
        // Empty id lists give filters that match no user, while a null list gives no filter at
        // all.
        assertTrue(usernames(UserUtils.getUserTypeJoinFilter("2", new ArrayList<>())).isEmpty());
        assertTrue(usernames(UserUtils.getUserTypesLikeFilter(new ArrayList<>())).isEmpty());
        assertNull(UserUtils.getUserTypesLikeFilter(null));
        // Every user whose string holds a visible type matches. u11's only item, 11, is not one of
        // the loaded types.
        assertEquals(set("u1", "u1,2", "u2,1", "u3,1,4", "u2", "u3"), usernames(UserUtils.getVisibleUserTypeJoinFilter()));
        // Only a usertype string of exactly 1 is excluded: u1 falls out, while 1,2 and u11 stay.
        assertEquals(set("u1,2", "u2,1", "u3,1,4", "u11", "u2", "u3"), usernames(UserUtils.getUserTypeJoinNotEqualsFilter(1L)));

        // 关联用户的用户类型（user.usertype）
        List<DynamicObject> directors = new ArrayList<>();
        // A bos_user_director row is saved for every user, so the same match can be tested through
        // the user reference.
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id,username", null)) {
            DynamicObject director = BusinessDataServiceHelper.newDynamicObject("bos_user_director");
            director.set("user", row.getLong("id"));
            directors.add(director);
        }
        SaveServiceHelper.save(directors.toArray(new DynamicObject[0]));
        Set<String> refNames = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user_director", "user.username name",
                new QFilter[] {UserUtils.getUserTypeRefLikeFilter("1")})) {
            refNames.add(row.getString("name"));
        }
        assertEquals(set("u1", "u1,2", "u2,1", "u3,1,4"), refNames);
    }

    @Test
    void adminChargeUsersFilter() {
        Map<String, DynamicObject> orgs = OrgTestData.tree();
        long a = OrgTestData.id(orgs, "A");
        // inA belongs to A and the next user to B. partner has type 4 and an enabled
        // bos_bizpartneruser row for A, and extra has no department.
        DynamicObject inA = saveUser("甲", "jia", "1", a);
        saveUser("乙", "yi", "1", OrgTestData.id(orgs, "B"));
        DynamicObject partner = saveUser("丙", "bing", "4", 0L);
        DynamicObject extra = saveUser("丁", "ding", "1", 0L);
        DynamicObject partnerRow = BusinessDataServiceHelper.newDynamicObject("bos_bizpartneruser");
        partnerRow.set("org", a);
        partnerRow.set("user", partner.getPkValue());
        partnerRow.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {partnerRow});
        // Admin 100 is given only A as its charge org in view 01, and extra as an extra user.
        PermissionServiceHelper.setAdminChargeOrgs(100L, "01", Collections.singletonList(a), false);
        PermissionServiceHelper.setAdminExtraUsers(100L, Collections.singletonList(id(extra)));

        ListShowParameter param = new ListShowParameter();
        param.getCustomParams().put(UserUtils.PARAM_IS_ORG_BASE_ADMIN, "true");
        PageCache cache = new PageCache();
        QFilter filter = UserUtils.getAdminChargeUsersFilter(100L, param, cache);
        Set<Long> expected = new HashSet<>(Arrays.asList(id(inA), id(partner), id(extra)));
        // The filter admits the member of A, A's business partner and the extra user, but not the
        // user in B. Its serialized form is stored in the page cache under
        // CACHE_ADMIN_CHARGE_USER.
        assertEquals(expected, userIds(filter));
        assertEquals(filter.toSerializedString(), cache.get(UserUtils.CACHE_ADMIN_CHARGE_USER));

        // 第二次从页面缓存读取，不受授权变化影响
        PermissionServiceHelper.setAdminChargeOrgs(100L, "01", Collections.emptyList(), true);
        assertEquals(expected, userIds(UserUtils.getAdminChargeUsersFilter(100L, param, cache)));

        // 全组织管辖：无过滤条件，缓存空串
        PageCache allCache = new PageCache();
        assertNull(UserUtils.getAdminChargeUsersFilter(100L, param, allCache));
        assertEquals("", allCache.get(UserUtils.CACHE_ADMIN_CHARGE_USER));

        // 按权限组织过滤的F7：不加商务伙伴和管辖外人员
        ListShowParameter lookUp = new ListShowParameter();
        lookUp.setLookUp(true);
        lookUp.getCustomParams().put("isAddUserPermOrgFilter", true);
        // The user's permission orgs are set to A, so only the department member in A passes; the
        // partner and the extra user do not.
        PermissionServiceHelper.setUserPermOrgs(100L, Collections.singletonList(a));
        assertEquals(Collections.singleton(id(inA)), userIds(UserUtils.getAdminChargeUsersFilter(100L, lookUp, null)));
        // Setting the external user type to ALL brings A's business partner back, but not the
        // extra user.
        lookUp.getCustomParams().put(UserUtils.PARAM_EXTERNAL_USER_TYPE, UserUtils.PARAM_EXTERNAL_USER_TYPE_ALL);
        assertEquals(new HashSet<>(Arrays.asList(id(inA), id(partner))),
            userIds(UserUtils.getAdminChargeUsersFilter(100L, lookUp, null)));

        // A plain list parameter without the base-admin flag or look-up settings yields no filter.
        assertNull(UserUtils.getAdminChargeUsersFilter(100L, new ListShowParameter(), null));
    }

    @Test
    void nameMergeStyle() {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // With no usernamestyle parameter set, the id is 0 and no style object is returned.
        assertEquals(0L, UserUtils.getNameMergeStyleId());
        assertNull(UserUtils.getNameMergeStyleDynamicObject(user));

        // The bill parameter set to NAME_MERGE_STYLE makes it the current style, whose number is
        // CN.
        SystemParamServiceHelper.setBillParameter("bos_user", "usernamestyle", String.valueOf(UserUtils.NAME_MERGE_STYLE));
        assertEquals(UserUtils.NAME_MERGE_STYLE, UserUtils.getNameMergeStyleId());
        assertEquals("CN", UserUtils.getNameMergeStyleDynamicObject(user).getString("number"));

        // With another default country, the id is 0 again although the parameter is still set, so
        // the result also depends on the default country.
        I18nServiceHelper.setDefaultCountry(1000002L);
        assertEquals(0L, UserUtils.getNameMergeStyleId());
        assertNull(UserUtils.getNameMergeStyleDynamicObject(user));
    }
}
