/*
 * Checks whether growth in organization numbers and names could push existing structure long
 * numbers and full names past their column length, and separately reports how close stored data
 * already is to that length. validateSubStructureField reads the change data per organization. It
 * records each positive length increase in instance maps keyed by the organization's pre-change
 * number (for names, also by language), with the properties that grew. validateNumberLength and
 * validateNameLength then read the stored rows that are long enough to overflow, match their
 * earlier number segments to those keys, and report each overflowing organization once.
 * validateStructureField is a separate check that only reads database maxima.
 */
package kd.bos.org.opplugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import kd.bos.base.utils.IBaseCallbackHandler;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织字段长度校验器
 *
 * 包括：
 * 1.结构树中的长编码字段长度是否超过指定的长度。
 * 2.结构树中的长名称字段长度是否超过指定的长度。
 *
 */
public class OrgFieldLengthValidator {
    private static final Log logger = LogFactory.getLog(OrgFieldLengthValidator.class);
    private final OrgOpContext orgOpContext;
    /**
     * Entities of this operation by organization ID. Organizations with no entry are skipped
     * during collection and are never reported by handleError.
     */
    private final Map<Long, ExtendedDataEntity> dataEntityMap;
    private final IOrgOpValidatorHandler validatorHandler;
    private final OrgChangeDataProvider changeDataProvider;
    /**
     * 保存组织ID和其旧编码的map，编码未修改时为当前编码
     */
    private final Map<Long, String> numberChangedMap;
    /**
     * 保存编码和组织ID的map，提升效率使用
     * String 组织编码 旧编码
     * Long 组织id
     * Integer 需要增加的字段长度
     */
    private final Map<String, Map<Long, Integer>> numberOrgLengthMap;
    /**
     * 保存编码和组织ID的map，提升效率使用
     * String 组织编码
     * String 语言id
     * Long 组织id
     * Integer 需要增加的字段长度
     */
    private final Map<String, Map<String, Map<Long, Integer>>> numberLangOrgLengthMap;
    /**
     * Organizations already reported by this validator. validateLength skips them, so an
     * organization gets at most one length message, even when it matches several rows or fails
     * both the number and the name check.
     */
    private final List<Long> errorIds;

    /**
     * 预留10个字符，避免在实际的操作时添加/修改导致的长度溢出
     */
    private static final int RESERVE = 10;

    public OrgFieldLengthValidator() {
        this(new OrgOpContext());
    }

    /**
     * The collections are sized to the number of organizations in the change data, so the
     * provider's data must be readable when the validator is built.
     */
    public OrgFieldLengthValidator(OrgOpContext orgOpContext) {
        this.orgOpContext = orgOpContext;
        this.validatorHandler = this.orgOpContext.getValidatorHandler();
        this.changeDataProvider = this.orgOpContext.getChangeDataProvider();
        this.dataEntityMap = this.orgOpContext.getDataEntityMap();

        int changedCount = changeDataProvider.getData().size();
        this.numberChangedMap = new HashMap<>(changedCount);
        this.numberOrgLengthMap = new HashMap<>(changedCount);
        this.numberLangOrgLengthMap = new HashMap<>(changedCount);
        this.errorIds = new ArrayList<>(changedCount);
    }

    /**
     * 校验组织的结构树中字段的长度
     */
    public void validateSubStructureField() {
        logger.info("【组织字段长度校验器】开始校验。");
        // Nested as organization ID, then entity part ("org" or "structure"), then change kind
        // (only "property" is read here), then view ID, then property name to its change.
        Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> data = changeDataProvider.getData();

        if (data.isEmpty()) {
            return;
        }

        /**
         * 保存组织ID和其变动字段的集合的map
         * 校验时，如果DB中的长度和本次增加的长度的和超出了最大长度，则进行提示，提示内容根据变动字段区分。
         */
        Map<Long, List<String>> orgPropertyMap = new HashMap<>(data.size());
        // Keeps the last organization that has an entity. After the loop, only its structure entry
        // type is used, to get the maximum lengths that apply to every organization checked.
        DynamicObject orgObj = null;
        for (Map.Entry<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> dataEntry : data
            .entrySet()) {
            Long id = dataEntry.getKey();
            if (orgOpContext.getErrorIds().contains(id)) {
                // 校验失败的组织跳过校验
                continue;
            }

            if (changeDataProvider.getAddNewOrgIds().contains(id)) {
                // 新增的组织，跳过此长度字段校验
                continue;
            }

            ExtendedDataEntity dataEntity = dataEntityMap.get(id);
            if (dataEntity == null) {
                continue;
            }
            orgObj = dataEntity.getDataEntity();

            String number = orgObj.getString("number");
            if (StringUtils.isBlank(number)) {
                continue;
            }

            Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> entityMap = dataEntry.getValue();

            // The organization part must run before the structure part. It records the old number
            // in numberChangedMap, which getShowNumber then uses as the key for the same
            // organization's structure-level increases.
            getPropertyChangedLength(orgObj, true, entityMap.get("org"), orgPropertyMap);
            getPropertyChangedLength(orgObj, false, entityMap.get("structure"), orgPropertyMap);
        }

        // Null only when no organization reached the collection step, so there is nothing to
        // check.
        if (orgObj == null) {
            return;
        }
        // 取结构树的字段长度
        DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
        DynamicObjectType structureObjType = structureObjCol.getDynamicObjectType();
        TextProp longNumberProp =
            (TextProp)structureObjType.getProperty("longnumber");
        TextProp fullNameProp = (TextProp)structureObjType.getProperty("fullname");

        // Any exception from the metadata or the queries is logged and not rethrown, so the method
        // returns normally and no length error is raised for the part that was not checked.
        try {
            validateNumberLength(longNumberProp, orgPropertyMap);
            validateNameLength(fullNameProp, orgPropertyMap);
        } catch (Exception e) {
            logger.error("【组织字段长度校验器】校验组织字段长度时发生异常。", e);
        }

        logger.info("【组织字段长度校验器】完成校验。");
    }

    /**
     * Visits the property changes of every view. A missing entity part or a missing "property"
     * kind means there is nothing to record.
     */
    private void getPropertyChangedLength(DynamicObject orgObj, boolean isOrgProperty,
        Map<String, Map<Long, Map<String, OrgChangeData>>> orgDataMap, Map<Long, List<String>> orgPropertyMap) {

        if (orgDataMap == null) {
            return;
        }
        Map<Long, Map<String, OrgChangeData>> viewMap = orgDataMap.get("property");
        if (viewMap == null) {
            return;
        }

        for (Map.Entry<Long, Map<String, OrgChangeData>> viewEntry : viewMap.entrySet()) {
            getViewPropertyChangedLength(orgObj, isOrgProperty, viewEntry.getValue(), orgPropertyMap);
        }
    }

    private void getViewPropertyChangedLength(DynamicObject orgObj, boolean isOrgProperty,
        Map<String, OrgChangeData> changeDataMap, Map<Long, List<String>> orgPropertyMap) {
        if (changeDataMap == null) {
            return;
        }

        // Organization-level changes compare number and name, and structure-level changes compare
        // longnumber and fullname. All four feed the same maps, so growth at either level is
        // checked against the structure long number or full name.
        if (isOrgProperty) {
            getOldNumber(orgObj, changeDataMap);
            // 组织的编码和名称取这两个字段
            addNumberFieldChangedLength(orgObj, "number", changeDataMap, orgPropertyMap);
            addNameFieldChangedLength(orgObj, "name", changeDataMap, orgPropertyMap);
        } else {
            // 结构树的编码和名称取这两个字段
            addNumberFieldChangedLength(orgObj, "longnumber", changeDataMap, orgPropertyMap);
            addNameFieldChangedLength(orgObj, "fullname", changeDataMap, orgPropertyMap);
        }
    }

    /**
     * 根据组织属性的变化数据，记录当前组织的旧编码
     *
     * @param orgObj 当前组织对象
     * @param changeDataMap 组织属性的变化数据
     */
    private void getOldNumber(DynamicObject orgObj, Map<String, OrgChangeData> changeDataMap) {
        String oldNumber = orgObj.getString("number");
        OrgChangeData numberChangeData = changeDataMap.get("number");
        if (numberChangeData != null) {
            // number这里是保存的旧编码
            oldNumber = String.valueOf(numberChangeData.getOldValue());
        }

        // Recorded even when the number is unchanged, so getShowNumber returns the pre-change
        // number either way; for example, a change from A01 to B01 stores A01.
        numberChangedMap.put(orgObj.getLong("id"), oldNumber);
    }

    /**
     * 获取组织的用于匹配的编码：已记录旧编码时取旧编码，否则取当前编码
     *
     * @param orgObj 当前组织对象数据
     * @return 组织用于匹配的编码
     */
    private String getShowNumber(DynamicObject orgObj) {
        String number = numberChangedMap.get(orgObj.getLong("id"));
        if (number == null) {
            // 此组织的编码未记录
            number = orgObj.getString("number");
        }
        return number;
    }

    private void addNumberFieldChangedLength(DynamicObject orgObj, String property,
        Map<String, OrgChangeData> changeDataMap, Map<Long, List<String>> orgPropertyMap) {
        OrgChangeData numberChangeData = changeDataMap.get(property);
        if (numberChangeData == null) {
            // 没有数据变化
            return;
        }

        long id = orgObj.getLong("id");
        // 增加编码长度
        String oldNumber = String.valueOf(numberChangeData.getOldValue());
        String newNumber = String.valueOf(numberChangeData.getNewValue());
        // Only growth counts. Old A01 and new A0101 give 2, which is recorded under the
        // organization's old number; a shorter or equal new value records nothing.
        int numberLength = newNumber.length() - oldNumber.length();
        if (numberLength > 0) {
            // When both the number and the long number of one organization grow, the later put
            // overwrites the earlier increase, because both use the same key and ID.
            numberOrgLengthMap.computeIfAbsent(getShowNumber(orgObj), v -> new HashMap<>(1)).put(id, numberLength);

            // The property name is kept so that the error message can tell which field grew.
            orgPropertyMap.computeIfAbsent(id, v -> new ArrayList<>(8)).add(property);
        }
    }

    private void addNameFieldChangedLength(DynamicObject orgObj, String property,
        Map<String, OrgChangeData> changeDataMap, Map<Long, List<String>> orgPropertyMap) {
        OrgChangeData nameChangeData = changeDataMap.get(property);
        if (nameChangeData == null) {
            // 没有数据变化
            return;
        }

        boolean added = false;

        @SuppressWarnings("unchecked")
        Map<String, String> newNameObj = (Map<String, String>)nameChangeData.getNewValue();
        if (newNameObj == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> oldNameObj = (Map<String, String>)nameChangeData.getOldValue();

        Set<Map.Entry<String, String>> toEntries = newNameObj.entrySet();
        Map<String, String> languageNameMap = orgOpContext.getDataProvider().getLanguageNameMap();
        Map<String, Map<Long, Integer>> orgNameLengthMap;
        for (Map.Entry<String, String> newNameEntry : toEntries) {
            if (StringUtils.isBlank(newNameEntry.getValue())) {
                continue;
            }
            // 过滤已删除的语言
            String lang = newNameEntry.getKey();
            if (!languageNameMap.containsKey(lang)) {
                continue;
            }

            int newLength = newNameEntry.getValue().length();
            // A language with no old name counts its whole new length as growth; for example, old
            // Sales (5) to Sales East (10) records 5, while a new 10-character name with no old
            // entry records 10.
            int oldLength = 0;
            if (oldNameObj != null) {
                String oldName = oldNameObj.get(lang);
                if (oldName != null) {
                    oldLength = oldName.length();
                }
            }
            int length = newLength - oldLength;
            if (length > 0) {
                // 只有增加了长度，才保存
                orgNameLengthMap = numberLangOrgLengthMap.computeIfAbsent(getShowNumber(orgObj),
                    v -> new HashMap<>(newNameObj.size()));
                // 根据语言分组
                orgNameLengthMap.computeIfAbsent(lang, v -> new HashMap<>(newNameObj.size())).put(orgObj.getLong("id"),
                    length);

                added = true;
            }
        }

        // The property is added once per change, however many languages grew.
        if (added) {
            orgPropertyMap.computeIfAbsent(orgObj.getLong("id"), v -> new ArrayList<>(8)).add(property);
        }
    }

    /**
     * 验证编码的长度：DB中的组织长编码长度加上本次保存组织的编码增加长度超过指定的长度时，进行提示
     *
     * @param longNumberProp 长编码字段
     * @param orgPropertyMap 存放组织及对应的变动字段的数据
     */
    private void validateNumberLength(TextProp longNumberProp, Map<Long, List<String>> orgPropertyMap) {
        if (numberOrgLengthMap.isEmpty()) {
            return;
        }
        // The largest single increase gives the loosest filter. A row shorter than the maximum
        // minus that increase cannot overflow for any organization.
        int maxDiffLength = getMaxDiffLength(0, numberOrgLengthMap);

        int maxLength = longNumberProp.getMaxLenth();
        // With a maximum of 255 and a largest increase of 5, only rows longer than 250 are read.
        maxDiffLength = maxLength - maxDiffLength;
        // 获取可保存的最大长度后，筛选当前编码长度大于这个最大长度的数据，也就是已经出现的数据
        String sql = "select s.flongnumber longnumber,length(flongnumber) dblength from t_org_structure s where "
            + maxDiffLength + " < length(flongnumber) order by length(flongnumber) desc";

        // The configured separator splits each stored long number into its number segments.
        String longNumberSep = orgOpContext.getConfigProvider().getOrgSeparation().getLongNumberSep();
        // Rows arrive longest first, so the first row that contains a changed number is its worst
        // case. Removing the key after that check limits each changed number to that one row.
        DB.query(DBRoute.basedata, sql, null, resultSet -> {
            while (resultSet.next()) {
                String longNumber = resultSet.getString("longnumber");
                String[] numbers = longNumber.split(Pattern.quote(longNumberSep));
                // Starts at the second-to-last segment, so a row's own last segment is never
                // matched. Only rows in which a changed number appears as an earlier segment are
                // compared.
                for (int i = numbers.length - 2; i >= 0; i--) {
                    // 按上级编码匹配本次变动的组织
                    Map<Long, Integer> orgLengthMap = numberOrgLengthMap.remove(numbers[i]);
                    if (orgLengthMap != null) {
                        int dbLength = resultSet.getInt("dblength");
                        // 校验组织本次编码修改后可能造成的总长编码长度溢出
                        validateNumberLength(dbLength, maxLength, orgLengthMap, orgPropertyMap);
                        if (numberOrgLengthMap.isEmpty()) {
                            break;
                        }
                    }
                }

                if (numberOrgLengthMap.isEmpty()) {
                    // 都已经处理了，就不继续查询db处理了
                    break;
                }
            }
            return null;
        });
    }

    /**
     * The callback receives the organization ID and "number". If that organization recorded growth
     * but none in its own number field, the growth came only from the long number and the first
     * message key is used; otherwise the second is used.
     */
    private void validateNumberLength(int dbLength, int maxLength, Map<Long, Integer> orgLengthMap,
        Map<Long, List<String>> orgPropertyMap) {
        validateLength("number", dbLength, maxLength, orgLengthMap, params -> {
            List<String> properties = orgPropertyMap.get(params[0]);
            if (properties != null && !properties.contains(params[1])) {
                // 可以提示是哪个字段数据过长
                return OrgMessage.getMessage("M00222", maxLength);
            } else {
                return OrgMessage.getMessage("M00220", maxLength);
            }
        });
    }

    /**
     * 验证组织名称的长度：DB中的组织长名称长度加上本次保存组织的名称增加长度超过指定的长度时，进行提示
     *
     * @param fullNameProp 长名称字段
     * @param orgPropertyMap 存放组织及对应的变动字段的数据
     */
    private void validateNameLength(TextProp fullNameProp, Map<Long, List<String>> orgPropertyMap) {
        if (numberLangOrgLengthMap.isEmpty()) {
            return;
        }
        int maxDiffLength = 0;
        Map<String, Map<Long, Integer>> orgNameLengthMap;
        for (Map.Entry<String, Map<String, Map<Long, Integer>>> entry : numberLangOrgLengthMap.entrySet()) {
            orgNameLengthMap = entry.getValue();
            // Folds the increases of every number and language into one maximum, which sets the
            // query filter the same way as for numbers.
            maxDiffLength = getMaxDiffLength(maxDiffLength, orgNameLengthMap);
        }
        int maxLength = fullNameProp.getMaxLenth();
        maxDiffLength = maxLength - maxDiffLength;
        // 获取可保存的最大长度后，筛选当前名称长度大于这个最大长度的数据，也就是已经出现的数据
        String sql = "select s.flongnumber longnumber,length(sl.ffullname) dblength,sl.flocaleid flocaleid from t_org_structure s inner join t_org_structure_l sl on sl.fid = s.fid where "
            + maxDiffLength + " < length(sl.ffullname) order by length(sl.ffullname) desc";

        String longNumberSep = orgOpContext.getConfigProvider().getOrgSeparation().getLongNumberSep();
        DB.query(DBRoute.basedata, sql, null, resultSet -> {
            while (resultSet.next()) {
                String longNumber = resultSet.getString("longnumber");
                String[] numbers = longNumber.split(Pattern.quote(longNumberSep));
                // Same walk as for numbers, but a match also needs the row's locale. Only that
                // language is removed, and the number key is dropped once all its languages are
                // handled, so the other locales of the same number are still checked against later
                // rows.
                for (int i = numbers.length - 2; i >= 0; i--) {
                    // 按上级编码和语言匹配本次变动的组织
                    Map<String, Map<Long, Integer>> langOrgLengthMap = numberLangOrgLengthMap.get(numbers[i]);
                    if (langOrgLengthMap != null) {
                        String lang = resultSet.getString("flocaleid");
                        Map<Long, Integer> orgLengthMap = langOrgLengthMap.remove(lang);
                        if (orgLengthMap != null) {
                            int dbLength = resultSet.getInt("dblength");
                            // 校验组织本次名称修改后可能造成的长名称长度溢出
                            validateNameLength(dbLength, maxLength, orgLengthMap, orgPropertyMap);
                            if (langOrgLengthMap.isEmpty()) {
                                numberLangOrgLengthMap.remove(numbers[i]);
                            }
                        }
                    }
                }

                if (numberLangOrgLengthMap.isEmpty()) {
                    // 都已经处理了，就不继续查询db处理了
                    break;
                }
            }
            return null;
        });
    }

    private void validateNameLength(int dbLength, int maxLength, Map<Long, Integer> orgLengthMap,
        Map<Long, List<String>> orgPropertyMap) {
        // Chooses between two message keys the same way as the number check, but with "name": the
        // first when growth came only from the full name.
        validateLength("name", dbLength, maxLength, orgLengthMap, params -> {
            List<String> properties = orgPropertyMap.get(params[0]);
            if (properties != null && !properties.contains(params[1])) {
                // 可以提示是哪个字段数据过长
                return OrgMessage.getMessage("M00223", maxLength);
            } else {
                return OrgMessage.getMessage("M00221", maxLength);
            }
        });
    }

    /**
     * Applies one stored length to every organization grouped under the matched key and reports
     * those whose increase overflows it. Equality passes: 250 + 5 = 255 is allowed when the
     * maximum is 255.
     */
    private void validateLength(String property, int dbLength, int maxLength, Map<Long, Integer> orgLengthMap,
        IBaseCallbackHandler handler) {
        Long id;
        for (Map.Entry<Long, Integer> lenEntry : orgLengthMap.entrySet()) {
            id = lenEntry.getKey();
            if (errorIds.contains(id)) {
                continue;
            }
            // 超出最大长度限制
            if (dbLength + lenEntry.getValue() > maxLength) {
                handleError(id, handler.handle(id, property).toString());
            }
        }
    }

    /**
     * 验证失败的处理结果
     *
     * @param id 组织ID
     * @param message 错误消息
     */
    private void handleError(long id, String message) {
        ExtendedDataEntity dataEntity = dataEntityMap.get(id);
        // With no entity there is nothing to attach the message to, so the organization is neither
        // marked nor reported.
        if (dataEntity == null) {
            return;
        }
        errorIds.add(id);
        this.validatorHandler.handle(dataEntity, message);
    }

    /**
     * 获取存放组织ID和其将要变动字段的长度的map中，最大的变动字段长度
     *
     * @param maxDiffLength 当前获取的最大的变动长度
     * @param orgLengthMap 组织和变动长度的map
     * @return 获取的最大的变动长度
     */
    private int getMaxDiffLength(int maxDiffLength, Map<String, Map<Long, Integer>> orgLengthMap) {
        // Starts from the given value, so the name check can fold several maps into one maximum.
        // If no value is larger, the input is returned unchanged.
        for (Map.Entry<String, Map<Long, Integer>> entry : orgLengthMap.entrySet()) {
            Map<Long, Integer> lengthMap = entry.getValue();
            for (Map.Entry<Long, Integer> lenEntry : lengthMap.entrySet()) {
                if (maxDiffLength < lenEntry.getValue()) {
                    maxDiffLength = lenEntry.getValue();
                }
            }
        }
        return maxDiffLength;
    }

    /**
     * 校验数据库中现存的字段最大长度对后续业务是否有影响
     * 预留10个字符，避免在实际的操作时添加/修改导致的长度溢出
     */
    public String validateStructureField() {
        // Messages are joined with CRLF. An empty result means both fields are still below the
        // reserve threshold.
        StringJoiner messageSb = new StringJoiner("\r\n");
        try {
            // 指定一个组织实体，用于获取属性对象
            DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("bos_org");
            DynamicObjectCollection structureObjCol = dataEntity.getDynamicObjectCollection("structure");
            DynamicObjectType structureObjType = structureObjCol.getDynamicObjectType();
            TextProp longNumberProp =
                (TextProp)structureObjType.getProperty("longnumber");
            TextProp fullNameProp = (TextProp)structureObjType.getProperty("fullname");

            // 校验数据长编码长度
            String longNumberSql = "select max(length(flongnumber)) from t_org_structure";
            validateFieldLength(longNumberProp, longNumberSql, messageSb);

            // 校验数据长名称长度
            String fullNameSql = "select max (length(ffullname)) from t_org_structure_l";
            validateFieldLength(fullNameProp, fullNameSql, messageSb);

        } catch (Exception e) {
            // Messages gathered before a failure are still returned.
            logger.error("【组织健康检查】校验字段长度时发生异常：" + e.getMessage(), e);
        }

        return messageSb.toString();
    }

    private void validateFieldLength(TextProp textProp, String sql, StringJoiner messageSb) {
        DB.query(DBRoute.basedata, sql, null, resultSet -> {
            while (resultSet.next()) {
                int currentMaxLength = resultSet.getInt(1);
                // 最大长度超过阈值（最大长度-10），生成检验不通过的信息
                if (textProp.getMaxLenth() - RESERVE <= currentMaxLength) {
                    messageSb
                        .add(BaseMessage.getMessage("M00077", textProp.getDisplayName(), currentMaxLength, textProp.getMaxLenth()));
                }
            }
            return null;
        });
    }

}
