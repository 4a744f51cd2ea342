package eu.selvoza.webtools.interfaces;

import android.view.View;

/**
 * Click callback with the clicked view and its item position.
 */
public interface DeferredDeleteListener {

    /**
     * @param view the clicked view
     * @param position  the item position
     */
    void onItemClick(View view, int position);
}
