/*
 * Holds one audio file shown in the audio list: its path, display title and album, plus a
 * selection flag. The flag is kept in visibility, where View.VISIBLE means selected and View.GONE
 * means not selected.
 */
package com.wr.compassvault.CompassAudio;

public class AudioItem {
    String album;
    int visibility;
    String title;
    String path;

    public String getAlbum() {
        return this.album;
    }

    public String getTitle() {
        return this.title;
    }

    public String getPath() {
        return this.path;
    }

    public int getVisibility() {
        return this.visibility;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(Long size) {
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }
}
