/*
 * Shared helpers for the org save helper tests. Collector gathers the messages that validators
 * raise on a context, and entities wraps orgs for a validator. load re-reads a stored org, and
 * newOrg builds an unsaved org with its structure rows.
 */
package kd.bos.org.opplugin.common;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.AbstractOrgOpValidator;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织保存辅助类测试的公共数据：收集校验信息的校验器、从库中加载组织、新建组织
 */
final class OrgOpFixture {

    private OrgOpFixture() {
    }

    /** 组织保存插件的校验器：作为上下文的校验处理器收集校验信息 */
    static final class Collector extends AbstractOrgOpValidator {
        Collector(OrgOpContext orgOpContext) {
            super(orgOpContext);
        }

        /**
         * Raises nothing itself; it only holds what other validators report on the same context.
         */
        @Override
        public void validate() {
        }

        /** 组织收到的校验信息 */
        List<String> messages(DynamicObject org) {
            for (Map.Entry<ExtendedDataEntity, List<String>> e : getErrorMessages().entrySet()) {
                // Entities are matched by identity, so callers must pass the very instance that
                // was validated; an org with no messages gets an empty list.
                if (e.getKey().getDataEntity() == org) {
                    return e.getValue();
                }
            }
            return Collections.emptyList();
        }
    }

    /** 操作中的组织：从库中重新加载 */
    static DynamicObject load(DynamicObject org) {
        return BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bos_org");
    }

    static ExtendedDataEntity[] entities(DynamicObject... orgs) {
        ExtendedDataEntity[] entities = new ExtendedDataEntity[orgs.length];
        for (int i = 0; i < orgs.length; i++) {
            // Each wrapper takes the org's position in the array as its index.
            entities[i] = new ExtendedDataEntity(orgs[i], i, 0);
        }
        return entities;
    }

    /** 未保存的新组织，viewParents 为 视图ID, 上级组织 交替 */
    static DynamicObject newOrg(String number, String name, Object... viewParents) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", name);
        // Arguments come in pairs of view id and parent, so an odd count ends in an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < viewParents.length; i += 2) {
            DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
            row.set("view", viewParents[i]);
            DynamicObject parent = (DynamicObject) viewParents[i + 1];
            // A null parent leaves viewparent empty, which makes the row a root in that view.
            row.set("viewparent", parent == null ? null : parent.getPkValue());
        }
        return org;
    }
}
