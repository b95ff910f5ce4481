/** Stand-in of the platform interface kd.bos.dataentity.metadata.ICollectionProperty: a property holding a collection of rows (an entry). */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}
