/*
 * Provides static helpers for user records: it derives full and initial pinyin and a unique login
 * name from a person's name, generates default avatar images, keeps the multi-valued user type in
 * sync, builds query filters over that type, and computes which users an administrator may see in
 * a list. The user type is held twice, as a comma-separated usertype string and as a usertypes
 * entry collection. Login-name generation runs from transUserNamePinyin through
 * getUserNameByFormatedFullPinyin into doGetUserNameByFullPinyin, which merges database names into
 * a caller-supplied set and appends numeric suffixes until a name is free. That caller set is
 * mutated as names are handed out, so reusing one set across a batch keeps unsaved users from
 * colliding with each other. The administrator filter is computed once per page and kept in the
 * page cache as a serialized string.
 */
package kd.bos.base.utils.user;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.image.ImageParam;
import kd.bos.base.utils.image.ImageUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IPageCache;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.lang.HZPinyin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 用户实体工具类
 */
public class UserUtils {

    private UserUtils() {
        // 不允许new该工具类，该类为工具
    }

    private static final Log logger = LogFactory.getLog(UserUtils.class);

    /**
     * 人员全拼最大长度
     */
    public static final int LENGTH_LIMIT_FULL_PINYIN_ = 100;

    /**
     * 人员简拼最大长度
     */
    public static final int LENGTH_LIMIT_SIMPLE_PINYIN = 50;

    /**
     * 用户名最小长度
     */
    public static final int USERNAME_MIN_LENGTH = 1;

    /**
     * 用户名最大长度
     */
    public static final int USERNAME_MAX_LENGTH = 32;

    /**
     * 个人头像文件夹名称
     */
    public static final String FOLDER_AVATAR = "avatar";

    // 用户的用户类型字段的名称
    private static final String USER_USERTYPE = "user.usertype";

    public static final String PARAM_EXTERNAL_USER_TYPE_ALL = "all"; // 外部用户类型值：所有

    public static final String PARAM_EXTERNAL_USER_TYPE = "externalUserType"; // 是否支持外部用户类型字段key

    /**
     * Under this key an empty string records that the filter was computed and none applies; any
     * other value is a serialized QFilter.
     */
    public static final String CACHE_ADMIN_CHARGE_USER = "cache_admin_charge_user"; // 管理员管辖人员过滤条件的页面缓存key

    /**
     * Custom list parameter: when its string form parses as true, the admin's charge organizations
     * replace the user's permitted organizations as the filter basis, and the admin's extra users
     * are added.
     */
    public static final String PARAM_IS_ORG_BASE_ADMIN = "isOrgBaseAdmin"; // 是否基于组织权限的管理员

    /**
     * Name style record id: getNameMergeStyleId returns it, and getNameMergeStyleDynamicObject
     * loads it, only when the default country matches and the usernamestyle bill parameter holds
     * this same value.
     */
    public static final long NAME_MERGE_STYLE = 1997239714909794304L;

    /**
     * Property key looked up on the user's type; the name style record is loaded only when the
     * property exists.
     */
    public static final String NS_NAME_STYLE = "ns_namestyle";

    public static final String NS_FIRST_NAME = "ns_firstname";

    /**
     * 转化用户名，变更name字段的fullpinyin、simplepinyin和username字段
     * 
     * @param userObj
     *            用户
     * @return void
     */
    public static void transUserNamePinyin(DynamicObject userObj, Set<String> existsUserNames) {
        transUserNamePinyin(userObj, existsUserNames, true);
    }

    /**
     * 转化用户名，变更name字段的fullpinyin、simplepinyin和username字段
     * 
     * @param userObj
     *            用户
     * @param existsUserNames
     *            已存在的用户名集合
     * @param isSettingUsername
     *            是否设置用户名
     * @return void
     */
    public static void transUserNamePinyin(DynamicObject userObj, Set<String> existsUserNames,
        boolean isSettingUsername) {
        if (userObj == null) {
            return;
        }

        String name = userObj.getString("name");
        if (StringUtils.isBlank(name)) { // 姓名为空，不处理
            // With no name there is no pinyin to derive, so a freshly generated bos_user id
            // becomes the login name, but only when usernames are requested and none is set yet.
            if (isSettingUsername && StringUtils.isBlank(userObj.getString("username"))) {
                userObj.set("username", String.valueOf(DB.genLongId("bos_user")));
            }
            return;
        }

        // 全拼
        String fullPinyin = getFullSpellByName(name);

        // 姓名全拼赋值（不覆盖）
        if (StringUtils.isBlank(userObj.get("fullpinyin"))) {
            userObj.set("fullpinyin", fullPinyin);
        }

        // 用户名赋值（不覆盖）
        if (isSettingUsername && StringUtils.isBlank(userObj.get("username"))) {
            // The full pinyin is already formatted and capped at 100 characters; the helper cuts
            // it to 32, checks the database and existsUserNames, and may append a number, e.g. a
            // taken zhangsan becomes zhangsan1.
            String userName =
                getUserNameByFormatedFullPinyin(userObj.getLong("id"), fullPinyin, existsUserNames);
            userObj.set("username", userName);
        }

        // 姓名简拼赋值（不覆盖）
        if (StringUtils.isBlank(userObj.get("simplepinyin"))) {
            // Initials are filled independently of the username, so an existing username does not
            // stop simplepinyin from being set.
            userObj.set("simplepinyin", getFirstSpellByName(name));
        }
    }

    /**
     * 获取姓名全拼
     * 
     * @param name
     *            姓名
     * @return String 姓名全拼
     */
    public static String getFullSpellByName(String name) {
        String fullPinyin = "";
        try {
            fullPinyin = HZPinyin.getFullSpell(name, "");
            // Formatting strips everything but ASCII letters and digits before the 100-character
            // cap, so the cap counts only the kept characters.
            fullPinyin = formatNameSpell(fullPinyin);
            if (fullPinyin.length() > LENGTH_LIMIT_FULL_PINYIN_) { // 截取人员全拼最大长度
                fullPinyin = fullPinyin.substring(0, LENGTH_LIMIT_FULL_PINYIN_);
            }
        } catch (UnsupportedEncodingException e) {
            // Only the HZPinyin call can throw this checked exception, so on failure the initial
            // empty string is returned and the name is treated as having no pinyin.
            logger.info("翻译人员姓名全拼失败：" + e.getMessage(), e);
        }
        return fullPinyin;
    }

    /**
     * 获取姓名简写
     * 
     * @param name
     *            姓名
     * @return String 姓名简写
     */
    public static String getFirstSpellByName(String name) {
        String firstSpell = "";
        try {
            firstSpell = HZPinyin.getFirstSpell(name);
            // Same pipeline as getFullSpellByName, but built from initials and capped at 50
            // characters.
            firstSpell = formatNameSpell(firstSpell);
            if (firstSpell.length() > LENGTH_LIMIT_SIMPLE_PINYIN) { // 截取人员简拼最大长度
                firstSpell = firstSpell.substring(0, LENGTH_LIMIT_SIMPLE_PINYIN);
            }
        } catch (UnsupportedEncodingException e) {
            logger.info("翻译人员姓名简拼失败：" + e.getMessage(), e);
        }
        return firstSpell;
    }

    /**
     * 获取用户名
     * 
     * @param userId
     *            用户ID
     * @param fullPingyin
     *            中文姓名转换为大写全拼
     * @param existsUserNames
     *            已赋值的集合
     * @return 返回用户名
     */
    public static String getUserNameByFullPinyin(long userId, String fullPingyin,
            Set<String> existsUserNames) {
        return getUserNameByFullPinyin(userId, fullPingyin, existsUserNames, true);
    }

    /**
     * 获取用户名
     * 
     * @param userId
     *            用户ID
     * @param fullPingyin
     *            中文姓名转换为大写全拼
     * @param existsUserNames
     *            已赋值的集合
     * @return 返回用户名
     */
    public static String getUserNameByFullPinyin(long userId, String fullPingyin,
            Set<String> existsUserNames, boolean checkFromDb) {
        // Unlike getUserNameByFormatedFullPinyin, this entry formats the raw pinyin first, so
        // non-alphanumeric characters never reach the username.
        return getUserNameByFormatedFullPinyin(userId, formatNameSpell(fullPingyin), existsUserNames,
            checkFromDb);
    }

    /**
     * 获取用户名
     * 
     * @param userId
     *            用户ID
     * @param fullPingyin
     *            中文姓名转换为大写全拼，该字段已格式化过，其中限定长度字符为1-32
     * @param existsUserNames
     *            已赋值的集合
     * @return 返回用户名
     */
    public static String getUserNameByFormatedFullPinyin(long userId, String fullPingyin,
            Set<String> existsUserNames) {
        // Always checks the database for existing names.
        return getUserNameByFormatedFullPinyin(userId, fullPingyin, existsUserNames, true);
    }

    /**
     * 获取用户名
     * 
     * @param userId
     *            用户ID
     * @param fullPingyin
     *            中文姓名转换为大写全拼，该字段已格式化过，其中限定长度字符为1-32
     * @param existsUserNames
     *            已赋值的集合
     * @return 返回用户名
     */
    private static String getUserNameByFormatedFullPinyin(long userId, String fullPingyin,
            Set<String> existsUserNames, boolean checkFromDb) {
        String userName = null;
        // A blank pinyin, e.g. from a name made only of symbols, skips generation and falls
        // through to the id-based name below.
        if (StringUtils.isNotBlank(fullPingyin)) {// 取全拼作为用户名
            int length = fullPingyin.length();
            // Example: a 40-character pinyin is cut to its first 32 characters before the
            // uniqueness checks.
            if (length > USERNAME_MAX_LENGTH) { // 如果超过最大长度 截取最大长度
                fullPingyin = fullPingyin.substring(0, USERNAME_MAX_LENGTH);
            } else if (length < USERNAME_MIN_LENGTH) { // 否则姓名中文全拼等于空
                fullPingyin = "user_" + fullPingyin;
            }

            userName = doGetUserNameByFullPinyin(userId, fullPingyin, existsUserNames, checkFromDb);
        }
        // Reached when the pinyin was blank or every shortened base still overflowed with a
        // suffix. The user's own id, or a newly generated one when the id is not positive, becomes
        // the name and is recorded so later users in the batch skip it.
        if (StringUtils.isBlank(userName)) {
            userName = String.valueOf(userId > 0 ? userId : DB.genLongId("bos_user"));
            if (existsUserNames != null) {
                existsUserNames.add(userName);
            }
        }
        return userName;
    }

    /**
     * 格式用户名
     * 
     * @param fullPingyin 全拼
     * @return 返回用户名
     */
    public static String formatNameSpell(String fullPingyin) {
        if (StringUtils.isBlank(fullPingyin)) {
            return "";
        }
        // The character class below does not match '^', so '^' has to be removed here or it would
        // survive into usernames.
        fullPingyin = fullPingyin.replace("^", ""); // 去掉转码结果中的^字符

        // 正则表达只允许大小写字母和数字
        return fullPingyin.replaceAll("[^a-z^A-Z^0-9]", "");
    }

    /**
     * 实际生成用户名
     * 
     * @param userId
     *            用户ID
     * @param fullPingyin
     *            中文姓名转换为大写全拼
     * @param existsUserNames
     *            已赋值的姓名
     * @return 返回用户名
     */
    private static String doGetUserNameByFullPinyin(long userId, String fullPingyin,
            Set<String> existsUserNames, boolean checkFromDb) {

        // 从数据库中查以fullpinyin为前缀的用户名集合
        Set<String> dbUserNames = checkFromDb ? getExistsUserNames(userId, fullPingyin) : new HashSet<>();
        // Without a caller set, the database result serves as the working set, so generated names
        // are tracked only for this call and its recursion.
        if (existsUserNames == null) {
            existsUserNames = dbUserNames;
        } else {
            // Merging into the caller's set means database names as well as generated names
            // accumulate there across calls.
            existsUserNames.addAll(dbUserNames);
        }

        String userName = addNumberToUserName(fullPingyin, existsUserNames);

        // A suffix can push a name past 32 characters. Example: a 32-character base that is taken
        // yields base1 at 33 characters, so one character is dropped and the 31-character base is
        // retried, which can give a 32-character name ending in 1.
        if (userName.length() > USERNAME_MAX_LENGTH) {
            // A one-character base cannot shrink further; the empty result makes the caller fall
            // back to an id.
            if (fullPingyin.length() == 1) {
                return "";
            }
            fullPingyin = fullPingyin.substring(0, fullPingyin.length() - 1);
            // The recursion queries the database again with the shorter prefix, since that prefix
            // can match names the longer one did not.
            return doGetUserNameByFullPinyin(userId, fullPingyin, existsUserNames, checkFromDb);
        }
        // Recording the chosen name keeps the next user in the same batch from receiving it.
        existsUserNames.add(userName);
        return userName;
    }

    /**
     * 查询数据库用户已存储的用户名
     *
     * @param userId     用户ID
     * @param fullPingyin 中文姓名转换为大写全拼
     * @return Set<String>
     */
    public static Set<String> getExistsUserNames(long userId, String fullPingyin) {
        Set<String> existsUserNames = new HashSet<>();
        // The prefix match returns every stored name that could collide with the base or with a
        // base-plus-number candidate.
        QFilter usernameFilter = QFilter.like("username", fullPingyin + "%");
        QFilter[] filters = new QFilter[] { usernameFilter };
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserUtils.getExistsUserNames",
                "bos_user", "id,username", filters, "")) {
            for (Row row : dataSet) {
                // Excluding the user's own row lets generation for an existing user reuse that
                // user's current name.
                if (userId == row.getLong("id")) { // 跳过当前操作人
                    continue;
                }

                String userName = row.getString("username");
                if (userName == null) {
                    continue;
                }
                existsUserNames.add(userName);
                // Storing the lowercase form lets addNumberToUserName, which tests both the
                // candidate and its lowercase, treat a stored ZhangSan as occupying the candidate
                // zhangsan.
                existsUserNames.add(userName.toLowerCase());// 兼容用户名后缀大小写
            }
        }
        return existsUserNames;
    }

    /**
     * 查询数据库用户已存储的用户名:支持前缀过滤
     * 
     * @param lowerCaseKey
     *            key是否小写
     * @param prefix
     *            前缀
     * @return Map<String, Map<Long, String>>
     */
    public static Map<String, Map<Long, String>> getAllUserNames(boolean lowerCaseKey, String prefix) {
        String whereSql = "";
        Object[] params = new Object[0];
        if (StringUtils.isNotBlank(prefix)) {
            // With a prefix, both the all-uppercase and the all-lowercase form of the prefix are
            // passed as like patterns.
            whereSql = " where fusername like ? or fusername like ?";
            params = new Object[] {prefix.toUpperCase() + "%", prefix.toLowerCase() + "%"};
        }
        // Reads the user table directly through SQL rather than the ORM; the callback builds the
        // whole map from the result set.
        return DB.query(DBRoute.base,
            "select fid id,fusername username from t_sec_user_u" + whereSql, params, resultSet -> {
                Map<String, Map<Long, String>> existsMap = new HashMap<>(1024);
                while (resultSet.next()) {
                    long id = resultSet.getLong("id");
                    String userName = resultSet.getString("username");
                    String key = userName;
                    if (lowerCaseKey) {
                        key = key.toLowerCase();
                    }
                    // Several ids can share one key, especially when lowerCaseKey folds case, so
                    // each key maps to an id-to-original-name map. Example: ids 7 (Li) and 9 (LI)
                    // with lowerCaseKey give li -> {7=Li, 9=LI}.
                    existsMap.computeIfAbsent(key, v -> new HashMap<>(4)).put(id, userName);
                }
                return existsMap;
            });
    }

    /**
     * 为用户名添加数字后缀，一般用于区分重名账号
     * 
     * @param baseUserName
     *            原用户名
     * @param existsUserNames
     *            数据库中已经存在的重名账号集合
     * @return String 新用户名
     */
    private static String addNumberToUserName(String baseUserName, Set<String> existsUserNames) {
        int number = 1;
        String newUserName = baseUserName;
        // Suffixes start at 1 and grow until neither the candidate nor its lowercase is in the
        // set; e.g. with li and li1 taken the result is li2.
        while (existsUserNames.contains(newUserName.toLowerCase()) || existsUserNames.contains(newUserName)) {
            newUserName = baseUserName + (number++);
        }
        return newUserName;
    }

    /**
     * 生成用户头像
     * 
     * @param userObjList
     *            用户对象集合
     * @return void
     */
    public static void createAvatar(List<DynamicObject> userObjList) {
        if (CollectionUtils.isEmpty(userObjList)) {
            return;
        }
        createAvatar(userObjList.toArray(new DynamicObject[userObjList.size()]));
    }

    /**
     * 生成用户头像，根据用户信息生成默认的头像
     * 
     * @param userObjArr
     *            用户对象数组
     * @return void
     */
    public static void createAvatar(DynamicObject[] userObjArr) {
        if (userObjArr == null || userObjArr.length == 0) {
            return;
        }

        // The folder is computed once and shared by every user in the array.
        String userAvatarFolder = getUserImageAbstractFolder();
        for (DynamicObject userObj : userObjArr) {
            try {
                String avatarPath = userObj.getString("picturefield");
                if (StringUtils.isBlank(avatarPath)) {// 头像为空则自动生成头像信息

                    ImageParam imageParam = new ImageParam();
                    imageParam.setGender(userObj.getInt("gender"));
                    imageParam.setPath(createAvatarPath(userAvatarFolder, userObj));
                    imageParam.setWriting(getImageWriting(userObj.getString("name")));
                    imageParam.setCreateNewFileWhenExists(true);

                    ImageUtils.uploadImage(imageParam);

                    // 设置头像路径
                    userObj.set("picturefield", imageParam.getPath());
                }
            } catch (Exception e) {
                // Failures are handled per user: a failing record is logged and skipped, its
                // picturefield left unset, while the remaining users still get avatars.
                logger.info("创建人员头像发生异常：" + e.getMessage(), e);
            }
        }
    }

    /**
     * 获取用户图片相对路径
     * 
     * @return String
     */
    public static String getUserImageAbstractFolder() {
        String userAvatarFolder = ImageUtils.getImageAbstractFolder("bos_user");
        // Appends avatar/ so avatars sit in their own subfolder of the bos_user image folder.
        userAvatarFolder += (FOLDER_AVATAR + '/');
        return userAvatarFolder;
    }

    /**
     * 创建头像文件路径
     * 
     * @param userAvatarFolder
     *            图片文件夹路径
     * @param userObj
     *            用户对象
     * @return 头像路径
     */
    private static String createAvatarPath(String userAvatarFolder, DynamicObject userObj) {
        StringBuilder path = new StringBuilder(userAvatarFolder);
        // The file name embeds the user's current fullpinyin, so running transUserNamePinyin first
        // makes it readable; the short UUID keeps files of users with the same pinyin apart.
        path.append(userObj.getString("fullpinyin"));
        path.append('-');
        path.append(BaseUtils.generateShortUUID());
        path.append('.');
        path.append("png");
        return path.toString();
    }

    /**
     * 根据用户名称生成图片字符
     * 
     * @param name
     *            用户姓名
     */
    private static String getImageWriting(String name) {
        if (StringUtils.isBlank(name)) {
            return "";
        }

        // Spaces are removed before choosing characters, so Li Ming is handled as LiMing.
        String tempName = name.replace(" ", "");
        char[] chars = tempName.toCharArray();
        int len = chars.length;
        // A single character, or an empty string left after removing spaces, is used as is.
        if (len < 2) {
            return tempName;
        }

        // 取最后一个字
        String lastChar = String.valueOf(chars[len - 1]);
        // Example: 张三 gives 三.
        if (BaseUtils.isChinese(lastChar)) {
            return lastChar;
        }

        // 取姓名第一个字
        String fistChar = String.valueOf(chars[0]);
        // Example: 张a gives 张, because its last character is not Chinese.
        if (BaseUtils.isChinese(fistChar)) {
            return fistChar;
        }

        // 取第二个字符
        String secondChar = String.valueOf(chars[1]);
        // Example: a张b gives 张; John falls through and gives Jo.
        if (BaseUtils.isChinese(secondChar)) {
            return secondChar;
        }

        // 前两个字符均不是中文，取英文前两个字符
        return fistChar + secondChar;
    }

    /**
     * 將用戶對象上的用戶類型重新整理一下
     * 
     * @param userObj
     * @return void
     */
    public static void parseUserType(DynamicObject userObj) {
        // Loads every enabled user type on each call; passing a map to the two-argument overload
        // reuses it across many users.
        parseUserType(userObj, getAllUserType());
    }

    /**
     * 將用戶對象上的用戶類型重新整理一下
     * 
     * @param userObj
     * @return void
     */
    public static void parseUserType(DynamicObject userObj, Map<Object, DynamicObject> userTypeMap) {
        if (userObj == null) {
            return;
        }

        if (userTypeMap == null) {
            userTypeMap = getAllUserType();
        }

        // 将用户信息中的用户类型分录同步到usertype字段中
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        // A non-empty entry collection wins: the usertype string is rebuilt from the entries'
        // primary keys, e.g. entries for types 1 and 3 give 1,3, and entries without a type are
        // dropped.
        if (!CollectionUtils.isEmpty(userTypesCol)) { // 当两个字段均不为空时，以usertypes的信息为准
            StringJoiner sj = new StringJoiner(",");
            for (DynamicObject userTypeEditObj : userTypesCol) {
                DynamicObject userTypeObj = userTypeEditObj.getDynamicObject("fbasedataid");
                if (userTypeObj != null) {
                    sj.add(userTypeObj.getPkValue().toString());
                }
            }

            userObj.set("usertype", sj.toString());
        } else { // 当用户类型分录为空，则从用户类型字段取信息
            String paramUserTypeStr = userObj.getString("usertype");

            List<Long> paramUserTypeList = new ArrayList<>();
            if (StringUtils.isNotBlank(paramUserTypeStr)) {
                // Blank pieces are skipped, so 2,,5 yields ids 2 and 5; a non-numeric piece makes
                // Long.valueOf throw.
                String[] paramUserTypeArr = paramUserTypeStr.split(",");
                for (String userTypeId : paramUserTypeArr) {
                    if (StringUtils.isNotBlank(userTypeId)) {
                        paramUserTypeList.add(Long.valueOf(userTypeId));
                    }
                }
            }

            if (paramUserTypeList.isEmpty()) { // 如果为空，则取默认值
                // A saved user with both fields empty is left unchanged; only a new user gets the
                // default type id 1.
                if (userObj.getDataEntityState().getFromDatabase()) { // （用户已经保存过，用户类型在分录里或外层字段）
                    return; // 此种情况有可能是错误情况，保存过的用户类型字段前后台合起来不应该为空。
                } else {
                    paramUserTypeList.add(Long.valueOf("1")); // 默认用户类型
                }
            }

            DynamicObjectType userTypesDynamicObjectType = userTypesCol.getDynamicObjectType();

            StringJoiner sj = new StringJoiner(",");
            // Only ids found in userTypeMap become entries and stay in the string; e.g. 2,5 with
            // type 5 absent from the map (the default map holds only enabled types) leaves
            // usertype as 2.
            for (Long userTypeId : paramUserTypeList) {
                DynamicObject userTypeObj = userTypeMap.get(userTypeId);
                if (userTypeObj != null) {
                    DynamicObject userTypeEditObj = new DynamicObject(userTypesDynamicObjectType);
                    userTypeEditObj.set("fbasedataid", userTypeObj);
                    userTypesCol.add(userTypeEditObj);
                    sj.add(Long.toString(userTypeId));
                }
            }
            userObj.set("usertype", sj.toString());
        }
    }

    // 获取用户类型信息
    public static Map<Object, DynamicObject> getAllUserType() {
        return getAllUserType(null, false);
    }

    // 获取用户类型信息
    public static Map<Object, DynamicObject> getAllUserType(String category, boolean onlyVisible) {
        // Only enabled types are loaded; category and visibility narrow the result further when
        // given.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);

        if (StringUtils.isNotBlank(category)) {
            enableFilter = enableFilter.and(new QFilter("category", "=", category));
        }

        if (onlyVisible) {
            enableFilter = enableFilter.and(new QFilter("isvisible", "=", Boolean.TRUE));// 是否可见
        }

        QFilter[] filters = new QFilter[] {enableFilter};
        // Results come from the cache keyed by primary key; getAllUserTypeId casts those keys to
        // Long.
        return BusinessDataServiceHelper.loadFromCache("bos_usertype", filters);
    }

    // 获取用户类型信息
    public static List<Long> getAllUserTypeId(String category, boolean onlyVisible) {
        Map<Object, DynamicObject> userTypeObjMap = getAllUserType(category, onlyVisible);
        if (CollectionUtils.isEmpty(userTypeObjMap)) {
            return new ArrayList<>(0);
        }

        List<Long> userTypeIds = new ArrayList<>(userTypeObjMap.size());
        for (Map.Entry<Object, DynamicObject> entry : userTypeObjMap.entrySet()) {
            userTypeIds.add((Long) entry.getKey());
        }
        return userTypeIds;
    }

    /**
     * 获取可见用户类型过滤条件
     * 
     * @return QFilter
     */
    public static QFilter getVisibleUserTypeJoinFilter() {
        // A null category selects every visible type.
        return getUserTypesLikeFilter(getUserTypeByCategory(null));
    }

    /**
     * 获取指定类型的用户类型过滤条件
     * 
     * @param category
     *            用户类型分类
     * @return QFilter
     */
    public static QFilter getUserTypeJoinFilter(String category) {
        return getUserTypesLikeFilter(getUserTypeByCategory(category));
    }

    /**
     * 获取用户类型分类对应的用户类型id集合
     * 
     * @param category
     *            用户类型分类
     * @return List<Long>
     */
    public static List<Long> getUserTypeByCategory(String category) {
        // Unlike getAllUserType, this filters on visibility and category only and does not check
        // enable.
        QFilter visibleFilter = new QFilter("isvisible", "=", Boolean.TRUE);
        if (StringUtils.isNotBlank(category)) {
            QFilter categoryFilter = new QFilter("category", "=", category);
            visibleFilter = visibleFilter.and(categoryFilter);
        }
        QFilter[] filters = new QFilter[] {visibleFilter};
        Map<Object, DynamicObject> usertypeObjMap = BusinessDataServiceHelper.loadFromCache("bos_usertype", filters);

        if (CollectionUtils.isEmpty(usertypeObjMap)) {
            return new ArrayList<>(0);
        }

        List<Long> ids = new ArrayList<>(usertypeObjMap.size());
        for (DynamicObject usertypeObj : usertypeObjMap.values()) {
            ids.add(usertypeObj.getLong("id"));
        }

        return ids;
    }

    /**
     * 获取指定用户类型的过滤条件
     * 
     * @param userTypeId
     *            用户类型id
     * @return QFilter
     */
    public static QFilter getUserTypeJoinFilter(long userTypeId) {
        return getUserTypeLikeFilter(Long.toString(userTypeId));
    }

    /**
     * 获取用户类型不等指定的过滤条件
     *
     * @param userTypeId
     *            用户类型id
     * @return QFilter
     */
    public static QFilter getUserTypeJoinNotEqualsFilter(String userTypeId) {
        // Compares the whole stored string, so a user with usertype 1,5 still passes a != 5
        // filter, unlike the like filters, which test membership.
        return new QFilter("usertype", "!=", userTypeId);
    }

    /**
     * 获取用户类型不等指定的过滤条件
     *
     * @param userTypeId
     *            用户类型id
     * @return QFilter
     */
    public static QFilter getUserTypeJoinNotEqualsFilter(long userTypeId) {
        return UserUtils.getUserTypeJoinNotEqualsFilter(Long.toString(userTypeId));
    }

    /**
     * 获取指定用户类型集合的过滤条件
     * 
     * @param userTypeIds
     *            用户类型id集合
     * @return QFilter
     */
    public static QFilter getUserTypeJoinFilter(List<Long> userTypeIds) {
        return getUserTypesLikeFilter(userTypeIds);
    }

    /**
     * 获取指定类型的，指定用户类型集合的过滤条件
     * 
     * @param category
     *            用户类型分类
     * 
     * @param userTypeIds
     *            用户类型id集合
     * @return QFilter
     */
    public static QFilter getUserTypeJoinFilter(String category, List<Long> userTypeIds) {
        if (CollectionUtils.isEmpty(userTypeIds)) {
            // An empty id list gives an id-in-empty-list filter instead of null.
            return new QFilter("id", "in", new ArrayList<>(0));
        }

        List<Long> userTypeByCategory = new ArrayList<>(userTypeIds);
        if (StringUtils.isNotBlank(category)) {
            // Keeps only the ids that are also visible types of the category; an empty
            // intersection reaches getUserTypesLikeFilter as an empty list.
            userTypeByCategory.retainAll(getUserTypeByCategory(category));
        }

        return getUserTypeJoinFilter(userTypeByCategory);
    }

    /**
     * 获取用户类型的过滤条件，即包含给定范围内的用户类型才需要被返回
     * 
     * @param userTypeIds
     *            用户类型id集合
     * @return QFilter
     */
    public static QFilter getUserTypesLikeFilter(List<Long> userTypeIds) {
        QFilter userTypeFilter = null;
        // A null list yields no filter at all, while an empty list yields a usertype-in-empty-list
        // filter.
        if (userTypeIds == null) {
            return null;
        } else if (userTypeIds.isEmpty()) {
            userTypeFilter = new QFilter("usertype", "in", userTypeIds);
        } else {
            // One membership filter per id, joined by or, so a user having any of the listed types
            // passes.
            for (Long userTypeId : userTypeIds) {
                if (userTypeFilter == null) {
                    // 用户类型字段改为多选后，查询用户类型要用like实现
                    userTypeFilter = UserUtils.getUserTypeLikeFilter(Long.toString(userTypeId));
                } else {
                    userTypeFilter = userTypeFilter
                        .or(UserUtils.getUserTypeLikeFilter(Long.toString(userTypeId)));
                }
            }
        }
        return userTypeFilter;
    }

    /**
     * 获取用户类型包含指定用户类型的过滤条件
     * 
     * @param userTypeId
     *            用户类型id
     * @return QFilter
     */
    public static QFilter getUserTypeLikeFilter(String userTypeId) {
        // 用户类型字段改为多选后，like的逗号要拼到需要匹配的参数上
        QFilter userTypeFilter = new QFilter("usertype", "=", userTypeId);
        // Together the four patterns match the id as a whole comma-separated element: alone,
        // first, last or in the middle. Example for id 2: 2, 2,7, 1,2 and 1,2,3 all match, but 12
        // and 21 do not.
        userTypeFilter = userTypeFilter.or(QFilter.like("usertype", userTypeId + ",%"));
        userTypeFilter = userTypeFilter.or(QFilter.like("usertype", "%," + userTypeId));
        userTypeFilter = userTypeFilter.or(QFilter.like("usertype", "%," + userTypeId + ",%"));
        return userTypeFilter;
    }

    /**
     * 获取关联用户的用户类型包含指定用户类型的过滤条件
     * @param userTypeId 用户身份ID
     * @return QFilter
     */
    public static QFilter getUserTypeRefLikeFilter(String userTypeId) {
        // 用户类型字段改为多选后，like的逗号要拼到需要匹配的参数上
        QFilter userTypeFilter = new QFilter(USER_USERTYPE, "=", userTypeId);
        // Same four patterns as getUserTypeLikeFilter, applied to the usertype of the user
        // referenced through the user field.
        userTypeFilter = userTypeFilter.or(QFilter.like(USER_USERTYPE, userTypeId + ",%"));
        userTypeFilter = userTypeFilter.or(QFilter.like(USER_USERTYPE, "%," + userTypeId));
        userTypeFilter = userTypeFilter.or(QFilter.like(USER_USERTYPE, "%," + userTypeId + ",%"));
        return userTypeFilter;
    }

    /**
     * 判断用户中是否包含指定分类的用户类型
     * 
     * @param userObj
     *            用户对象
     * @param category
     *            用户类型分类，如果为null则返回false
     * @return 如果包含给定分类的用户类型，则返回true，否则返回false
     */
    public static boolean checkUserTypeCategory(DynamicObject userObj, String category) {
        if (userObj == null || category == null) {
            return false;
        }

        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        // Only the entry collection is read, not the usertype string, so a user whose types exist
        // only in the string returns false until parseUserType has filled the entries.
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return false;
        }

        List<Object> userTypeIds = new ArrayList<>(userTypesCol.size());
        for (DynamicObject userTypeEditObj : userTypesCol) {
            DynamicObject userTypeObj = userTypeEditObj.getDynamicObject("fbasedataid");
            if (userTypeObj != null) {
                userTypeIds.add(userTypeObj.getPkValue());
            }
        }

        if (userTypeIds.isEmpty()) {
            return false;
        }

        // A single existence query checks whether any of the user's types belongs to the category.
        QFilter idFilter = new QFilter("id", "in", userTypeIds);
        QFilter categoryFilter = new QFilter("category", "=", category);
        QFilter[] filters = new QFilter[] {idFilter, categoryFilter};

        return QueryServiceHelper.exists("bos_usertype", filters);
    }

    /**
     * 判断用户中是否包含指定的用户类型
     * 
     * @param userObj
     *            用户对象
     * @param userTypeId
     *            用户类型ID
     * @return 如果包含给定用户类型，则返回true，否则返回false
     */
    public static boolean checkUserType(DynamicObject userObj, Long userTypeId) {
        if (userObj == null || userTypeId == null) {
            return false;
        }

        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return false;
        }

        for (DynamicObject userTypeEditObj : userTypesCol) {
            DynamicObject userTypeObj = userTypeEditObj.getDynamicObject("fbasedataid");
            // Matches by equals on the primary key, so a hit needs the key to be a Long equal to
            // userTypeId.
            if (userTypeObj != null && userTypeId.equals(userTypeObj.getPkValue())) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取当前登录人（管理员）管理的组织下面人员
     * 
     * @param userId
     *            用户ID
     * @param listShowParameter
     *            列表参数对象
     * @param pageCache
     *            列表缓存
     * @return QFilter 过滤条件
     */
    public static QFilter getAdminChargeUsersFilter(long userId, ListShowParameter listShowParameter,
        IPageCache pageCache) {
        if (listShowParameter == null) {
            return null;
        }

        // 优先从页面缓存中取过滤条件，空串表示无过滤条件
        String cacheAdminChargeUsers = null;
        if (pageCache != null) {
            cacheAdminChargeUsers = pageCache.get(CACHE_ADMIN_CHARGE_USER);
        }

        QFilter filter = null;
        // A null cache value means not yet computed. An empty string means already computed with
        // no filter, so the result stays null without recomputing. The key does not include
        // userId, so one page reuses the first filter it computed.
        if (cacheAdminChargeUsers == null) {
            filter = UserUtils.getAdminChargeUsersFilter(userId, listShowParameter);
            if (pageCache != null) {
                if (filter == null) {
                    // Stored as empty so later calls on this page skip the permission lookups.
                    pageCache.put(CACHE_ADMIN_CHARGE_USER, "");
                } else {
                    pageCache.put(CACHE_ADMIN_CHARGE_USER, filter.toSerializedString());
                }
            }
        } else if (StringUtils.isNotBlank(cacheAdminChargeUsers)) {
            filter = QFilter.fromSerializedString(cacheAdminChargeUsers);
        }

        return filter;
    }

    /**
     * 获取当前登录人（管理员）管理的组织下面人员
     * 
     * @param userId
     *            用户ID
     * @param listShowParameter
     *            列表参数对象
     * @return QFilter 过滤条件
     */
    private static QFilter getAdminChargeUsersFilter(long userId, ListShowParameter listShowParameter) {
        QFilter filter = null;

        // 控制是否需要获取当前操作人对组织机构的管辖权，如果isOrgBaseAdmin中设置为true，表明对组织机构数据根据管辖权进行控制；
        // 如果为false，则还是仅对组织机构进行权限控制。
        Map<String, Object> customParams = listShowParameter.getCustomParams();
        Object isAddChargeOrgFilter = customParams.get(PARAM_IS_ORG_BASE_ADMIN);
        boolean isAddChargeOrg = false;
        HasPermOrgResult hasPermOrgResult;
        // Only a value whose string form parses as true enables the charge-organization path;
        // anything else takes the plain permission path.
        if (isAddChargeOrgFilter != null && Boolean.parseBoolean(isAddChargeOrgFilter.toString())) {
            isAddChargeOrg = true;
            hasPermOrgResult = PermissionServiceHelper.getAdminChargeOrg(userId, "01", false);
            logger.info("【人员】获取管理员管辖范围的组织作为过滤条件："
                + (hasPermOrgResult == null ? null : hasPermOrgResult.getHasPermOrgs()));
        } else {
            // Returns null unless isAddUserPermOrgFilter is true, and with null no filter is
            // built.
            hasPermOrgResult = UserUtils.getUserHasPermOrgs(userId, listShowParameter);
            logger.info("【人员】获取有权限的组织作为过滤条件："
                + (hasPermOrgResult == null ? null : hasPermOrgResult.getHasPermOrgs()));
        }

        // With all-organization permission or no result, null is returned and the list stays
        // unrestricted.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) { // 非全组织权限时，才把人员控制在有权限的组织范围内
            // Limits users to those whose entry department is among the permitted organizations.
            filter = new QFilter("entryentity.dpt", "in", hasPermOrgResult.getHasPermOrgs());

            // 部分其他类型人员特殊处理
            Set<Long> otherPermUserIds = getOtherPermUserIds(userId, listShowParameter, hasPermOrgResult, isAddChargeOrg);
            if (!otherPermUserIds.isEmpty()) {
                // The department filter and the extra user ids go together to
                // BaseUtils.getSplitIdFilter, and its result becomes the filter.
                filter = BaseUtils.getSplitIdFilter(filter, new ArrayList<>(otherPermUserIds));
            }
        }
        return filter;
    }

    /**
     * 获取当前登录人有权限的组织
     * 
     * @param userId
     *            用户ID
     * @param listShowParameter
     *            列表参数对象
     * @return HasPermOrgResult 组织过滤条件
     */
    private static HasPermOrgResult getUserHasPermOrgs(long userId, ListShowParameter listShowParameter) {
        Object isAddUserPermOrgFilter = listShowParameter.getCustomParam("isAddUserPermOrgFilter");
        if (isAddUserPermOrgFilter != null && Boolean.parseBoolean(isAddUserPermOrgFilter.toString())) {
            return PermissionServiceHelper.getUserHasPermOrgs(userId, false);
        }
        return null;
    }

    /**
     * 获取其他特殊类型的人ID，如：商务伙伴人员，管辖范围外人员
     * 
     * @param userId
     *            用户ID
     * @param listShowParameter
     *            列表参数对象
     * @param hasPermOrgResult
     *            组织权限
     * @param isAddChargeOrg
     *            是否管辖权
     * @return Set<Long> 人员ID集合
     */
    private static Set<Long> getOtherPermUserIds(long userId, ListShowParameter listShowParameter,
            HasPermOrgResult hasPermOrgResult, boolean isAddChargeOrg) {
        // Collects user ids to add beyond the department filter. Partner users are added only
        // outside lookup mode or when the externalUserType parameter is set; that parameter is
        // cast to CharSequence, so it must be a string when present. The set removes duplicates
        // between the two sources.
        Set<Long> otherUserIds = new HashSet<>(1000);

        // 查找组织下面商务伙伴的用户
        if (!listShowParameter.isLookUp()
            || StringUtils.isNotBlank((CharSequence) listShowParameter.getCustomParam(PARAM_EXTERNAL_USER_TYPE))) {
            // 员工选择器则不过滤此类数据
            Set<Long> allPartnerUsersOfOrg =
                UserServiceHelper.getAllPartnerUsersOfOrg(hasPermOrgResult.getHasPermOrgs(), false, true);
            if (!CollectionUtils.isEmpty(allPartnerUsersOfOrg)) {
                otherUserIds.addAll(allPartnerUsersOfOrg);

                logger.info("【人员】商务伙伴用户过滤条件：" + allPartnerUsersOfOrg);
            }
        }

        // 添加管辖组织之外管辖用户
        if (isAddChargeOrg) {
            // Only on the charge-organization path are the admin's extra users from
            // PermissionServiceHelper added.
            List<Long> adminExtraUser = PermissionServiceHelper.getAdminExtraUser(userId);
            if (!CollectionUtils.isEmpty(adminExtraUser)) {
                otherUserIds.addAll(adminExtraUser);
                logger.info("【人员】行政组织管辖范围外用户过滤条件：" + adminExtraUser);
            }
        }

        return otherUserIds;
    }

    /**
     * 获取姓名格式ID
     * 
     * @return long
     */
    public static long getNameMergeStyleId() {
        // Returns 0 when the Chinese merge style is off, so callers can test for a nonzero id.
        if (isChineseUserNameMergeStyle()) {
            return NAME_MERGE_STYLE;
        }
        return 0L;
    }

    /**
     * 获取姓名格式对象
     * 
     * @return DynamicObject
     */
    public static DynamicObject getNameMergeStyleDynamicObject(DynamicObject userObj) {
        if (userObj == null) {
            return null;
        }

        if (isChineseUserNameMergeStyle()) {
            // The user type must define ns_namestyle as a basedata property, because its complex
            // type is needed to load the style record from the cache.
            BasedataProp nsNameStylePro = (BasedataProp)userObj.getDynamicObjectType().getProperty(NS_NAME_STYLE);
            if (nsNameStylePro != null) {
                return BusinessDataServiceHelper.loadSingleFromCache(NAME_MERGE_STYLE,
                    (DynamicObjectType)nsNameStylePro.getComplexType());
            }
        }
        return null;
    }

    /**
     * 是否中文姓名格式
     * 
     * @return boolean
     */
    private static boolean isChineseUserNameMergeStyle() {
        Long countryId = I18nServiceHelper.getDefaultCountry();
        if (countryId == null) {
            return false;
        }

        if (1000001L == countryId.longValue()) {// 中国
            // An empty parameter means the style is off; otherwise the value is parsed as a long,
            // so a non-numeric value throws.
            Object usernameStyleKey = SystemParamServiceHelper.getBillParameter("bos_user", "usernamestyle");
            return !ObjectUtils.isEmpty(usernameStyleKey)
                && NAME_MERGE_STYLE == Long.parseLong(usernameStyleKey.toString());
        }
        return false;
    }
}
