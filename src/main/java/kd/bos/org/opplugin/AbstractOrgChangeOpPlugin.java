/*
 * Records the outcome of an organization change operation as a bos_org_changerecord document and
 * notifies the user about it. The record id comes from the "orgChangeRecordId" option, or is
 * generated at the end of the transaction, and is then put into the workflow event parameters.
 * After the operation returns, operation errors are grouped by org and view in orgViewErrorMap.
 * Each org/business pair in orgBizHandoverMap becomes a detail row marked as success or failure,
 * and the record is saved. Successful pairs, gathered in validBizOrgHandoverMap, drive the
 * handover table update, and a summary message is sent unless an option turns it off.
 */
package kd.bos.org.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.utils.BaseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.org.opplugin.change.OrgChangeOpBaseValidator;
import kd.bos.org.opplugin.common.OrgOpCheckerValidator;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.org.utils.TaskStatus;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public abstract class AbstractOrgChangeOpPlugin extends AbstractOrgOpPlugin {

    /**
     * Maps org id to business id to handover org id. It is handed to the base validator, then
     * consumed by genExistEntryResult, which removes each pair that matches an existing detail
     * row, so only pairs that need new rows remain for genAddNewEntryResult.
     */
    protected Map<Long, Map<Long, Long>> orgBizHandoverMap = new HashMap<>(64);
    /**
     * Holds the same pairs regrouped by business id and then org id, but only those whose detail
     * row passed and whose business id is non-zero. When it is non-empty after a successful save,
     * it triggers deletion and re-adding of handover rows.
     */
    protected Map<Long, Map<Long, Long>> validBizOrgHandoverMap = new HashMap<>(64);

    /**
     * Zero means no record yet. genChangRecordId replaces zero with a new id, and the final value
     * is written back to the "orgChangeRecordId" option.
     */
    private long changRecordId;

    /**
     * Maps org id to view id to error messages. View id 0 holds org-level messages from
     * parseOperationError that no view already lists.
     */
    protected final Map<Long, Map<Long, Set<String>>> orgViewErrorMap = new HashMap<>(64);

    protected abstract OrgChangeType getOrgChangeType();

    /**
     * Final so that the order holds: the base change validator runs first, then the subclass
     * validators from onAddOrgValidators, and last the checker validator, which receives
     * orgViewErrorMap.
     */
    public final void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OrgChangeOpBaseValidator(orgOpContext, getOrgChangeType(), orgBizHandoverMap));
        onAddOrgValidators(e);
        e.addValidator(new OrgOpCheckerValidator(orgOpContext, getOrgChangeType(), orgViewErrorMap));
    }

    @Override
    public void initializeOperationResult(OperationResult result) {
        super.initializeOperationResult(result);
        String orgChangeRecordIdParam = orgOpContext.getOptionVariables()
            .getOrDefault("orgChangeRecordId", "0");
        // A missing option gives 0, which genChangRecordId later replaces. A non-numeric value
        // makes parseLong throw NumberFormatException.
        changRecordId = Long.parseLong(orgChangeRecordIdParam);
    }

    protected void onAddOrgValidators(AddValidatorsEventArgs e) {

    }

    @Override
    protected void endOrgOperationTransaction(EndOperationTransactionArgs e) {
        super.endOrgOperationTransaction(e);
        // Runs inside endOperationTransaction before addWorkflowEventParam, so the id placed in
        // the workflow parameters is already non-zero.
        genChangRecordId();
    }

    /**
     * Returns true only when it created the id on this call. saveChangeRecord uses that result to
     * skip loading a record that cannot exist yet.
     */
    private boolean genChangRecordId() {
        if (Objects.equals(changRecordId, 0L)) {
            changRecordId = ORM.create().genLongId("bos_org_changerecord");
            return true;
        }
        return false;
    }

    @Override
    protected void addWorkflowEventParam(Map<String, Object> workflowEventParam) {
        workflowEventParam.put("orgChangeRecordId", changRecordId);
    }

    public void onReturnOperation(ReturnOperationArgs e) {
        // Errors must be parsed first, because detail row results are read from orgViewErrorMap
        // while saving. The option is set last so the caller gets the saved record's id.
        parseOperationError();
        saveChangeRecord();
        getOption().setVariableValue("orgChangeRecordId", Long.toString(changRecordId));
    }

    private void saveChangeRecord() {
        // If an id already existed, the record is loaded from cache. A null result, like a freshly
        // generated id, leads to a new object carrying that id.
        DynamicObject changeObject =
            genChangRecordId() ? null : BusinessDataServiceHelper.loadSingleFromCache(changRecordId, "bos_org_changerecord");
        if (changeObject == null) {
            changeObject = BusinessDataServiceHelper.newDynamicObject("bos_org_changerecord");
            changeObject.set("id", changRecordId);
        }
        changeObject.set("changetype", getOrgChangeType().getChangeType());
        DynamicObjectCollection detailCol = changeObject.getDynamicObjectCollection("entryentity");
        // Existing rows are matched first because genExistEntryResult removes each matched pair
        // from orgBizHandoverMap. genAddNewEntryResult then adds rows only for the leftover pairs,
        // so no pair gets two rows.
        genExistEntryResult(detailCol);
        genAddNewEntryResult(detailCol);
        modifyChangRecord(changeObject);
        // Counts are computed after modifyChangRecord so that rows the subclass adds or changes
        // are included.
        convertResult(changeObject);
        OperationResult operationResult =
            OperationServiceHelper.executeOperate("save", "bos_org_changerecord", new DynamicObject[] {changeObject}, null);
        String operationResultError = BaseUtils.getOperationResultError(operationResult, true);
        if (StringUtils.isBlank(operationResultError)) {
            if (!validBizOrgHandoverMap.isEmpty()) {
                // Old handover rows for each business/org pair are deleted before the
                // addNewHandoverOrg hook runs.
                deleteHandoverOrg();
                addNewHandoverOrg();
            }
        } else {
            // These values are set only on the in-memory object after the failed save, so they are
            // not persisted. They do make the message below report the failure reason.
            changeObject.set("executionstatus", TaskStatus.F);
            changeObject.set("result", operationResultError);
            logger.info("执行组织变更记录保存失败：" + operationResultError);
        }
        sendChangeRecordMessage(changeObject);
    }

    private void convertResult(DynamicObject changeObject) {
        // A record with no status, or with status A, B or C, becomes C. Any other stored status is
        // kept.
        if (isSuccessStatus(changeObject)) {
            changeObject.set("executionstatus", TaskStatus.C);
        }
        DynamicObjectCollection detailCol = changeObject.getDynamicObjectCollection("entryentity");
        int total = detailCol.size();
        changeObject.set("totalcount", total);
        int successCount = 0;
        for (DynamicObject entryObject : detailCol) {
            // Only rows marked D count as success; every other row, including one without a
            // status, counts as failed. Example: 5 rows with 3 at D give total 5, success 3 and
            // fail 2.
            if (Objects.equals(TaskStatus.D.toString(), entryObject.getString("detailstatus"))) {
                successCount++;
            }
        }
        changeObject.set("successcount", successCount);
        changeObject.set("failcount", total - successCount);
    }

    protected void modifyChangRecord(DynamicObject changeObject) {

    }

    private void deleteHandoverOrg() {
        QFilter bizFilter;
        QFilter orgFilter;
        QFilter[] filters;
        for (Map.Entry<Long, Map<Long, Long>> entry : validBizOrgHandoverMap.entrySet()) {
            bizFilter = new QFilter("biz", "=", entry.getKey());
            // One delete per business id covers all of its org ids at once.
            orgFilter = new QFilter("org", "in", entry.getValue().keySet());
            filters = new QFilter[] {bizFilter, orgFilter};
            DeleteServiceHelper.delete("bos_org_handover", filters);
        }
    }

    protected void addNewHandoverOrg() {

    }

    private boolean isSuccessStatus(DynamicObject changeObject) {
        Object status = changeObject.get("executionstatus");
        return Objects.isNull(status) || TaskStatus.A.name().equals(status) || TaskStatus.B.name().equals(status)
            || TaskStatus.C.name().equals(status);
    }

    /**
     * Moves operation errors into orgViewErrorMap so they can be shown per detail row. Errors
     * whose primary key is not a Long are ignored. A message already listed under any view of the
     * same org is not repeated. Other messages go under view id 0 for that org, and the org's map
     * is created if it is missing.
     */
    private void parseOperationError() {
        OperationResult operationResult = getOperationResult();
        List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
        if (CollectionUtils.isEmpty(errorInfoList)) {
            return;
        }
        for (IOperateInfo info : errorInfoList) {
            String msg = info.getMessage();
            Object pk = info.getPkValue();
            if (!(pk instanceof Long)) {
                continue;
            }
            Map<Long, Set<String>> viewErrorMap = orgViewErrorMap.get(pk);
            boolean isViewError = false;
            if (viewErrorMap != null) {
                for (Map.Entry<Long, Set<String>> viewEntry : viewErrorMap.entrySet()) {
                    if (viewEntry.getValue().contains(msg)) {
                        isViewError = true;
                        break;
                    }
                }
            } else {
                viewErrorMap = new HashMap<>(64);
                orgViewErrorMap.put((Long)pk, viewErrorMap);
            }
            if (!isViewError) {
                viewErrorMap.computeIfAbsent(0L, v -> new LinkedHashSet<>(errorInfoList.size())).add(msg);
            }
        }
    }

    /**
     * Fills in results for detail rows already on the record. A row without an org, or whose org
     * has no pending pairs, is left untouched, and a row without a business uses business id 0.
     */
    private void genExistEntryResult(DynamicObjectCollection detailCol) {
        for (DynamicObject entryObject : detailCol) {
            DynamicObject orgObj = entryObject.getDynamicObject("org");
            if (orgObj == null) {
                continue;
            }
            long orgId = orgObj.getLong("id");
            Map<Long, Long> bizHandoverOrgMap = orgBizHandoverMap.get(orgObj.getPkValue());
            if (bizHandoverOrgMap == null) {
                continue;
            }
            long bizId = 0;
            DynamicObject bizObj = entryObject.getDynamicObject("biz");
            if (bizObj != null) {
                bizId = bizObj.getLong("id");
            }
            Long handoverOrgId;
            // A result is produced only when the pair was still pending, and removing it marks it
            // as handled.
            if ((handoverOrgId = bizHandoverOrgMap.remove(bizId)) != null) {
                genChangeRecordResult(orgId, entryObject, handoverOrgId);
            }
            // Dropping emptied orgs keeps genAddNewEntryResult from loading them.
            if (bizHandoverOrgMap.isEmpty()) {
                orgBizHandoverMap.remove(orgId);
            }
        }
    }

    /**
     * Adds one detail row per pair still left in orgBizHandoverMap. Org and business objects are
     * loaded in batches from cache, using the reference types declared on the row's "org" and
     * "biz" properties. Pairs whose org or business cannot be loaded get no row.
     */
    private void genAddNewEntryResult(DynamicObjectCollection detailCol) {
        if (orgBizHandoverMap.isEmpty()) {
            return;
        }
        DynamicObjectType entryType = detailCol.getDynamicObjectType();
        BasedataProp orgProp = (BasedataProp)entryType.getProperty("org");
        BasedataProp bizProp = (BasedataProp)entryType.getProperty("biz");
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper
            .loadFromCache(orgBizHandoverMap.keySet().toArray(new Long[0]), (DynamicObjectType)orgProp.getComplexType());
        for (Map.Entry<Long, Map<Long, Long>> orgEntry : orgBizHandoverMap.entrySet()) {
            Long orgId = orgEntry.getKey();
            DynamicObject orgObj = orgObjMap.get(orgId);
            if (orgObj == null) {
                continue;
            }
            Map<Long, Long> bizHandoverOrgMap = orgBizHandoverMap.get(orgObj.getPkValue());
            Map<Object, DynamicObject> bizObjMap = BusinessDataServiceHelper
                .loadFromCache(bizHandoverOrgMap.keySet().toArray(new Long[0]), (DynamicObjectType)bizProp.getComplexType());
            for (Map.Entry<Long, Long> bizEntry : bizHandoverOrgMap.entrySet()) {
                DynamicObject bizObj = bizObjMap.get(bizEntry.getKey());
                if (bizObj == null) {
                    continue;
                }
                DynamicObject entryObject = detailCol.addNew();
                entryObject.set("org", orgObj);
                entryObject.set("biz", bizObj);
                genChangeRecordResult(orgId, entryObject, bizEntry.getValue());
            }
        }
    }

    /**
     * Marks a row D and records the pair in validBizOrgHandoverMap when getEntryError finds
     * nothing. Otherwise it marks the row F and stores the error text.
     */
    protected void genChangeRecordResult(long orgId, DynamicObject entryObject, Long handoverOrgId) {
        long bizId = 0L;
        DynamicObject bizObj = entryObject.getDynamicObject("biz");
        if (bizObj != null) {
            bizId = bizObj.getLong("id");
        }
        StringBuilder entryError = getEntryError(orgId, entryObject);
        if (StringUtils.isBlank(entryError)) {
            entryObject.set("detailstatus", TaskStatus.D);
            // The handover org is written only on new rows; rows loaded from the database keep
            // their stored handover org.
            if (!entryObject.getDataEntityState().getFromDatabase()) {
                entryObject.set("handoverorg", handoverOrgId);
            }
            // Pairs with business id 0 never reach the handover update.
            if (!Objects.equals(bizId, 0L)) {
                Map<Long, Long> orgHandoverMap = validBizOrgHandoverMap.computeIfAbsent(bizId, v -> new HashMap<>(64));
                orgHandoverMap.put(orgId, handoverOrgId);
            }
        } else {
            String errorMsg = entryError == null ? "" : entryError.toString();
            entryObject.set("detailstatus", TaskStatus.F);
            // detailresult keeps only the first 255 characters, so a 300-character message is cut
            // to 255.
            if (errorMsg.length() > 255) {
                errorMsg = errorMsg.substring(0, 255);
            }
            entryObject.set("detailresult", errorMsg);
        }
    }

    /**
     * Returns null when the org has no recorded errors; otherwise it never returns null. It tries
     * the row's view, or, when there is no view, the views of the row's business. It then falls
     * back to org-level messages under 0, and finally to a generic message saying this function
     * passed but processing stopped because another function type of the org failed. As a result,
     * one failing view fails every row of that org.
     */
    private StringBuilder getEntryError(long orgId, DynamicObject entryObject) {
        Map<Long, Set<String>> viewErrorMap = orgViewErrorMap.get(orgId);
        if (CollectionUtils.isEmpty(viewErrorMap)) {
            return null;
        }
        DynamicObject entryViewObj = entryObject.getDynamicObject("view");
        Set<String> errorList;
        if (entryViewObj == null) {
            errorList = getEntryErrorByBizId(entryObject, viewErrorMap);
        } else {
            errorList = viewErrorMap.get(entryViewObj.getLong("id"));
        }
        if (CollectionUtils.isEmpty(errorList)) {
            errorList = viewErrorMap.get(0L);
        }
        if (CollectionUtils.isEmpty(errorList)) {
            errorList = new LinkedHashSet<>(1);
            errorList.add(ResManager.loadKDString("当前职能校验成功，但处理终止。原因：该组织存在其它校验失败的职能类型。",
                "AbstractOrgChangeOpPlugin_4", "bos-org-common", new Object[0]));
        }
        return getErrorList(errorList);
    }

    /**
     * Collects the messages of every view the data provider links to the row's business. Returns
     * null when there is no business, and an empty set when none of those views has errors.
     */
    private Set<String> getEntryErrorByBizId(DynamicObject entryObject, Map<Long, Set<String>> viewErrorMap) {
        DynamicObject bizObj = entryObject.getDynamicObject("biz");
        if (bizObj == null) {
            return null;
        }
        List<DynamicObject> viewObjList = orgOpContext.getDataProvider().getViewDynamicObjectByBizId(bizObj.getLong("id"));
        Set<String> errorList = new LinkedHashSet<>(viewObjList.size());
        for (DynamicObject viewObj : viewObjList) {
            Set<String> viewErrorList = viewErrorMap.get(viewObj.getLong("id"));
            if (viewErrorList != null) {
                errorList.addAll(viewErrorList);
            }
        }
        return errorList;
    }

    /**
     * Messages are concatenated in set order with no separator.
     */
    private StringBuilder getErrorList(Set<String> errorList) {
        if (CollectionUtils.isEmpty(errorList)) {
            return null;
        }
        StringBuilder error = new StringBuilder();
        for (String errorMsg : errorList) {
            error.append(errorMsg);
        }
        return error;
    }

    private Map<String, Object> sendChangeRecordMessage(DynamicObject changeObject) {
        // Only a value that parseBoolean reads as true sends the message; that is also the default
        // when the option is unset. Any other value skips sending and returns null.
        String sendMsg = getOption().getVariableValue("orgChangeSendMessageParam", Boolean.TRUE.toString());
        if (!Boolean.parseBoolean(sendMsg)) {
            return null;
        }
        List<MessageInfo> messageInfoList = new ArrayList<>(1);
        messageInfoList.add(genChangeRecordMessage(changeObject));
        return MessageCenterServiceHelper.batchSendMessages(messageInfoList);
    }

    private MessageInfo genChangeRecordMessage(DynamicObject changeObject) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        String title =
            ResManager.loadKDString("组织变更处理通知", "AbstractOrgChangeOpPlugin_0", "bos-org-common", new Object[0]);
        messageInfo.setMessageTitle(new LocaleString(title));
        messageInfo.setMessageTag(new LocaleString(getOrgChangeType().getDesc()));
        // content
        StringBuilder content = new StringBuilder();
        String name = changeObject.getString("name");
        // The placeholders take, in order, the record name (empty if null), the change type
        // description, the record number, and the total, success and fail counts from
        // convertResult.
        content.append(String.format(
            ResManager.loadKDString("执行%1$s%2$s完成。组织变更单编码：%3$s。变更的组织总数：%4$s；成功数量：%5$s；失败数量：%6$s。",
                "AbstractOrgChangeOpPlugin_1", "bos-org-common", new Object[0]),
            name == null ? "" : name, getOrgChangeType().getDesc(), changeObject.getString("number"),
            changeObject.get("totalcount"), changeObject.get("successcount"), changeObject.get("failcount")));
        // Any status other than C, including the F set after a failed save, appends the stored
        // result as the failure reason.
        if (!TaskStatus.C.name().equals(changeObject.get("executionstatus"))) {
            content.append(String.format(
                ResManager.loadKDString("失败原因：%s。", "AbstractOrgChangeOpPlugin_3", "bos-org-common", new Object[0]),
                changeObject.getString("result")));
        }
        messageInfo.setMessageContent(new LocaleString(content.toString()));
        // setting
        messageInfo.setSenderId(RequestContext.get().getCurrUserId());
        List<Long> userIds = new ArrayList<>();
        // The only recipient is the record's modifier; the sender is the current user.
        userIds.add(changeObject.getLong("modifier_id"));
        messageInfo.setUserIds(userIds);
        // jump
        messageInfo.setEntityNumber("bos_org_changerecord");
        // Both the link target and the nested bill point to the change record by changRecordId.
        messageInfo.setBizDataId(changRecordId);
        messageInfo.setNestEntityNumber("bos_org_changerecord");
        messageInfo.setNestBillId(changRecordId);
        messageInfo.setNestBillno(changeObject.getString("number"));
        return messageInfo;
    }

}
