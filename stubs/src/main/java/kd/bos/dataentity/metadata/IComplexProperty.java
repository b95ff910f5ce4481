/** Stand-in of the platform interface kd.bos.dataentity.metadata.IComplexProperty: a property referring to an object of another type. */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
