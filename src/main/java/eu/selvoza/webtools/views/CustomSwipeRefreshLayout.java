/*
 * Lets the owner of the layout decide through a callback whether the child can still scroll up,
 * which SwipeRefreshLayout checks before it starts a pull-to-refresh; with no callback set, the
 * default check applies.
 */
package eu.selvoza.webtools.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * SwipeRefreshLayout which allows a callback to decide whether its child can scroll up.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {
    private CanChildScrollUpCallback callback;

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        // A set callback fully replaces the default check, and passing null to the setter brings
        // the default back.
        if (callback != null) {
            return callback.canChildScrollUp();
        }
        return super.canChildScrollUp();
    }

    public void setCanChildScrollUpCallback(CanChildScrollUpCallback canChildScrollUpCallback) {
        this.callback = canChildScrollUpCallback;
    }

    public interface CanChildScrollUpCallback {
        boolean canChildScrollUp();
    }
}
