/*
 * Drives CompassSettingsActivity under Robolectric: each test taps a settings row, fills or picks
 * in the dialog it opens, then checks the PreferenceStore values, toasts, panels or started
 * intents that result. setUp must run TestVault.freshProcess before PreferenceStore.getInstance,
 * then store a passcode before the activity is built, so each test starts from empty statics and a
 * screen with a real passcode. The tap, enter and choose helpers share the activity, idle the main
 * looper where clicks post work, and read the newest dialog through ShadowDialog.
 */
package com.wr.compassvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.wr.compassvault.CompassUtils.PreferenceStore;
import com.wr.compassvault.CompassUtils.VaultDirectories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private PreferenceStore prefs;
    /**
     * Built fresh in each setUp through setup(), which takes the activity through create, start
     * and resume, so every test begins on a visible screen.
     */
    private ActivityController<CompassSettingsActivity> controller;
    private CompassSettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must come before PreferenceStore.getInstance, so the store handed back is new for this
        // test's storage rather than the singleton an earlier test left.
        TestVault.freshProcess();
        prefs = PreferenceStore.getInstance(app);
        // Stored before the activity is built, so the screen opens with a real passcode already
        // set; the first test then replaces it with 5678.
        prefs.putString(PreferenceStore.passcodeKey, "1234");
        controller = Robolectric.buildActivity(CompassSettingsActivity.class).setup();
        settings = controller.get();
    }

    private Dialog tap(int row) {
        settings.findViewById(row).performClick();
        // Idling the main looper runs work the click posted, such as showing a dialog, before the
        // latest dialog is read; a row that shows no dialog gets back whichever dialog was shown
        // last.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Does not idle the looper, so the callers' asserts right after it only pass because the toast
     * and any preference write happen within the OK click itself.
     */
    private static void enter(Dialog d, String passcode, String confirm) {
        ((EditText) d.findViewById(R.id.passcode)).setText(passcode);
        ((EditText) d.findViewById(R.id.confirm)).setText(confirm);
        d.findViewById(R.id.ok).performClick();
    }

    private void choose(int row, int item) {
        AlertDialog d = (AlertDialog) tap(row);
        // Selects list position item, counted from 0; the positive button then applies it, so
        // choosing 3 stores 3.
        d.getListView().performItemClick(null, item, item);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void passcodeRowsStoreValidPasscodesAndRefuseTheRest() {
        Dialog d = tap(R.id.settings_change_passcode);
        // Two rejections first, each read from the newest toast: "12" is too short, and 5678
        // against 5679 do not match; only the third entry is stored.
        enter(d, "12", "12");
        assertEquals("Enter minimum 4 digit", ShadowToast.getTextOfLatestToast());
        enter(d, "5678", "5679");
        assertEquals("Passcodes are not matched", ShadowToast.getTextOfLatestToast());
        enter(d, "5678", "5678");
        assertEquals("5678", prefs.getString(PreferenceStore.passcodeKey, ""));

        // The fake passcode may not be a prefix of the real one; the real may not start with the fake
        enter(tap(R.id.settings_fake_passcode), "567", "567");
        assertEquals("Enter minimum 4 digit", ShadowToast.getTextOfLatestToast());
        // The fake row's dialog is still the latest, so the real passcode 5678 is typed into it;
        // it is refused and the fake stays unset.
        enter(ShadowDialog.getLatestDialog(), "5678", "5678");
        assertEquals("", prefs.getString(PreferenceStore.fakePasscodeKey, ""));
        enter(tap(R.id.settings_fake_passcode), "9999", "9999");
        assertEquals("9999", prefs.getString(PreferenceStore.fakePasscodeKey, ""));
        // 99990 begins with the fake 9999, so it is refused as a real passcode and the real one
        // stays 5678.
        enter(tap(R.id.settings_change_passcode), "99990", "99990");
        assertEquals("5678", prefs.getString(PreferenceStore.passcodeKey, ""));
        // Nor may either begin the other, or typing the fake passcode would open the real vault
        enter(tap(R.id.settings_fake_passcode), "56789", "56789");
        // 56789 begins with the real 5678, so it is refused as a fake and the fake stays 9999.
        assertEquals("9999", prefs.getString(PreferenceStore.fakePasscodeKey, ""));
        // The fake 43210 shares no leading digits with 5678; the real 4321 is then refused only
        // because it begins 43210, since with the fake still 9999 it would be accepted.
        enter(tap(R.id.settings_fake_passcode), "43210", "43210");
        enter(tap(R.id.settings_change_passcode), "4321", "4321");
        assertEquals("5678", prefs.getString(PreferenceStore.passcodeKey, ""));
    }

    @Test
    public void securityQuestionRowStoresQuestionAndAnswer() {
        Dialog d = tap(R.id.settings_question);
        EditText answer = d.findViewById(R.id.answer);
        answer.setText("Rex the dog");
        // Pressing OK before picking a question gives a toast, so the spinner's default position
        // counts as no question chosen.
        d.findViewById(R.id.question_ok).performClick();
        assertEquals("Please select quetion", ShadowToast.getTextOfLatestToast());
        ((Spinner) d.findViewById(R.id.spinner)).setSelection(2);
        d.findViewById(R.id.question_ok).performClick();
        // The question stored is the array entry at the chosen position, and the answer is stored
        // with its spaces removed: Rex the dog becomes Rexthedog.
        String[] questions = settings.getResources().getStringArray(R.array.questions);
        assertEquals(questions[2], prefs.getString(PreferenceStore.questionKey, ""));
        assertEquals("Rexthedog", prefs.getString(PreferenceStore.answerKey, ""));
        // A saved question closes the dialog.
        assertFalse(d.isShowing());
    }

    @Test
    public void fingerprintSwitchNeedsAnEnrolledFinger() {
        Switch fingerSwitch = settings.findViewById(R.id.finger_switch);
        Dialog d = tap(R.id.settings_fingerprint_lock);
        // Before the shadow reports hardware and a fingerprint, the tap leaves the switch off and
        // writes false; reading with a default of true shows a write happened, and a dialog is
        // shown.
        assertFalse(fingerSwitch.isChecked());
        assertFalse(prefs.getBoolean(PreferenceStore.fingerLockKey, true));
        assertTrue(d.isShowing());

        FingerprintManager fm = app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager shadowFm = Shadow.extract(fm);
        // With hardware and one enrolled fingerprint, the next tap turns the lock on and a further
        // tap turns it off again.
        shadowFm.setIsHardwareDetected(true);
        shadowFm.setDefaultFingerprints(1);
        tap(R.id.settings_fingerprint_lock);
        assertTrue(fingerSwitch.isChecked());
        assertTrue(prefs.getBoolean(PreferenceStore.fingerLockKey, false));
        tap(R.id.settings_fingerprint_lock);
        assertFalse(prefs.getBoolean(PreferenceStore.fingerLockKey, true));
    }

    @Test
    public void slideshowAndPlayerRowsStoreTheirChoice() {
        // Each getInt default differs from the expected value, so these asserts show the chosen
        // position was written.
        choose(R.id.settings_transition, 3);
        assertEquals(3, prefs.getInt(PreferenceStore.slideAnimKey, 1));
        choose(R.id.settings_delay, 4);
        assertEquals(4, prefs.getInt(PreferenceStore.slideShowDurKey, 0));
        // Starting from 0, the history row leaves videoPlayerKey at 2 as well as showing the
        // Cleared toast.
        prefs.putInt(PreferenceStore.videoPlayerKey, 0);
        tap(R.id.settings_history);
        assertEquals(2, prefs.getInt(PreferenceStore.videoPlayerKey, 0));
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageInfoNamesTheFoldersTheAppMakes() {
        // Creates the vault folders before the storage row is tapped; the message is checked only
        // for its leading path.
        new VaultDirectories(app);
        Dialog d = tap(R.id.settings_storage);
        String text = ((TextView) d.findViewById(R.id.msg)).getText().toString();
        assertTrue(text, text.startsWith("- Storage/.CompassVaultMizz/Android/.sv/.data/.files/"));
    }

    @Test
    public void panelsOpenAndBackClosesThem() {
        int[][] rows = {{R.id.settings_theme, R.id.panel_theme}, {R.id.settings_lock, R.id.panel_lock},
                {R.id.settings_vault, R.id.panel_vault}};
        View main = settings.findViewById(R.id.panel_main);
        // Each of the three rows swaps the main panel for its own; back reverses that, and a back
        // press with only the main panel showing finishes the activity.
        for (int[] row : rows) {
            tap(row[0]);
            assertEquals(View.VISIBLE, settings.findViewById(row[1]).getVisibility());
            assertEquals(View.GONE, main.getVisibility());
            settings.onBackPressed();
            assertEquals(View.GONE, settings.findViewById(row[1]).getVisibility());
            assertEquals(View.VISIBLE, main.getVisibility());
        }
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void linkRowsOpenStoreShareAndWebsite() {
        tap(R.id.settings_share);
        // Sharing goes through a chooser, so the text is read from the intent wrapped in
        // EXTRA_INTENT; it must end with the app's store id.
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("id=com.wr.compassvault"));
        // Rate and review both open the same market URI.
        for (int row : new int[]{R.id.settings_rate, R.id.settings_review}) {
            tap(row);
            assertEquals("market://details?id=com.wr.compassvault", shadowOf(settings).getNextStartedActivity().getDataString());
        }
        tap(R.id.settings_website);
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().startsWith("https://"));
        assertTrue(tap(R.id.settings_libraries).isShowing());
    }
}
