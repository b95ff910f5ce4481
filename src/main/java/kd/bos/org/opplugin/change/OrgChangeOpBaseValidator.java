/*
 * Validates organizations before an org change operation and fills a caller-shared map, keyed by
 * org id, from business-function id to handover org id. validate first indexes the batch by org id
 * in the context. It then merges handover entries parsed from an option variable into the map.
 * Finally it checks each stored org's structure rows against those entries and records freeze
 * changes in the context's change-data provider. A stored org with no parsed entries falls back to
 * its own business function with handover 0; under RESETROOT, new orgs get a 0 -> 0 placeholder
 * entry.
 */
package kd.bos.org.opplugin.change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orm.util.CollectionUtils;

public class OrgChangeOpBaseValidator extends AbstractValidator {

    private final OrgOpContext orgOpContext;
    private final OrgChangeType orgChangeType;
    /**
     * Owned by the caller and filled here; changeData treats a handover id of 0 as no handover to
     * record.
     */
    private final Map<Long, Map<Long, Long>> orgBizHandoverMap;

    public OrgChangeOpBaseValidator(OrgOpContext orgOpContext, OrgChangeType orgChangeType,
                                    Map<Long, Map<Long, Long>> orgBizHandoverMap) {
        this.orgOpContext = orgOpContext;
        this.orgChangeType = orgChangeType;
        this.orgBizHandoverMap = orgBizHandoverMap;
    }

    @Override
    public void validate() {
        // Order matters: parsing looks entities up in the map that prepare fills, so option
        // entries for orgs outside this batch are skipped, and bizValidate reads the entries that
        // parsing merged.
        this.prepare();
        this.parseOptionVariables();
        this.bizValidate();
    }

    private void prepare() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            long orgId = orgObj.getLong("id");
            // Entities sharing an id overwrite each other, so the last one wins.
            this.orgOpContext.getDataEntityMap().put(orgId, dataEntity);
        }
    }

    private void parseOptionVariables() {
        // 参数格式：组织ID -> (业务职能编码 -> 移交组织ID)
        String orgChangeParam = this.orgOpContext.getOptionVariables().getOrDefault("orgChangeOperationParam", null);
        if (orgChangeParam == null) {
            return;
        }
        Map<String, DynamicObject> bizNumberMap = OrgUtils.getBizNumberMap();
        // Keys and values go through toString, so numeric or string JSON both work; e.g.
        // {"100":{"X":"200"}} gives orgBizHandoverMap[100][id of business function X] = 200.
        Map<Object, Map<Object, Object>> orgChangeParamMap = SerializationUtils.fromJsonString(orgChangeParam, Map.class);
        for (Map.Entry<Object, Map<Object, Object>> entry : orgChangeParamMap.entrySet()) {
            Long orgId = Long.valueOf(entry.getKey().toString());
            ExtendedDataEntity dataEntity = this.orgOpContext.getDataEntityMap().get(orgId);
            if (dataEntity == null) {
                continue;
            }
            Map<Object, Object> paramProMap = entry.getValue();
            // Entries already present for this org are kept and merged with, not replaced.
            Map<Long, Long> bizHandoverOrgMap = this.orgBizHandoverMap.computeIfAbsent(orgId, v -> new HashMap<>(paramProMap.size()));
            for (Map.Entry<Object, Object> bizEntry : paramProMap.entrySet()) {
                String bizNumber = bizEntry.getKey().toString();
                DynamicObject bizObj = bizNumberMap.get(bizNumber);
                if (bizObj == null) {
                    this.addErrorMessage(dataEntity, OrgMessage.getMessage("M00022", bizNumber));
                    // The first unknown business-function number stops this org's remaining
                    // entries, but entries already put stay in the map, and later orgs are still
                    // parsed.
                    break;
                }
                long bizId = bizObj.getLong("id");
                Long handOverOrgId =  Long.valueOf(bizEntry.getValue().toString());
                bizHandoverOrgMap.put(bizId, handOverOrgId);
            }
        }
    }

    private void bizValidate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            // 已存在于数据库的组织
            if (orgObj.getDataEntityState().getFromDatabase()) {
                // Only orgs loaded from the database are checked; an empty or null map means the
                // error was already reported or nothing applies, so the org is skipped.
                Map<Long, Long> bizHandoverOrgMap = this.getBizHandoverOrgMap(dataEntity);
                if (!CollectionUtils.isEmpty(bizHandoverOrgMap)) {
                    this.bizValidate(dataEntity, bizHandoverOrgMap);
                }
            } else if (OrgChangeType.RESETROOT == this.orgChangeType) {
                // Only a placeholder entry is added for new orgs; no structure check runs for
                // them.
                Map<Long, Long> bizMap = this.orgBizHandoverMap.computeIfAbsent(orgObj.getLong("id"), v -> new HashMap<>(1));
                bizMap.put(0L, 0L);
            }
        }
    }

    private Map<Long, Long> getBizHandoverOrgMap(ExtendedDataEntity dataEntity) {
        DynamicObject orgObj = dataEntity.getDataEntity();
        long orgId = orgObj.getLong("id");
        // Entries from the option variable take precedence over the org's own business function.
        Map<Long, Long> bizHandoverOrgMap = this.orgBizHandoverMap.get(orgId);
        if (!CollectionUtils.isEmpty(bizHandoverOrgMap)) {
            return bizHandoverOrgMap;
        }
        DynamicObject orgBizObj = orgObj.getDynamicObject("orgbizfunction");
        if (orgBizObj == null) {
            // The map, which is null or empty here, is returned unchanged, so the caller's
            // emptiness check skips this org.
            this.addErrorMessage(dataEntity, OrgMessage.getMessage("M00001"));
        } else {
            bizHandoverOrgMap =  this.orgBizHandoverMap.computeIfAbsent(orgId, v ->new HashMap<>(1));
            // Fallback: the org's own business function with handover 0, so a freeze is recorded
            // without a handover org.
            bizHandoverOrgMap.put(orgBizObj.getLong("id"), 0L);
        }
        return bizHandoverOrgMap;
    }

    private void bizValidate(ExtendedDataEntity dataEntity, Map<Long, Long> bizHandoverOrgMap) {
        DynamicObject orgObj = dataEntity.getDataEntity();
        long orgId = orgObj.getLong("id");
        DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
        // Gathers the business functions the org actually has views for, so requested ones it
        // lacks can be reported below.
        List<Long> existsBizIds = new ArrayList<>(structureObjCol.size());
        for (DynamicObject structureObj : structureObjCol) {
            DynamicObject viewObj = structureObj.getDynamicObject("view");
            if (viewObj == null) {
                continue;
            }
            DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
            if (bizObj == null) {
                continue;
            }
            long bizId = bizObj.getLong("id");
            existsBizIds.add(bizId);
            Long handoverOrgId = bizHandoverOrgMap.get(bizId);
            if (handoverOrgId != null) {
                // Only views whose business function appears in the map are changed.
                this.changeData(orgId, viewObj, handoverOrgId);
            }

        }
        for (Map.Entry<Long, Long> entry :  bizHandoverOrgMap.entrySet()) {
            if (!existsBizIds.contains(entry.getKey())) {
                // Requested business functions absent from the structure raise an error named by
                // their fname; ids the provider does not know are skipped without an error.
                DynamicObject bizObj = this.orgOpContext.getDataProvider().getBizMap().get(entry.getKey());
                if (bizObj == null) {
                    continue;
                }
                this.addErrorMessage(dataEntity, OrgMessage.getMessage("M00227", bizObj.getString("fname")));
            }
        }
    }

    private void changeData(long orgId, DynamicObject viewObj, Long handoverOrgId) {
        // Only BIZFREEZE and BIZUNFREEZE produce changes; any other change type returns without
        // recording anything.
        Boolean isFreeze = null;
        if (this.orgChangeType == OrgChangeType.BIZFREEZE) {
            isFreeze = Boolean.TRUE;
        } else if (this.orgChangeType == OrgChangeType.BIZUNFREEZE) {
            isFreeze = Boolean.FALSE;
        }
        if (isFreeze == null) {
            return;
        }
        long viewId = viewObj.getLong("id");
        // The old value is the opposite of the new one: BIZFREEZE records isfreeze false -> true,
        // BIZUNFREEZE true -> false.
        this.orgOpContext.getChangeDataProvider().modifyView(orgId, viewId, "isfreeze",
                new OrgChangeData(!isFreeze, isFreeze), this.orgChangeType.getChangeType());
        // 冻结
        if (isFreeze && !Objects.equals(0L, handoverOrgId)) {
            // Recorded only when freezing with a nonzero handover id; e.g. handover 200 records
            // handoverOrgId 0 -> 200.
            this.orgOpContext.getChangeDataProvider().modifyView(orgId, viewId, "handoverOrgId",
                    new OrgChangeData(0L, handoverOrgId), this.orgChangeType.getChangeType());
        }
    }
}
