/*
 * Moves a draggable handle and an optional text bubble beside a RecyclerView and keeps them in
 * step with the list in both directions. setRecyclerView adds a scroll listener that moves the
 * handle through updateScroller as the list scrolls. setViewsToUse supplies the handle and bubble;
 * until it has run, handle is null, so updateScroller returns early and no drag can start. While a
 * drag is in progress, onTouchEvent moves the handle to the finger, and scrollListTo turns the
 * finger's share of the view height into an adapter position. Both directions use height, which
 * onSizeChanged caches, as the track length.
 */
package eu.selvoza.webtools.utils;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fast-scroll handle for a RecyclerView. Dragging the handle scrolls the list in proportion and
 * shows a bubble with the text the adapter gives through {@link BubbleTextGetter}.
 */
public class FastScrollerBubbleListener extends LinearLayout {

    /**
     * Implemented by adapters that label the bubble for an adapter position.
     */
    public interface BubbleTextGetter {
        String getBubbleText(int position);
    }

    private TextView bubble;
    private View handle;
    private RecyclerView recyclerView;
    private int height;
    private boolean dragging;

    /**
     * Scroll callbacks are ignored during a drag so they don't fight the finger over the handle's
     * position.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (!dragging) {
                updateScroller();
            }
        }
    };

    public FastScrollerBubbleListener(Context context) {
        super(context);
        init();
    }

    public FastScrollerBubbleListener(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FastScrollerBubbleListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    /**
     * Inflates the bubble and handle layout into root and looks up the two views.
     */
    public void setViewsToUse(ViewGroup root, @LayoutRes int layoutResId, @IdRes int bubbleResId, @IdRes int handleResId) {
        // The layout is attached to root straight away, so the lookups below search the newly
        // inflated views.
        LayoutInflater.from(getContext()).inflate(layoutResId, root, true);
        bubble = (TextView) root.findViewById(bubbleResId);
        if (bubble != null) {
            // The bubble stays hidden until a drag starts.
            bubble.setVisibility(INVISIBLE);
        }
        handle = root.findViewById(handleResId);
        updateScroller();
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // The listener is removed from the previous list so that list no longer moves this handle.
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        updateScroller();
    }

    /**
     * Shows the handle only when the list is longer than its view, and moves it to the list's
     * current scroll position.
     */
    public void updateScroller() {
        if (handle == null) {
            return;
        }
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            handle.setVisibility(INVISIBLE);
            return;
        }
        int offset = recyclerView.computeVerticalScrollOffset();
        int range = recyclerView.computeVerticalScrollRange();
        int extent = recyclerView.computeVerticalScrollExtent();
        // A range no greater than the extent means every row already fits, so there is nothing to
        // scroll.
        if (range <= extent || recyclerView.getAdapter().getItemCount() == 0) {
            handle.setVisibility(INVISIBLE);
            return;
        }
        handle.setVisibility(VISIBLE);
        // With offset 500, range 3000, extent 1000 and height 800, y = 800*500/2000 = 200. The
        // early return above ensures range minus extent is positive here.
        setHandlePosition(height * offset / (float) (range - extent));
    }

    private void setHandlePosition(float y) {
        int handleHeight = handle.getHeight();
        // The handle is centred on y and kept on the track; for height 800, a 60 px handle and y
        // 790, the value 760 is clamped to 740.
        handle.setY(clamp(0, height - handleHeight, (int) (y - handleHeight / 2f)));
        if (bubble != null) {
            int bubbleHeight = bubble.getHeight();
            // The bubble's bottom edge sits at y, and it is kept at least half a handle above the
            // track's end.
            bubble.setY(clamp(0, height - bubbleHeight - handleHeight / 2, (int) (y - bubbleHeight)));
        }
    }

    private void scrollListTo(float y) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        int itemCount = recyclerView.getAdapter().getItemCount();
        if (itemCount == 0) {
            return;
        }
        float proportion = height > 0 ? y / height : 0f;
        // y 400 on an 800 px track with 50 items gives position 25; y 800 gives 50, which is
        // clamped to 49.
        int target = clamp(0, itemCount - 1, (int) (proportion * itemCount));
        // scrollToPositionWithOffset puts the target row at the top of the list; plain
        // scrollToPosition only brings it into view.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(target, 0);
        } else {
            recyclerView.scrollToPosition(target);
        }
        if (bubble != null && recyclerView.getAdapter() instanceof BubbleTextGetter) {
            bubble.setText(((BubbleTextGetter) recyclerView.getAdapter()).getBubbleText(target));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // only a touch on the visible handle's column starts a drag
                if (handle == null || handle.getVisibility() != VISIBLE || event.getX() < handle.getX()) {
                    return false;
                }
                dragging = true;
                handle.setSelected(true);
                if (bubble != null && recyclerView != null && recyclerView.getAdapter() instanceof BubbleTextGetter) {
                    bubble.setVisibility(VISIBLE);
                }
                // fall through: the touch point moves the list at once
            case MotionEvent.ACTION_MOVE:
                // A move that did not begin on the handle is left to the parent.
                if (!dragging) {
                    return false;
                }
                setHandlePosition(event.getY());
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                // The drag state is reset so that list scrolls move the handle again.
                dragging = false;
                handle.setSelected(false);
                if (bubble != null) {
                    bubble.setVisibility(INVISIBLE);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private static int clamp(int min, int max, int value) {
        return Math.max(min, Math.min(value, max));
    }
}
