package eu.selvoza.webtools.interfaces;

/**
 * Passes values from a fragment to its host activity
 */

public interface NavigationHost {

    /**
     * Passes an int value to the host
     *
     * @param color the toolbar colour
     */
    void setToolbarColor(int color);

    /**
     * Passes a string value to the host
     */
    void setToolbarTitle(String title);

    /**
     * Hides or shows the toolbar shadow.
     *
     * @param hideShadow true hides the toolbar shadow, false shows it
     */
    void setShadowHidden(boolean hideShadow);
}
