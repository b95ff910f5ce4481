/*
 * Base for organization operation plugins. It fills a shared OrgOpContext from the operation
 * options at start and builds workflow event parameters describing added and updated organizations
 * at the end of the transaction. After execution it clears the organization and permission caches.
 * Subclasses hook in through endOrgOperationTransaction, addWorkflowEventParam and
 * afterOrgExecuteOperationTransaction. The end hook runs before the parameters are built, so
 * values it sets can be added to them.
 */
package kd.bos.org.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 基础插件操作类
 *
 */
public abstract class AbstractOrgOpPlugin extends AbstractOperationServicePlugIn {

    protected static final Log logger = LogFactory.getLog(AbstractOrgOpPlugin.class);


    protected OrgOpContext orgOpContext = new OrgOpContext();

    @Override
    public void initializeOperationResult(OperationResult result) {
        super.initializeOperationResult(result);
        // The option is set before the variables are passed to the context, so the context sees
        // orm_removeDataCache as "false".
        setOptionVariables();
        orgOpContext.setOptionVariables(getOption().getVariables());
        orgOpContext.setOperationKey((String)operateMeta.get("key"));
        orgOpContext.isCompared();
        // Without a bill entity type, the operation is never treated as coming from bos_adminorg.
        if (billEntityType == null) {
            orgOpContext.setFromAdminOrg(false);
        } else {
            orgOpContext.setFromAdminOrg("bos_adminorg".equals(billEntityType.getName()));
        }
    }

    private void setOptionVariables() {
        getOption().setVariableValue("orm_removeDataCache", "false");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        endOrgOperationTransaction(e);
        Map<String, Object> workflowEventParam = getWorkflowEventParam(e.getDataEntities());
        addWorkflowEventParam(workflowEventParam);
        String becEventOperationParams = SerializationUtils.toJsonString(workflowEventParam);
        // The serialized parameters are handed on through the "becEventOperationParams" option.
        getOption().setVariableValue("becEventOperationParams", becEventOperationParams);
        logger.info("【组织操作】变更信息：" + becEventOperationParams);
    }

    @Override
    public final void afterExecuteOperationTransaction(AfterOperationArgs e) {
        try {
            DynamicObject[] dataEntities = e.getDataEntities();
            // Null or empty entities skip the subclass hook, but the finally block still clears
            // the caches.
            if (dataEntities == null || dataEntities.length == 0) {
                return;
            }
            afterOrgExecuteOperationTransaction(e);
        } catch (Exception ex) {
            logger.error("【组织操作】发生异常：", ex);
            // The exception is rethrown after logging, and the caches are cleared in both the
            // failure and success cases.
            throw ex;
        } finally {
            updateOrgCache();
        }
    }

    protected void afterOrgExecuteOperationTransaction(AfterOperationArgs e) {
    }

    protected void endOrgOperationTransaction(EndOperationTransactionArgs e) {
    }

    private void updateOrgCache() {
        CacheManager.removeCache("bos_org");
        CacheManager.removeCache("bos_org_structure");
        PermissionServiceHelper.clearAllCache();
    }

    protected void addWorkflowEventParam(Map<String, Object> workflowEventParam) {
    }

    /**
     * Entities whose id is in the context's error ids are left out. New orgs get number, name and
     * a per-view parent, each with the same old and new value, and parent 0 when there is none.
     * Other orgs copy their recorded change data from the context provider, if any. The result has
     * the keys "add" and "update".
     */
    private Map<String, Object> getWorkflowEventParam(DynamicObject[] dataEntities) {
        OrgChangeDataProvider contextChangeProvider = orgOpContext.getChangeDataProvider();
        OrgChangeDataProvider addNewChangeProvider = new OrgChangeDataProvider();
        OrgChangeDataProvider updateChangeProvider = new OrgChangeDataProvider();
        for (DynamicObject orgObj : dataEntities) {
            long id = orgObj.getLong("id");
            if (orgOpContext.getErrorIds().contains(id)) {
                continue;
            }

            if (contextChangeProvider.getAddNewOrgIds().contains(id)) {
                addNewChangeProvider.putOrgChangeData(id, "number", new OrgChangeData(orgObj.get("number"), orgObj.get("number")));
                addNewChangeProvider.putOrgChangeData(id, "name", new OrgChangeData(orgObj.get("name"), orgObj.get("name")));
                DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");
                for (DynamicObject structureObj : structureCol) {
                    DynamicObject viewObj = structureObj.getDynamicObject("view");
                    DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
                    long parentId = parentObj == null ? 0 : parentObj.getLong("id");
                    addNewChangeProvider.putStructureChangeData(id, viewObj.getLong("id"), "viewparent",
                        new OrgChangeData(parentId, parentId));
                }
            } else {
                Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> updateMap =
                    contextChangeProvider.getData().get(id);
                if (updateMap != null) {
                    updateChangeProvider.getData().put(id, updateMap);
                }
            }
        }
        Map<String, Object> params = new HashMap<>(2);
        params.put("add", addNewChangeProvider.getData());
        params.put("update", updateChangeProvider.getData());
        return params;
    }
}
