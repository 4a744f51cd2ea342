package eu.selvoza.webtools.interfaces;

/**
 * Called when a scheduled delete runs.
 */
public interface DeferredDeleteListener {

    /**
     * Commits the pending removals
     */
    void commitPendingRemovals();
}
