/*
 * Tests the hidden-audio folder screen and the music picker that moves device audio into it.
 * MusicProvider, registered under the media authority, serves rows that addMusic also backs with
 * real files, so the picker can both list and move them. The folder screen opens the picker for a
 * result and records the open folder in AdsManager.currentFolderPath; the picker hides the
 * selected files into that folder as .lock files and finishes; the returned result makes the
 * folder screen reload. Playback is checked through ShadowMediaPlayer with a registered duration.
 */
package com.wr.compassvault.CompassAudio;

import static com.wr.compassvault.CompassAudio.CompassAudioFoldersTest.idle;
import static com.wr.compassvault.CompassAudio.CompassAudioFoldersTest.row;
import static com.wr.compassvault.CompassAudio.CompassAudioFoldersTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompassAudioHiddenTest {
    private String folder;
    private String music;

    /** The device's music index: rows of title, _data, _size, album. */
    public static class MusicProvider extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates sees the rows a test adds; setUp
         * clears it so rows never carry over between tests.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, arguments and sort order are ignored and every row is returned in
            // insertion order, so any filtering or sorting seen on screen comes from the activity.
            // Each row needs one value per projection column, or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(row);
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

    @Before
    public void setUp() throws Exception {
        TestVault.freshProcess();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        folder = new VaultDirectories(RuntimeEnvironment.getApplication()).getMizzAudiosDir() + "/New Album";
        music = Environment.getExternalStorageDirectory() + "/Music";
        MusicProvider.rows.clear();
        // Registering under the media authority makes the activity's MediaStore queries resolve to
        // this provider.
        Robolectric.buildContentProvider(MusicProvider.class).create("media");
    }

    private void addMusic(String name, int bytes) throws IOException {
        // The row points at a real file written first, because hiding moves the file on disk.
        File file = new File(music, name);
        write(file, bytes);
        // The album column is Album plus the file name, so each row's album text is distinct.
        MusicProvider.rows.add(new Object[]{name, file.getAbsolutePath(), bytes, "Album " + name});
    }

    private CompassAudioHiddenActivity openFolder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompassAudioHiddenActivity.class).putExtra("folderPath", folder);
        CompassAudioHiddenActivity activity = Robolectric.buildActivity(CompassAudioHiddenActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the music list from the folder's add button, as a user does. */
    private CompassAudioListActivity openList() {
        CompassAudioHiddenActivity hidden = openFolder();
        shadowOf(hidden).clickMenuItem(R.id.add);
        // Robolectric records the started intent instead of launching it, so the picker is built
        // by hand from that intent.
        Intent intent = shadowOf(hidden).getNextStartedActivityForResult().intent;
        CompassAudioListActivity list = Robolectric.buildActivity(CompassAudioListActivity.class, intent).setup().get();
        idle();
        return list;
    }

    private static SearchView search(CompassAudioListActivity list) {
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    private static String text(RecyclerView recycler, int position, int id) {
        return ((TextView) row(recycler, position).findViewById(id)).getText().toString();
    }

    @Test
    public void hidesSelectedMusicIntoOpenFolder() throws IOException {
        addMusic("c.mp3", 300);
        // Added as c, A, b yet listed as A, b, c below, so the picker orders by name rather than
        // provider order.
        addMusic("A.mp3", 100);
        addMusic("b.mp3", 200);
        CompassAudioHiddenActivity hidden = openFolder();
        assertEquals(0, hidden.adapter.getItemCount());
        // Opening the folder records it as the destination the picker hides into.
        assertEquals(folder, AdsManager.currentFolderPath);

        shadowOf(hidden).clickMenuItem(R.id.add);
        ShadowActivity.IntentForResult started = shadowOf(hidden).getNextStartedActivityForResult();
        // The folder screen starts the picker for a result with request code 555.
        assertEquals(555, started.requestCode);
        assertEquals(CompassAudioListActivity.class.getName(), started.intent.getComponent().getClassName());
        CompassAudioListActivity list = Robolectric.buildActivity(CompassAudioListActivity.class, started.intent).setup().get();
        idle();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        assertEquals("A.mp3", text(recycler, 0, R.id.name_text));
        // A picker row's second line shows the album, not a size.
        assertEquals("Album b.mp3", text(recycler, 1, R.id.size_text));

        list.findViewById(R.id.img_hide).performClick();
        // Hiding with nothing selected only shows a toast.
        assertEquals("Select Audio first", ShadowToast.getTextOfLatestToast());

        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The uppercase query still matches b.mp3, so filtering ignores case; clearing it restores
        // all rows.
        search.setQuery("B", false);
        assertEquals(1, recycler.getAdapter().getItemCount());
        search.setQuery("", false);
        // Select all toggles: the first press selects all three, the second clears the selection.
        list.findViewById(R.id.img_select_all).performClick();
        assertEquals("3/3", toolbar.getTitle().toString());
        list.findViewById(R.id.img_select_all).performClick();
        assertEquals(0, list.selectedCount);

        row(recycler, 0).performClick();
        assertEquals("1/3", toolbar.getTitle().toString());
        // Back while rows are selected clears the selection and restores the plain title instead
        // of closing the screen.
        list.onBackPressed();
        assertFalse(list.isFinishing());
        assertEquals("Audio List", toolbar.getTitle().toString());

        row(recycler, 0).performClick();
        // Rows 0 and 2 are A.mp3 and c.mp3.
        row(recycler, 2).performClick();
        assertEquals("2/3", toolbar.getTitle().toString());
        list.findViewById(R.id.img_hide).performClick();
        idle();
        assertTrue(list.isFinishing());
        // Each hidden file keeps its bytes under its name plus .lock, its source in Music is
        // removed, and the unselected b.mp3 stays.
        assertEquals(100, new File(folder, "A.mp3.lock").length());
        assertEquals(300, new File(folder, "c.mp3.lock").length());
        assertFalse(new File(music, "A.mp3").exists());
        assertTrue(new File(music, "b.mp3").exists());

        // The result is delivered by hand; even a cancelled result makes the folder reload, and
        // its rows show names without .lock.
        shadowOf(hidden).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(2, hidden.adapter.getItemCount());
        assertEquals("A.mp3", text(hidden.recyclerView, 0, R.id.name_text));
        assertEquals("c.mp3", text(hidden.recyclerView, 1, R.id.name_text));
    }

    @Test
    public void backWhileSearchingClearsSelectionOutsideFilter() throws IOException {
        addMusic("A.mp3", 100);
        addMusic("b.mp3", 200);
        addMusic("c.mp3", 300);
        CompassAudioListActivity list = openList();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        row(recycler, 0).performClick();
        search(list).setQuery("b", false);
        list.onBackPressed();
        search(list).setQuery("", false);
        row(recycler, 2).performClick();
        list.findViewById(R.id.img_hide).performClick();
        idle();
        assertTrue(new File(music, "A.mp3").exists());
        assertEquals(300, new File(folder, "c.mp3.lock").length());
    }

    @Test
    public void hidesSelectedFilesThatSearchFiltersOut() throws IOException {
        addMusic("A.mp3", 100);
        addMusic("b.mp3", 200);
        CompassAudioListActivity list = openList();
        row(list.findViewById(R.id.recycler), 0).performClick();
        search(list).setQuery("b", false);
        list.findViewById(R.id.img_hide).performClick();
        idle();
        assertEquals(100, new File(folder, "A.mp3.lock").length());
        assertFalse(new File(music, "A.mp3").exists());
    }

    @Test
    public void playsTappedFileAndSelectsOnLongPress() throws IOException {
        write(new File(folder, "a.mp3.lock"), 10);
        write(new File(folder, "b.mp3.lock"), 10);
        String path = folder + "/b.mp3.lock";
        // Registers a 125000 ms duration for b's path, which the player shows as 2:05, since 125
        // seconds is 2 minutes 5 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(125000, 0));
        CompassAudioHiddenActivity hidden = openFolder();
        Toolbar toolbar = hidden.findViewById(R.id.toolbar);
        assertEquals("New Album", toolbar.getTitle().toString());

        // A long press starts selection with one of two selected; a tap in selection mode toggles
        // that row off, ends selection and plays nothing.
        row(hidden.recyclerView, 0).performLongClick();
        assertEquals("1/2", toolbar.getTitle().toString());
        row(hidden.recyclerView, 0).performClick();
        assertEquals("New Album", toolbar.getTitle().toString());
        assertEquals(null, hidden.mediaPlayer);

        // A tap outside selection creates the player, starts it on the lock file's path as is, and
        // shows the title without .lock.
        row(hidden.recyclerView, 1).performClick();
        ShadowMediaPlayer player = shadowOf(hidden.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertEquals("b.mp3", ((TextView) hidden.findViewById(R.id.player_title)).getText().toString());
        assertEquals("2:05", ((TextView) hidden.findViewById(R.id.player_total)).getText().toString());

        // The play button pauses a playing player.
        hidden.findViewById(R.id.player_play).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
    }
}
