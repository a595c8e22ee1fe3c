/*
 * Builds a small folder tree under external storage, opens the folder picker dialog and walks it
 * with navigate, checking the shown entries, the path label and the adapter count after each step.
 * Index 0 of the entries is always "..", so navigate(1) opens the first real subfolder and
 * navigate(0) goes up. The ".hidden" folder never appears, so dot-folders are expected to be left
 * out. Pressing the positive button must hand the folder currently shown to the listener.
 */
package com.wr.compassvault.CompassUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.wr.compassvault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FolderPickerTest {

    @Test
    public void browsesSubfoldersAndHandsBackTheShownFolder() {
        String root = Environment.getExternalStorageDirectory().toString();
        // mkdirs returns false when the folder already exists, so this assertion also proves the
        // tree is new; it makes both Music and Music/Rock.
        assertTrue(new File(root + "/Music/Rock").mkdirs());
        // This folder exists only so the listing checked below can show that it is left out.
        assertTrue(new File(root + "/.hidden").mkdirs());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A one-slot array lets the lambda write its result, because a lambda can only capture
        // effectively final locals.
        final String[] picked = new String[1];

        FolderPicker picker = new FolderPicker();
        picker.setListener(path -> picked[0] = path);
        picker.showFolderPicker(activity);
        // Work the dialog posts to the main looper runs only when the looper is idled, so this
        // comes before reading the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler);
        TextView path = dialog.findViewById(R.id.path);
        // At the storage root the listing is ".." then Music; ".hidden" is missing.
        assertEquals(Arrays.asList("..", "Music"), picker.entries);
        assertEquals(root, path.getText().toString());

        // Entry 1 is Music, whose only child is Rock, so the list becomes "..", "Rock".
        picker.navigate(1);
        assertEquals(Arrays.asList("..", "Rock"), picker.entries);
        assertEquals(root + "/Music", path.getText().toString());
        // The adapter count matches the two entries, so the list view is rebuilt along with the
        // entries.
        assertEquals(2, list.getAdapter().getItemCount());

        picker.navigate(0);
        assertEquals(root, path.getText().toString());
        assertEquals(Arrays.asList("..", "Music"), picker.entries);
        // Going up from the storage root keeps the picker at the root instead of leaving it.
        picker.navigate(0);
        assertEquals(root, path.getText().toString());

        // The test steps back into Music so the confirm click below has a non-root folder to
        // return.
        picker.navigate(1);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(root + "/Music", picked[0]);
    }
}
