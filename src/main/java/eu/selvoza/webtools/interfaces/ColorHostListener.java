package eu.selvoza.webtools.interfaces;

/**
 * Callback to the host carrying a single show or hide flag.
 */
public interface ColorHostListener {
    /**
     * @param showBackArrow true for a back arrow with the drawer locked, false for the drawer icon
     */
    void configureNavigationIcon(boolean showBackArrow);
}
