// Stand-in for the host platform (kd.bos): plain in-memory request context: one current user.
package kd.bos.context;

public class RequestContext {
    /**
     * All threads share this one context here, unlike the platform's per-request context.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long userId) {
        this.currUserId = userId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getTraceId() {
        return "trace-" + Thread.currentThread().getId();
    }
}
