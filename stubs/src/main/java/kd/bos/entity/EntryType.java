/** Stand-in of the platform class kd.bos.entity.EntryType: the row type of an entry (own table, foreign key column to the owner). */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    private final String foreignKey;

    public EntryType(String name, String table, String foreignKey) {
        super(name);
        setAlias(table);
        this.foreignKey = foreignKey;
    }

    /** Stub-only: the column of a row that holds the owner's key. */
    public String getForeignKey() {
        return foreignKey;
    }
}
