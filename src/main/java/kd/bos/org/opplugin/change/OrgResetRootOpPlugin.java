/*
 * Change-operation plugin that only supplies RESETROOT as its change type and otherwise keeps the
 * base class's behaviour.
 */
package kd.bos.org.opplugin.change;

import kd.bos.org.opplugin.AbstractOrgChangeOpPlugin;
import kd.bos.org.utils.OrgChangeType;

/**
 * 重置根组织变更操作插件
 *
 */
public class OrgResetRootOpPlugin extends AbstractOrgChangeOpPlugin {

    @Override
    protected OrgChangeType getOrgChangeType() {
        return OrgChangeType.RESETROOT;
    }
}
