// Stand-in for the platform's kd.bos.context.RequestContext: the current user of a request.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> CURRENT =
        new InheritableThreadLocal<RequestContext>() {
            @Override
            protected RequestContext initialValue() {
                return new RequestContext();
            }
        };

    private long currUserId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes the context current on this thread (the gateway and the thread pools do). */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public Lang getLang() {
        return Lang.get();
    }

    /** The stand-in serves one tenant with one data center account. */
    private static final String TENANT_ID = "standin";

    private static final String ACCOUNT_ID = "1";

    public static RequestContext getOrCreate() {
        return get();
    }

    public String getTenantId() {
        return TENANT_ID;
    }

    public String getAccountId() {
        return ACCOUNT_ID;
    }
}
