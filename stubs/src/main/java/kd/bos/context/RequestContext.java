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
}
