/** Stand-in of the platform interface kd.bos.dataentity.metadata.IDataEntityType: a data entity type with its properties and primary key. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    /** The table of the type (null for ad-hoc query row types). */
    String getAlias();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    IDataEntityProperty getProperty(String name);
}
