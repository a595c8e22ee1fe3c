/*
 * Holds one video's file path and its selection state, stored as a View visibility so VideoAdapter
 * can apply it to the check mark directly.
 */
package com.wr.compassvault.CompassVideo;

import android.view.View;

public class VideoItem2 {
    String path;
    // Visibility of the check mark: 0 when selected, 8 when not
    int state = View.GONE;

    public VideoItem2(String path, int state) {
        this.path = path;
        this.state = state;
    }

    public String getPath() {
        return path;
    }


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
