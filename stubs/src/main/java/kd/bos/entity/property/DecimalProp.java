/** Stand-in of the platform class kd.bos.entity.property.DecimalProp: a decimal property (values converted to BigDecimal). */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {

    public DecimalProp(String name) {
        super(name, BigDecimal.class, BigDecimal.ZERO);
    }
}
