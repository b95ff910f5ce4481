/** Stand-in of the platform class kd.bos.entity.ExtendedDataEntity: an object handed to validators, with its place in the operation's array. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The object's primary key. */
    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
