/** Stand-in of the platform interface kd.bos.form.IFormView: a form page (page cache, show parameter, notifications, loading mask, controls). */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public interface IFormView {

    String getPageId();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    /** The view's services: IPageCache gives the page cache. */
    <T> T getService(Class<T> serviceClass);

    /** The open view with that page id, or null. */
    IFormView getViewNoPlugin(String pageId);

    String getEntityId();

    void showTipNotification(String msg);

    void showSuccessNotification(String msg);

    void showErrorNotification(String msg);

    void showLoading(LocaleString text);

    void hideLoading();
}
