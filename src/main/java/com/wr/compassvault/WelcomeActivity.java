/*
 * Serves as the entry screen: it gates entry to CompassActivity on storage access and runs a
 * user-consent check. onCreate shows a non-cancelable loading dialog only until the first consent
 * attempt completes, starts the asynchronous consent request, and moves straight on to
 * CompassActivity if storage access is already granted. On Android R and later, access means
 * all-files access, which is granted on a system settings screen and rechecked in onResume when
 * the user comes back. Earlier versions use the runtime WRITE_EXTERNAL_STORAGE permission, whose
 * result arrives in onRequestPermissionsResult. requestConsentInfo and dismissLoadingDialog share
 * the consentCheckedKey preference.
 */
package com.wr.compassvault;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.wr.compassvault.CompassUtils.PreferenceStore;
import com.wr.compassvault.CompassUtils.StoragePermissionHelper;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class WelcomeActivity extends CompassBaseActivity implements View.OnClickListener {

    ImageView nextButton;
    PreferenceStore preferences;
    AlertDialog.Builder loadingDialogBuilder;
    AlertDialog loadingDialog;
    /**
     * Set in requestConsentInfo and read inside the loadConsentForm callbacks to check the consent
     * status.
     */
    private ConsentInformation consentInfo;
    private ConsentForm consentForm;



    /**
     * Makes the same check as the next button but never prompts: if access is missing, the user
     * stays here until they tap next.
     */
    private void openCompassIfGranted(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if(Environment.isExternalStorageManager()){
                Intent intent = new Intent(this,CompassActivity.class);
                startActivity(intent);
                finish();
            }
        }else {
            if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED){
                Intent intent = new Intent(this,CompassActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Allow first tries the settings page for this package. If that intent throws, it falls back
     * to the general all-files access list. The result is picked up by onResume when the user
     * returns.
     */
    private void showAllFilesPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogSlideAnim);
        builder.setTitle("Necessary Permission");
        builder.setMessage("As per google system api upgrade, you need to authorize the permission to  ACCESS TO ALL FILES. Permission required for hiding and managing your hidden files, no other use of this permission.");
        builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Uri uri = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                    startActivity(intent);
                } catch (Exception ex) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivity(intent);
                }
            }
        });
        builder.setNegativeButton("cancel", null);
        builder.show();
    }
    /**
     * Used after a denial that cannot be asked again. It opens app settings and then
     * finishAndRemoveTask closes this task, so the user has to relaunch the app after granting.
     */
    private void showStoragePermissionSettingsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogSlideAnim);
        builder.setMessage("Without storage permission app can not work properly. Allow storage permission from your phone setting.");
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
     * The request goes through StoragePermissionHelper, and the answer comes back through
     * onRequestPermissionsResult.
     */
    private void showStoragePermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogSlideAnim);
        builder.setTitle("Storage Permission");
        builder.setMessage("Allow storage permission for manage hidden files");
        builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                StoragePermissionHelper permissionHelper = new StoragePermissionHelper(WelcomeActivity.this);
                permissionHelper.ensureStoragePermission();
            }
        });
        builder.setNegativeButton("cancel", null);
        builder.show();
    }

    private void bindViews() {
         nextButton = findViewById(R.id.ivWelcomeNext);
    }

    /**
     * Acts only while consentCheckedKey is false, then sets it. For example, on first launch the
     * key is false and the dialog is showing; the first consent callback sets the key and
     * dismisses the dialog. On later launches no dialog was created and this does nothing.
     */
    private void dismissLoadingDialog() {
        if(!preferences.getBoolean(PreferenceStore.consentCheckedKey,false)){
            preferences.putBoolean(PreferenceStore.consentCheckedKey, true);

            try {
                // The null check, isShowing and the catch keep a callback that arrives after the
                // dialog or activity is gone from throwing.
                if (loadingDialog != null && loadingDialog.isShowing() ) {
                    loadingDialog.dismiss();
                }
            } catch (Exception ignored) {}
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets settings outlive this task, which openAppSettings removes on the next
        // line.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finishAndRemoveTask();
    }

    private void setClickListeners() {
        nextButton.setOnClickListener(this);
    }

    private void requestConsentInfo(){
        // Same key test as dismissLoadingDialog, so the dialog is created only when something will
        // later dismiss it.
        if(!preferences.getBoolean(PreferenceStore.consentCheckedKey,false)){
            loadingDialogBuilder = new AlertDialog.Builder(this,R.style.TransDialog);
            View view =  getLayoutInflater().inflate(R.layout.loading_progress,null);
            loadingDialogBuilder.setView(view);
            loadingDialog = loadingDialogBuilder.create();
            // With cancelable off, Back cannot close the dialog; only dismissLoadingDialog removes
            // it.
            loadingDialog.setCancelable(false);

            loadingDialog.show();
        }
        // The consent info update runs on every launch, even when the dialog is skipped;
        // setTagForUnderAgeOfConsent(false) marks the user as not under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        consentInfo.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // If a form is available, loadConsentForm is responsible for the
                        // dismissal; every other outcome, including failure, dismisses here so the
                        // blocking dialog does not stay up.
                        if (consentInfo.isConsentFormAvailable()) {
                            loadConsentForm();
                        }else{
                            dismissLoadingDialog();
                        }

                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        dismissLoadingDialog();
                    }
                });
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if(viewId == R.id.ivWelcomeNext){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                if(Environment.isExternalStorageManager()){
                    Intent intent = new Intent(this,CompassActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    showAllFilesPermissionDialog();
                }
            }else {
                if(ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED){
                    Intent intent = new Intent(this,CompassActivity.class);
                    startActivity(intent);
                    finish();
                }else
                showStoragePermissionDialog();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Preferences must be set before requestConsentInfo, which reads consentCheckedKey right
        // away.
        preferences = PreferenceStore.getInstance(this);

        requestConsentInfo();

        bindViews();
        // The consent request is asynchronous, so this activity may already be finishing when its
        // callbacks arrive.
        openCompassIfGranted();
        setClickListeners();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only request code 123 is handled. If the permission was granted, the app proceeds. If it
        // was denied and no rationale should be shown, the settings dialog is offered. If a
        // rationale should be shown, nothing happens and the user can tap next to ask again.
        if (requestCode == 123) {
            if  (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                Intent intent = new Intent(this,CompassActivity.class);
                startActivity(intent);
                finish();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStoragePermissionSettingsDialog();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only R and later need this check, because all-files access is granted outside the app;
        // earlier versions report through onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if(Environment.isExternalStorageManager()){
                Intent intent = new Intent(this,CompassActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Stores the loaded form and shows it only when the status is REQUIRED. Load failure, a status
     * other than REQUIRED, and dismissal of the form with any status all end in
     * dismissLoadingDialog.
     */
    public void loadConsentForm() {
        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        WelcomeActivity.this.consentForm = consentForm;

                        if(consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show(
                                    WelcomeActivity.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(@Nullable FormError formError) {
                                            if(consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                                dismissLoadingDialog();

                                            }else{
                                                dismissLoadingDialog();
                                            }
                                        }
                                    });
                        }else{
                            dismissLoadingDialog();
                        }

                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        dismissLoadingDialog();

                    }
                }
        );
    }

}
