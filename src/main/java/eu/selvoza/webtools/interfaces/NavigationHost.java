package eu.selvoza.webtools.interfaces;

/**
 * Passes values from a fragment to its host activity
 */

public interface NavigationHost {

    /**
     * Passes an int value to the host
     *
     * @param intRegxID the value
     */
    void setToolbarColor(int intRegxID);

    /**
     * Passes a string value to the host
     */
    void setToolbarTitle(String buttonRegex);

    /**
     * Passes a boolean value to the host
     *
     * @param value the value
     */
    void setShadowVisible(boolean value);
}
