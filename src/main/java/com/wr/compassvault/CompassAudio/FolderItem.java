/*
 * Holds one folder path for FolderAdapter; only the constructor sets it.
 */
package com.wr.compassvault.CompassAudio;

public class FolderItem {
    private String path;

    public FolderItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }
}
