/*
 * Holds one hidden-folder entry: its path, its display name, an info string shown after the name,
 * and a thumbnail path that FoldersAdapter loads only when it is non-null.
 */
package com.wr.compassvault.CompassImage;

public class FolderItem {

    private String path;
    private String name;
    private String info;
    private String thumbnail;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getInfo() {
        return info;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
