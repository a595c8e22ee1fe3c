/*
 * Settings screen built from clickable rows, each routed through one onClick switch to a dialog,
 * an in-place sub-panel, an external intent or a direct preference write. Stored values are read
 * and written through the PreferenceStore instance that initPreferences obtains, so onCreate must
 * bind views, then load preferences, then attach listeners. The theme, lock and vault sub-panels
 * replace the main panel, and pendingPanelId records which one is open so back navigation can
 * restore the main list. The real and fake passcode dialogs share passcodeDialog, passcodeInput
 * and confirmInput, and their save methods refuse a passcode that equals, starts with or prefixes
 * the other stored one.
 */
package com.wr.compassvault;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.PreferenceStore;
import com.wr.compassvault.fingerprint.FingerprintCallback;
import com.wr.compassvault.fingerprint.FingerprintHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Implements FingerprintCallback so it can pass itself to FingerprintHelper.getInstance; of those
 * callbacks, only onAuthenticationSucceeded does anything, showing a short message.
 */
public class CompassSettingsActivity extends CompassBaseActivity implements View.OnClickListener, FingerprintCallback {

    /**
     * Clickable setting rows found in bindViews; each gets this activity as its click listener,
     * and onClick tells them apart by view id.
     */
    RelativeLayout fingerprintRow;
    RelativeLayout changePasscodeRow;
    RelativeLayout fakePasscodeRow;
    RelativeLayout librariesRow;
    RelativeLayout clearRow;
    RelativeLayout rateRow;
    RelativeLayout shareRow;
    RelativeLayout reviewRow;
    RelativeLayout websiteRow;
    RelativeLayout transitionRow;
    RelativeLayout delayRow;
    RelativeLayout securityRow;
    RelativeLayout themeRow;
    RelativeLayout lockRow;
    RelativeLayout vaultRow;
    RelativeLayout storageRow;

    /**
     * Mirrors the fingerLockKey preference; it is set from storage in initPreferences before its
     * listener is attached, so restoring it writes nothing and runs no registration check.
     */
    Switch fingerprintSwitch;

    /**
     * Null until initPreferences runs; every dialog handler and the switch listener read or write
     * through it.
     */
    PreferenceStore prefs;

    /**
     * mainPanel holds the row list; at most one of the three sub-panels is meant to be visible in
     * its place, switched by the show*Panel methods and hidePanel.
     */
    LinearLayout mainPanel;
    LinearLayout themePanel;
    LinearLayout lockPanel;
    LinearLayout vaultPanel;
    /**
     * View id of the row that opened the current sub-panel; hidePanel maps it back to that panel,
     * and it stays 0 until a panel row is clicked.
     */
    int pendingPanelId;

    /**
     * Shared by the change and fake passcode dialogs; each show method replaces it, and the save
     * methods and cancel buttons dismiss whichever was built last.
     */
    AlertDialog passcodeDialog;
    /**
     * Both fields are reassigned whenever a passcode dialog is built, so savePasscode and
     * saveFakePasscode read the inputs of the dialog currently showing.
     */
    EditText passcodeInput;
    EditText confirmInput;

    Toolbar toolbar;

    /**
     * Kept as a field so the OK and cancel listeners, created before the dialog exists, can
     * dismiss it once built.
     */
    AlertDialog securityDialog;

    /**
     * Working choice in the transition dialog: loaded from the stored value, changed on each tap,
     * and written back only on OK.
     */
    int transitionIndex;

    /**
     * Working choice in the delay dialog; it holds a list index, not a number of seconds.
     */
    int delayIndex;

    /**
     * Must run after bindViews and initPreferences, because it dereferences the row fields and its
     * listeners use prefs.
     */
    private void bindClickListeners() {
        themeRow.setOnClickListener(this);
        lockRow.setOnClickListener(this);
        vaultRow.setOnClickListener(this);
        storageRow.setOnClickListener(this);
        fingerprintRow.setOnClickListener(this);
        changePasscodeRow.setOnClickListener(this);
        fakePasscodeRow.setOnClickListener(this);
        delayRow.setOnClickListener(this);
        reviewRow.setOnClickListener(this);
        shareRow.setOnClickListener(this);
        librariesRow.setOnClickListener(this);
        websiteRow.setOnClickListener(this);
        clearRow.setOnClickListener(this);
        transitionRow.setOnClickListener(this);
        rateRow.setOnClickListener(this);
        securityRow.setOnClickListener(this);

        // Fires both for direct taps on the switch and for the row click that toggles it in
        // onClick.
        fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Below Lollipop nothing is checked or stored, so the switch can change without
                // touching the preference.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


                    // Only when a fingerprint is registered is the switch state stored as chosen;
                    // otherwise the switch is forced off and the user is offered the system
                    // settings screen.
                    if (FingerprintHelper.getInstance(CompassSettingsActivity.this, CompassSettingsActivity.this).isFingerprintRegistered(CompassSettingsActivity.this)) {
                        if (isChecked) {
                            prefs.putBoolean(PreferenceStore.fingerLockKey, true);
                        } else {
                            prefs.putBoolean(PreferenceStore.fingerLockKey, false);

                        }
                    } else {
                        // Turning the switch back off keeps it from showing an enabled lock that
                        // was never stored.
                        fingerprintSwitch.setChecked(false);
                        prefs.putBoolean(PreferenceStore.fingerLockKey, false);


                        AlertDialog.Builder builder = new AlertDialog.Builder(CompassSettingsActivity.this, R.style.AlertDialogStyle);
                        builder.setTitle("FingerPrint not Registered");
                        builder.setMessage("Register your FingerPrint from Settings");
                        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Opens the general system settings screen, not a
                                // fingerprint-specific one.
                                startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));

                            }
                        });
                        builder.setNegativeButton("cancel", null);
                        AlertDialog alert = builder.create();
                        // Each dialog in this class gets the same window tweak: anchored to the
                        // bottom of the screen, with FLAG_DIM_BEHIND cleared so the screen behind
                        // is not dimmed.
                        Window window = alert.getWindow();
                        WindowManager.LayoutParams wlp = window.getAttributes();
                        wlp.gravity = Gravity.BOTTOM;
                        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        window.setAttributes(wlp);
                        alert.show();

                    }
                }
            }
        });

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.CryptoObject cryptoObject) {
        AdsManager.showShortToast(CompassSettingsActivity.this, "Succsess");
    }

    @Override
    public void onCancel() {

    }

    /**
     * Tries the store app through a market URI first; if no activity handles it,
     * ActivityNotFoundException triggers the same details page as a web URL, opened without the
     * extra flags.
     */
    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen off the back stack, and MULTIPLE_TASK with
        // NEW_DOCUMENT opens it as its own task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Shows the bottom dialog for choosing a security question and answer, pre-filled from storage
     * when a question was saved before.
     */
    private void showSecurityQuestionDialog() {

        // Both values default to empty strings here, while the check below uses a separate read
        // whose default is "null".
        String question = prefs.getString(PreferenceStore.questionKey, "");
        final String answer = prefs.getString(PreferenceStore.answerKey, "");

        AlertDialog.Builder builder = new AlertDialog.Builder(CompassSettingsActivity.this);
        View layout = getLayoutInflater().inflate(R.layout.security_question_dialog_layout, null);
        builder.setView(layout);
        final Spinner spinner = layout.findViewById(R.id.spinner);
        final EditText answerInput = layout.findViewById(R.id.answer);
        final TextView ok = layout.findViewById(R.id.question_ok);
        final TextView cancel = layout.findViewById(R.id.question_cancel);
        cancel.setText("CANCEL");

        ArrayAdapter adapter = ArrayAdapter.createFromResource(CompassSettingsActivity.this,
                R.array.questions, R.layout.spinner_item);
        spinner.setAdapter(adapter);

        // The second read defaults to "null", so pre-filling happens only when a question has
        // actually been stored; it also skips a stored value equal to "null" in any letter case.
        if (!prefs.getString(PreferenceStore.questionKey, "null").equalsIgnoreCase("null")) {

            List<String> questions = Arrays.asList(getResources().getStringArray(R.array.questions));
            // Finds the stored question's position in the same string array that backs the
            // spinner, compared without case; if none matches, the spinner stays on its first
            // entry.
            for (int j = 0; j < questions.size(); j++) {
                if (question.equalsIgnoreCase(questions.get(j))) {
                    spinner.setSelection(j);
                    break;
                }
            }
            answerInput.setText(answer);
            // Puts the cursor at the end of the pre-filled answer.
            answerInput.setSelection(answerInput.getText().toString().length());
        }

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Position 0 of the questions array counts as no choice, so the user must pick a
                // later entry.
                if (spinner.getSelectedItemPosition() == 0) {
                    AdsManager.showShortToast(CompassSettingsActivity.this, "Please select quetion");
                } else if (answerInput.getText().toString().trim().length() < 1) {
                    AdsManager.showShortToast(CompassSettingsActivity.this, "Please enter Answer");
                } else {
                    // Dismiss errors are swallowed so saving still goes ahead.
                    try {
                        securityDialog.dismiss();
                    } catch (Exception ex) {

                    }

                    // Trims and then removes every whitespace character, so " my cat " is saved as
                    // "mycat".
                    String answer = answerInput.getText().toString().trim().replaceAll("\\s", "");
                    prefs.putString(PreferenceStore.questionKey, spinner.getSelectedItem().toString());
                    prefs.putString(PreferenceStore.answerKey, answer);
                    AdsManager.showShortToast(CompassSettingsActivity.this, "Saved");
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    securityDialog.dismiss();
                } catch (Exception ev) {

                }
            }
        });
        securityDialog = builder.create();
        Window window=securityDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        securityDialog.setCancelable(true);
        securityDialog.setCanceledOnTouchOutside(true);

        // Focusing the answer field and requesting the soft keyboard waits 500 ms after the dialog
        // is shown.
        securityDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                try {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Clicks and focuses the answer field, then asks the input method
                            // manager to show the keyboard implicitly.
                            answerInput.callOnClick();
                            answerInput.requestFocus();

                            final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(answerInput, InputMethodManager.SHOW_IMPLICIT);

                        }
                    }, 500);

                } catch (Exception ev) {
                }

            }
        });

        securityDialog.show();
    }


    /**
     * Single-choice dialog for the stored transition index; an unset preference selects index 1,
     * "Zoom", and cancel discards the choice.
     */
    private void showTransitionDialog() {

        transitionIndex = prefs.getInt(PreferenceStore.slideAnimKey, 1);

        String[] type = {"Default", "Zoom", "Slide", "Flip", "Cube"};

        AlertDialog.Builder builder = new AlertDialog.Builder(CompassSettingsActivity.this, R.style.AlertDialogStyle);
        // Taps only update the field; nothing is saved until OK is pressed.
        builder.setSingleChoiceItems(type, transitionIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                transitionIndex = which;
            }
        });
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Stores the list position, so picking "Flip" saves 3.
                prefs.putInt(PreferenceStore.slideAnimKey, transitionIndex);

            }
        });
        builder.setNegativeButton("cancel", null);
        AlertDialog alert = builder.create();
        Window window=alert.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        alert.show();

    }


    /**
     * Same flow as the transition dialog, but an unset preference selects index 0, "2 Seconds".
     */
    private void showDelayDialog() {

        delayIndex = prefs.getInt(PreferenceStore.slideShowDurKey, 0);

        String[] type = {"2 Seconds", "4 Seconds", "6 Seconds", "8 Seconds", "10 Seconds"};

        AlertDialog.Builder builder = new AlertDialog.Builder(CompassSettingsActivity.this, R.style.AlertDialogStyle);
        builder.setSingleChoiceItems(type, delayIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                delayIndex = which;
            }
        });
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Saves the index, not seconds: choosing "6 Seconds" stores 2.
                prefs.putInt(PreferenceStore.slideShowDurKey, delayIndex);

            }
        });
        builder.setNegativeButton("cancel", null);
        AlertDialog alert = builder.create();
        Window window=alert.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        alert.show();
    }

    /**
     * Sends a plain-text message with the app's store link through the system chooser; any
     * exception is swallowed, so a failure shows nothing.
     */
    private void shareApp() {

        try {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(
                    android.content.Intent.EXTRA_TEXT,
                    "Compass Gallery Vault\n\n"
                            + "Download now!!"
                            + " \n\nhttps://play.google.com/store/apps/details?id="
                            + getPackageName());

            startActivity(Intent.createChooser(sendIntent, "Share With"));

        } catch (Exception ev) {

        }

    }

    /**
     * Builds the fake passcode dialog from the same layout as the change dialog; OK routes to
     * saveFakePasscode.
     */
    private void showFakePasscodeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(CompassSettingsActivity.this, R.style.AlertDialogStyle);
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.passcode_dialog_layout, null);

        passcodeInput = alertLayout.findViewById(R.id.passcode);
        confirmInput = alertLayout.findViewById(R.id.confirm);

        // With a fake passcode stored, the message shows its current value; otherwise it explains
        // what logging in with one does.
        if (!prefs.getString(PreferenceStore.fakePasscodeKey, "").equalsIgnoreCase("")) {
            builder.setMessage("Current fake passcode: " + prefs.getString(PreferenceStore.fakePasscodeKey, ""));
        } else {
            builder.setMessage("(If you login with fake passcode it will display empty vault.)");
        }
        passcodeInput.setHint("Enter fake passcode");
        confirmInput.setHint("confirm fake passcode");

        TextView btn_ok = alertLayout.findViewById(R.id.ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveFakePasscode();
            }
        });
        TextView btn_cancel = alertLayout.findViewById(R.id.cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passcodeDialog.dismiss();
            }
        });

        builder.setView(alertLayout);

        passcodeDialog = builder.create();

        // The dialog built here is the one kept in passcodeDialog and shown; the cancel and OK
        // handlers dismiss this instance.
        passcodeDialog = builder.create();
        Window window=passcodeDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        passcodeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Same delayed focus-and-keyboard step as the security question dialog, aimed at
                // the passcode field.
                try {

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            passcodeInput.callOnClick();
                            passcodeInput.requestFocus();

                            final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(passcodeInput, InputMethodManager.SHOW_IMPLICIT);

                        }
                    }, 500);

                } catch (Exception ev) {

                }

            }
        });

        passcodeDialog.show();

    }

    /**
     * Order matters: bindViews fills the view fields, initPreferences needs fingerprintRow and
     * fingerprintSwitch, and bindClickListeners needs both views and prefs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass_settings);

        bindViews();
        initPreferences();
        bindClickListeners();
    }

    /**
     * Hides the main list and shows the theme sub-panel; onClick sets pendingPanelId first so back
     * navigation can undo it.
     */
    private void showThemePanel() {

        mainPanel.setVisibility(View.GONE);
        themePanel.setVisibility(View.VISIBLE);
    }

    /**
     * Builds its message from two hidden folders under the external storage root: both paths when
     * both exist, one path when only one does, and empty text when neither exists.
     */
    private void showStorageInfo() {

        AlertDialog.Builder builder = new AlertDialog.Builder(CompassSettingsActivity.this,
                R.style.AlertDialogStyle);
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.storage_info_dialog_layout, null);
        builder.setView(alertLayout);
        TextView msg = alertLayout.findViewById(R.id.msg);

        String path = Environment.getExternalStorageDirectory().toString();
        File fl = new File(path + "/.CompassVaultMizz");
        File ol = new File(path + "/.wr_compassvault");

        if (fl.exists() && ol.exists()) {
            msg.setText("1) Storage/.CompassVaultMizz/Android/.sv/.data/.files/..."
                    + " \n\n2) Storage/.wr_compassvault/.files/..."
                    + "\n\n\nDon't delete this folders otherwise hidden data will be loss.");

        } else if (fl.exists() && !ol.exists()) {
            msg.setText("- Storage/.CompassVaultMizz/Android/.sv/.data/.files/..."
                    + "\n\n\nDon't delete this folders otherwise hidden data will be loss.");

        } else if (!fl.exists() && ol.exists()) {
            msg.setText("- Storage/.wr_compassvault/.files/..."
                    + "\n\n\nDon't delete this folders otherwise hidden data will be loss.");

        } else {
            msg.setText("");
        }

        builder.setPositiveButton("ok", null);
        AlertDialog alert = builder.create();
        Window window=alert.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        alert.show();

    }

    /**
     * Shows the libraries layout in a bottom-anchored dialog with a single OK button.
     */
    private void showLibraries() {

        AlertDialog.Builder builder = new AlertDialog.Builder(CompassSettingsActivity.this,
                R.style.AlertDialogStyle);
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.libraries_layout, null);
        builder.setView(alertLayout);
        builder.setTitle("Libraries We Use");
        builder.setPositiveButton("OK", null);

        AlertDialog alert = builder.create();
        Window window=alert.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        alert.show();
    }

    /**
     * Like showThemePanel, relies on onClick having set pendingPanelId to the lock row id.
     */
    private void showLockPanel() {

        mainPanel.setVisibility(View.GONE);
        lockPanel.setVisibility(View.VISIBLE);

    }

    private void showVaultPanel() {
        mainPanel.setVisibility(View.GONE);
        vaultPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the change passcode dialog, showing the stored passcode (empty if unset) as its
     * message; OK routes to savePasscode.
     */
    private void showChangePasscodeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(CompassSettingsActivity.this,
                R.style.AlertDialogStyle);
        builder.setMessage("Current passcode: " + prefs.getString(PreferenceStore.passcodeKey, ""));
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.passcode_dialog_layout, null);

        passcodeInput = alertLayout.findViewById(R.id.passcode);
        confirmInput = alertLayout.findViewById(R.id.confirm);

        TextView btn_ok = alertLayout.findViewById(R.id.ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePasscode();
            }
        });
        TextView btn_cancel = alertLayout.findViewById(R.id.cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passcodeDialog.dismiss();
            }
        });

        builder.setView(alertLayout);

        passcodeDialog = builder.create();
        Window window=passcodeDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        passcodeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                try {

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            passcodeInput.callOnClick();
                            passcodeInput.requestFocus();

                            final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(passcodeInput, InputMethodManager.SHOW_IMPLICIT);

                        }
                    }, 500);

                } catch (Exception ev) {

                }

            }
        });

        passcodeDialog.show();
    }

    /**
     * Uses the default dialog style and position; the passcode dialog is dismissed before this
     * appears, so the user must reopen it to try again.
     */
    private void showSamePasscodeError() {

        AlertDialog.Builder builder = new AlertDialog.Builder(CompassSettingsActivity.this);
        builder.setMessage("Real and fake passcode are same, please enter diffrent passcode.");
        builder.setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Must run first in onCreate; every other setup step dereferences the fields filled here.
     */
    private void bindViews() {

        toolbar = findViewById(R.id.toolbar);
        // Installs the toolbar as the action bar, so its home button reaches
        // onOptionsItemSelected.
        setSupportActionBar(toolbar);

        fingerprintRow = findViewById(R.id.settings_fingerprint_lock);
        changePasscodeRow = findViewById(R.id.settings_change_passcode);
        fakePasscodeRow = findViewById(R.id.settings_fake_passcode);

        delayRow = findViewById(R.id.settings_delay);
        transitionRow = findViewById(R.id.settings_transition);
        reviewRow = findViewById(R.id.settings_review);
        shareRow = findViewById(R.id.settings_share);
        librariesRow = findViewById(R.id.settings_libraries);
        fingerprintSwitch = findViewById(R.id.finger_switch);
        websiteRow = findViewById(R.id.settings_website);
        clearRow = findViewById(R.id.settings_history);
        mainPanel = findViewById(R.id.panel_main);
        themePanel = findViewById(R.id.panel_theme);
        lockPanel = findViewById(R.id.panel_lock);
        vaultPanel = findViewById(R.id.panel_vault);
        rateRow = findViewById(R.id.settings_rate);
        themeRow = findViewById(R.id.settings_theme);
        storageRow = findViewById(R.id.settings_storage);
        lockRow = findViewById(R.id.settings_lock);
        vaultRow = findViewById(R.id.settings_vault);
        securityRow = findViewById(R.id.settings_question);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home button acts like the back key, so it closes an open sub-panel before
        // leaving the screen.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // When any sub-panel is visible, back returns to the main list instead of finishing the
        // activity.
        if (themePanel.getVisibility() == View.VISIBLE
                || lockPanel.getVisibility() == View.VISIBLE
                || vaultPanel.getVisibility() == View.VISIBLE) {
            hidePanel();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Validation order: empty passcode, empty confirmation, both at least 4 characters after
     * trimming, then a match that ignores case; each failure shows its own short message and
     * leaves the dialog open.
     */
    private void saveFakePasscode() {

        if (passcodeInput.getText().toString().trim().isEmpty()) {
            AdsManager.showShortToast(CompassSettingsActivity.this, "Enter fake passcode");
        } else if (confirmInput.getText().toString().trim().isEmpty()) {
            AdsManager.showShortToast(CompassSettingsActivity.this, "Enter confirm passcode");
        } else if (passcodeInput.getText().toString().trim().length() > 3 && confirmInput.getText().toString().trim().length() > 3) {
            if (passcodeInput.getText().toString().trim().equalsIgnoreCase(confirmInput.getText().toString().trim())) {

                // With no real passcode stored, the comparison runs against the literal default
                // "null".
                String real = prefs.getString(PreferenceStore.passcodeKey, "null");
                String input = passcodeInput.getText().toString().trim();

                // The fake passcode may not equal the real one, be a prefix of it or start with it.
                String temp;
                // temp is the start of the real passcode cut to the input's length: real "123456"
                // with input "1234" gives temp "1234", which rejects the input as a prefix; real
                // "1234" with input "12345" keeps temp "1234", and startsWith rejects it.
                if (input.length() < real.length()) {
                    temp = real.substring(0, input.length());
                } else {
                    temp = real;
                }

                // Example: real "1234" and input "5678" pass every test, so the dialog closes and
                // "5678" is stored.
                if (passcodeInput.getText().toString().trim().equals(real)
                        || passcodeInput.getText().toString().trim().equals(temp) || input.startsWith(real)) {
                    passcodeDialog.dismiss();
                    showSamePasscodeError();
                } else {
                    passcodeDialog.dismiss();
                    // Chooses the "changed" or "saved" message before the write, based on whether
                    // a fake passcode was already stored.
                    if (!prefs.getString(PreferenceStore.fakePasscodeKey, "").equalsIgnoreCase("")) {
                        AdsManager.showShortToast(CompassSettingsActivity.this, "Fake Passcode changed");
                    } else {
                        AdsManager.showShortToast(CompassSettingsActivity.this, "Fake Passcode saved");
                    }
                    prefs.putString(PreferenceStore.fakePasscodeKey, passcodeInput.getText().toString().trim());
                }

            } else {
                AdsManager.showShortToast(CompassSettingsActivity.this, "Fake Passcodes are not matched");

            }
        } else {
            AdsManager.showShortToast(CompassSettingsActivity.this, "Enter minimum 4 digit");
        }

    }

    /**
     * Mirrors saveFakePasscode but writes passcodeKey, checking the new value against the stored
     * fake passcode, which defaults to "null" when unset.
     */
    private void savePasscode() {

        if (passcodeInput.getText().toString().trim().isEmpty()) {
            AdsManager.showShortToast(CompassSettingsActivity.this, "Enter new passcode");
        } else if (confirmInput.getText().toString().trim().isEmpty()) {
            AdsManager.showShortToast(CompassSettingsActivity.this, "Enter confirm passcode");
        } else if (passcodeInput.getText().toString().trim().length() > 3 && confirmInput.getText().toString().trim().length() > 3) {
            if (passcodeInput.getText().toString().trim().equalsIgnoreCase(confirmInput.getText().toString().trim())) {

                String input = passcodeInput.getText().toString().trim();
                String fake = prefs.getString(PreferenceStore.fakePasscodeKey, "null");

                // The new passcode may not equal the fake one, start with it or be a prefix of it.
                String temp;
                // temp is the input cut to the fake passcode's length: fake "1234" with input
                // "123456" gives temp "1234", rejected because the input starts with the fake;
                // fake "123456" with input "1234" keeps temp "1234", and fake.startsWith rejects
                // it.
                if (input.length() > fake.length()) {
                    temp = input.substring(0, fake.length());
                } else {
                    temp = input;
                }

                // Example: fake "1234" and input "5678" pass, so the dialog closes and "5678"
                // becomes the stored passcode.
                if (passcodeInput.getText().toString().trim().equals(fake)
                        || temp.equals(fake) || fake.startsWith(input)) {
                    passcodeDialog.dismiss();
                    showSamePasscodeError();
                } else {
                    passcodeDialog.dismiss();
                    prefs.putString(PreferenceStore.passcodeKey, passcodeInput.getText().toString().trim());
                    AdsManager.showShortToast(CompassSettingsActivity.this, "Passcode changed");
                }
            } else {
                AdsManager.showShortToast(CompassSettingsActivity.this, "Passcodes are not matched");

            }

        } else {
            AdsManager.showShortToast(CompassSettingsActivity.this, "Enter minimum 4 digit");
        }

    }

    /**
     * Opens the developer page with the same flags and fallback pattern as rateApp.
     */
    private void openWebsite() {

        Uri uri = Uri
                .parse("https://www.vault-developer.example/CompassVault.html");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.vault-developer.example/CompassVault.html")));
        }

    }

    /**
     * Picks the panel named by pendingPanelId, starting from themePanel when the id matches no
     * case, then hides it and shows the main list again.
     */
    private void hidePanel() {

        View panel = themePanel;
        switch (pendingPanelId) {
            case R.id.settings_theme:
                panel = themePanel;
                break;
            case R.id.settings_lock:
                panel = lockPanel;
                break;
            case R.id.settings_vault:
                panel = vaultPanel;
        }
        panel.setVisibility(View.GONE);
        mainPanel.setVisibility(View.VISIBLE);

    }

    /**
     * Gets the PreferenceStore instance, then restores the switch before bindClickListeners
     * attaches its listener.
     */
    private void initPreferences() {

        prefs = PreferenceStore.getInstance(CompassSettingsActivity.this);

        // Below Marshmallow the fingerprint row is hidden on every device, so the manufacturer
        // test leads to the same outcome as the plain version test.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            fingerprintRow.setVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            fingerprintRow.setVisibility(View.GONE);
        }

        fingerprintSwitch.setChecked(prefs.getBoolean(PreferenceStore.fingerLockKey, false));

    }

    @Override
    public void onError(int errorCode, String errString) {

    }

    @Override
    public void onHelp() {

    }

    @Override
    public void onFailed() {

    }

    /**
     * One dispatcher for every row; the panel cases set pendingPanelId before showing their panel
     * so hidePanel knows what to close.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.settings_change_passcode:
                showChangePasscodeDialog();
                break;

            case R.id.settings_fake_passcode:
                showFakePasscodeDialog();
                break;
            case R.id.settings_website:
                openWebsite();
                break;
            case R.id.settings_history:

                // Writes 2 under videoPlayerKey and confirms with "Cleared"; no dialog is shown.
                prefs.putInt(PreferenceStore.videoPlayerKey, 2);
                AdsManager.showShortToast(CompassSettingsActivity.this, "Cleared");
                break;

            case R.id.settings_theme :
                pendingPanelId = R.id.settings_theme;
                showThemePanel();
                break;
            case R.id.settings_storage:
                showStorageInfo();
                break;
            case R.id.settings_lock:
                pendingPanelId = R.id.settings_lock;
                showLockPanel();
                break;
            case R.id.settings_vault:
                pendingPanelId = R.id.settings_vault;
                showVaultPanel();
                break;
            // Toggling the switch here runs its change listener, so the registration check and
            // preference write happen exactly as for a direct tap.
            case R.id.settings_fingerprint_lock:
                if (fingerprintSwitch.isChecked()) {
                    fingerprintSwitch.setChecked(false);
                } else {
                    fingerprintSwitch.setChecked(true);
                }
                break;
            case R.id.settings_share:
                shareApp();
                break;
            case R.id.settings_rate:
                rateApp();
                break;
            // The review row opens the same store page as the rate row.
            case R.id.settings_review:
                rateApp();
                break;
            case R.id.settings_libraries:
                showLibraries();
                break;
            case R.id.settings_delay:
                showDelayDialog();
                break;
            case R.id.settings_transition:
                showTransitionDialog();
                break;
            case R.id.settings_question:
                showSecurityQuestionDialog();
                break;

        }
    }
}
