/*
 * Records organization and organization-structure history in bos_org_history and
 * bos_org_structure_history. Saving copies current bos_org or bos_org_structure records into new
 * history rows stamped with the current user, the current time and a validity range from
 * Utils.getDate(0) to Utils.getEndDate(); structure saves first resolve org ids to structure ids.
 * Deleting closes the history rows whose range covers that date by setting their enddate to it.
 * Several entry points hand work to ThreadPools.executeOnceIncludeRequestContext, so they return
 * before rows are written, and the copy and update steps read the current user from
 * RequestContext.
 */
package kd.bos.org.history;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

public class OrgHistoryUtils {
    private static final Log logger = LogFactory.getLog(OrgHistoryUtils.class);

    /**
     * 保存组织变更历史
     * @param orgIds 组织内码列表
     */
    public static void saveOrgHistory(List<Long> orgIds){
        // An empty list returns before any task is scheduled.
        if(CollectionUtils.isEmpty(orgIds)){
            return;
        }

        // The save runs in a pool task, so this method returns before the history rows are saved.
        ThreadPools.executeOnceIncludeRequestContext("saveOrgHistory", () -> save(orgIds));
    }

    public static void save(List<Long> orgIds){
        // The callback receives an argument array: element 0 must be the loaded DynamicObject
        // array and element 1 a Boolean, or the casts fail; the flag is forwarded to choose which
        // history type is built.
        DynamicObjectUtils.saveHistory("bos_org", orgIds, args -> {
            DynamicObject[] arr = (DynamicObject[]) args[0];
            boolean includeExtendProp = (Boolean) args[1];
            return copyOrgToHistory(arr, includeExtendProp);
        });
    }

    /**
     * 保存组织删除历史
     * @param orgIds 组织内码列表
     */
    public static void saveOrgDeleteHistory(List<Long> orgIds){
        if(CollectionUtils.isEmpty(orgIds)){
            return;
        }

        logger.info("保存组织删除历史：" + orgIds.size());

        ThreadPools.executeOnceIncludeRequestContext("saveOrgDeleteHistory", () -> {
            // Each batch closes the history rows of its orgs that are open on the date from
            // Utils.getDate(0), taken when that batch runs.
            BaseBatchHandler.handle(orgIds, list ->
                updateOrgHistory(list, Utils.getDate(0))
            );
        });
    }

    /**
     * Loads the current bos_org records for the ids and returns unsaved history copies; an empty
     * id list or no loaded records gives an empty array, never null.
     */
    public static DynamicObject[] genOrgHistoryObject(List<Long> orgIds){
        if(Utils.isListEmpty(orgIds)){
            return new DynamicObject[0];
        }
        // A blank bos_org object is created only to obtain its entity type for the load call.
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bos_org");
        DynamicObject[] orgArr = BusinessDataServiceHelper.load(orgIds.toArray(
                new Object[orgIds.size()]), type.getDataEntityType());

        if(orgArr == null || orgArr.length == 0){
            return new DynamicObject[0];
        }

        return copyOrgToHistory(orgArr, orgIds);
    }

    /**
     * Always copies with includeExtendProp set to true.
     */
    public static DynamicObject[] copyOrgToHistory(DynamicObject[] orgArr, List<Long> orgIds){
        return copyOrgToHistory(orgArr, true);
    }

    /**
     * Builds one history object per input org, in input order; dates, user and time are read once
     * before the loop, so every row from one call shares the same stamps and validity range.
     */
    private static DynamicObject[] copyOrgToHistory(DynamicObject[] orgArr, boolean includeExtendProp){
        Date curDate = Utils.getDate(0);
        Date endDate = Utils.getEndDate();

        // Passed to copy so the source's id is paired with the history's org field.
        Map<String, String> keyMap = new HashMap<>(1);
        keyMap.put("id", "org");

        DynamicObject[] result = new DynamicObject[orgArr.length];
        int index = 0;

        long currentUserId = RequestContext.get().getCurrUserId();
        Date curTime = Calendar.getInstance().getTime();

        // includeExtendProp selects which bos_org_history type is built; save passes the flag it
        // receives from saveHistory.
        DynamicObjectType dyType = DynamicObjectUtils.getDynamicObjectType("bos_org_history", includeExtendProp);

        for(DynamicObject org : orgArr){
            DynamicObject orgHistory = new DynamicObject(dyType);
            DynamicObjectUtils.copy(org, orgHistory, keyMap);

            orgHistory.set("creator", currentUserId);
            orgHistory.set("createtime", curTime);
            orgHistory.set("modifier", currentUserId);
            orgHistory.set("modifytime", curTime);
            orgHistory.set("startdate", curDate);
            orgHistory.set("enddate", endDate);

            // Structure entries copied from the org get the same audit stamps and validity range
            // under their view-prefixed fields.
            for(DynamicObject structureObj : orgHistory.getDynamicObjectCollection("structure")){
                structureObj.set("viewcreator", currentUserId);
                structureObj.set("viewcreatetime", curTime);
                structureObj.set("viewmodifier", currentUserId);
                structureObj.set("viewmodifytime", curTime);
                structureObj.set("viewstartdate", curDate);
                structureObj.set("viewenddate", endDate);
            }

            result[index++] = orgHistory;
        }
        return result;
    }

    /**
     * Closes history rows still open on endDate, since the filters keep rows with startdate <=
     * endDate <= enddate. For example, with endDate D, a row valid from D-10 to the end date is
     * loaded and closed at D, while a row starting D+1 is not loaded. Returns the org of each
     * closed row, so an org with two open rows appears twice.
     */
    private static List<Long> updateOrgHistory(List<Long> orgIds, Date endDate){
        String selectProperties = "id,org,startdate,enddate,modifier,modifytime";
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter startFilter = new QFilter("startdate", "<=", endDate);
        QFilter endFilter = new QFilter("enddate", ">=", endDate);
        QFilter[] filter = {orgFilter, startFilter, endFilter};

        DynamicObject[] orgHistoryArr = BusinessDataServiceHelper.load("bos_org_history", selectProperties, filter);
        // No matching rows: nothing is saved and an empty list is returned.
        if(orgHistoryArr == null || orgHistoryArr.length == 0){
            return new ArrayList<>(0);
        }

        List<Long> oldOrgIds = new ArrayList<>(orgHistoryArr.length);

        long currentUserId = RequestContext.get().getCurrUserId();
        Date modifiedTime = Calendar.getInstance().getTime();
        for(DynamicObject orgHistory : orgHistoryArr){
            orgHistory.set("modifier", currentUserId);
            orgHistory.set("modifytime", modifiedTime);
            //如果开始时间大于当前时间，将开始时间改为当前时间
            Date date = orgHistory.getDate("startdate");
            if(date != null && date.compareTo(endDate) > 0){
                orgHistory.set("startdate", endDate);
            }
            orgHistory.set("enddate", endDate);

            oldOrgIds.add(orgHistory.getLong("org"));
        }
        // All changed rows are saved in one call after the loop.
        SaveServiceHelper.save(orgHistoryArr);
        return oldOrgIds;
    }

    /**
     * 保存组织变更历史
     * @param orgIds 组织内码列表
     */
    public static void saveOrgStructureHistory(List<Long> orgIds){
        // A null view number adds no view filter, so structures in every view are included.
        saveOrgStructureHistory(null, orgIds);
    }

    /**
     * 保存组织变更历史
     * @param orgIds 组织内码列表
     */
    public static void saveOrgStructureHistory(String viewNumber, List<Long> orgIds){
        // Each batch first resolves org ids to bos_org_structure primary keys, then copies those
        // structures into history; unlike saveOrgHistory, no pool task is started here.
        BaseBatchHandler.handle(orgIds, batchOrgIds -> {
            List<Long> structureIds = getOrgStructurePkByOrgId(viewNumber, batchOrgIds);
            saveOrgStructureHistoryById(structureIds);
        });
    }

    public static void saveOrgStructureHistoryById(List<Long> ids) {
        // Same callback contract as save: args[0] is the record array and args[1] the Boolean
        // extension flag.
        DynamicObjectUtils.saveHistory("bos_org_structure", ids, args -> {
            DynamicObject[] arr = (DynamicObject[]) args[0];
            boolean includeExtendProp = (Boolean) args[1];
            return copyOrgStructureToHistory(arr, includeExtendProp);
        });
    }

    /**
     * 保存组织删除历史
     * @param orgIds 组织内码列表
     */
    public static void saveOrgStructureDeleteHistory(List<Long> orgIds){
        saveOrgStructureDeleteHistory(null, orgIds);
    }

    /**
     * 保存组织删除历史
     * @param orgIds 组织内码列表
     */
    public static void saveOrgStructureDeleteHistory(String viewNumber, List<Long> orgIds){
        // Each batch looks up the structure history rows open on Utils.getDate(0) for its orgs,
        // then closes them by history id.
        BaseBatchHandler.handle(orgIds, batchOrgIds -> {
            List<Long> historyIds = getOrgStructureHistoryPkByOrgId(viewNumber, batchOrgIds);
            saveOrgStructureDeleteHistoryById(historyIds);
        });
    }

    public static void saveOrgStructureDeleteHistoryById(List<Long> ids) {
        // Closing runs in a pool task, so this returns before rows are updated; the close date is
        // taken inside the task as each batch runs.
        ThreadPools.executeOnceIncludeRequestContext("saveOrgStructureHistoryById", () -> {
            BaseBatchHandler.handle(ids, list -> updateOrgStructureHistory(list, Utils.getDate(0)));
        });
    }

    private static List<Long> getOrgStructurePkByOrgId(String viewNumber, List<Long> orgIds){
        String selectProperties = "id";
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        // A blank view number leaves the filter on org only; otherwise it is combined with the
        // view's number by AND.
        if(StringUtils.isNotBlank(viewNumber)){
            QFilter viewNumberFilter = new QFilter("view.number", "=", viewNumber);
            orgFilter = orgFilter.and(viewNumberFilter);
        }
        QFilter[] filter = {orgFilter};

        // The query returns plain rows holding only id, which is all that is needed to collect
        // primary keys.
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectProperties, filter);
        if(Utils.isListEmpty(orgCol)){
            return new ArrayList<>(0);
        }

        List<Long> ids = new ArrayList<>(orgCol.size());
        for(DynamicObject org : orgCol){
            ids.add(org.getLong("id"));
        }
        return ids;
    }
    private static List<Long> getOrgStructureHistoryPkByOrgId(String viewNumber, List<Long> orgIds){
        String selectProperties = "id";
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        if(StringUtils.isNotBlank(viewNumber)){
            QFilter viewNumberFilter = new QFilter("view.number", "=", viewNumber);
            orgFilter = orgFilter.and(viewNumberFilter);
        }

        // Only rows whose validity range contains this date count as current and are returned.
        Date toDate = Utils.getDate(0);
        QFilter startFilter = new QFilter("startdate", "<=", toDate);
        QFilter endFilter = new QFilter("enddate", ">=", toDate);

        QFilter[] filter = {orgFilter, startFilter, endFilter};

        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure_history", selectProperties, filter);
        if(Utils.isListEmpty(orgCol)){
            return new ArrayList<>(0);
        }

        List<Long> ids = new ArrayList<>(orgCol.size());
        for(DynamicObject org : orgCol){
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    /**
     * Structure counterpart of genOrgHistoryObject, loading bos_org_structure records by primary
     * key and returning an empty array when nothing is found.
     */
    public static DynamicObject[] genOrgStructureHistoryObject(List<Long> ids){
        if(Utils.isListEmpty(ids)){
            return new DynamicObject[0];
        }
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        DynamicObject[] orgArr = BusinessDataServiceHelper.load(ids.toArray(
                new Object[ids.size()]), type.getDataEntityType());

        if(orgArr == null || orgArr.length == 0){
            return new DynamicObject[0];
        }

        return copyOrgStructureToHistory(orgArr, ids);
    }

    public static DynamicObject[] copyOrgStructureToHistory(DynamicObject[] orgArr, List<Long> ids){
        return copyOrgStructureToHistory(orgArr, true);
    }

    /**
     * Same shape as copyOrgToHistory, including the id-to-org key mapping, but only the header
     * gets audit stamps and the validity range; there is no entry loop.
     */
    private static DynamicObject[] copyOrgStructureToHistory(DynamicObject[] orgArr, boolean includeExtendProp){
        Date curDate = Utils.getDate(0);
        Date endDate = Utils.getEndDate();

        Map<String, String> keyMap = new HashMap<>(1);
        keyMap.put("id", "org");

        DynamicObject[] result = new DynamicObject[orgArr.length];
        int index = 0;

        long currentUserId = RequestContext.get().getCurrUserId();
        Date curTime = Calendar.getInstance().getTime();

        DynamicObjectType dyType = DynamicObjectUtils.getDynamicObjectType("bos_org_structure_history", includeExtendProp);

        for(DynamicObject org : orgArr){
            DynamicObject orgHistory = new DynamicObject(dyType);
            DynamicObjectUtils.copy(org, orgHistory, keyMap);

            orgHistory.set("creator", currentUserId);
            orgHistory.set("createtime", curTime);
            orgHistory.set("modifier", currentUserId);
            orgHistory.set("modifytime", curTime);
            orgHistory.set("startdate", curDate);
            orgHistory.set("enddate", endDate);

            result[index++] = orgHistory;
        }
        return result;
    }

    private static List<Long> updateOrgStructureHistory(List<Long> ids, Date endDate){
        // An empty list returns at once, before any filter is built or query run.
        if(Utils.isListEmpty(ids)){
            return new ArrayList<>(0);
        }
        String selectProperties = "id,startdate,enddate,modifier,modifytime";
        // Filters by history primary key, not by org, because the ids passed in are
        // bos_org_structure_history ids.
        QFilter orgFilter = new QFilter("id", "in", ids);
        QFilter startFilter = new QFilter("startdate", "<=", endDate);
        QFilter endFilter = new QFilter("enddate", ">=", endDate);
        QFilter[] filter = {orgFilter, startFilter, endFilter};

        DynamicObject[] orgHistoryArr = BusinessDataServiceHelper.load(
                "bos_org_structure_history", selectProperties, filter);
        if(orgHistoryArr == null || orgHistoryArr.length == 0){
            return new ArrayList<>(0);
        }

        List<Long> oldIds = new ArrayList<>(orgHistoryArr.length);

        long currentUserId = RequestContext.get().getCurrUserId();
        Date modifiedTime = Calendar.getInstance().getTime();
        for(DynamicObject orgHistory : orgHistoryArr){
            orgHistory.set("modifier", currentUserId);
            orgHistory.set("modifytime", modifiedTime);
            //如果开始时间大于当前时间，将开始时间改为当前时间
            Date date = orgHistory.getDate("startdate");
            if(date != null && date.compareTo(endDate) > 0){
                orgHistory.set("startdate", endDate);
            }
            orgHistory.set("enddate", endDate);

            // Collects the history ids of the closed rows, whereas updateOrgHistory collects org
            // ids.
            oldIds.add(orgHistory.getLong("id"));
        }
        SaveServiceHelper.save(orgHistoryArr);
        return oldIds;
    }
}
