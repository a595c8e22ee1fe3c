/*
 * Shows a numeric keypad that unlocks the vault with either the real or the fake passcode, plus
 * optional fingerprint unlock and recovery through the stored security question. onCreate binds
 * the views first. initSecurity then loads both passcodes, starts fingerprint listening when it is
 * enabled, and wires the forgot button only if a question was saved. The keypad listeners are
 * attached last. Every digit press appends to enteredPasscode and calls checkPasscode, which on a
 * match sets the shared AdsManager.decoyMode flag and hands off to unlockVault.
 */
package com.wr.compassvault;

import static com.wr.compassvault.CompassUtils.AdsManager.showShortToast;
import static com.wr.compassvault.CompassUtils.PreferenceStore.answerKey;
import static com.wr.compassvault.CompassUtils.PreferenceStore.fakePasscodeKey;
import static com.wr.compassvault.CompassUtils.PreferenceStore.fingerLockKey;
import static com.wr.compassvault.CompassUtils.PreferenceStore.likeUsCounterKey;
import static com.wr.compassvault.CompassUtils.PreferenceStore.neverAskAgainKey;
import static com.wr.compassvault.CompassUtils.PreferenceStore.passcodeKey;
import static com.wr.compassvault.CompassUtils.PreferenceStore.questionKey;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.PreferenceStore;
import com.wr.compassvault.fingerprint.FingerprintCallback;
import com.wr.compassvault.fingerprint.FingerprintHandler;

public class CompassLoginActivity extends CompassBaseActivity implements View.OnClickListener, FingerprintCallback {

    /**
     * realPasscode and fakePasscode are loaded in initSecurity and compared with enteredPasscode
     * after each digit. enteredPasscode grows only through digit keys and shrinks only through
     * backspace.
     */
    String realPasscode = "", enteredPasscode = "", fakePasscode = "";
    /**
     * Inputs of the change-passcode dialog, read by changePasscode.
     */
    EditText newPasscode, confirmPasscode;
    /**
     * Holds the recovery dialog or the change-passcode dialog, whichever was built last.
     */
    AlertDialog dialog;
    TextView passcodeDisplay, hintText;
    PreferenceStore settings;
    FrameLayout key1, key2, key3, key4, key5, key6, key7, key8, key9, key0, backspaceKey, forgotButton;
    /**
     * Created only when initSecurity finds API 23 or above and fingerLockKey set; onPause and
     * onResume test the same two conditions before using it.
     */
    FingerprintHandler fingerprintHandler;

    /**
     * Reached only after a correct recovery answer. Save runs changePasscode, and cancel dismisses
     * without changes.
     */
    private void showChangePasscodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogThemeColored);
        builder.setTitle("Change Passcode");
        LayoutInflater inflater = getLayoutInflater();
        View dialogue = inflater.inflate(R.layout.dialog_passcode, null);
        newPasscode = dialogue.findViewById(R.id.edt_new_passcode);
        confirmPasscode = dialogue.findViewById(R.id.edt_confirm_passcode);
        TextView changeButton = dialogue.findViewById(R.id.pass_save);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePasscode();
            }
        });
        TextView cancelChangeButton = dialogue.findViewById(R.id.pass_cancel);
        cancelChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        builder.setView(dialogue);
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
     * Shown after the change dialog has been dismissed, so to try another passcode the user must
     * reopen recovery.
     */
    private void showSamePasscodeError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Real and fake passcode are same, please enter diffrent passcode.");
        builder.setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Must run before initSecurity, which reads forgotButton.
     */
    private void bindKeypadViews() {
        key1 = findViewById(R.id.lay_1);
        key2 = findViewById(R.id.lay_2);
        key3 = findViewById(R.id.lay_3);
        key4 = findViewById(R.id.lay_4);
        key5 = findViewById(R.id.lay_5);
        key6 = findViewById(R.id.lay_6);
        key7 = findViewById(R.id.lay_7);
        key8 = findViewById(R.id.lay_8);
        key9 = findViewById(R.id.lay_9);
        key0 = findViewById(R.id.lay_0);
        forgotButton = findViewById(R.id.forgot_passcode);
        backspaceKey = findViewById(R.id.backspace);
        passcodeDisplay = findViewById(R.id.passcode);
        hintText = findViewById(R.id.lblHint);
    }

    /**
     * Applies the same four checks as first-run setup: non-blank new, non-blank confirm, at least
     * 4 characters each, and equal ignoring case. It then rejects a passcode that clashes with the
     * fake one.
     */
    private void changePasscode() {
        if (!newPasscode.getText().toString().trim().isEmpty()) {
            if (!confirmPasscode.getText().toString().trim().isEmpty()) {
                if (newPasscode.getText().toString().trim().length() > 3 && confirmPasscode.getText().toString().trim().length() > 3) {
                    if (newPasscode.getText().toString().trim().equalsIgnoreCase(confirmPasscode.getText().toString().trim())) {
                        String newPass = newPasscode.getText().toString().trim();
                        // A missing fake passcode reads as the string "null" here, while
                        // initSecurity defaults the same key to an empty string.
                        String fakePass = settings.getString(fakePasscodeKey, "null");
                        // The new passcode must not equal, start with or be a prefix of the fake passcode
                        String shortNew = "";
                        // checkPasscode tests after every digit, so the shorter of two codes where
                        // one begins the other always matches first, and the longer could never be
                        // entered. Example: with fake "123", new "12345" gives shortNew "123",
                        // which equals the fake, so it is rejected. New "1234" against fake
                        // "123456" is rejected by fakePass.startsWith.
                        if (newPass.length() > fakePass.length()) {
                            shortNew = newPass.substring(0, fakePass.length());
                        } else {
                            shortNew = newPass;
                        }
                        if (newPasscode.getText().toString().trim().equals(fakePass) || shortNew.equals(fakePass) || fakePass.startsWith(newPass)) {
                            dialog.dismiss();
                            showSamePasscodeError();
                        } else {
                            dialog.dismiss();
                            settings.putString(passcodeKey, newPasscode.getText().toString().trim());
                            showShortToast(CompassLoginActivity.this, "Passcode Changed");
                            // realPasscode is reloaded so the new code works on this keypad
                            // without restarting the activity.
                            realPasscode = settings.getString(passcodeKey, "");
                        }
                    } else {
                        showShortToast(CompassLoginActivity.this, "Passcodes not match");
                    }
                } else {
                    showShortToast(CompassLoginActivity.this, "Enter minimum 4 digit");
                }
            } else {
                showShortToast(CompassLoginActivity.this, "Enter confirm passcode");
            }
        } else {
            showShortToast(CompassLoginActivity.this, "Enter new passcode");
        }
    }

    /**
     * The real passcode is tested first, so it wins if both stored codes are equal. A stored empty
     * code never matches, because enteredPasscode is non-empty whenever this runs. A non-matching
     * entry stays as typed until backspace removes it.
     */
    private void checkPasscode() {
        if (enteredPasscode.equalsIgnoreCase(realPasscode)) {
            AdsManager.decoyMode = false;
            unlockVault();
        } else if (enteredPasscode.equalsIgnoreCase(fakePasscode)) {
            AdsManager.decoyMode = true;
            unlockVault();
        }
    }

    @Override
    public void onFingerprintStart() {
    }

    @Override
    public void onFingerprintSucceeded(FingerprintManager.CryptoObject cryptoObject) {
        // Fingerprint success always clears decoyMode, so it never takes the decoy path.
        AdsManager.decoyMode = false;
        unlockVault();
    }

    @Override
    public void onFingerprintError(int errorCode, String errorMessage) {
        // Only the not-recognised error gives feedback; every other code is ignored.
        switch (errorCode) {
            case FingerprintHandler.ERROR_NOT_RECOGNIZED:
                showShortToast(CompassLoginActivity.this, "FingerPrint can not recognize");
                break;
            default:
                break;
        }
    }

    @Override
    public void onFingerprintStop() {

    }

    @Override
    public void onFingerprintDisabled() {
        // Clearing fingerLockKey makes onPause and onResume skip the handler from then on.
        settings.putBoolean(fingerLockKey, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lay_0:
                enteredPasscode = enteredPasscode + "0";
                passcodeDisplay.setText(enteredPasscode);
                checkPasscode();
                break;
            case R.id.lay_1:
                enteredPasscode = enteredPasscode + "1";
                passcodeDisplay.setText(enteredPasscode);
                checkPasscode();
                break;
            case R.id.lay_2:
                enteredPasscode = enteredPasscode + "2";
                passcodeDisplay.setText(enteredPasscode);
                checkPasscode();
                break;
            case R.id.lay_3:
                enteredPasscode = enteredPasscode + "3";
                passcodeDisplay.setText(enteredPasscode);
                checkPasscode();
                break;
            case R.id.lay_4:
                enteredPasscode = enteredPasscode + "4";
                passcodeDisplay.setText(enteredPasscode);
                checkPasscode();
                break;
            case R.id.lay_5:
                enteredPasscode = enteredPasscode + "5";
                passcodeDisplay.setText(enteredPasscode);
                checkPasscode();
                break;
            case R.id.lay_6:
                enteredPasscode = enteredPasscode + "6";
                passcodeDisplay.setText(enteredPasscode);
                checkPasscode();
                break;
            case R.id.lay_7:
                enteredPasscode = enteredPasscode + "7";
                passcodeDisplay.setText(enteredPasscode);
                checkPasscode();
                break;
            case R.id.lay_8:
                enteredPasscode = enteredPasscode + "8";
                passcodeDisplay.setText(enteredPasscode);
                checkPasscode();
                break;
            case R.id.lay_9:
                enteredPasscode = enteredPasscode + "9";
                passcodeDisplay.setText(enteredPasscode);
                checkPasscode();
                break;
            case R.id.backspace:
                if (enteredPasscode.length() > 0) {
                    enteredPasscode = enteredPasscode.substring(0, enteredPasscode.length() - 1);
                    passcodeDisplay.setText(enteredPasscode);
                }
                break;
            case R.id.forgot_passcode:
                showRecoveryDialog();
                break;
        }
        // Runs after every click, the forgot button included, so the hint is visible only while
        // nothing has been typed.
        if (enteredPasscode.length() > 0) {
            hintText.setVisibility(View.INVISIBLE);
        } else {
            hintText.setVisibility(View.VISIBLE);
        }
    }

    private void unlockVault() {
        // likeUsCounterKey counts real unlocks only; decoy unlocks, and users with
        // neverAskAgainKey set, leave it unchanged.
        if (!settings.getBoolean(neverAskAgainKey, false) && !AdsManager.decoyMode) {
            int counter = settings.getInt(likeUsCounterKey, 0);
            settings.putInt(likeUsCounterKey, counter + 1);
        }
        Intent intent = new Intent(this, CompassVaultActivity.class);
        startActivity(intent);
        // finish removes the keypad from the back stack, so back from the vault does not land on
        // it.
        finish();
    }

    /**
     * Shows the stored question and checks the typed answer; the forgot button that opens it is
     * wired only when a question was saved.
     */
    private void showRecoveryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogThemeColored);
        builder.setTitle("Passcode Recovery");
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_recovery, null);
        final TextView lblQuestion = dialogLayout.findViewById(R.id.lblQuestion);
        final EditText editAnswer = dialogLayout.findViewById(R.id.edtRecoveryAnswer);
        TextView saveButton = dialogLayout.findViewById(R.id.btnRecover);
        TextView cancelButton = dialogLayout.findViewById(R.id.btnCancel);
        lblQuestion.setText(settings.getString(questionKey, ""));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String storedAns = settings.getString(answerKey, "");
                // The typed answer is trimmed and stripped of all whitespace, the same
                // normalisation used at setup, and then compared ignoring case. For example, "new
                // york" matches a stored "NewYork". The empty check uses the trimmed text before
                // whitespace is removed.
                String enterdAns = editAnswer.getText().toString().trim().replaceAll("\\s", "");
                if (editAnswer.getText().toString().trim().length() > 0) {
                    if (storedAns.equalsIgnoreCase(enterdAns)) {
                        // The recovery dialog is dismissed before showChangePasscodeDialog
                        // overwrites the shared dialog field.
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {

                        }
                        showChangePasscodeDialog();
                    } else {
                        showShortToast(CompassLoginActivity.this, "Wrong answer");
                    }
                } else {
                    showShortToast(CompassLoginActivity.this, "Enter answer");
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        builder.setView(dialogLayout);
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
                            editAnswer.callOnClick();
                            editAnswer.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editAnswer, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 500);
                } catch (Exception e) {
                }
            }
        });
        dialog.show();
    }

    private void initSecurity() {
        settings = PreferenceStore.getInstance(this);
        realPasscode = settings.getString(passcodeKey, "");
        fakePasscode = settings.getString(fakePasscodeKey, "");
        if (android.os.Build.VERSION.SDK_INT > 22) {
            if (settings.getBoolean(fingerLockKey, false)) {
                // This activity is passed both as context and as the FingerprintCallback, so
                // results arrive in the onFingerprint methods above.
                fingerprintHandler = FingerprintHandler.create(this, this);
                fingerprintHandler.start();
            }
        }
        // A missing question, or the literal "null" saved by the skip button during setup, hides
        // the forgot button. Otherwise this activity becomes its click listener, which
        // bindListeners does not do.
        if (settings.getString(questionKey, "null").equalsIgnoreCase("null")) {
            forgotButton.setVisibility(View.INVISIBLE);
        } else {
            forgotButton.setOnClickListener(this);
        }
    }

    /**
     * Wires the ten digit keys and backspace; forgotButton is left to initSecurity.
     */
    private void bindListeners() {
        key1.setOnClickListener(this);
        key2.setOnClickListener(this);
        key3.setOnClickListener(this);
        key4.setOnClickListener(this);
        key5.setOnClickListener(this);
        key6.setOnClickListener(this);
        key7.setOnClickListener(this);
        key8.setOnClickListener(this);
        key9.setOnClickListener(this);
        key0.setOnClickListener(this);
        backspaceKey.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        bindKeypadViews();
        initSecurity();
        bindListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fingerprint listening stops while the keypad is paused, under the same checks that
        // created the handler.
        if (android.os.Build.VERSION.SDK_INT > 22) {
            if (settings.getBoolean(fingerLockKey, false)) {
                fingerprintHandler.stop();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // At launch, start runs once in initSecurity and again here.
        if (android.os.Build.VERSION.SDK_INT > 22) {
            if (settings.getBoolean(fingerLockKey, false)) {
                fingerprintHandler.start();
            }
        }
    }
}
