/*
 * Exercises the audio folders screen under Robolectric: creating, renaming, detailing, deleting
 * and unhiding vault folders, and listing decoy folders. Each test starts from
 * TestVault.freshProcess, where the screen lists a single empty New Album, and lays files on disk
 * before opening the activity. Dialog buttons and menu items are driven through shadows, and each
 * action is followed by a main-looper idle so posted results land before the assertions. The
 * static helpers idle, write and row are also imported by the hidden-audio tests.
 */
package com.wr.compassvault.CompassAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompassAudioFoldersTest {
    private VaultDirectories dirs;
    private String root;

    @Before
    public void setUp() throws Exception {
        TestVault.freshProcess();
        // AsyncTask background work runs inline inside execute(), while its completion callbacks
        // still wait for idle() on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        root = Environment.getExternalStorageDirectory().toString();
        dirs = new VaultDirectories(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        // The main looper is paused, so dialog handlers and task results only run when this drains
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void write(File file, int bytes) throws IOException {
        // Parent folders are created on demand so a test can place files in a folder that does not
        // exist yet; the bytes are all zero, since only the length matters.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    static View row(RecyclerView recycler, int position) {
        // Forces a fresh measure and layout at a fixed 1080 by 4000 size;
        // findViewHolderForAdapterPosition returns null for an unbound position, and the tall
        // height keeps every row of these short lists bound.
        recycler.requestLayout();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private CompassAudioFoldersActivity open() {
        // setup() drives the activity through create, start and resume; the idle then lets the
        // folder load deliver its list.
        CompassAudioFoldersActivity activity = Robolectric.buildActivity(CompassAudioFoldersActivity.class).setup().get();
        idle();
        return activity;
    }

    private List<String> labels(CompassAudioFoldersActivity activity) {
        List<String> labels = new ArrayList<>();
        // Reads each label from its bound row, so the text checked is what the adapter rendered:
        // name, a bullet, then the file count.
        for (int i = 0; i < activity.adapter.getItemCount(); i++) {
            labels.add(((TextView) row(activity.recyclerView, i).findViewById(R.id.folder_label)).getText().toString());
        }
        return labels;
    }

    /** Long-presses a folder and confirms one of Rename, Unhide, Delete, Detail. */
    private void chooseOption(CompassAudioFoldersActivity activity, int position, int option) {
        row(activity.recyclerView, position).findViewById(R.id.folder_thumb).performLongClick();
        idle();
        AlertDialog options = latestDialog();
        // Clicking an item only marks the choice and the positive button runs it, so these two
        // steps must come in this order. Index 0 is Rename, 1 Unhide, 2 Delete, 3 Detail.
        options.getListView().performItemClick(null, option, option);
        press(options, Dialog.BUTTON_POSITIVE);
    }

    @Test
    public void createsFolderAndRefusesSlashOrTakenName() {
        CompassAudioFoldersActivity activity = open();
        assertEquals("Audios", activity.toolbar.getTitle().toString());
        assertEquals(List.of("New Album \u2022 0"), labels(activity));

        shadowOf(activity).clickMenuItem(R.id.add);
        AlertDialog dialog = latestDialog();
        // The name field is prefilled with New Folder, so confirming without typing creates that
        // folder.
        assertEquals("New Folder", ((EditText) dialog.findViewById(R.id.edit_text)).getText().toString());
        press(dialog, Dialog.BUTTON_POSITIVE);
        assertTrue(new File(dirs.getMizzAudiosDir() + "/New Folder").isDirectory());
        assertEquals(List.of("New Album \u2022 0", "New Folder \u2022 0"), labels(activity));

        shadowOf(activity).clickMenuItem(R.id.add);
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("a/b");
        press(dialog, Dialog.BUTTON_POSITIVE);
        assertEquals("failed to create folder", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.add);
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("New Album");
        press(dialog, Dialog.BUTTON_POSITIVE);
        assertEquals("folder already exists", ShadowToast.getTextOfLatestToast());
        // Neither refusal changes the list, which keeps its two folders.
        assertEquals(2, activity.adapter.getItemCount());
    }

    @Test
    public void renamesShowsDetailAndDeletesFolder() throws IOException {
        // Two lock files of 2048 and 1024 bytes, 3072 bytes in all, which the Detail dialog below
        // reports as 3 KB.
        write(new File(dirs.getMizzAudiosDir() + "/New Album/a.mp3.lock"), 2048);
        write(new File(dirs.getMizzAudiosDir() + "/New Album/b.mp3.lock"), 1024);
        CompassAudioFoldersActivity activity = open();

        chooseOption(activity, 0, 0);
        AlertDialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.edit_text)).setText("Songs");
        // Rename takes the folder's files with it: the new folder holds the lock files, the old
        // path is gone, and the label counts both.
        press(rename, Dialog.BUTTON_POSITIVE);
        File songs = new File(dirs.getMizzAudiosDir() + "/Songs");
        assertTrue(new File(songs, "a.mp3.lock").exists());
        assertFalse(new File(dirs.getMizzAudiosDir() + "/New Album").exists());
        assertEquals(List.of("Songs \u2022 2"), labels(activity));

        chooseOption(activity, 0, 3);
        assertEquals("Files:  2\n\nSize:   3 KB",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());

        // Delete needs two confirmations: the options dialog's positive button, then the delete
        // prompt's.
        chooseOption(activity, 0, 2);
        press(latestDialog(), Dialog.BUTTON_POSITIVE);
        // the progress dialog counts the files done: it ends at 2/2 and 100%
        AlertDialog progress = latestDialog();
        assertEquals("2/2", ((TextView) progress.findViewById(R.id.first_text)).getText().toString());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.second_text)).getText().toString());
        assertFalse(songs.exists());
        // Removing the only folder leaves the adapter empty and shows the empty view.
        assertEquals(0, activity.adapter.getItemCount());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
    }

    @Test
    public void failedRenameKeepsFolderListed() {
        CompassAudioFoldersActivity activity = open();
        chooseOption(activity, 0, 0);
        AlertDialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.edit_text)).setText("a/b");
        // a/b is refused as a rename target, so the folder stays on disk and its row is unchanged.
        press(rename, Dialog.BUTTON_POSITIVE);
        assertTrue(new File(dirs.getMizzAudiosDir() + "/New Album").isDirectory());
        assertEquals(List.of("New Album \u2022 0"), labels(activity));
    }

    @Test
    public void detailAndDeleteOfRemovedFolderDoNotCrash() {
        CompassAudioFoldersActivity activity = open();
        // The folder is removed after the list loaded, so its row is stale; Detail then reports
        // zero files and zero size, and Delete still drops the row.
        assertTrue(new File(dirs.getMizzAudiosDir() + "/New Album").delete());

        chooseOption(activity, 0, 3);
        assertEquals("Files:  0\n\nSize:   0 KB",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        chooseOption(activity, 0, 2);
        press(latestDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(0, activity.adapter.getItemCount());
    }

    @Test
    public void unhidesFolderToDefaultTargetWithoutLock() throws IOException {
        File folder = new File(dirs.getMizzAudiosDir() + "/Mix");
        write(new File(folder, "a.mp3.lock"), 10);
        write(new File(folder, "b.mp3.lock"), 20);
        // A plain 5-byte a.mp3 already sits where the first file would be restored, forcing a name
        // clash.
        write(new File(root + "/Mix/a.mp3"), 5);
        CompassAudioFoldersActivity activity = open();
        assertEquals(List.of("Mix \u2022 2", "New Album \u2022 0"), labels(activity));

        chooseOption(activity, 0, 1);
        AlertDialog unhide = latestDialog();
        // The unhide target defaults to the storage root plus the folder's name.
        assertEquals(root + "/Mix", ((EditText) unhide.findViewById(R.id.folder_name)).getText().toString());
        press(unhide, Dialog.BUTTON_POSITIVE);

        // The existing 5-byte a.mp3 is untouched and the restored 10-byte file gets a leading 1
        // instead, while b.mp3 has no clash and only loses its .lock suffix.
        assertEquals(5, new File(root + "/Mix/a.mp3").length());
        assertEquals(10, new File(root + "/Mix/1a.mp3").length());
        assertEquals(20, new File(root + "/Mix/b.mp3").length());
        // Once both files are restored the vault folder is removed and its row disappears; the
        // progress dialog ends at 2 of 2.
        assertFalse(folder.exists());
        assertEquals(List.of("New Album \u2022 0"), labels(activity));
        assertEquals("2/2", ((TextView) latestDialog().findViewById(R.id.first_text)).getText().toString());
    }

    @Test
    public void decoyModeListsFakeAudiosRoots() {
        new File(dirs.getMizzAudiosDir() + "/Real").mkdir();
        new File(dirs.getMizzFakeAudiosDir() + "/Decoy").mkdir();
        new File(dirs.getAppFakeAudiosDir() + "/Ghost").mkdirs();
        // In decoy mode only the fake roots are read, so Real, under the real audio directory, is
        // absent.
        AdsManager.decoyMode = true;
        CompassAudioFoldersActivity activity = open();
        // Decoy and New Album come before Ghost, which sits under the app's fake directory.
        assertEquals(List.of("Decoy \u2022 0", "New Album \u2022 0", "Ghost \u2022 0"), labels(activity));
    }
}
