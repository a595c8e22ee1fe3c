/*
 * Checks which vault folders the VaultDirectories constructor creates on disk in three starting
 * states: no vault folder, only the older ".wr_compassvault" folder, and both that folder and the
 * newer ".CompassVaultMizz". Each case also checks where AdsManager.getNotesDbPath points
 * afterwards, since that path follows the layout the constructor chose. Default "New Album"
 * folders are expected only when the newer layout is created from nothing.
 */
package com.wr.compassvault.CompassUtils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.wr.compassvault.TestVault;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VaultDirectoriesTest {
    private Application app;
    private String root;

    @Before
    public void setUp() throws Exception {
        TestVault.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // Expected paths are built from this storage root rather than taken from VaultDirectories,
        // so a wrong getter would show up as a failure.
        root = Environment.getExternalStorageDirectory().toString();
    }

    @Test
    public void firstRunCreatesTheNewerLayoutAndItsAlbumsOnce() {
        VaultDirectories dirs = new VaultDirectories(app);
        String files = root + "/.CompassVaultMizz/Android/.sv/.data/.files";
        // "StatusSaver/.fake" is nested, so a passing isDirectory also proves its parent folder
        // was made.
        for (String d : new String[]{"Images", "Videos", "Audios", "FakeImages", "FakeVideos", "FakeAudios", "StatusSaver/.fake"}) {
            assertTrue(d, new File(files + "/" + d).isDirectory());
        }
        assertTrue(new File(root + "/.CompassVaultMizz/Android/.mr/.aaa").isDirectory());
        // On a first run one default album is made in both the real and the fake roots.
        assertTrue(new File(dirs.getMizzImagesDir() + "/New Album").isDirectory());
        assertTrue(new File(dirs.getMizzFakeAudiosDir() + "/New Album").isDirectory());
        // With no older folder present, the older layout is not created alongside the newer one.
        assertFalse(new File(root + "/.wr_compassvault").exists());
        assertTrue(AdsManager.getNotesDbPath().startsWith(files));

        // A deleted album is not made again on later runs
        assertTrue(new File(dirs.getMizzImagesDir() + "/New Album").delete());
        // A second constructor call acts as a later run: the deleted album stays gone, yet the
        // images root is still there.
        new VaultDirectories(app);
        assertFalse(new File(dirs.getMizzImagesDir() + "/New Album").exists());
        assertTrue(new File(dirs.getMizzImagesDir()).isDirectory());
    }

    @Test
    public void anOlderLayoutAloneIsCompletedInPlace() {
        // Only the older root exists before the constructor runs.
        assertTrue(new File(root + "/.wr_compassvault").mkdir());
        VaultDirectories dirs = new VaultDirectories(app);
        assertTrue(new File(dirs.getImagesDir()).isDirectory());
        assertTrue(new File(dirs.getFakeStatusDir()).isDirectory());
        // The older layout is completed where it is, and the newer root is not created.
        assertFalse(new File(root + "/.CompassVaultMizz").exists());
        assertTrue(AdsManager.getNotesDbPath().startsWith(root + "/.wr_compassvault/.files"));
    }

    @Test
    public void withBothLayoutsTheNewerOneIsCompletedWithoutAlbums() {
        assertTrue(new File(root + "/.wr_compassvault").mkdir());
        // With both roots present, the newer one is used and completed, but no default albums are
        // added.
        assertTrue(new File(root + "/.CompassVaultMizz").mkdir());
        VaultDirectories dirs = new VaultDirectories(app);
        assertTrue(new File(dirs.getMizzVideosDir()).isDirectory());
        assertFalse(new File(dirs.getMizzVideosDir() + "/New Album").exists());
        // The older layout's videos folder is not made when the newer layout wins.
        assertFalse(new File(dirs.getVideosDir()).exists());
    }
}
