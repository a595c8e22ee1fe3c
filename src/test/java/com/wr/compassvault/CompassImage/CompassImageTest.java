/*
 * Robolectric tests for the image side of the vault: the folders screen, the album picker that
 * hides device images, the hidden-folder screen and the full-screen viewer with its slideshow.
 * Each test starts from TestVault.freshProcess and creates files whose content is their own name,
 * so text() shows which file ended up where, with set modification times so date-ordered lists are
 * predictable. Dialogs, list choices and menu items are driven through shadows, and idle() runs
 * work posted to the paused main looper before the assertions. MediaProvider backs the album
 * picker with an in-memory SQLite table under the media authority.
 */
package com.wr.compassvault.CompassImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.PreferenceStore;
import com.wr.compassvault.CompassUtils.VaultDirectories;
import com.wr.compassvault.CompassUtils.ViewPagerCustomDuration;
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
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CompassImageTest {
    String root;

    @Before
    public void setUp() throws Exception {
        TestVault.freshProcess();
        // sharedUnlockedPaths is a static on AdsManager, so it is set back to null before every
        // test.
        AdsManager.sharedUnlockedPaths = null;
        // AsyncTask work runs inside execute(); its results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        root = Environment.getExternalStorageDirectory().toString();
    }

    static void idle() {
        // The main looper is paused, so dialog handlers and task results run only when this drains
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        // Clicks a button of the latest dialog, then idles so its handler and anything it posted
        // have run.
        dialog().getButton(button).performClick();
        idle();
    }

    static void choose(int index) {
        ListView list = dialog().getListView();
        // Passes a real row view from the adapter so the item click sees a view; this only selects
        // the item, and the dialog's positive button then acts on it.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
    }

    static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // An exact 4000 by 4000 size lays out every cell of these small grids and lists, so a
        // holder exists for each position; without a layout the lookup returns null.
        int spec = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        list.measure(spec, spec);
        list.layout(0, 0, 4000, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    static File file(File dir, String name, long time) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writing the file's own name as its content lets text() tell, after a rename or move,
            // which file a result came from.
            out.write(name.getBytes());
        }
        // A fixed modification time gives each file a known place in lists ordered by date.
        f.setLastModified(time);
        return f;
    }

    static String text(File f) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()));
    }

    static String title(android.app.Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void foldersScreenCreatesFolderAndOpensIt() throws Exception {
        VaultDirectories dirs = new VaultDirectories(RuntimeEnvironment.getApplication());
        File photo = file(new File(dirs.getMizzImagesDir(), "New Album"), "a.jpg.lock", 1000);
        CompassImageFoldersActivity a = Robolectric.buildActivity(CompassImageFoldersActivity.class).setup().get();
        idle();
        assertEquals("Images", a.toolbar.getTitle().toString());
        FolderItem album = a.adapter.folders.get(0);
        assertEquals("New Album", album.getName());
        // Folder info is the count of lock files, and the thumbnail is the lock file's own path.
        assertEquals("1", album.getInfo());
        assertEquals(photo.getAbsolutePath(), album.getThumbnail());

        shadowOf(a).clickMenuItem(R.id.add);
        EditText name = dialog().findViewById(R.id.edit_text);
        assertEquals("New Folder", name.getText().toString());
        name.setText("Trips");
        // The folder is created on disk and appended to the list, and the empty view stays hidden.
        press(DialogInterface.BUTTON_POSITIVE);
        File trips = new File(dirs.getMizzImagesDir(), "Trips");
        assertTrue(trips.isDirectory());
        assertEquals(2, a.adapter.getItemCount());
        assertEquals(View.GONE, a.emptyView.getVisibility());

        ((FoldersAdapter.FoldersViewHolder) holder(a.recyclerView, 1)).thumbnail.performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(CompassImageHiddenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(trips.getAbsolutePath(), opened.getStringExtra("folderPath"));
    }

    @Test
    public void folderOptionsUnhideAFolderThenDeleteTheOther() throws Exception {
        VaultDirectories dirs = new VaultDirectories(RuntimeEnvironment.getApplication());
        File trips = new File(dirs.getMizzImagesDir(), "Trips");
        file(trips, "a.jpg.lock", 1000);
        file(trips, "b.jpg.lock", 2000);
        // root/Trips already holds an a.jpg, so restoring a.jpg.lock there clashes.
        File clash = file(new File(root, "Trips"), "a.jpg", 3000);
        CompassImageFoldersActivity a = Robolectric.buildActivity(CompassImageFoldersActivity.class).setup().get();
        idle();
        // Trips is listed after the default New Album, at index 1.
        assertEquals("Trips", a.adapter.folders.get(1).getName());

        // A long press opens the options list; choice 1 is Unhide, confirmed by the first positive
        // press, which then shows the path dialog.
        holder(a.recyclerView, 1).itemView.findViewById(R.id.folderThumbnail).performLongClick();
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        EditText path = dialog().findViewById(R.id.pathInput);
        // The path defaults to the storage root plus the folder name.
        assertEquals(root + "/Trips", path.getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(trips.exists());
        // The clashing file keeps its content; the restored one, holding a.jpg.lock as content, is
        // saved as 1a.jpg, while b.jpg restores under its plain name.
        assertEquals("a.jpg", text(clash));
        assertEquals("a.jpg.lock", text(new File(root, "Trips/1a.jpg")));
        assertTrue(new File(root, "Trips/b.jpg").exists());
        // The emptied vault folder is removed and its row dropped.
        assertEquals(1, a.adapter.getItemCount());

        File album = new File(dirs.getMizzImagesDir(), "New Album");
        file(album, "c.jpg.lock", 1000);
        holder(a.recyclerView, 0).itemView.findViewById(R.id.folderThumbnail).performLongClick();
        // Choice 2 is Delete; the first positive press confirms the option, the second the
        // deletion, which removes the folder with the file inside.
        choose(2);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(album.exists());
        assertEquals(0, a.adapter.getItemCount());
        assertEquals(View.VISIBLE, a.emptyView.getVisibility());
    }

    @Test
    public void folderUnhideGoesToTheTypedPath() throws Exception {
        File trips = new File(new VaultDirectories(RuntimeEnvironment.getApplication()).getMizzImagesDir(), "Trips");
        file(trips, "a.jpg.lock", 1000);
        CompassImageFoldersActivity a = Robolectric.buildActivity(CompassImageFoldersActivity.class).setup().get();
        idle();
        holder(a.recyclerView, 1).itemView.findViewById(R.id.folderThumbnail).performLongClick();
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.pathInput)).setText(root + "/Typed");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(root, "Typed/a.jpg").exists());
        assertFalse(new File(root, "Trips").exists());
    }

    @Test
    public void decoyModeListsAndCreatesFakeImageFolders() throws Exception {
        // In decoy mode the screen reads folders from the fake images directory, and new folders
        // go there too.
        AdsManager.decoyMode = true;
        VaultDirectories dirs = new VaultDirectories(RuntimeEnvironment.getApplication());
        new File(dirs.getMizzFakeImagesDir(), "Decoy").mkdirs();
        CompassImageFoldersActivity a = Robolectric.buildActivity(CompassImageFoldersActivity.class).setup().get();
        idle();
        assertEquals(2, a.adapter.getItemCount());
        // Two folders are listed, with Decoy first.
        assertEquals(new File(dirs.getMizzFakeImagesDir(), "Decoy").getAbsolutePath(), a.adapter.folders.get(0).getPath());

        shadowOf(a).clickMenuItem(R.id.add);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(dirs.getMizzFakeImagesDir(), "New Folder").isDirectory());
        // Confirming the default New Folder name creates it under the fake directory only.
        assertFalse(new File(dirs.getMizzImagesDir(), "New Folder").exists());
    }

    /** MediaStore stand-in for the test: image rows in an in-memory table. */
    public static class MediaProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so the table lives only as long as this
            // provider instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, bucket_id TEXT, bucket_display_name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection, arguments and order pass straight to SQLite, so the
            // activity's own query shapes the results.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The uri is ignored, and every insert goes to the single images table.
            db.insert("images", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    static void mediaRow(MediaProvider media, File f, String bucketId, String bucket) {
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("_display_name", f.getName());
        // bucket_id groups rows into albums and bucket_display_name names each album.
        v.put("bucket_id", bucketId);
        v.put("bucket_display_name", bucket);
        media.insert(null, v);
    }

    @Test
    public void albumsScreenHidesSelectedImagesAsLockFiles() throws Exception {
        // setupContentProvider creates the provider and registers it under the media authority, so
        // the albums screen's queries reach this table.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        File camera = new File(root, "DCIM/Camera");
        File one = file(camera, "IMG_1.jpg", 1000), two = file(camera, "IMG_2.jpg", 2000);
        mediaRow(media, one, "11", "Camera");
        mediaRow(media, two, "11", "Camera");
        mediaRow(media, file(new File(root, "Pictures"), "A.png", 1000), "22", "Pictures");
        File hidden = new File(root, "vault/Trips");
        // The destination already holds IMG_1.jpg.lock, so hiding IMG_1.jpg clashes.
        file(hidden, "IMG_1.jpg.lock", 500);
        // The albums screen hides into AdsManager.currentFolderPath, set directly here instead of
        // by opening a folder first.
        AdsManager.currentFolderPath = hidden.getAbsolutePath();

        CompassImageAlbumsActivity a = Robolectric.buildActivity(CompassImageAlbumsActivity.class).setup().get();
        idle();
        // Three rows in two buckets give two albums; Camera comes first with a count of 2.
        assertEquals(2, a.albums.size());
        Album cameraAlbum = a.albums.get(0);
        assertEquals("Camera", cameraAlbum.getName());
        assertEquals("2", cameraAlbum.getCount());

        ((AlbumListAdapter.AlbumListViewHolder) holder(a.albumsRecyclerView, 0)).container.performClick();
        assertEquals(2, a.images.size());
        assertEquals(View.VISIBLE, a.imagesLayout.getVisibility());
        ((AlbumAdapter.AlbumViewHolder) holder(a.imagesRecyclerView, 0)).thumbnail.performClick();
        assertEquals("1/2", a.toolbar.getTitle().toString());
        a.findViewById(R.id.select_all_button).performClick();
        assertEquals(2, a.selectedCount);
        // The idle delivers the hide task's result, after which the screen finishes.
        a.findViewById(R.id.hide_button).performClick();
        idle();

        assertTrue(new File(hidden, "IMG_2.jpg.lock").exists());
        // IMG_2 goes in under its name plus .lock, while IMG_1 gets a leading 1 because
        // IMG_1.jpg.lock was taken; both device files are deleted.
        assertTrue(new File(hidden, "1IMG_1.jpg.lock").exists());
        assertFalse(one.exists());
        assertFalse(two.exists());
        assertTrue(a.isFinishing());
    }

    CompassImageHiddenActivity openHidden(File folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompassImageHiddenActivity.class);
        intent.putExtra("folderPath", folder.getAbsolutePath());
        CompassImageHiddenActivity a = Robolectric.buildActivity(CompassImageHiddenActivity.class, intent).setup().get();
        idle();
        return a;
    }

    void select(CompassImageHiddenActivity a, int position) {
        ((HiddenImageAdapter.HiddenImageViewHolder) holder(a.recyclerView, position)).thumbnail.performLongClick();
    }

    @Test
    public void hiddenFolderMovesSelectionAndUnhidesWithNumberOnClash() throws Exception {
        File trips = new File(root, "vault/Trips"), other = new File(root, "vault/Zoo");
        file(trips, "old.jpg.lock", 1000);
        file(trips, "new.jpg.lock", 3000);
        file(trips, "mid.jpg.lock", 2000);
        other.mkdirs();
        CompassImageHiddenActivity a = openHidden(trips);
        assertEquals("Trips", a.toolbar.getTitle().toString());
        // Items are ordered newest first by modification time: new at 3000, mid at 2000, old at
        // 1000.
        assertEquals(new File(trips, "new.jpg.lock").getAbsolutePath(), a.adapter.items.get(0).getPath());
        assertEquals(new File(trips, "old.jpg.lock").getAbsolutePath(), a.adapter.items.get(2).getPath());

        select(a, 0);
        assertEquals("1/3", a.toolbar.getTitle().toString());
        // Any selection shows the bottom bar and a count title.
        assertEquals(View.VISIBLE, a.bottomBar.getVisibility());
        shadowOf(a).clickMenuItem(R.id.action_move);
        // In the move dialog, choice 1 is Zoo for these two folders.
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(other, "new.jpg.lock").exists());
        assertFalse(new File(trips, "new.jpg.lock").exists());
        // The moved file leaves this screen's list.
        assertEquals(2, a.adapter.items.size());

        // After the move, position 0 is mid.jpg.lock, and a mid.jpg already waits in root/Trips.
        File clash = file(new File(root, "Trips"), "mid.jpg", 100);
        select(a, 0);
        a.findViewById(R.id.unhide).performClick();
        assertEquals(root + "/Trips", ((EditText) dialog().findViewById(R.id.path_input)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // The restored file is saved as 1mid.jpg with its own content, and the clashing file is
        // unchanged.
        assertEquals("mid.jpg.lock", text(new File(root, "Trips/1mid.jpg")));
        assertEquals("mid.jpg", text(clash));
        assertFalse(new File(trips, "mid.jpg.lock").exists());
        assertEquals(1, a.adapter.items.size());
        // Unhiding ends selection, so the bottom bar hides again.
        assertEquals(View.GONE, a.bottomBar.getVisibility());
    }

    @Test
    public void hiddenFolderUnhidesToTheTypedPath() throws Exception {
        File trips = new File(root, "vault/Trips");
        File locked = file(trips, "a.jpg.lock", 1000);
        CompassImageHiddenActivity a = openHidden(trips);
        select(a, 0);
        a.findViewById(R.id.unhide).performClick();
        ((EditText) dialog().findViewById(R.id.path_input)).setText(root + "/Typed");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(root, "Typed/a.jpg").exists());
        assertFalse(locked.exists());
    }

    @Test
    public void hiddenFolderSharesWithoutLockUntilClosedThenDeletes() throws Exception {
        File trips = new File(root, "vault/Trips");
        File locked = file(trips, "a.jpg.lock", 1000);
        org.robolectric.android.controller.ActivityController<CompassImageHiddenActivity> c = Robolectric.buildActivity(
                CompassImageHiddenActivity.class, new Intent().putExtra("folderPath", trips.getAbsolutePath())).setup();
        CompassImageHiddenActivity a = c.get();
        idle();
        a.findViewById(R.id.share).performClick();
        // Share with nothing selected starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        select(a, 0);
        a.findViewById(R.id.share).performClick();
        // Share starts a chooser that wraps the send intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream uri names a.jpg without .lock and the lock file is gone meanwhile, so the
        // file is renamed for sharing.
        assertEquals(Uri.fromFile(new File(trips, "a.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(locked.exists());
        // Tearing the screen down brings the .lock name back.
        c.pause().stop().destroy();
        assertTrue(locked.exists());

        a = openHidden(trips);
        select(a, 0);
        a.findViewById(R.id.delete).performClick();
        // The delete prompt's positive button removes the file, and the now empty folder shows the
        // empty view.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(locked.exists());
        assertEquals(View.VISIBLE, a.emptyView.getVisibility());
    }

    CompassFullScreenImageActivity openViewer(File folder, int position) {
        // path is the folder to browse, and position the starting index in its newest-first list.
        Intent intent = new Intent().putExtra("path", folder.getAbsolutePath()).putExtra("position", position);
        CompassFullScreenImageActivity a = Robolectric.buildActivity(CompassFullScreenImageActivity.class, intent).setup().get();
        idle();
        return a;
    }

    @Test
    public void viewerSwipesRotatesDeletesAndUnhides() throws Exception {
        File trips = new File(root, "vault/Trips");
        File a1 = file(trips, "a1.jpg.lock", 1000), a2 = file(trips, "a2.jpg.lock", 2000);
        file(trips, "a3.jpg.lock", 3000);
        // Newest first, the files are a3, a2, a1, so position 1 opens a2; titles drop the .lock
        // suffix.
        CompassFullScreenImageActivity a = openViewer(trips, 1);
        ViewPagerCustomDuration pager = a.findViewById(R.id.viewPager);
        ImagePagerAdapter adapter = (ImagePagerAdapter) pager.getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("a2.jpg", title(a));

        pager.setCurrentItem(2);
        assertEquals("a1.jpg", title(a));
        a.findViewById(R.id.iv_rotate).performClick();
        a.findViewById(R.id.iv_rotate).performClick();
        // Each rotate press adds 90 degrees to the current image, so two presses give 180.
        assertEquals(180, adapter.items.get(2).getRotation());

        a.findViewById(R.id.iv_delete).performClick();
        // Deleting a1, the last page, leaves two pages with a2 shown.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a1.exists());
        assertEquals(2, adapter.getCount());
        assertEquals("a2.jpg", title(a));

        a.findViewById(R.id.iv_unhide).performClick();
        // The unhide path defaults to the storage root plus the folder name.
        assertEquals(root + "/Trips", ((EditText) dialog().findViewById(R.id.edittext_foldername)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a2.exists());
        // a2 is restored without .lock and its page is removed, leaving one.
        assertTrue(new File(root, "Trips/a2.jpg").exists());
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void viewerUnhidesToTheTypedPath() throws Exception {
        File trips = new File(root, "vault/Trips");
        File locked = file(trips, "a.jpg.lock", 1000);
        // b.jpg.lock is older, so position 0 is a.jpg.lock.
        file(trips, "b.jpg.lock", 500);
        CompassFullScreenImageActivity a = openViewer(trips, 0);
        a.findViewById(R.id.iv_unhide).performClick();
        ((EditText) dialog().findViewById(R.id.edittext_foldername)).setText(root + "/Typed");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(root, "Typed/a.jpg").exists());
        assertFalse(locked.exists());
    }

    @Test
    public void viewerDeletingTheOnlyImageCloses() throws Exception {
        File trips = new File(root, "vault/Trips");
        File locked = file(trips, "a.jpg.lock", 1000);
        CompassFullScreenImageActivity a = openViewer(trips, 0);
        a.findViewById(R.id.iv_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(locked.exists());
        // With no image left, the viewer closes.
        assertTrue(a.isFinishing());
    }

    @Test
    public void slideshowRunsWithEachTransitionAndStops() throws Exception {
        File trips = new File(root, "vault/Trips");
        // File i gets time 1000 * (4 - i), so 0.jpg.lock is newest and first, and 3.jpg.lock last.
        for (int i = 0; i < 4; i++) file(trips, i + ".jpg.lock", 1000 * (4 - i));
        PreferenceStore prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        // With a duration setting of 1, the first page change lands between 3900 and 4000 ms, as
        // the checks below show.
        prefs.putInt(PreferenceStore.slideShowDurKey, 1);
        // Each slide animation setting from 0 to 4 runs once on a fresh viewer.
        for (int anim = 0; anim <= 4; anim++) {
            prefs.putInt(PreferenceStore.slideAnimKey, anim);
            CompassFullScreenImageActivity a = openViewer(trips, 0);
            ViewPagerCustomDuration pager = a.findViewById(R.id.viewPager);
            // clickMenuItem returns true when the item is handled, and starting the slideshow
            // hides the bottom bar.
            assertTrue(shadowOf(a).clickMenuItem(R.id.action_slideshow));
            View bar = a.findViewById(R.id.bottom_bar);
            assertEquals(View.GONE, bar.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
            assertEquals(0, pager.getCurrentItem());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(1, pager.getCurrentItem());
            if (anim < 4) {
                // Back stops the slideshow and shows the bar again, and no page change follows in
                // the next 10 seconds.
                a.onBackPressed();
                assertEquals(View.VISIBLE, bar.getVisibility());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
                assertEquals(1, pager.getCurrentItem());
            } else {
                // Left running, it stops by itself on the last image (page scrolls add a few ms).
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
                assertEquals(3, pager.getCurrentItem());
                assertEquals(View.VISIBLE, bar.getVisibility());
            }
        }
    }

    @Test
    public void viewerPageTapTogglesBars() throws Exception {
        File trips = new File(root, "vault/Trips");
        file(trips, "a.jpg.lock", 1000);
        CompassFullScreenImageActivity a = openViewer(trips, 0);
        ViewPagerCustomDuration pager = a.findViewById(R.id.viewPager);
        assertNotNull(pager.getChildAt(0));
        // Tapping a page hides the bars, and tapping again shows them.
        pager.getChildAt(0).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.toolbar).getVisibility());
        pager.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_bar).getVisibility());
    }
}
