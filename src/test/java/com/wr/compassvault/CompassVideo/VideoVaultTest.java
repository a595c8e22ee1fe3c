/*
 * Drives the vault's video screens through Robolectric: the folder list, album browsing fed by
 * FakeMediaStore, the hidden-videos list with its player choice, and the unhide, move and delete
 * actions. Hidden files carry a ".lock" suffix that unhide removes; move keeps it. Each test
 * starts with a "Trips" folder next to the default "New Album" in the real videos root. Helpers
 * write small files with set modification times, lay out RecyclerViews so rows exist, and click
 * dialog items and buttons, idling the main looper after each so posted results arrive before any
 * assertion.
 */
package com.wr.compassvault.CompassVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.PreferenceStore;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoVaultTest {
    private VaultDirectories dirs;
    private File trips;

    @Before
    public void setUp() throws Exception {
        TestVault.freshProcess();
        // AsyncTasks run their background part at once; their results wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dirs = new VaultDirectories(RuntimeEnvironment.getApplication());
        // Trips sits beside the "New Album" that VaultDirectories creates, so the folder screen
        // lists two folders: New Album first, then Trips.
        trips = new File(dirs.getMizzVideosDir(), "Trips");
        trips.mkdirs();
    }

    /**
     * Writes the file's own name as its content so it is not empty; the modified time is the sort
     * key, and lists are expected newest first.
     */
    private static File video(File dir, String name, long modified) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(name.getBytes());
        }
        f.setLastModified(modified);
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View item(RecyclerView recycler, int position) {
        // Under Robolectric no layout pass has happened yet, so the recycler is measured and laid
        // out at a fixed 1080x1920 to bind view holders. A position that is not laid out has no
        // holder, and reading itemView from it throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickListItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // performItemClick needs a row view, so one is taken from the list adapter, with the
        // position used as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first view of the given type, root included, or null
     * when none is found; it finds the checkbox in the player dialog without knowing its id.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private CompassVideosHiddenActivity openTrips() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompassVideosHiddenActivity.class)
                .putExtra("folderPath", trips.getAbsolutePath());
        CompassVideosHiddenActivity activity = Robolectric.buildActivity(CompassVideosHiddenActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static ArrayList<String> paths(CompassVideosHiddenActivity activity) {
        ArrayList<String> paths = new ArrayList<>();
        // Reads the adapter's own list and keeps only file names, in adapter order.
        for (VideoItem2 v : activity.adapter.videos) paths.add(new File(v.getPath()).getName());
        return paths;
    }

    private static void tapVideo(CompassVideosHiddenActivity activity, int position, boolean longPress) {
        // The click goes to the thumbnail image, not the row; a long press starts selection and a
        // plain click opens or adds to the selection.
        View thumb = item(activity.recyclerView, position).findViewById(R.id.videoITemIMageView);
        if (longPress) thumb.performLongClick();
        else thumb.performClick();
        idle();
    }

    @Test
    public void foldersScreenOpensAFolderOfTheVideoRoots() {
        CompassVideoFoldersActivity folders = Robolectric.buildActivity(CompassVideoFoldersActivity.class).setup().get();
        idle();
        assertEquals("Videos", folders.toolbar.getTitle().toString());
        // Folders come in the order New Album then Trips, matching tiles 0 and 1.
        assertEquals(Arrays.asList(new File(dirs.getMizzVideosDir(), "New Album").getAbsolutePath(), trips.getAbsolutePath()),
                Arrays.asList(folders.folders.get(0).getPath(), folders.folders.get(1).getPath()));
        View tile = item(folders.recyclerView, 1);
        assertEquals("Trips \u2022 0", ((TextView) tile.findViewById(R.id.folder_label)).getText().toString());

        tile.findViewById(R.id.folder_thumb).performClick();
        // The shadow records the started intent without launching it, so its target and folderPath
        // extra can be checked.
        Intent next = shadowOf(folders).getNextStartedActivity();
        assertEquals(CompassVideosHiddenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(trips.getAbsolutePath(), next.getStringExtra("folderPath"));
    }

    @Test
    public void decoyModeListsAndCreatesFoldersInFakeVideos() {
        // decoyMode is a static flag read when the screen builds, so it must be set before the
        // activity is created.
        AdsManager.decoyMode = true;
        CompassVideoFoldersActivity folders = Robolectric.buildActivity(CompassVideoFoldersActivity.class).setup().get();
        idle();
        assertEquals(1, folders.folders.size());
        // In decoy mode only the fake videos root is listed, holding just its default album.
        assertEquals(new File(dirs.getMizzFakeVideosDir(), "New Album").getAbsolutePath(), folders.folders.get(0).getPath());

        // The add menu item opens a name dialog; accepting it unchanged creates "New Folder" and
        // refreshes the list to two folders.
        shadowOf(folders).clickMenuItem(R.id.add);
        ok(dialog());
        assertTrue(new File(dirs.getMizzFakeVideosDir(), "New Folder").isDirectory());
        assertEquals(2, folders.folders.size());
    }

    @Test
    public void folderUnhideMovesItsVideosOutAndRemovesTheFolder() throws Exception {
        video(trips, "a.mp4.lock", 1000);
        CompassVideoFoldersActivity folders = Robolectric.buildActivity(CompassVideoFoldersActivity.class).setup().get();
        idle();
        // A long press on the Trips tile (position 1) opens an options list; item 1 leads to a
        // confirmation and then to the unhide dialog, whose path field gives the destination.
        item(folders.recyclerView, 1).findViewById(R.id.folder_thumb).performLongClick();
        clickListItem(dialog(), 1);
        ok(dialog());
        AlertDialog unhide = dialog();
        String dest = ((TextView) unhide.findViewById(R.id.edt_path)).getText().toString();
        ok(unhide);

        // The unhidden file loses its ".lock" suffix, and the emptied Trips folder is removed from
        // disk and from the list.
        assertTrue(new File(dest, "a.mp4").isFile());
        assertFalse(trips.exists());
        assertEquals(1, folders.folders.size());
    }

    /** A MediaStore stand-in: rows of _id, bucket_display_name, bucket_id, _data, filtered by the bucket id given. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static rows are shared across tests, so a test clears them before filling.
         */
        static final ArrayList<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "bucket_display_name", "bucket_id", "_data"});
            for (Object[] row : rows) {
                // With no selection arguments every row is returned (the album list); otherwise
                // only rows whose bucket_id column equals args[0]. For example args {"b1"} returns
                // the three Camera rows and skips the b2 row.
                if (args == null || args[0].equals(row[2])) cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void hidesTwoVideosPickedFromABucket() throws Exception {
        // The camera folder is placed two levels above Trips, outside the videos root.
        File camera = new File(trips.getParentFile().getParentFile(), "DCIM");
        camera.mkdirs();
        File[] shots = {video(camera, "one.mp4", 1), video(camera, "two.mp4", 2), video(camera, "three.mp4", 3)};
        FakeMediaStore.rows.clear();
        // Three rows share bucket b1 with ids 1 to 3 and point at the real files just written.
        for (int i = 0; i < shots.length; i++) FakeMediaStore.rows.add(new Object[]{i + 1, "Camera", "b1", shots[i].getAbsolutePath()});
        // A second bucket gives the album list its second entry; its path does not exist and it is
        // never opened.
        FakeMediaStore.rows.add(new Object[]{9, "Other", "b2", "/nowhere/x.mp4"});
        // Registering under the "media" authority, the one MediaStore uses, sends the albums
        // screen's queries to FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Hidden videos are expected to land in this folder, as the listing of Trips below shows.
        AdsManager.currentFolderPath = trips.getAbsolutePath();

        CompassVideoAlbumsActivity albums = Robolectric.buildActivity(CompassVideoAlbumsActivity.class).setup().get();
        idle();
        assertEquals("Video Albums", albums.toolbar.getTitle().toString());
        // Two albums, one per bucket id.
        assertEquals(2, albums.albums.size());
        View row = item(albums.albumsRecycler, 0);
        assertEquals("3 video(s)", ((TextView) row.findViewById(R.id.videoCount)).getText().toString());
        // Opening the first album fills the videos list with its three files; tapping positions 0
        // and 2 selects two, and the title shows selected over total as "2/3".
        row.performClick();
        for (int i : new int[]{0, 2}) {
            item(albums.videosRecycler, i).findViewById(R.id.videoITemIMageView).performClick();
        }
        assertEquals("2/3", albums.toolbar.getTitle().toString());

        albums.findViewById(R.id.videoHide).performClick();
        idle();
        // The folder listing has no set order, so it is sorted; only the two selected files moved,
        // each renamed with ".lock".
        assertEquals(Arrays.asList("one.mp4.lock", "three.mp4.lock"), Arrays.asList(sorted(trips.list())));
        assertFalse(shots[0].exists());
        assertTrue(shots[1].exists());
        // The albums screen finishes itself after hiding.
        assertTrue(albums.isFinishing());
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    public void playsWithTheOwnPlayerWhenPrefIsZero() throws Exception {
        video(trips, "old.mp4.lock", 1000);
        File newest = video(trips, "new.mp4.lock", 5000);
        // A player preference of 0 selects the app's own player.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).putInt(PreferenceStore.videoPlayerKey, 0);
        CompassVideosHiddenActivity activity = openTrips();
        assertEquals("Trips", activity.toolbar.getTitle().toString());
        // The title is the folder name, and "new" (time 5000) is listed before "old" (time 1000).
        assertEquals(Arrays.asList("new.mp4.lock", "old.mp4.lock"), paths(activity));

        tapVideo(activity, 0, false);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompassVideoViewActivity.class.getName(), next.getComponent().getClassName());
        CompassVideoViewActivity player = Robolectric.buildActivity(CompassVideoViewActivity.class, next).setup().get();
        // The player is built from the captured intent and plays the locked file in place by its
        // absolute path.
        assertEquals(newest.getAbsolutePath(), shadowOf(player.videoView).getVideoPath());
    }

    @Test
    public void playsWithAnOutsidePlayerWhenPrefIsOne() throws Exception {
        File clip = video(trips, "clip.mp4.lock", 1000);
        // A preference of 1 hands the video to another app through ACTION_VIEW.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).putInt(PreferenceStore.videoPlayerKey, 1);
        CompassVideosHiddenActivity activity = openTrips();
        tapVideo(activity, 0, false);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("video/*", next.getType());
        // The intent's data string is the plain absolute path of the locked file.
        assertEquals(clip.getAbsolutePath(), next.getData().toString());
    }

    @Test
    public void asksForAPlayerAndRemembersTheChoice() throws Exception {
        // No player preference is stored, so the tap asks which player to use; the later read
        // defaults to 2 when nothing was saved.
        video(trips, "clip.mp4.lock", 1000);
        CompassVideosHiddenActivity activity = openTrips();
        tapVideo(activity, 0, false);
        AlertDialog ask = dialog();
        assertTrue(ask.isShowing());
        // Ticking the dialog's checkbox before choosing item 1 stores 1 as the preference and
        // starts the outside player.
        find(ask.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        clickListItem(ask, 1);

        assertEquals(1, PreferenceStore.getInstance(activity).getInt(PreferenceStore.videoPlayerKey, 2));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // The next tap plays at once, without asking again
        tapVideo(activity, 0, false);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // The latest dialog is still the one already closed, so no new ask dialog opened.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void unhideTakesBothBranchesAndKeepsTheOneNotMoved() throws Exception {
        video(trips, "kept.mp4.lock", 1000);
        File gone = video(trips, "gone.mp4.lock", 5000);
        CompassVideosHiddenActivity activity = openTrips();
        // The newest file vanishes from disk: its move throws, and the fallback branch runs
        gone.delete();
        // A long press on position 0 (gone, the newest) starts selection and a plain tap on
        // position 1 adds kept, so two are selected.
        tapVideo(activity, 0, true);
        tapVideo(activity, 1, false);
        assertEquals(2, activity.selectedCount);

        activity.findViewById(R.id.btn_unhide).performClick();
        AlertDialog unhide = dialog();
        String dest = ((TextView) unhide.findViewById(R.id.edt_path)).getText().toString();
        ok(unhide);

        // The kept file is written without its ".lock" suffix into the destination from the
        // dialog's path field.
        assertTrue(new File(dest, "kept.mp4").isFile());
        // The fallback failed too, so the vanished one was not unhidden: it stays, unselected
        assertEquals(Arrays.asList("gone.mp4.lock"), paths(activity));
        assertEquals(8, activity.adapter.videos.get(0).getState());
        // One item remains, so the empty-state text stays hidden.
        assertEquals(View.GONE, activity.emptyText.getVisibility());
    }

    @Test
    public void movesOneVideoToASiblingFolderAndDeletesTheOther() throws Exception {
        // Beach is a sibling of Trips; in the move dialog it is expected at position 0.
        File beach = new File(trips.getParentFile(), "Beach");
        beach.mkdirs();
        video(trips, "a.mp4.lock", 1000);
        File b = video(trips, "b.mp4.lock", 5000);
        CompassVideosHiddenActivity activity = openTrips();

        // A long press selects position 0, which is b because it is the newest.
        tapVideo(activity, 0, true);
        shadowOf(activity).clickMenuItem(R.id.menu_folder);
        AlertDialog picker = dialog();
        clickListItem(picker, 0);
        ok(picker);
        // A moved file keeps its ".lock" name and leaves both the source folder and the list.
        assertTrue(new File(beach, "b.mp4.lock").isFile());
        assertFalse(b.exists());
        assertEquals(Arrays.asList("a.mp4.lock"), paths(activity));

        tapVideo(activity, 0, true);
        activity.findViewById(R.id.btn_delete).performClick();
        // Confirming the delete empties both the Trips folder and the adapter.
        ok(dialog());
        assertEquals(0, trips.list().length);
        assertEquals(0, activity.adapter.getItemCount());
    }
}
