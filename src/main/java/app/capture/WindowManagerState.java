package app.capture;

/**
 * The global window manager and its live lists of window roots and layout params, read once by
 * reflection and kept on the current activity's holder.
 */
public class WindowManagerState {

    private final Object global;
    private final Object roots;
    private final Object params;

    public WindowManagerState(Object mGlobal, Object mRoots, Object mParams) {
        this.global = mGlobal;
        this.roots = mRoots;
        this.params = mParams;
    }

    public Object getRoots() {
        return roots;
    }

    public Object getParams() {
        return params;
    }

    /**
     * A read that failed is stale, so it is tried again.
     */
    public boolean isStale() {
        return global == null || roots == null || params == null;
    }
}
