/** Stand-in of the platform class kd.bos.mvc.list.ListView: a list form view (a FormView and an IListView) with an optional tree list part. */
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;

public class ListView extends FormView implements IListView {

    private String billFormId;
    private ITreeListView treeListView;

    /** A list view with a new ListShowParameter and no tree. */
    public ListView() {
        this(new ListShowParameter(), null);
    }

    /** A list view with a new ListShowParameter and the given tree part (may be null). */
    public ListView(ITreeListView treeListView) {
        this(new ListShowParameter(), treeListView);
    }

    public ListView(FormShowParameter showParameter, ITreeListView treeListView) {
        super(showParameter == null ? new ListShowParameter() : showParameter);
        this.treeListView = treeListView;
    }

    /** The bill form id set on the view, else the ListShowParameter's. */
    @Override
    public String getBillFormId() {
        if (billFormId == null && getFormShowParameter() instanceof ListShowParameter) {
            return ((ListShowParameter) getFormShowParameter()).getBillFormId();
        }
        return billFormId;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }
}
