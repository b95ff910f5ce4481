/*
 * Change-operation plugin for BIZUNFREEZE. After the base class's end-of-transaction step, it
 * applies the recorded isfreeze changes of this change type to the operated organizations'
 * structure rows through OrgOperationUtils.updateFreezeStatus.
 */
package kd.bos.org.opplugin.change;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.org.opplugin.AbstractOrgChangeOpPlugin;
import kd.bos.org.opplugin.OrgOperationUtils;
import kd.bos.org.utils.OrgChangeType;

/**
 * 职能解封变更操作插件：在操作事务内将组织在该职能视图下的组织结构解封
 *
 */
public class OrgBizUnfreezeOpPlugin extends AbstractOrgChangeOpPlugin {

    @Override
    protected OrgChangeType getOrgChangeType() {
        return OrgChangeType.BIZUNFREEZE;
    }

    @Override
    protected void endOrgOperationTransaction(EndOperationTransactionArgs e) {
        super.endOrgOperationTransaction(e);
        OrgOperationUtils.updateFreezeStatus(orgOpContext, e.getDataEntities(), getOrgChangeType());
    }
}
