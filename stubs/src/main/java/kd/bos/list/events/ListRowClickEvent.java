/** Stand-in of the platform class kd.bos.list.events.ListRowClickEvent: a list row click (the clicked row and all selected rows). */
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent {

    private final ListSelectedRow currentListSelectedRow;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public ListRowClickEvent(ListSelectedRow currentListSelectedRow, ListSelectedRowCollection listSelectedRowCollection) {
        this(null, currentListSelectedRow, listSelectedRowCollection);
    }

    public ListRowClickEvent(Object source, ListSelectedRow currentListSelectedRow,
            ListSelectedRowCollection listSelectedRowCollection) {
        this.currentListSelectedRow = currentListSelectedRow;
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
