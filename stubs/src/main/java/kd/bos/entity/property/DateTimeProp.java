/** Stand-in of the platform class kd.bos.entity.property.DateTimeProp: a date (time) property (values converted to Date). */
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateTimeProp extends DynamicSimpleProperty {

    public DateTimeProp(String name) {
        super(name, Date.class, null);
    }
}
