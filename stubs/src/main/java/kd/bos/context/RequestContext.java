/** Stand-in of the platform class kd.bos.context.RequestContext: the current user, tenant, account and language of the request (per thread, inherited by child threads). */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private long currUserId = 1L;
    private String userId = "1";
    private String tenantId = "tenant";
    private String accountId = "account";
    private Lang lang = Lang.zh_CN;

    /** Never null: a default context is created for a thread that has none. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /** Stub-only: drops the current thread's context (the next get() gives the defaults). */
    public static void reset() {
        CURRENT.remove();
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.userId = userId;
        c.tenantId = tenantId;
        c.accountId = accountId;
        c.lang = lang;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
        this.userId = String.valueOf(currUserId);
    }

    public String getUserId() {
        return userId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Lang getLang() {
        return lang;
    }
}
