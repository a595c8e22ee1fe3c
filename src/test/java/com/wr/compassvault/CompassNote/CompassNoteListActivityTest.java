/*
 * Robolectric tests for the notes list screen, driven only through its views and dialogs. Each
 * test opens the activity, adds notes by pressing the add button and confirming the dialog, then
 * reads the rows back through the list adapter. The tests check newest-first order, the date line,
 * edits surviving a recreate, long-press delete and the separate note set used when decoy mode is
 * on. Opening a second activity in the same test shows what was stored, not just what the first
 * screen still holds.
 */
package com.wr.compassvault.CompassNote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.VaultDirectories;
import com.wr.compassvault.R;
import com.wr.compassvault.TestVault;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompassNoteListActivityTest {

    @Before
    public void setUp() throws Exception {
        // The vault home creates the folders that hold notes.db before the notes screen opens
        new VaultDirectories(RuntimeEnvironment.getApplication());
        TestVault.freshProcess();
    }

    /**
     * setup() drives the activity through create, start and resume, so its views exist. Each call
     * builds a new instance.
     */
    private static ActivityController<CompassNoteListActivity> open() {
        return Robolectric.buildActivity(CompassNoteListActivity.class).setup();
    }

    /**
     * Depth-first search that returns the first EditText found in the view tree, or null if there
     * is none. The dialog's single text field is found without knowing its id.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /**
     * The first idle lets a dialog posted to the main looper be shown before it is fetched. A null
     * text is for dialogs without a field, such as the delete confirmation, where only the button
     * is pressed. The last idle lets the click's work finish before the caller asserts.
     */
    private static void confirm(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) findEditText(d.getWindow().getDecorView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void add(CompassNoteListActivity notes, String text) {
        notes.findViewById(R.id.btn_add_note).performClick();
        confirm(text);
    }

    /** The rows as shown: each note's text, newest first. */
    private static List<String> shown(CompassNoteListActivity notes) {
        // Each row is built with a null convertView, so reading the rows does not depend on the
        // ListView having laid out its children; text1 holds the note text.
        ListView list = notes.findViewById(R.id.note_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return texts;
    }

    @Test
    public void addedNotesAreListedNewestFirstWithTheirDate() {
        CompassNoteListActivity notes = open().get();
        add(notes, "buy milk");
        add(notes, "call bank");
        assertEquals(List.of("call bank", "buy milk"), shown(notes));
        ListView list = notes.findViewById(R.id.note_list);
        String date = ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2)).getText().toString();
        // The date must be two digits, a word, four digits, a comma, then anything. The date
        // itself is the failure message, so a mismatch shows what was rendered.
        assertTrue(date, date.matches("\\d\\d \\w+ \\d{4}, .+"));
    }

    @Test
    public void editedTextStaysAfterTheScreenIsRecreated() {
        ActivityController<CompassNoteListActivity> controller = open();
        add(controller.get(), "first");
        add(controller.get(), "second");
        ListView list = controller.get().findViewById(R.id.note_list);
        // Rows are newest first, so position 1 is the older note, "first".
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first", findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getText().toString());
        confirm("first, edited");
        // recreate destroys and rebuilds the activity, so the edited text must have been stored,
        // not only held by the old adapter.
        controller.recreate();
        assertEquals(List.of("second", "first, edited"), shown(controller.get()));
    }

    @Test
    public void longPressDeletesANoteAfterConfirming() {
        CompassNoteListActivity notes = open().get();
        add(notes, "keep");
        add(notes, "drop");
        ListView list = notes.findViewById(R.id.note_list);
        // The listener is called directly with a null view. Position 0 is the newest note, "drop".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        confirm(null);
        assertEquals(List.of("keep"), shown(notes));
        // A fresh activity confirms the deletion was stored.
        assertEquals(List.of("keep"), shown(open().get()));
    }

    @Test
    public void decoyModeKeepsItsOwnNotes() {
        add(open().get(), "real secret");
        // The flag is static, so it is set back to false before the last check, which reads the
        // real list again.
        AdsManager.decoyMode = true;
        CompassNoteListActivity decoy = open().get();
        assertEquals(List.of(), shown(decoy));
        add(decoy, "shopping list");
        assertEquals(List.of("shopping list"), shown(decoy));
        AdsManager.decoyMode = false;
        assertEquals(List.of("real secret"), shown(open().get()));
    }
}
