/** Stand-in of the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: the common part of a property (name, column, value class, owner, ext flag, display name). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final Class<?> propertyType;
    private String alias;
    private boolean ext;
    private DynamicObjectType parent;
    private LocaleString displayName;

    protected DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /** Stub-only: sets the column. */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public boolean isExt() {
        return ext;
    }

    /** Stub-only: marks an extension field. */
    public void setExt(boolean ext) {
        this.ext = ext;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    /** Stub-only: set by DynamicObjectType.registerProperty. */
    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The display name (the property name when the schema gives none). */
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    /** Stub-only. */
    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return name;
    }
}
