package com.wr.compassvault.CompassStatusSaver;

/**
 * One status file: its path, the check icon's visibility (0 = selected, 8 = not), the play icon's
 * visibility (0 = video, 8 = image) and the rotation shown full screen.
 */
public class StatusItem {
    private final String path;
    private int checkVisibility;
    private final int playVisibility;
    private int rotation = 0;

    public StatusItem(String path, int checkVisibility, int playVisibility) {
        this.path = path;
        this.checkVisibility = checkVisibility;
        this.playVisibility = playVisibility;
    }

    public String getPath() {
        return path;
    }

    public int getCheckVisibility() {
        return checkVisibility;
    }

    public void setCheckVisibility(int checkVisibility) {
        this.checkVisibility = checkVisibility;
    }

    public int getPlayVisibility() {
        return playVisibility;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
