/*
 * Robolectric tests for the status saver screens, driven through their views, dialogs and activity
 * lifecycle. Status files are written into the WhatsApp status folders under external storage with
 * controlled modification times, and saved ones go into vault folders as ".lock" files. The tests
 * cover the recent and saved tabs, selection mode, save, delete, share, unhide, the full-screen
 * viewer and the video player. setUp makes AsyncTask background work run inside execute(), and
 * settle drains the main looper so posted results and list updates land before the asserts. Some
 * tests turn on decoy mode to check that saves go to the fake folder and that the saved tab shows
 * nothing.
 */
package com.wr.compassvault.CompassStatusSaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusSaverTest {

    /**
     * External storage root; the status folders and the unhide target are built from it.
     */
    String root;
    File statuses;
    VaultDirectories vault;

    @Before
    public void setUp() throws Exception {
        TestVault.freshProcess();
        // This static field is cleared so each test starts without a value left by an earlier test
        // in the same JVM.
        AdsManager.sharedUnlockedPaths = null;
        // AsyncTask backgrounds run at execute(); their results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        root = Environment.getExternalStorageDirectory().toString();
        statuses = new File(root + "/WhatsApp/Media/.Statuses");
        statuses.mkdirs();
        vault = new VaultDirectories(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes body into a new file and backdates its modification time by agoMs. For example, 30000
     * makes the file 30 seconds older than one written with 0, which fixes the newest-first order.
     * An empty body gives a zero-byte file.
     */
    private File file(File dir, String name, String body, long agoMs) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), body.getBytes());
        f.setLastModified(System.currentTimeMillis() - agoMs);
        return f;
    }

    private void settle() {
        // Five rounds of 50 ms of fake time. Each round runs the tasks due by then, so tasks
        // posted by earlier ones, such as AsyncTask results followed by list updates, also run.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private CompassStatusSaverActivity start() {
        ActivityController<CompassStatusSaverActivity> c = Robolectric.buildActivity(CompassStatusSaverActivity.class).setup();
        settle();
        return c.get();
    }

    /**
     * Returns the first fragment of the given type that the activity's fragment manager holds, or
     * fails with that type's name.
     */
    private <T extends Fragment> T page(CompassStatusSaverActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getName());
    }

    private View cell(View fragmentRoot, int position) {
        RecyclerView list = fragmentRoot.findViewById(R.id.status_recycler);
        // findViewHolderForAdapterPosition only has a holder for rows already bound, so position
        // must be one that has been laid out.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
    }

    private void click(View v) {
        v.performClick();
        settle();
    }

    private List<String> names(List<StatusItem> items) {
        List<String> out = new ArrayList<>();
        // Only the file name is kept, so assertions do not depend on the storage root.
        for (StatusItem i : items) out.add(new File(i.getPath()).getName());
        return out;
    }

    private Intent sharedIntent(android.app.Activity a) {
        // Shares are wrapped in a chooser; the actual share intent sits in EXTRA_INTENT.
        // getNextStartedActivity consumes the intent, so each share is read once.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void recentTabListsStatusesNewestFirst() throws Exception {
        file(statuses, "old.jpg", "o", 30000);
        file(statuses, "new.mp4", "n", 0);
        file(statuses, "notes.txt", "t", 0);
        file(statuses, "empty.jpg", "", 0);
        // Expected result: notes.txt is left out, empty.jpg (zero bytes) is left out, and the
        // second status folder is included. Ordered by age: new.mp4 (0), alt.jpg (10 s), old.jpg
        // (30 s).
        file(new File(root + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses"), "alt.jpg", "a", 10000);

        StatusSaverFragment recent = page(start(), StatusSaverFragment.class);

        assertEquals(List.of("new.mp4", "alt.jpg", "old.jpg"), names(recent.statuses));
        // The play badge shows for the video and not for the image.
        assertEquals(View.VISIBLE, recent.statuses.get(0).getPlayVisibility());
        assertEquals(View.GONE, recent.statuses.get(1).getPlayVisibility());
        assertEquals(3, recent.statusList.getAdapter().getItemCount());
        assertEquals(View.GONE, recent.emptyText.getVisibility());
    }

    @Test
    public void savingCopiesSelectedIntoVaultAsLockSkippingSavedOnes() throws Exception {
        file(statuses, "a.jpg", "A", 0);
        file(statuses, "b.mp4", "B", 1000);
        // An existing lock file with different content proves that b.mp4 is skipped rather than
        // overwritten.
        file(new File(vault.getStatusSaverDir()), "b.mp4.lock", "kept", 0);
        StatusSaverFragment recent = page(start(), StatusSaverFragment.class);

        // A long press starts selection mode and selects a.jpg, the newest. The following click
        // adds b.mp4 to the selection.
        cell(recent.getView(), 0).performLongClick();
        assertEquals(View.VISIBLE, recent.actionBar.getVisibility());
        click(cell(recent.getView(), 1));
        click(recent.getView().findViewById(R.id.save_button));

        assertEquals("A", new String(Files.readAllBytes(new File(vault.getStatusSaverDir(), "a.jpg.lock").toPath())));
        assertEquals("kept", new String(Files.readAllBytes(new File(vault.getStatusSaverDir(), "b.mp4.lock").toPath())));
        // The source file stays, so saving is a copy, not a move.
        assertTrue(new File(statuses, "a.jpg").exists());
        assertEquals("Saved successfuly", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, recent.actionBar.getVisibility());
        // After saving, the selection is cleared and the action bar is hidden.
        assertEquals(0, recent.selectedCount);
    }

    @Test
    public void decoyModeSavesIntoFakeFolder() throws Exception {
        AdsManager.decoyMode = true;
        file(statuses, "a.jpg", "A", 0);
        StatusSaverFragment recent = page(start(), StatusSaverFragment.class);

        // Saving with nothing selected only shows a toast.
        click(recent.getView().findViewById(R.id.save_button));
        assertEquals("Select status first", ShadowToast.getTextOfLatestToast());
        click(recent.getView().findViewById(R.id.select_all_button));
        click(recent.getView().findViewById(R.id.save_button));

        // In decoy mode the copy goes to the fake status folder, and the real saved folder stays
        // untouched.
        assertTrue(new File(vault.getFakeStatusDir(), "a.jpg.lock").exists());
        assertFalse(new File(vault.getStatusSaverDir(), "a.jpg.lock").exists());
    }

    @Test
    public void recentDeleteAsksThenRemovesSelected() throws Exception {
        file(statuses, "a.jpg", "A", 0);
        file(statuses, "b.jpg", "B", 1000);
        StatusSaverFragment recent = page(start(), StatusSaverFragment.class);

        // Position 1 is b.jpg, the older file. After the dialog below is confirmed, only a.jpg is
        // left.
        cell(recent.getView(), 1).performLongClick();
        click(recent.getView().findViewById(R.id.delete_button));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();

        assertFalse(new File(statuses, "b.jpg").exists());
        assertEquals(List.of("a.jpg"), names(recent.statuses));
    }

    @Test
    public void savedTabListsVaultFilesAndUnhidesToPickedFolder() throws Exception {
        file(new File(vault.getStatusSaverDir()), "a.jpg.lock", "A", 0);
        // The saved tab lists files from both vault folders, newest first: a.jpg.lock (0) before
        // b.mp4.lock (5 s).
        file(new File(vault.getMizzStatusSaverDir()), "b.mp4.lock", "B", 5000);
        CompassStatusSaverActivity activity = start();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        // The saved tab is page 1 of the pager.
        settle();
        StatusSaverFragment2 saved = page(activity, StatusSaverFragment2.class);
        assertEquals(List.of("a.jpg.lock", "b.mp4.lock"), names(saved.items));
        assertEquals(View.VISIBLE, saved.items.get(1).getPlayVisibility());

        cell(saved.getView(), 0).performLongClick();
        click(saved.getView().findViewById(R.id.save_button));
        AlertDialog unhide = (AlertDialog) ShadowDialog.getLatestDialog();
        // The unhide dialog starts with the StatusSaver folder under the storage root.
        assertEquals(root + "/StatusSaver", ((TextView) unhide.findViewById(R.id.folder_name)).getText().toString());
        click(unhide.findViewById(R.id.open_folder_btn));
        // The picker opens at the storage root; Select hands that folder back.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        // After the folder is picked, the label shows the chosen root.
        assertEquals(root, ((TextView) unhide.findViewById(R.id.folder_name)).getText().toString());
        unhide.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();

        // The file is restored to the picked folder without the ".lock" suffix, its lock file is
        // removed and the saved list is refreshed.
        assertEquals("A", new String(Files.readAllBytes(new File(root, "a.jpg").toPath())));
        assertFalse(new File(vault.getStatusSaverDir(), "a.jpg.lock").exists());
        assertEquals(List.of("b.mp4.lock"), names(saved.items));
    }

    @Test
    public void savedTabShowsEmptyTextInDecoyMode() throws Exception {
        AdsManager.decoyMode = true;
        // A real saved file exists, yet decoy mode lists nothing on the saved tab.
        file(new File(vault.getStatusSaverDir()), "real.jpg.lock", "R", 0);
        CompassStatusSaverActivity activity = start();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        settle();
        StatusSaverFragment2 saved = page(activity, StatusSaverFragment2.class);

        assertTrue(saved.items.isEmpty());
        assertEquals(View.VISIBLE, saved.emptyText.getVisibility());
        assertEquals("No Saved status", saved.emptyText.getText().toString());
    }

    @Test
    public void sharesSendFileUrisAndSavedFilesAreRelockedAfterwards() throws Exception {
        file(statuses, "r.mp4", "R", 0);
        file(new File(vault.getStatusSaverDir()), "a.jpg.lock", "A", 0);
        file(new File(vault.getStatusSaverDir()), "b.jpg.lock", "B", 1000);
        ActivityController<CompassStatusSaverActivity> c = Robolectric.buildActivity(CompassStatusSaverActivity.class).setup();
        settle();
        CompassStatusSaverActivity activity = c.get();
        StatusSaverFragment recent = page(activity, StatusSaverFragment.class);

        // Sharing one selected status sends ACTION_SEND with a video type and a file URI pointing
        // at the status file itself.
        cell(recent.getView(), 0).performLongClick();
        click(recent.getView().findViewById(R.id.share_button));
        Intent one = sharedIntent(activity);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("video/*", one.getType());
        assertEquals(Uri.fromFile(new File(statuses, "r.mp4")), one.getParcelableExtra(Intent.EXTRA_STREAM));

        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        settle();
        StatusSaverFragment2 saved = page(activity, StatusSaverFragment2.class);
        click(saved.getView().findViewById(R.id.select_all_button));
        click(saved.getView().findViewById(R.id.share_button));
        Intent many = sharedIntent(activity);
        // Sharing several saved files sends ACTION_SEND_MULTIPLE with URIs of unlocked copies
        // named without ".lock", which exist while the screen is open.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.getAction());
        File dir = new File(vault.getStatusSaverDir());
        assertEquals(List.of(Uri.fromFile(new File(dir, "a.jpg")), Uri.fromFile(new File(dir, "b.jpg"))),
                many.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(dir, "a.jpg").exists());

        // Once the activity is destroyed, both lock files exist again and the unlocked copy is
        // gone.
        c.pause().stop().destroy();
        assertTrue(new File(dir, "a.jpg.lock").exists());
        assertTrue(new File(dir, "b.jpg.lock").exists());
        assertFalse(new File(dir, "a.jpg").exists());
    }

    @Test
    public void backAndHomeFirstLeaveSelectionMode() throws Exception {
        file(statuses, "a.jpg", "A", 0);
        file(new File(vault.getStatusSaverDir()), "s.jpg.lock", "S", 0);
        CompassStatusSaverActivity activity = start();
        StatusSaverFragment recent = page(activity, StatusSaverFragment.class);

        cell(recent.getView(), 0).performLongClick();
        // Back first leaves selection mode: checks and the action bar are hidden and the activity
        // keeps running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, recent.statuses.get(0).getCheckVisibility());
        assertEquals(View.GONE, recent.actionBar.getVisibility());

        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        settle();
        StatusSaverFragment2 saved = page(activity, StatusSaverFragment2.class);
        cell(saved.getView(), 0).performLongClick();
        // The toolbar home item does the same on the saved page.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(activity.isFinishing());
        assertEquals(0, saved.selectedCount);
        assertEquals(View.GONE, saved.bottomBar.getVisibility());

        // With no selection left, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterRotationLeavesSelectionOfTheShownPage() throws Exception {
        file(statuses, "a.jpg", "A", 0);
        ActivityController<CompassStatusSaverActivity> c = Robolectric.buildActivity(CompassStatusSaverActivity.class).setup();
        settle();
        // Recreating the activity stands in for a rotation. The test then checks that back still
        // clears selection on the restored recent page.
        c.recreate();
        settle();
        CompassStatusSaverActivity activity = c.get();
        StatusSaverFragment recent = page(activity, StatusSaverFragment.class);

        cell(recent.getView(), 0).performLongClick();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, recent.actionBar.getVisibility());
    }

    @Test
    public void savedPageShownWhileItsRebuiltViewLoadsListsEachFileOnce() throws Exception {
        file(new File(vault.getStatusSaverDir()), "a.jpg.lock", "A", 0);
        CompassStatusSaverActivity activity = start();
        StatusSaverFragment2 saved = page(activity, StatusSaverFragment2.class);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        PagerAdapter pages = pager.getAdapter();
        // The pager takes the saved page's view down and builds it again; the new view's load is
        // still on its worker thread when the page is shown.
        List<Runnable> worker = new ArrayList<>();
        // Background work is now collected instead of run. It runs only after the rebuilt page is
        // shown, and the asserts check that the file is then listed once.
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        // These calls rebuild page 1 in the same startUpdate, destroyItem or instantiateItem,
        // finishUpdate order the pager itself uses.
        pages.startUpdate(pager);
        pages.destroyItem(pager, 1, saved);
        pages.finishUpdate(pager);
        pages.startUpdate(pager);
        pages.instantiateItem(pager, 1);
        pages.finishUpdate(pager);
        pager.setCurrentItem(1);
        worker.forEach(Runnable::run);
        settle();

        assertEquals(List.of("a.jpg.lock"), names(saved.items));
    }

    /**
     * "isfromsave" picks the saved list or the recent list; "position" is the page the viewer
     * opens on.
     */
    private CompassStatusSaverFullScreenActivity fullScreen(boolean fromSave, int position) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CompassStatusSaverFullScreenActivity.class)
                .putExtra("isfromsave", fromSave).putExtra("position", position);
        CompassStatusSaverFullScreenActivity a = Robolectric.buildActivity(CompassStatusSaverFullScreenActivity.class, i).setup().get();
        settle();
        return a;
    }

    @Test
    public void fullScreenOpensAtPositionRotatesDeletesAndShares() throws Exception {
        file(statuses, "a.jpg", "A", 0);
        file(statuses, "b.jpg", "B", 1000);
        file(statuses, "c.jpg", "C", 2000);
        CompassStatusSaverFullScreenActivity a = fullScreen(false, 1);
        ViewPager pager = a.findViewById(R.id.viewPagerFull);
        // Files are newest first, a (0), b (1 s), c (2 s), so position 1 is b.jpg.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("b.jpg", new File(a.pagerAdapter.items.get(1).getPath()).getName());

        click(a.findViewById(R.id.btn_rotate));
        click(a.findViewById(R.id.btn_rotate));
        // Two rotate clicks give 180, so each click adds 90 degrees to that item's rotation.
        assertEquals(180, a.pagerAdapter.items.get(1).getRotation());

        click(a.findViewById(R.id.btn_share));
        Intent shared = sharedIntent(a);
        assertEquals(Uri.fromFile(new File(statuses, "b.jpg")), shared.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("file", ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        click(a.findViewById(R.id.btn_save_image));
        // Saving from the recent viewer writes a lock copy into the vault.
        assertTrue(new File(vault.getStatusSaverDir(), "b.jpg.lock").exists());

        click(a.findViewById(R.id.btn_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new File(statuses, "b.jpg").exists());
        assertEquals(List.of("a.jpg", "c.jpg"), names(a.pagerAdapter.items));
        // The deleted item leaves both the item list and the pager count.
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void savedFullScreenUnhidesToFolderWithoutLock() throws Exception {
        file(new File(vault.getStatusSaverDir()), "a.jpg.lock", "A", 0);
        // A file named a.jpg already sits in the target folder, so the restore below writes 1a.jpg
        // and leaves the existing file as it is.
        file(new File(root + "/StatusSaver"), "a.jpg", "taken", 0);
        CompassStatusSaverFullScreenActivity a = fullScreen(true, 0);

        click(a.findViewById(R.id.btn_save_image));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals("A", new String(Files.readAllBytes(new File(root + "/StatusSaver/1a.jpg").toPath())));
        assertFalse(new File(vault.getStatusSaverDir(), "a.jpg.lock").exists());
        // The viewer finishes after unhiding.
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoStatusPageOpensThePlayerWithItsFile() throws Exception {
        File video = file(statuses, "v.mp4", "V", 0);
        CompassStatusSaverFullScreenActivity a = fullScreen(false, 0);
        // Rotation is hidden for videos.
        assertEquals(View.GONE, a.findViewById(R.id.btn_rotate).getVisibility());

        // Tapping the page opens the video player with the file's absolute path in
        // "videofilename".
        a.findViewById(R.id.imageViewFullScreen).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(CompassStatusVideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), play.getStringExtra("videofilename"));

        CompassStatusVideoPlayActivity player = Robolectric.buildActivity(CompassStatusVideoPlayActivity.class, play).setup().get();
        ShadowVideoView shadow = shadowOf(player.videoView);
        assertEquals(video.getAbsolutePath(), shadow.getVideoPath());
        // After setup, the player's VideoView has the file as its path and has started.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }
}
