/** Stand-in of the platform class kd.bos.entity.property.BooleanProp: a boolean property (values converted to Boolean). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BooleanProp extends DynamicSimpleProperty {

    public BooleanProp(String name, boolean defaultValue) {
        super(name, Boolean.class, defaultValue);
    }
}
