package eu.selvoza.webtools.interfaces;

/**
 * Receives the text of the item the user picked, such as a regex key or a palette colour's hex.
 */
public interface ColorClickListener {

    void onTextChosen(String text);
}
