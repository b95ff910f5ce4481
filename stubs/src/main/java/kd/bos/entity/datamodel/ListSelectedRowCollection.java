/** Stand-in of the platform class kd.bos.entity.datamodel.ListSelectedRowCollection: the selected list rows (a list). */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public ListSelectedRowCollection() {
    }

    /** Stub-only: one row per primary key value. */
    public static ListSelectedRowCollection ofPks(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }
}
