/*
 * Shared steps for organization operations that work on an OrgOpContext. generateStructureEntry
 * derives a structure row's long number, per-language full name and level from its parent's row,
 * then registers the row so later children can use it; parents must therefore be processed first.
 * getOrderOrgObject loads organizations with only the fields ordering needs. updateFreezeStatus
 * turns the recorded isfreeze change data into freeze flags and seal-up times, first on the
 * operated organizations' rows and then on stored bos_org_structure rows, saving only those that
 * differ.
 */
package kd.bos.org.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组织操作的公共方法
 *
 */
public class OrgOperationUtils {

    /**
     * 组织排序处理需要的组织及组织结构字段
     */
    private static final String ORDER_ORG_FIELDS = "id,number,name,structure.view,structure.viewparent,"
        + "structure.longnumber,structure.fullname,structure.level";

    /**
     * 依据上级的组织结构生成组织结构的长编码、长名称和级次，并放入上级组织结构中供下级使用
     *
     * @param orgObj 组织
     * @param structureObj 组织的结构分录
     * @param parentStructureMap 组织ID -> 同一视图下的组织结构分录
     * @param orgOpContext 组织操作上下文
     */
    public static void generateStructureEntry(DynamicObject orgObj, DynamicObject structureObj,
        Map<Long, DynamicObject> parentStructureMap, OrgOpContext orgOpContext) {
        // The separators come from the context's config provider, which fetches them once and
        // caches them.
        OrgSeparation orgSeparation = orgOpContext.getConfigProvider().getOrgSeparation();
        DynamicObject parentStructureObj = null;
        DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
        if (parentObj != null) {
            // A parent that is not yet in the map is treated like no parent and produces a
            // top-level row. This is why rows must be handled parent first.
            parentStructureObj = parentStructureMap.get(parentObj.getLong("id"));
        }
        String number = orgObj.getString("number");
        ILocaleString nameLocale = orgObj.getLocaleString("name");
        if (parentStructureObj == null) {
            // 顶级组织
            structureObj.set("longnumber", number);
            structureObj.set("fullname", joinFullName(null, nameLocale, orgSeparation.getFullNameSep()));
            structureObj.set("level", 1);
        } else {
            // For example, parent long number 1000!1001 and number 1003 with separator "!" give
            // 1000!1001!1003, and parent level 2 gives level 3.
            structureObj.set("longnumber",
                parentStructureObj.getString("longnumber") + orgSeparation.getLongNumberSep() + number);
            structureObj.set("fullname", joinFullName(parentStructureObj.getLocaleString("fullname"), nameLocale,
                orgSeparation.getFullNameSep()));
            structureObj.set("level", parentStructureObj.getInt("level") + 1);
        }
        // The row is stored under the organization's own id, replacing any earlier entry, so
        // descendants processed later find it as their parent row.
        parentStructureMap.put(orgObj.getLong("id"), structureObj);
    }

    /**
     * 按语言拼接长名称：上级长名称 + 分隔符 + 组织名称，某语言没有值时取当前语言的值
     */
    private static ILocaleString joinFullName(ILocaleString parentFullName, ILocaleString name, String fullNameSep) {
        ILocaleString fullName = new LocaleString();
        // Languages are gathered from the name first and then from the parent full name, keeping
        // insertion order and dropping duplicates.
        Set<String> langs = new LinkedHashSet<>();
        if (name != null) {
            langs.addAll(name.keySet());
        }
        if (parentFullName != null) {
            langs.addAll(parentFullName.keySet());
        }
        // GLang is dropped from the set, so no entry is written for it.
        langs.remove("GLang");
        for (String lang : langs) {
            String langName = getLocaleValue(name, lang);
            // A language whose own name is still blank after falling back to the current language
            // gets no entry, even when the parent has a value for it.
            if (StringUtils.isBlank(langName)) {
                continue;
            }
            if (parentFullName == null) {
                fullName.put(lang, langName);
                continue;
            }
            String parentLangFullName = getLocaleValue(parentFullName, lang);
            // The parent value, also read with fallback, prefixes the name. For example, parent 集团
            // and name 华东公司 with "_" give 集团_华东公司, and a blank parent value gives just the name.
            fullName.put(lang, StringUtils.isBlank(parentLangFullName) ? langName
                : parentLangFullName + fullNameSep + langName);
        }
        return fullName;
    }

    /**
     * Returns the value for lang, or the current request language's value when that is blank. It
     * returns null when the locale string itself is null.
     */
    private static String getLocaleValue(ILocaleString localeString, String lang) {
        if (localeString == null) {
            return null;
        }
        String value = localeString.get(lang);
        if (StringUtils.isBlank(value)) {
            value = localeString.get(RequestContext.get().getLang().name());
        }
        return value;
    }

    /**
     * 查询排序处理需要的组织及其组织结构（视图、上级、长编码、长名称、级次）
     *
     * @param filters 组织的过滤条件
     * @return 组织
     */
    public static DynamicObject[] getOrderOrgObject(QFilter[] filters) {
        // Only ORDER_ORG_FIELDS are loaded, so the objects carry just the id, number, name and the
        // structure's view, parent, long number, full name and level.
        return BusinessDataServiceHelper.load("bos_org", ORDER_ORG_FIELDS, filters);
    }

    /**
     * 将职能封存/解封校验时记录的封存状态变更更新到组织在对应视图下的组织结构中
     *
     * @param orgOpContext 组织操作上下文
     * @param orgObjs 操作的组织
     * @param orgChangeType 职能封存或解封
     */
    public static void updateFreezeStatus(OrgOpContext orgOpContext, DynamicObject[] orgObjs,
        OrgChangeType orgChangeType) {
        // Null or empty input returns at once, without loading or saving.
        if (orgObjs == null || orgObjs.length == 0) {
            return;
        }
        // One timestamp is shared, so every row frozen in this call gets the same seal-up time.
        Date now = new Date();
        // 组织ID -> 视图ID -> 封存状态
        Map<Long, Map<Long, Boolean>> orgViewFreezeMap = new HashMap<>(orgObjs.length);
        for (DynamicObject orgObj : orgObjs) {
            long orgId = orgObj.getLong("id");
            // Organizations that failed validation never enter the map. They are left untouched
            // both in memory and in the stored rows.
            if (orgOpContext.getErrorIds().contains(orgId)) {
                continue;
            }
            Map<Long, Map<String, OrgChangeData>> viewChangeMap =
                orgOpContext.getChangeDataProvider().getViewChangeData(orgId, orgChangeType.getChangeType());
            for (Map.Entry<Long, Map<String, OrgChangeData>> viewEntry : viewChangeMap.entrySet()) {
                OrgChangeData freezeChangeData = viewEntry.getValue().get("isfreeze");
                if (freezeChangeData == null || freezeChangeData.getNewValue() == null) {
                    continue;
                }
                boolean isFreeze = Boolean.parseBoolean(String.valueOf(freezeChangeData.getNewValue()));
                orgViewFreezeMap.computeIfAbsent(orgId, v -> new HashMap<>(8)).put(viewEntry.getKey(), isFreeze);
            }
            // 同步操作中的组织数据
            for (DynamicObject structureObj : orgObj.getDynamicObjectCollection("structure")) {
                Boolean isFreeze = getFreezeStatus(orgViewFreezeMap, orgId, structureObj.getDynamicObject("view"));
                if (isFreeze != null) {
                    setFreezeStatus(structureObj, isFreeze, now);
                }
            }
        }
        // With no freeze changes there is nothing to load or save.
        if (orgViewFreezeMap.isEmpty()) {
            return;
        }

        Set<Long> viewIds = new HashSet<>(16);
        for (Map<Long, Boolean> viewFreezeMap : orgViewFreezeMap.values()) {
            viewIds.addAll(viewFreezeMap.keySet());
        }
        // Org ids and view ids are filtered separately, so the query may return org-view pairs
        // that had no change. getFreezeStatus returns null for those, and they are skipped.
        QFilter[] filters = new QFilter[] {new QFilter("org", "in", orgViewFreezeMap.keySet()),
            new QFilter("view", "in", viewIds)};
        DynamicObject[] structureArr = BusinessDataServiceHelper.load("bos_org_structure", "id,org,view,isfreeze,sealuptime", filters);
        List<DynamicObject> changedStructureList = new ArrayList<>(structureArr.length);
        for (DynamicObject structureObj : structureArr) {
            DynamicObject viewOrgObj = structureObj.getDynamicObject("org");
            if (viewOrgObj == null) {
                continue;
            }
            Boolean isFreeze = getFreezeStatus(orgViewFreezeMap, viewOrgObj.getLong("id"),
                structureObj.getDynamicObject("view"));
            // Rows already in the target state are skipped, so only real changes are saved; for
            // example, a row with isfreeze true and a new value of true is not saved.
            if (isFreeze == null || isFreeze == structureObj.getBoolean("isfreeze")) {
                continue;
            }
            setFreezeStatus(structureObj, isFreeze, now);
            changedStructureList.add(structureObj);
        }
        if (!changedStructureList.isEmpty()) {
            // All changed rows are saved in one call.
            SaveServiceHelper.save(changedStructureList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 设置封存状态，封存时记录封存时间，解封时清除封存时间
     */
    private static void setFreezeStatus(DynamicObject structureObj, boolean isFreeze, Date now) {
        structureObj.set("isfreeze", isFreeze);
        // Freezing stamps the shared time, and unfreezing clears it to null.
        structureObj.set("sealuptime", isFreeze ? now : null);
    }

    /**
     * Looks the state up by organization id and then by the view object's id. Null means no change
     * was recorded for that pair, or the view is missing.
     */
    private static Boolean getFreezeStatus(Map<Long, Map<Long, Boolean>> orgViewFreezeMap, long orgId,
        DynamicObject viewObj) {
        Map<Long, Boolean> viewFreezeMap = orgViewFreezeMap.get(orgId);
        if (viewFreezeMap == null || viewObj == null) {
            return null;
        }
        return viewFreezeMap.get(viewObj.getLong("id"));
    }
}
