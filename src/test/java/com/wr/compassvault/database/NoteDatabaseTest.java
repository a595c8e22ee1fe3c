/*
 * Round-trips real and fake notes through the NoteDatabase singleton. Each test starts from
 * folders made for its storage, cleared statics and a successful init. Lists come back newest
 * first, update and delete act on the id read back from a list, and real and fake notes never
 * appear in each other's lists.
 */
package com.wr.compassvault.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.wr.compassvault.CompassNote.NoteData;
import com.wr.compassvault.CompassUtils.VaultDirectories;
import com.wr.compassvault.TestVault;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NoteDatabaseTest {
    private NoteDatabase db;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Folders are made before freshProcess, which rereads the notes database path and needs
        // them to exist; init must succeed before getInstance is used.
        new VaultDirectories(app);
        TestVault.freshProcess();
        assertTrue(NoteDatabase.init(app));
        db = NoteDatabase.getInstance();
    }

    private static NoteData note(String date, String text) {
        NoteData n = new NoteData();
        n.setDate(date);
        n.setContent(text);
        return n;
    }

    @Test
    public void realNotesRoundTripNewestFirst() {
        // getNotes lists newest first: the second insert comes back at index 0, the first at index
        // 1.
        db.insertNote(note("1 Jan", "first"));
        db.insertNote(note("2 Jan", "second"));
        ArrayList<NoteData> notes = db.getNotes();
        assertEquals(2, notes.size());
        assertEquals("second", notes.get(0).getContent());
        assertEquals("2 Jan", notes.get(0).getDate());
        assertEquals("first", notes.get(1).getContent());

        NoteData first = notes.get(1);
        // updateNote takes content, id and then date, and changes only the note with that id.
        db.updateNote("first, edited", first.getNoteId(), "3 Jan");
        assertEquals("first, edited", db.getNotes().get(1).getContent());
        assertEquals("3 Jan", db.getNotes().get(1).getDate());

        // deleteNote takes the id as a string; removing "second" leaves only the edited first
        // note.
        db.deleteNote(String.valueOf(notes.get(0).getNoteId()));
        notes = db.getNotes();
        assertEquals(1, notes.size());
        assertEquals("first, edited", notes.get(0).getContent());
        // Real notes never appear among the fakes.
        assertEquals(0, db.getFakeNotes().size());
    }

    @Test
    public void fakeNotesRoundTripApartFromRealOnes() {
        db.insertNote(note("1 Jan", "real"));
        db.insertFakeNote(note("1 Jan", "decoy a"));
        db.insertFakeNote(note("2 Jan", "decoy b"));
        ArrayList<NoteData> fakes = db.getFakeNotes();
        assertEquals(2, fakes.size());
        // Fake notes are also listed newest first.
        assertEquals("decoy b", fakes.get(0).getContent());

        db.updateFakeNote("decoy a2", fakes.get(1).getNoteId(), "3 Jan");
        db.deleteFakeNote(String.valueOf(fakes.get(0).getNoteId()));
        fakes = db.getFakeNotes();
        assertEquals(1, fakes.size());
        assertEquals("decoy a2", fakes.get(0).getContent());
        assertEquals("3 Jan", fakes.get(0).getDate());
        // Fake inserts, updates and deletes leave the single real note untouched.
        assertEquals(1, db.getNotes().size());
        assertEquals("real", db.getNotes().get(0).getContent());
    }
}
