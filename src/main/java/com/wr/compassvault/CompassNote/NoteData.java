package com.wr.compassvault.CompassNote;

import java.io.Serializable;

/**
 * Fields are package-private. A note whose font size is never set keeps 8, and its noteId defaults
 * to 0.
 */
public class NoteData implements Serializable {

    String date;
    String content;
    int noteId;
    int fontSize = 8;

    public String getDate() {
        return this.date;
    }

    public String getContent() {
        return this.content;
    }

    public int getNoteId() {
        return this.noteId;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
