/** Stand-in of the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty: a plain-value property; DynamicObject converts values to its class. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    private final Object defaultValue;

    /** type: String, Long, Integer, Boolean, Date, BigDecimal, LocaleString (multilang) or Object (no conversion). */
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType == null ? Object.class : propertyType);
        this.defaultValue = defaultValue;
    }

    /** The value of a new object (a fresh LocaleString for multilang text). */
    public Object getDefaultValue() {
        if (LocaleString.class.equals(getPropertyType())) {
            return defaultValue == null ? new LocaleString() : new LocaleString((LocaleString) defaultValue);
        }
        return defaultValue;
    }
}
