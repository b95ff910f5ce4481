package kd.bos.org.opplugin;

import kd.bos.entity.ExtendedDataEntity;

/**
 * 组织操作校验处理器：接收校验未通过的信息
 *
 */
public interface IOrgOpValidatorHandler {

    /**
     * 处理校验未通过的信息
     *
     * @param dataEntity 校验未通过的组织数据
     * @param message 校验未通过的信息
     */
    void handle(ExtendedDataEntity dataEntity, String message);
}
