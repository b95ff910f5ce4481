/** Stand-in of the platform class kd.bos.entity.property.IntegerProp: a int property (values converted to Integer). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class IntegerProp extends DynamicSimpleProperty {

    public IntegerProp(String name) {
        super(name, Integer.class, 0);
    }
}
