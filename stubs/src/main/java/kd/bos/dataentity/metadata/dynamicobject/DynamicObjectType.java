/** Stand-in of the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: a named type (entity, entry or query row) with its ordered properties; "id" is the primary key. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    /** Stub-only: sets the table. */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property with this name (exact first, then ignoring case), or null. */
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** The simple property named "id", or null. */
    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty p = properties.get("id");
        return p instanceof ISimpleProperty && "id".equalsIgnoreCase(p.getName()) ? (ISimpleProperty) p : null;
    }

    /** Stub-only: adds a property (it becomes owned by this type unless it already has an owner). */
    public void registerProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty && ((DynamicProperty) property).getParent() == null) {
            ((DynamicProperty) property).setParent(this);
        }
        properties.add(property);
    }

    @Override
    public String toString() {
        return name;
    }
}
