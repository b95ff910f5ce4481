/** Stand-in of the platform class kd.bos.entity.property.TextProp: a text property with a maximum length. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {

    private final int maxLength;

    public TextProp(String name, int maxLength) {
        this(name, String.class, null, maxLength);
    }

    protected TextProp(String name, Class<?> type, Object defaultValue, int maxLength) {
        super(name, type, defaultValue);
        this.maxLength = maxLength;
    }

    /** The maximum length (the platform spells it this way). */
    public int getMaxLenth() {
        return maxLength;
    }
}
