/** Stand-in of the platform interface kd.bos.dataentity.metadata.ISimpleProperty: a property holding a plain value. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
