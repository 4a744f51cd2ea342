package eu.selvoza.webtools.interfaces;

/**
 * Callback to the host carrying a single show or hide flag.
 */
public interface ColorHostListener {
    /**
     * @param show true to show, false to hide
     */
    void configureNavigationIcon(boolean show);
}
