/*
 * Runs the vault home screens and the passcode login under Robolectric and checks what they
 * create, show and start. First-visit tests check the vault folders and the one-time storage hint.
 * Unlock tests check that each successful login counts toward the rate dialog. Tile and menu tests
 * read started intents one at a time through next, with decoy mode set directly on AdsManager to
 * show the settings menu item starts nothing. setUp clears shared statics before taking the
 * PreferenceStore, so every test starts from a new store and default flags.
 */
package com.wr.compassvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.wr.compassvault.CompassAudio.CompassAudioFoldersActivity;
import com.wr.compassvault.CompassImage.CompassImageFoldersActivity;
import com.wr.compassvault.CompassNote.CompassNoteListActivity;
import com.wr.compassvault.CompassStatusSaver.CompassStatusSaverActivity;
import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.PreferenceStore;
import com.wr.compassvault.CompassVideo.CompassVideoFoldersActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VaultHomeTest {
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        TestVault.freshProcess();
        // These ad flags are reset together with the statics freshProcess clears, so no test sees
        // an ad marked loaded by an earlier one.
        AdsManager.interstitialLoaded = false;
        AdsManager.videoAdLoaded = false;
        prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() runs create, start and resume; idling then runs tasks posted to the main looper
     * before the test inspects dialogs or intents.
     */
    private static <T extends Activity> T start(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Each call consumes one started intent, so an assert sees only what the most recent action
     * started; null means nothing was started.
     */
    private static String next(Activity activity) {
        Intent i = shadowOf(activity).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void firstVisitCreatesVaultFoldersAndShowsStorageHint() {
        start(CompassVaultActivity.class);
        // Every folder below must exist under this root after a single start of the vault screen.
        String root = Environment.getExternalStorageDirectory() + "/.CompassVaultMizz/Android/.sv/.data/.files";
        for (String dir : new String[]{"Images/New Album", "Videos", "Audios", "FakeImages", "StatusSaver/.fake"}) {
            assertTrue(dir, new File(root, dir).isDirectory());
        }
        Dialog hint = ShadowDialog.getLatestDialog();
        String text = ((TextView) hint.findViewById(R.id.txt_message)).getText().toString();
        assertTrue(text, text.startsWith("- Storage/.CompassVaultMizz/"));
        // The hint shows once and is recorded in firstTimeHintKey, which keeps later visits from
        // showing it again.
        assertTrue(prefs.getBoolean(PreferenceStore.firstTimeHintKey, false));

        // A later visit shows no hint (and no rate dialog below 4 unlocks)
        hint.dismiss();
        start(CompassVaultActivity.class);
        // The dismissed hint is still the latest dialog, so isShowing being false shows the second
        // start opened no new one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rateDialogAfterFourUnlocksUntilNeverAskAgain() {
        // Marking the hint as seen means a dialog read later can only be the rate dialog.
        prefs.putBoolean(PreferenceStore.firstTimeHintKey, true);
        prefs.putString(PreferenceStore.passcodeKey, "1234");
        // Each login whose key presses match the stored passcode opens CompassVaultActivity and
        // adds one to likeUsCounterKey, so four rounds leave it at 4.
        for (int n = 0; n < 4; n++) {
            CompassLoginActivity login = start(CompassLoginActivity.class);
            for (int key : new int[]{R.id.lay_1, R.id.lay_2, R.id.lay_3, R.id.lay_4}) {
                login.findViewById(key).performClick();
            }
            assertEquals(CompassVaultActivity.class.getName(), next(login));
        }
        assertEquals(4, prefs.getInt(PreferenceStore.likeUsCounterKey, 0));

        // At a count of 4 the vault shows the rate dialog and resets the counter to 0.
        start(CompassVaultActivity.class);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals(0, prefs.getInt(PreferenceStore.likeUsCounterKey, 0));
        ((CheckBox) rate.findViewById(R.id.check_ask_again)).setChecked(true);
        // With the never-ask box ticked, the negative button stores neverAskAgainKey as true.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean(PreferenceStore.neverAskAgainKey, false));
    }

    @Test
    public void tilesStartTheirScreensAndDecoyModeHidesSettings() {
        prefs.putBoolean(PreferenceStore.firstTimeHintKey, true);
        CompassVaultActivity vault = start(CompassVaultActivity.class);
        Object[][] tiles = {{R.id.btn_image, CompassImageFoldersActivity.class}, {R.id.btn_video, CompassVideoFoldersActivity.class},
                {R.id.btn_audio, CompassAudioFoldersActivity.class}, {R.id.btn_notes, CompassNoteListActivity.class},
                {R.id.btn_status, CompassStatusSaverActivity.class}};
        // Each tile must start exactly its paired activity; next consumes that intent, so the next
        // tile's check starts clean.
        for (Object[] tile : tiles) {
            vault.findViewById((Integer) tile[0]).performClick();
            assertEquals(((Class<?>) tile[1]).getName(), next(vault));
        }
        vault.findViewById(R.id.btn_rate).performClick();
        assertEquals("market://details?id=com.wr.compassvault", shadowOf(vault).getNextStartedActivity().getDataString());

        shadowOf(vault).clickMenuItem(R.id.action_settings);
        assertEquals(CompassSettingsActivity.class.getName(), next(vault));
        // In decoy mode the settings menu item starts nothing, which next reports as null.
        AdsManager.decoyMode = true;
        shadowOf(vault).clickMenuItem(R.id.action_settings);
        assertNull(next(vault));
    }

    @Test
    public void otherVersionsVaultHomeRunsOnThisVersionsScreens() {
        // VaultActivity shows the storage hint on first start and opens the same note list and
        // settings screens, with settings again blocked in decoy mode.
        VaultActivity vault = start(VaultActivity.class);
        assertTrue(prefs.getBoolean(PreferenceStore.firstTimeHintKey, false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        vault.findViewById(R.id.ivVaultActivityNotes).performClick();
        assertEquals(CompassNoteListActivity.class.getName(), next(vault));
        shadowOf(vault).clickMenuItem(R.id.menuVaultActivitySetting);
        assertEquals(CompassSettingsActivity.class.getName(), next(vault));
        AdsManager.decoyMode = true;
        shadowOf(vault).clickMenuItem(R.id.menuVaultActivitySetting);
        assertNull(next(vault));
    }
}
