/** Stand-in of the platform interface kd.bos.dataentity.metadata.IDataEntityProperty: a property of a data entity type (name, column, value class). */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The column of the property (for an entry: its table). */
    String getAlias();

    Class<?> getPropertyType();

    /** Stub-only: true for an extension field. */
    boolean isExt();
}
