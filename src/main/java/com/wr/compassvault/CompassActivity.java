/*
 * Hosts the compass screen and, behind a long press on its card view, the first-run setup of a
 * vault passcode and optional security question. A long press on cardButton first asks
 * StoragePermissionHelper for storage access. Once access is granted, a user without the signup
 * flag gets the passcode dialog and then the question dialog, and only after save or skip does
 * openVault set the flag and start CompassVaultActivity. A signed-up user is sent to
 * CompassLoginActivity instead. Settings go through the shared PreferenceStore, and the
 * AdController is started and stopped with the activity lifecycle.
 */
package com.wr.compassvault;

import static com.wr.compassvault.CompassUtils.AdsManager.showShortToast;
import static com.wr.compassvault.CompassUtils.PreferenceStore.answerKey;
import static com.wr.compassvault.CompassUtils.PreferenceStore.passcodeKey;
import static com.wr.compassvault.CompassUtils.PreferenceStore.questionKey;
import static com.wr.compassvault.CompassUtils.PreferenceStore.signupDoneKey;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appnext.base.Appnext;
import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.PreferenceStore;
import com.wr.compassvault.CompassUtils.StoragePermissionHelper;

public class CompassActivity extends CompassBaseActivity implements View.OnLongClickListener {

    /**
     * Shared preference store fetched in onCreate; it holds the passcode, question, answer and
     * signup flag under the PreferenceStore keys.
     */
    PreferenceStore settings;
    /**
     * Holds whichever of the passcode or security-question dialogs was created last. The button
     * listeners read this field when clicked, so they dismiss the dialog that is showing at that
     * moment.
     */
    AlertDialog dialog;
    /**
     * Inputs of the passcode setup dialog, rebound each time that dialog is built and read later
     * by savePasscode.
     */
    EditText newPasscode, confirmPasscode;
    /**
     * The cardButton view; its long press is the only route into setup or login from this screen.
     */
    private View lockView;

    /**
     * Created in onCreate before bindViews, which stores the image and degree views in its
     * compassImage and degreeText fields.
     */
    private AdController compass;

    // Marks signup as done and opens the vault
    private void openVault() {
        // The flag is set here, after the question step, not when the passcode is saved. A user
        // who cancels the question dialog therefore keeps the stored passcode but is sent through
        // passcode setup again on the next long press.
        settings.putBoolean(signupDoneKey, true);
        startActivity(new Intent(this, CompassVaultActivity.class));
    }

    /**
     * Builds the bottom-anchored question dialog shown after a passcode is saved; both of its
     * buttons end in openVault, so this dialog is the last setup step.
     */
    private void showSecurityQuestionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Security Question");
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_password, null);
        builder.setView(dialogView);
        final Spinner questionSpinner = dialogView.findViewById(R.id.spinFilter);
        final EditText answerField = dialogView.findViewById(R.id.edtAnswer);
        final TextView saveButton = dialogView.findViewById(R.id.btnDone);
        final TextView skipButton = dialogView.findViewById(R.id.btnSkip);
        // Questions come from the filter string array, and position 0 is treated as a placeholder
        // rather than a real question.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.filter, R.layout.spinner_row);
        questionSpinner.setAdapter(spinnerAdapter);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is rejected first, then an answer that is blank after trimming;
                // either failure leaves the dialog open.
                if (questionSpinner.getSelectedItemPosition() == 0) {
                    showShortToast(CompassActivity.this, "Please select quetion");
                } else if (answerField.getText().toString().trim().length() < 1) {
                    showShortToast(CompassActivity.this, "Please enter Answer");
                } else {
                    // Dismissal errors are swallowed so that the answer is still stored and the
                    // vault still opens.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                    // All whitespace is removed before storing, so " New York " is saved as
                    // "NewYork".
                    String ans = answerField.getText().toString().trim().replaceAll("\\s", "");
                    settings.putString(questionKey, questionSpinner.getSelectedItem().toString());
                    settings.putString(answerKey, ans);
                    openVault();
                }
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
                // The literal string "null" marks that no question was set; CompassLoginActivity
                // hides its forgot-passcode button when it reads this value.
                settings.putString(questionKey, "null");
                settings.putString(answerKey, "null");
                openVault();
            }
        });
        // Assigned to the shared field before show, so the save and skip listeners above, which
        // run later, dismiss this dialog.
        dialog = builder.create();
        final Window window = dialog.getWindow();
        // Anchors the dialog at the bottom of the screen and clears FLAG_DIM_BEHIND so the screen
        // behind it is not dimmed.
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        // Back or a touch outside closes the dialog with nothing saved beyond the passcode, which
        // leaves signup incomplete.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                try {
                    // 500 ms after the dialog shows, the answer field takes focus and the soft
                    // keyboard is requested for it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            answerField.callOnClick();
                            answerField.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(answerField, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 500);
                } catch (Exception e) {
                }
            }
        });
        dialog.show();
    }

    /**
     * Builds the passcode entry dialog. Its save button hands validation to savePasscode, and
     * cancel only dismisses without storing anything.
     */
    private void showPasscodeSetupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogThemeColored);
        builder.setTitle("Passcode setup");
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_passcode, null);
        // Kept in fields rather than locals because savePasscode reads them outside this method.
        newPasscode = dialogView.findViewById(R.id.edt_new_passcode);
        confirmPasscode = dialogView.findViewById(R.id.edt_confirm_passcode);
        TextView changeButton = dialogView.findViewById(R.id.pass_save);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePasscode();
            }
        });
        TextView cancelChangeButton = dialogView.findViewById(R.id.pass_cancel);
        cancelChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        builder.setView(dialogView);
        dialog = builder.create();
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                try {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            newPasscode.callOnClick();
                            newPasscode.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(newPasscode, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 500);
                } catch (Exception e) {
                }
            }
        });
        dialog.show();
    }

    /**
     * Explains that storage access is needed and offers a button into this app's system settings
     * page; cancel closes the dialog without further action.
     */
    private void showStoragePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permission");
        builder.setMessage("Without storage permission can't read or write data on storage. please turn on it from settings.");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        builder.setNegativeButton("cancel", null);
        builder.show();
    }

    /**
     * Must run after bindViews, because lockView is null until then.
     */
    private void setupLockListener() {
        lockView.setOnLongClickListener(this);
    }

    private void setupExtras() {
    }

    /**
     * Fills the AdController's view fields and lockView from the layout, so compass must already
     * exist when this runs.
     */
    private void bindViews() {
        compass.compassImage = findViewById(R.id.imBanner);
        compass.degreeText = findViewById(R.id.lblAppName);
        lockView = findViewById(R.id.cardButton);

    }

    /**
     * Checks run in this order: the new passcode is not blank, the confirmation is not blank, both
     * are at least 4 characters after trimming, and the two are equal ignoring case. The first
     * failure shows its toast and leaves the dialog open. For example, "123" and "123" fail the
     * length step, while "1234" and "1235" fail the match step.
     */
    private void savePasscode() {
        if (!newPasscode.getText().toString().trim().isEmpty()) {
            if (!confirmPasscode.getText().toString().trim().isEmpty()) {
                if (newPasscode.getText().toString().trim().length() > 3 && confirmPasscode.getText().toString().trim().length() > 3) {
                    if (newPasscode.getText().toString().trim().equalsIgnoreCase(confirmPasscode.getText().toString().trim())) {
                        // The passcode dialog is dismissed before showSecurityQuestionDialog
                        // replaces the shared dialog field, which would otherwise lose its only
                        // reference to it.
                        dialog.dismiss();
                        settings.putString(passcodeKey, newPasscode.getText().toString().trim());
                        showShortToast(CompassActivity.this, "Passcode saved");
                        showSecurityQuestionDialog();
                    } else {
                        showShortToast(CompassActivity.this, "Passcodes not match");
                    }
                } else {
                    showShortToast(CompassActivity.this, "Enter minimum 4 digit");
                }
            } else {
                showShortToast(CompassActivity.this, "Enter confirm passcode");
            }
        } else {
            showShortToast(CompassActivity.this, "Enter new passcode");
        }
    }

    //Open Application Settings
    private void openAppSettings() {
        // Opens the system details page for this package, where storage permission can be granted
        // by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 1112);
    }

    @Override
    public void onBackPressed() {
        AdsManager.videoAdLoaded = false;
        AdsManager.videoInitDone = false;
        AdsManager.interstitialLoaded = false;
        AdsManager.adShown = false;
        // finishAndRemoveTask is used from API 22 upward; older releases fall back to
        // finishAffinity.
        if (android.os.Build.VERSION.SDK_INT > 21) {
            finishAndRemoveTask();
        } else {
            finishAffinity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);
        // Runs full screen and keeps the display on while this activity is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        settings = PreferenceStore.getInstance(this);
        compass = new AdController(this);
        bindViews();
        setupExtras();
        // Must follow bindViews, because the listener is attached to lockView.
        setupLockListener();
        if (!settings.getBoolean(signupDoneKey, false)) {
            // Before signup, show the info dialog instead of loading ads
            try {
                // The info dialog is posted 500 ms after creation and closes from its done button.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(CompassActivity.this, R.style.DialogThemeColored);
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.dialog_info, null);
                        builder.setView(dialogView);
                        final AlertDialog alert = builder.create();
                        TextView doneButton = dialogView.findViewById(R.id.text_done);
                        doneButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });
                        alert.show();
                    }
                }, 500);

            } catch (Exception ignored) {
            }
        } else {
            // Appnext and AdsManager are set up only once signup is done, and AdsManager is given
            // this activity before the interstitial load starts.
            Appnext.init(this);
            AdsManager.setActivity(this);
            AdsManager.loadInterstitialAd();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.cardButton:
                StoragePermissionHelper storageHelper = new StoragePermissionHelper(this);
                // When ensureStoragePermission returns false, nothing more happens here.
                // onRequestPermissionsResult repeats the same signup-or-login branch for request
                // code 123 once access is granted.
                if (storageHelper.ensureStoragePermission()) {
                    // Before signup, a long press starts passcode setup; after signup, it opens
                    // the login keypad.
                    if (!settings.getBoolean(signupDoneKey, false)) {
                        showPasscodeSetupDialog();
                    } else {
                        Intent intent = new Intent(this, CompassLoginActivity.class);
                        startActivity(intent);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listening stops as soon as the activity leaves the foreground.
        compass.stopListening();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 123) {
            // The current permission state is checked directly rather than reading grantResults.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (!settings.getBoolean(signupDoneKey, false)) {
                    showPasscodeSetupDialog();
                } else {
                    Intent intent = new Intent(this, CompassLoginActivity.class);
                    startActivity(intent);
                }
            }
            else {
                // shouldShowRequestPermissionRationale returns false once the user has chosen not
                // to be asked again, and only then is the settings dialog shown. A denial where it
                // returns true shows nothing.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showStoragePermissionDialog();
                }
            }
        }
        // super is called for every request code, after this activity's own handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startListening is called from both onStart and onResume, so coming back from the stopped
        // state calls it twice in a row. stopListening is paired the same way in onPause and
        // onStop.
        compass.startListening();
    }

    @Override
    protected void onStart() {
        super.onStart();
        compass.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        compass.stopListening();
    }


}
