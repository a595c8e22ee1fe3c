package com.wr.compassvault.CompassNote;

import java.io.Serializable;

/**
 * Fields are package-private. A note whose font size is never set keeps 8, and its color defaults
 * to 0.
 */
public class NoteData implements Serializable {

    String title;
    String content;
    int color;
    int fontSize = 8;

    public String getTitle() {
        return this.title;
    }

    public String getContent() {
        return this.content;
    }

    public int getColor() {
        return this.color;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
