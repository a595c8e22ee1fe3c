/*
 * Robolectric tests for the app's entry screens: the welcome screen's all-files access check, the
 * compass reading sensors, the signup passcode and question dialogs, keypad unlock with real, fake
 * and wrong passcodes, fingerprint unlock, passcode recovery, and closing on the home key or back.
 * setUp clears the PreferenceStore singleton and its "audioManager" preferences file and resets
 * AdsManager.decoyMode, so each test starts with no signup stored. Helpers press the keypad by
 * view name, fill dialog fields, and write a finished signup straight into the store.
 */
package com.wr.compassvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Welcome, compass, signup, unlock (real, fake, fingerprint, recovery) and the home key. */
@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {
    private Application app;
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The static "instance" field is set to null by reflection so getInstance builds a new
        // store; otherwise a store from an earlier test would be reused.
        Field instance = PreferenceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // commit writes synchronously, so the cleared file is in place before the new store reads
        // it.
        app.getSharedPreferences("audioManager", 0).edit().clear().commit();
        prefs = PreferenceStore.getInstance(app);
        // decoyMode is static and would otherwise carry over from tests that set it.
        AdsManager.decoyMode = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, else the class name of the started component.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void type(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            // The key view is found by resource name, e.g. '5' gives lay_5; performClick returns
            // true only when a click listener ran, so the assertion also proves the key is wired.
            int id = activity.getResources().getIdentifier("lay_" + c, "id", activity.getPackageName());
            assertTrue(activity.findViewById(id).performClick());
        }
    }

    private static void fill(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Writes the stored signup values directly so the unlock tests skip the signup dialogs; some
     * tests pass the text "null" as question and answer.
     */
    private void signedUp(String passcode, String fake, String question, String answer) {
        prefs.putBoolean(PreferenceStore.signupDoneKey, true);
        prefs.putString(PreferenceStore.passcodeKey, passcode);
        prefs.putString(PreferenceStore.fakePasscodeKey, fake);
        prefs.putString(PreferenceStore.questionKey, question);
        prefs.putString(PreferenceStore.answerKey, answer);
    }

    @Test
    public void launchAsksForAllFilesAccessThenOpensCompass() {
        ShadowEnvironment.addExternalDir("sdcard");
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED denies all-files access, so the next button opens a dialog instead of
        // moving on.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle();
        // the consent stand-in answers "not required": the check is stored as done
        assertTrue(prefs.getBoolean(PreferenceStore.consentCheckedKey, false));
        welcome.findViewById(R.id.ivWelcomeNext).performClick();
        assertNull(nextStarted(welcome));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Once access is allowed, the same button starts CompassActivity and finishes the welcome
        // screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        welcome.findViewById(R.id.ivWelcomeNext).performClick();
        assertEquals(CompassActivity.class.getName(), nextStarted(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void compassTurnsWithSensorReadings() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered with the shadow manager so the compass finds an
        // accelerometer and a magnetometer.
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accel);
        shadowOf(sensors).addSensor(magnet);
        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class).setup();
        CompassActivity compass = controller.get();
        // before signup the info dialog comes up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog info = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.text_done).performClick();
        assertFalse(info.isShowing());
        TextView degrees = compass.findViewById(R.id.lblAppName);
        // lying flat, magnetic north along the device's +x axis: the top points west
        for (int i = 0; i < 40; i++) {
            // Gravity all on +z means the device lies flat, face up.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0f, 0f, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[]{30f, 0f, -40f}).build());
        }
        // The label shows the heading as a whole number with a degree sign.
        assertEquals("270\u00B0", degrees.getText().toString());
        assertNotNull(compass.findViewById(R.id.imBanner).getAnimation());

        controller.pause().stop();
        // Pausing and stopping must unregister every sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void signupRefusesBadInputThenOpensVault() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();
        // Before signup a long press on the card opens the passcode dialog; performLongClick
        // returns true only if it was handled.
        assertTrue(compass.findViewById(R.id.cardButton).performLongClick());
        Dialog passcode = ShadowDialog.getLatestDialog();
        // Each row holds new passcode, confirm passcode and the expected toast, covering empty
        // new, empty confirm, fewer than 4 digits, and a mismatch in that order.
        String[][] refused = {{"", "", "Enter new passcode"}, {"1234", "", "Enter confirm passcode"},
                {"12", "12", "Enter minimum 4 digit"}, {"1234", "1235", "Passcodes not match"}};
        for (String[] r : refused) {
            fill(passcode, R.id.edt_new_passcode, r[0]);
            fill(passcode, R.id.edt_confirm_passcode, r[1]);
            passcode.findViewById(R.id.pass_save).performClick();
            assertEquals(r[2], ShadowToast.getTextOfLatestToast());
        }
        // The new field still holds "1234" from the last row, so only the confirm field is
        // refilled.
        fill(passcode, R.id.edt_confirm_passcode, "1234");
        passcode.findViewById(R.id.pass_save).performClick();
        assertEquals("1234", prefs.getString(PreferenceStore.passcodeKey, ""));
        assertFalse(passcode.isShowing());

        Dialog question = ShadowDialog.getLatestDialog();
        fill(question, R.id.edtAnswer, "Blue  Cat");
        question.findViewById(R.id.btnDone).performClick();
        // With the spinner left at its first position, saving is refused and no screen starts.
        assertEquals("Please select quetion", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(compass));
        Spinner spinner = question.findViewById(R.id.spinFilter);
        spinner.setSelection(2);
        question.findViewById(R.id.btnDone).performClick();
        assertEquals(spinner.getItemAtPosition(2).toString(), prefs.getString(PreferenceStore.questionKey, ""));
        // Spaces are removed from the answer before it is stored: "Blue  Cat" becomes "BlueCat".
        assertEquals("BlueCat", prefs.getString(PreferenceStore.answerKey, ""));
        assertTrue(prefs.getBoolean(PreferenceStore.signupDoneKey, false));
        assertEquals(CompassVaultActivity.class.getName(), nextStarted(compass));

        // signed up: the long-press goes to the keypad
        compass.findViewById(R.id.cardButton).performLongClick();
        // After signup the same long press opens the keypad screen instead of the dialogs.
        assertEquals(CompassLoginActivity.class.getName(), nextStarted(compass));
    }

    @Test
    public void unlockWithRealFakeAndWrongPasscode() {
        signedUp("1234", "9876", "null", "null");
        CompassLoginActivity wrong = Robolectric.buildActivity(CompassLoginActivity.class).setup().get();
        // With the question stored as the text "null", the forgot-passcode link stays invisible.
        assertEquals(View.INVISIBLE, wrong.findViewById(R.id.forgot_passcode).getVisibility());
        type(wrong, "5555");
        wrong.findViewById(R.id.backspace).performClick();
        // A wrong four-digit entry stays in the field; one backspace leaves "555".
        assertEquals("555", ((TextView) wrong.findViewById(R.id.passcode)).getText().toString());
        assertNull(nextStarted(wrong));
        assertFalse(wrong.isFinishing());

        CompassLoginActivity fake = Robolectric.buildActivity(CompassLoginActivity.class).setup().get();
        type(fake, "9876");
        assertEquals(CompassVaultActivity.class.getName(), nextStarted(fake));
        // The fake passcode opens the vault in decoy mode and leaves the like-us counter at 0.
        assertTrue(AdsManager.decoyMode);
        assertEquals(0, prefs.getInt(PreferenceStore.likeUsCounterKey, 0));

        CompassLoginActivity real = Robolectric.buildActivity(CompassLoginActivity.class).setup().get();
        type(real, "1234");
        assertEquals(CompassVaultActivity.class.getName(), nextStarted(real));
        assertTrue(real.isFinishing());
        assertFalse(AdsManager.decoyMode);
        // Only the real passcode clears decoy mode and raises the counter to 1.
        assertEquals(1, prefs.getInt(PreferenceStore.likeUsCounterKey, 0));
    }

    @Test
    public void fingerprintUnlocksWithEnrolledFinger() {
        signedUp("1234", "9876", "null", "null");
        prefs.putBoolean(PreferenceStore.fingerLockKey, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // no finger enrolled: the lock switches itself off
        fingerprints.setIsHardwareDetected(true);
        Robolectric.buildActivity(CompassLoginActivity.class).setup();
        assertFalse(prefs.getBoolean(PreferenceStore.fingerLockKey, true));

        prefs.putBoolean(PreferenceStore.fingerLockKey, true);
        fingerprints.setDefaultFingerprints(1);
        // decoyMode is set so the test can show that a fingerprint unlock clears it.
        AdsManager.decoyMode = true;
        ActivityController<CompassLoginActivity> controller = Robolectric.buildActivity(CompassLoginActivity.class).setup();
        CompassLoginActivity login = controller.get();
        fingerprints.authenticationFails();
        assertEquals("FingerPrint can not recognize", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(login));
        // sent to the background and back, the screen listens again
        controller.pause().stop().restart().start().resume();
        fingerprints.authenticationSucceeds();
        assertEquals(CompassVaultActivity.class.getName(), nextStarted(login));
        assertFalse(AdsManager.decoyMode);
    }

    @Test
    public void recoveryAnswerLeadsToNewPasscode() {
        signedUp("1234", "99", "In which city were you born?", "NewYork");
        CompassLoginActivity login = Robolectric.buildActivity(CompassLoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_passcode).performClick();
        Dialog recovery = ShadowDialog.getLatestDialog();
        assertEquals("In which city were you born?", ((TextView) recovery.findViewById(R.id.lblQuestion)).getText().toString());
        fill(recovery, R.id.edtRecoveryAnswer, "Boston");
        recovery.findViewById(R.id.btnRecover).performClick();
        assertEquals("Wrong answer", ShadowToast.getTextOfLatestToast());
        // "new york" matches the stored "NewYork", so case and spaces are ignored when comparing
        // answers.
        fill(recovery, R.id.edtRecoveryAnswer, "new york");
        recovery.findViewById(R.id.btnRecover).performClick();
        assertFalse(recovery.isShowing());

        // a passcode starting with the fake one is refused
        Dialog change = ShadowDialog.getLatestDialog();
        // "9911" begins with the fake passcode "99", so it is refused and the stored passcode
        // stays "1234".
        fill(change, R.id.edt_new_passcode, "9911");
        fill(change, R.id.edt_confirm_passcode, "9911");
        change.findViewById(R.id.pass_save).performClick();
        assertEquals("1234", prefs.getString(PreferenceStore.passcodeKey, ""));

        // The refused change closed the flow, so recovery is started again.
        login.findViewById(R.id.forgot_passcode).performClick();
        recovery = ShadowDialog.getLatestDialog();
        fill(recovery, R.id.edtRecoveryAnswer, "NewYork");
        recovery.findViewById(R.id.btnRecover).performClick();
        change = ShadowDialog.getLatestDialog();
        fill(change, R.id.edt_new_passcode, "5678");
        fill(change, R.id.edt_confirm_passcode, "5678");
        change.findViewById(R.id.pass_save).performClick();
        assertEquals("Passcode Changed", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", prefs.getString(PreferenceStore.passcodeKey, ""));
        // The new passcode unlocks from the keypad right away.
        type(login, "5678");
        assertEquals(CompassVaultActivity.class.getName(), nextStarted(login));
    }

    @Test
    public void newPasscodeThatBeginsTheFakeOneIsRefused() {
        signedUp("1234", "56789", "In which city were you born?", "NewYork");
        CompassLoginActivity login = Robolectric.buildActivity(CompassLoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_passcode).performClick();
        Dialog recovery = ShadowDialog.getLatestDialog();
        fill(recovery, R.id.edtRecoveryAnswer, "NewYork");
        recovery.findViewById(R.id.btnRecover).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        // "5678" is the start of the fake passcode "56789", so it is refused as well.
        fill(change, R.id.edt_new_passcode, "5678");
        fill(change, R.id.edt_confirm_passcode, "5678");
        change.findViewById(R.id.pass_save).performClick();
        assertEquals("1234", prefs.getString(PreferenceStore.passcodeKey, ""));
        // typing the fake passcode opens the decoy vault, not the real one
        type(login, "56789");
        assertTrue(AdsManager.decoyMode);
    }

    @Test
    public void homeKeyAndBackCloseTheApp() {
        signedUp("1234", "9876", "null", "null");
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();
        // Closing system dialogs for "recentapps" leaves the compass open.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idle();
        assertFalse(compass.isFinishing());
        // The flag is set first so the home-key case can show it being cleared.
        AdsManager.interstitialLoaded = true;
        // The "homekey" reason finishes the compass and resets interstitialLoaded.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertTrue(compass.isFinishing());
        assertFalse(AdsManager.interstitialLoaded);

        CompassActivity other = Robolectric.buildActivity(CompassActivity.class).setup().get();
        // Back finishes the compass screen as well.
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }
}
