/*
 * Creates and upgrades the notes database file for NoteDatabase at a path taken from AdsManager
 * when the class loads. Both tables share one schema: an auto-incrementing note_id, required
 * note_details text and an untyped note_date. On a version change only the note table is dropped,
 * and onCreate then recreates it. The CREATE for fake_note fails on the existing table and the
 * error is swallowed, so fake notes survive the upgrade.
 */
package com.wr.compassvault.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wr.compassvault.CompassUtils.AdsManager;

public class NoteDatabaseHelper extends SQLiteOpenHelper {

    private static final String[] createTables;
    private static final String[] dropTables;
    private static final String createNoteTable, createFakeNoteTable;
    private static String databaseName = AdsManager.getNotesDbPath();

    static {
        dropTables = new String[]{"note"};
        createNoteTable = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL , %s )", new Object[]{"note", "note_id", "note_details", "note_date"});
        createFakeNoteTable = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL , %s )", new Object[]{"fake_note", "note_id", "note_details", "note_date"});
        createTables = new String[]{createNoteTable, createFakeNoteTable};
    }

    public NoteDatabaseHelper(Context context) {
        super(context, databaseName, null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        int index = 0;
        while (index < createTables.length) {
            try {
                // Each statement has its own try, so one failing CREATE does not stop the next.
                db.execSQL(createTables[index]);
            } catch (Exception e) {
            }
            index++;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int index = 0;
        while (index < dropTables.length) {
            try {
                db.execSQL("DROP TABLE IF EXISTS " + dropTables[index]);
            } catch (Exception e) {
            }
            index++;
        }
        onCreate(db);
    }
}
