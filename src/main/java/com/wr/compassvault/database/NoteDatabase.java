/*
 * Gives one shared access point to the notes database, with matching method pairs for the real
 * "note" table and the "fake_note" table. init must run once before getInstance, which throws
 * IllegalStateException otherwise. Each operation opens the database through a reference count and
 * releases it when done. The first open fetches the writable handle from the helper, and the
 * release that brings the count back to zero closes it. The instance, handle and helper are
 * static, so every caller shares them.
 */
package com.wr.compassvault.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wr.compassvault.CompassNote.NoteData;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class NoteDatabase {
    private static NoteDatabase instance;
    private static SQLiteDatabase database;
    private static NoteDatabaseHelper helper;
    /**
     * Number of opens not yet released; openDatabase increments it and releaseDatabase decrements
     * it.
     */
    private AtomicInteger openCount = new AtomicInteger();

    public static synchronized NoteDatabase getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalStateException(String.format("%s is not initialized, App initializeDB(..) method first.",
                    new Object[]{NoteDatabase.class.getSimpleName()}));
        }
    }

    /**
     * A second call finds the instance already set, returns true and ignores the new context. The
     * inner block takes the same class lock the static synchronized method already holds, so it
     * simply re-enters it.
     */
    public static synchronized boolean init(Context context) {
        boolean success = true;
        synchronized (NoteDatabase.class) {
            try {
                if (instance == null) {
                    instance = new NoteDatabase();
                    helper = new NoteDatabaseHelper(context);
                }
            } catch (Exception e) {
                // False only if constructing the instance or the helper threw.
                success = false;
            }
        }
        return success;
    }

    public synchronized boolean releaseDatabase() {
        boolean check = false;
        // Closes the handle only when the last outstanding open is released: after two opens the
        // count is 2, and only the second release reaches 0 and closes.
        if (this.openCount.decrementAndGet() == 0) {
            database.close();
        }
        return check;
    }

    public synchronized void deleteFakeNote(String note_id) {
        // note_id must be a numeric string; Integer.parseInt throws NumberFormatException
        // otherwise.
        openDatabase().delete("fake_note", "note_id = " + Integer.parseInt(note_id), null);
        releaseDatabase();
    }

    public synchronized void deleteNote(String note_id) {
        openDatabase().delete("note", "note_id = " + Integer.parseInt(note_id), null);
        releaseDatabase();
    }

    public synchronized void updateFakeNote(String content, int id, String date) {
        String UPDATE_NOTE = " UPDATE fake_note SET note_date = ?,note_details = ? WHERE note_id = ?";
        // Parameters bind in the order date, content, id. The id goes in as text, but the INTEGER
        // key column's affinity converts it for the comparison, so "5" matches row 5.
        openDatabase().execSQL(UPDATE_NOTE, new Object[]{date, content, String.valueOf(id)});
        releaseDatabase();
    }

    public synchronized void updateNote(String content, int id, String date) {
        String UPDATE_NOTE = " UPDATE note SET note_date = ?,note_details = ? WHERE note_id = ?";
        openDatabase().execSQL(UPDATE_NOTE, new Object[]{date, content, String.valueOf(id)});
        releaseDatabase();
    }

    public synchronized ArrayList<NoteData> getFakeNotes() {
        ArrayList<NoteData> noteDatas = new ArrayList();
        // Descending id order lists the newest notes first, since AUTOINCREMENT ids only grow.
        Cursor c = openDatabase().rawQuery("SELECT * FROM fake_note ORDER BY note_id DESC", null);
        if (!(c.getCount() == 0 || c == null)) {
            c.moveToFirst();
            int index = 0;
            // Walks exactly getCount rows from the first one; an empty table skips the loop and
            // returns an empty list.
            while (index < c.getCount()) {
                NoteData data = new NoteData();
                data.setContent(c.getString(c.getColumnIndex("note_details")));
                data.setDate(c.getString(c.getColumnIndex("note_date")));
                data.setNoteId(c.getInt(c.getColumnIndex("note_id")));
                noteDatas.add(data);
                c.moveToNext();
                index++;
            }
        }
        // The cursor is closed and the open released on the empty path as well.
        c.close();
        releaseDatabase();
        return noteDatas;
    }

    public synchronized ArrayList<NoteData> getNotes() {
        ArrayList<NoteData> noteDatas = new ArrayList();
        Cursor c = openDatabase().rawQuery("SELECT * FROM note ORDER BY note_id DESC", null);
        if (!(c.getCount() == 0 || c == null)) {
            c.moveToFirst();
            int index = 0;
            while (index < c.getCount()) {
                NoteData data = new NoteData();
                data.setContent(c.getString(c.getColumnIndex("note_details")));
                data.setDate(c.getString(c.getColumnIndex("note_date")));
                data.setNoteId(c.getInt(c.getColumnIndex("note_id")));
                noteDatas.add(data);
                c.moveToNext();
                index++;
            }
        }
        c.close();
        releaseDatabase();
        return noteDatas;
    }

    public synchronized SQLiteDatabase openDatabase() {
        try {
            if (this.openCount.incrementAndGet() == 1) {
                // getWritableDatabase lets the helper create or upgrade the file on first use.
                database = helper.getWritableDatabase();
            }
            return database;
        } catch (Exception e) {
            // Any exception from the helper makes this return null instead of propagating.
            return null;
        }
    }

    public void insertFakeNote(NoteData data) {
        ContentValues values = new ContentValues();
        values.put("note_date", data.getDate());
        values.put("note_details", data.getContent());
        // With CONFLICT_IGNORE, a row that breaks a constraint, such as null
        // content in the NOT NULL note_details column, is skipped without an exception.
        openDatabase().insertWithOnConflict("fake_note", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        releaseDatabase();
    }

    public void insertNote(NoteData data) {
        ContentValues values = new ContentValues();
        values.put("note_date", data.getDate());
        values.put("note_details", data.getContent());
        // Only date and details are set; SQLite assigns note_id through AUTOINCREMENT.
        openDatabase().insertWithOnConflict("note", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        releaseDatabase();
    }
}
