package eu.selvoza.webtools.interfaces;

import android.support.v7.widget.AppCompatButton;

/**
 * Callbacks for inserting a button's text and for editing a button.
 */
public interface ButtonTextListener {

    /**
     * @param text the text to add
     */
    void insertText(String text);

    /**
     * @param btn the clicked button
     * @param position the clicked buttons position
     */
    void onButtonEdit(AppCompatButton btn, int position);
}
