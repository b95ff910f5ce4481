/** Stand-in of the platform interface kd.bos.dataentity.metadata.IDataEntityType: a data entity type with its properties and primary key. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
