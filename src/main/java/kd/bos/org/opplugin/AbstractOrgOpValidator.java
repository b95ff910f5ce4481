/*
 * Base validator that registers itself as the context's validator handler when constructed, so the
 * most recently created validator receives handle calls. handle reports the message on the data
 * entity and adds the entity's id to the context's error ids, which later steps read to skip that
 * organization.
 */
package kd.bos.org.opplugin;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.opplugin.model.OrgOpContext;

/**
 * 组织操作校验器基类：创建时成为组织操作上下文的校验处理器，
 * 校验未通过的信息作为对应组织数据的错误信息
 *
 */
public abstract class AbstractOrgOpValidator extends AbstractValidator implements IOrgOpValidatorHandler {

    protected final OrgOpContext orgOpContext;

    public AbstractOrgOpValidator(OrgOpContext orgOpContext) {
        this.orgOpContext = orgOpContext;
        this.orgOpContext.setValidatorHandler(this);
    }

    @Override
    public void handle(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
        // 记录校验未通过的组织，后续的校验和处理跳过
        orgOpContext.getErrorIds().add(dataEntity.getDataEntity().getLong("id"));
    }
}
