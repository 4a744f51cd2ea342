package eu.selvoza.webtools.interfaces;

/**
 * Receives the name the user chose for saving an item.
 */
public interface ColorClickListener {

    void onRegexNameChosen(String regexToSave);
}
