/** Stand-in of the platform class kd.bos.entity.property.LongProp: a long integer property (values converted to Long). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {

    public LongProp(String name) {
        super(name, Long.class, 0L);
    }
}
