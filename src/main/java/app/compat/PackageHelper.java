package app.compat;

import java.io.File;

/**
 * File helpers used by the file browser.
 */
public final class PackageHelper {

    private PackageHelper() {
    }

    /**
     * @return the time the file was last modified, in milliseconds since the epoch (0 if unknown)
     */
    public static long getLastModified(File file) {
        return file.lastModified();
    }
}
