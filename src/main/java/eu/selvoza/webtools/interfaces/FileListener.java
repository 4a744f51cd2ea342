package eu.selvoza.webtools.interfaces;

import java.io.File;

/**
 * Receives the folder created by NewFolderDialog
 */
public interface FileListener {
    /**
     * Called when a new folder is to be created
     *
     * @param file the new folder
     */
    void onNewFolder(File file);
}
