/*
 * Lets a NestedScrollView stop claiming touch gestures: while the flag is off it never intercepts,
 * so touches reach its children instead of scrolling it.
 */
package eu.selvoza.webtools.views;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Simple extension of {@link NestedScrollView} which stops intercepting touch events
 * when it is set to not scrollable.
 */
public class NestedScrollViewInterceptTouch extends NestedScrollView {
    /**
     * Starts true, so the view acts like a plain NestedScrollView until setScrollable(false) is
     * called.
     */
    private boolean scrollable = true;

    public NestedScrollViewInterceptTouch(Context context) {
        super(context);
    }

    public NestedScrollViewInterceptTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedScrollViewInterceptTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The flag is read on every event, so a change applies from the next event onward.
        if (!scrollable) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
