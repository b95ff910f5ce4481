/** Stand-in of the platform class kd.bos.entity.property.EntryProp: an entry of an entity (rows of an EntryType). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }

    @Override
    public EntryType getItemType() {
        return (EntryType) super.getItemType();
    }
}
