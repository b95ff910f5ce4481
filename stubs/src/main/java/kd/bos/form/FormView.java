/** Stand-in of the platform's form view (kd.bos.form.IFormView implementation): keeps page id, cache, show parameter, controls, and records notifications and loading mask. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.LocaleString;

public class FormView implements IFormView {

    /** One notification shown: type is "tip", "success" or "error". */
    public record Notification(String type, String message) {
    }

    private static final AtomicLong PAGE_SEQ = new AtomicLong();
    private static final Map<String, IFormView> OPEN_VIEWS = new HashMap<>();

    private String pageId;
    private IPageCache pageCache;
    private FormShowParameter formShowParameter;
    private final List<Notification> notifications = new ArrayList<>();
    private final List<String> loadingLog = new ArrayList<>();
    private boolean loadingShown;
    private String loadingText;

    public FormView() {
        this(new FormShowParameter());
    }

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter == null ? new FormShowParameter() : formShowParameter;
        String id = this.formShowParameter.getPageId();
        setPageId(id != null ? id : "page" + PAGE_SEQ.incrementAndGet());
    }

    /** Stub-only: forget all open views (page id registry) and restart page ids at page1. */
    public static void reset() {
        synchronized (OPEN_VIEWS) {
            OPEN_VIEWS.clear();
        }
        PAGE_SEQ.set(0);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    /** Stub-only: change the page id (the view stays findable by getViewNoPlugin under the new id). */
    public void setPageId(String pageId) {
        synchronized (OPEN_VIEWS) {
            if (this.pageId != null) {
                OPEN_VIEWS.remove(this.pageId, this);
            }
            this.pageId = pageId;
            OPEN_VIEWS.put(pageId, this);
        }
        formShowParameter.setPageId(pageId);
        if (pageCache == null) {
            pageCache = new PageCache(pageId);
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceClass != null && serviceClass.isInstance(this)) {
            return (T) this;
        }
        return null;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        if (pageId == null) {
            return null;
        }
        synchronized (OPEN_VIEWS) {
            return OPEN_VIEWS.get(pageId);
        }
    }

    /** The show parameter's form id. */
    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public void showTipNotification(String msg) {
        notifications.add(new Notification("tip", msg));
    }

    @Override
    public void showSuccessNotification(String msg) {
        notifications.add(new Notification("success", msg));
    }

    @Override
    public void showErrorNotification(String msg) {
        notifications.add(new Notification("error", msg));
    }

    @Override
    public void showLoading(LocaleString text) {
        loadingShown = true;
        loadingText = text == null ? null : text.toString();
        loadingLog.add("show:" + loadingText);
    }

    @Override
    public void hideLoading() {
        loadingShown = false;
        loadingLog.add("hide");
    }

    /** Stub-only: every notification shown, in order (live list). */
    public List<Notification> getNotifications() {
        return notifications;
    }

    /** Stub-only: the messages of the notifications of one type ("tip", "success", "error"). */
    public List<String> getNotifications(String type) {
        List<String> list = new ArrayList<>();
        for (Notification n : notifications) {
            if (n.type().equals(type)) {
                list.add(n.message());
            }
        }
        return list;
    }

    /** Stub-only: is the loading mask shown now. */
    public boolean isLoadingShown() {
        return loadingShown;
    }

    /** Stub-only: loading calls in order: "show:<text>" and "hide". */
    public List<String> getLoadingLog() {
        return loadingLog;
    }
}
