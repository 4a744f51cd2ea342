package eu.selvoza.webtools.interfaces;

import android.view.View;

/**
 * Item click callback; the boolean result goes back to the caller.
 */
public interface ItemClickListener {

    /**
     * Handles item clicks
     *
     * @param view     the clicked view
     * @param position the items position
     */
    boolean onItemClick(View view, int position);
}
