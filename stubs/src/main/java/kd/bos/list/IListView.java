/** Stand-in of the platform interface kd.bos.list.IListView: a list form view, showing the rows of a bill/basedata entity. */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();
}
