/*
 * Home screen of the vault. Six image buttons open the image, video, audio, note and status-saver
 * screens or the store listing. onCreate binds the views, gets the preference store, creates the
 * vault directories and starts a banner ad load. Each onResume then picks one pop-up from flags
 * kept in PreferenceStore: a storage hint for first-time users, a rate dialog once the like-us
 * counter reaches 4 unless never-ask-again is stored, and otherwise an ad governed by the static
 * flags in AdsManager.
 */
package com.wr.compassvault;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextError;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.wr.compassvault.CompassAudio.CompassAudioFoldersActivity;
import com.wr.compassvault.CompassImage.CompassImageFoldersActivity;
import com.wr.compassvault.CompassNote.CompassNoteListActivity;
import com.wr.compassvault.CompassStatusSaver.CompassStatusSaverActivity;
import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.PreferenceStore;
import com.wr.compassvault.CompassUtils.VaultDirectories;
import com.wr.compassvault.CompassVideo.CompassVideoFoldersActivity;

import java.io.File;

public class CompassVaultActivity extends CompassBaseActivity implements View.OnClickListener {

    Toolbar toolbar;
    ImageView imageButton, videoButton, audioButton, notesButton, statusButton, rateButton;

    //For Asking LikeUs
    AlertDialog dialog;

    //Helper Classes
    PreferenceStore prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vault);

        // bindViews must run before setClickListeners, which attaches to the views it finds. prefs
        // must be ready before onResume, which follows onCreate and reads it.
        bindViews();
        initHelpers();
        setClickListeners();

        //Load our banner ad
        loadBannerAd();
    }

    private void bindViews() {

        //Initialize toolbar
        toolbar = findViewById(R.id.toolbar);
        // Making the toolbar the action bar is what lets the menu from onCreateOptionsMenu appear
        // in it.
        setSupportActionBar(toolbar);

        imageButton = findViewById(R.id.btn_image);
        videoButton = findViewById(R.id.btn_video);
        audioButton = findViewById(R.id.btn_audio);
        notesButton = findViewById(R.id.btn_notes);
        statusButton = findViewById(R.id.btn_status);
        rateButton = findViewById(R.id.btn_rate);
    }

    /**
     * The VaultDirectories object is created and not kept.
     */
    private void initHelpers() {

        //Initialize pref helper
        prefs = PreferenceStore.getInstance(this);

        //Initialize some basic directories
        new VaultDirectories(this);
    }

    private void setClickListeners(){
        imageButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        notesButton.setOnClickListener(this);
        statusButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id; any id not listed does nothing.
        switch (v.getId()){
            case R.id.btn_image:
                startActivity(new Intent(this, CompassImageFoldersActivity.class));
                break;

            case R.id.btn_video:
                startActivity(new Intent(this, CompassVideoFoldersActivity.class));
                break;

            case R.id.btn_audio:
                startActivity(new Intent(this, CompassAudioFoldersActivity.class));
                break;

            case R.id.btn_notes:
                startActivity(new Intent(this, CompassNoteListActivity.class));
                break;

            case R.id.btn_status:
                startActivity(new Intent(this, CompassStatusSaverActivity.class));
                break;

            case R.id.btn_rate:
                openStoreListing();
                break;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings screen opens only while AdsManager.decoyMode is false. Otherwise the item
        // falls through to the default handling.
        if (id == R.id.action_settings && !AdsManager.decoyMode) {
            startActivity(new Intent(this, CompassSettingsActivity.class));
        }

        // The default handling runs for every item, including after the settings screen is
        // started.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a hint dialog naming whichever of the two hidden storage folders exist.
     */
    private void showStorageInfoDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_warning, null);

        b.setView(dialogView);

        final TextView txt = dialogView.findViewById(R.id.txt_message);

        //Checking both the folders locations
        File mizzRoot = new File(Environment.getExternalStorageDirectory().toString() + "/.CompassVaultMizz");
        File wrRoot = new File(Environment.getExternalStorageDirectory().toString() + "/.wr_compassvault");

        // If neither folder exists, none of the branches below runs and the dialog shows empty
        // text.
        String message = "";

        //Set text according to folder existence
        if(mizzRoot.exists() && wrRoot.exists()) {
            message = "1) Storage/.CompassVaultMizz/Android/.sv/.data/.files/... \n" +
                    "\n" +
                    "2) Storage/.wr_compassvault/.files/...\n" +
                    "\n" +
                    "\n" +
                    "Don\'t delete this folders otherwise hidden data will be loss.";
        }else if(mizzRoot.exists() && !wrRoot.exists()){
            message = "- Storage/.CompassVaultMizz/Android/.sv/.data/.files/...\n" +
                    "\n" +
                    "\n" +
                    "Don\'t delete this folders otherwise hidden data will be loss.";
        }else if(!mizzRoot.exists() && wrRoot.exists()){
            message = "- Storage/.wr_compassvault/.files/...\n" +
                    "\n" +
                    "\n" +
                    "Don\'t delete this folders otherwise hidden data will be loss.";
        }

        txt.setText(message);

        b.setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // onResume has already stored this flag before showing the dialog, so this write
                // repeats it.
                prefs.putBoolean(PreferenceStore.firstTimeHintKey, true);
            }
        });

        b.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Check if we should display like us dialog or not
        if(prefs.getBoolean(PreferenceStore.firstTimeHintKey, false)){
            //Not for first time user we need to check this
            int likeUsCtr = prefs.getInt(PreferenceStore.likeUsCounterKey, 0);
            // With firstTimeHintKey set, a counter of 4 or more leads to the rate dialog unless
            // never-ask-again is stored. For example, counter 4 with the flag unset resets the
            // counter to 0 and shows the dialog, with no ad on that resume.
            if(likeUsCtr >= 4){
                //Before popping up dialog we need to check whether he/she has already given 5 star or not
                boolean neverAskAgain = prefs.getBoolean(PreferenceStore.neverAskAgainKey, false);
                if(!neverAskAgain){
                    // The counter is reset before showing, so the dialog cannot reappear until the
                    // counter climbs back to 4.
                    prefs.putInt(PreferenceStore.likeUsCounterKey, 0);
                    showRateDialog();
                }else{
                    showInterstitialAd();
                }
            }else{
                showInterstitialAd();
            }
        }else{
            //We dont check for like us choice here, we show dialog for first time user with some hint
            prefs.putBoolean(PreferenceStore.firstTimeHintKey, true);
            // The flag was stored just before this call, so the hint appears only once, even if it
            // is dismissed without pressing the button.
            showStorageInfoDialog();
        }
    }

    private void showInterstitialAd() {

        // The interstitial is shown at most once, because adShown stays true afterwards. Later
        // calls fall through to the video branch.
        if (AdsManager.interstitialLoaded && !AdsManager.adShown) {
            AdsManager.interstitialAd.show(this);
            AdsManager.adShown = true;
        } else if (AdsManager.videoAdLoaded) {
            // The loaded flag is cleared before showing, so the same video is not shown again
            // until it is set once more.
            AdsManager.videoAdLoaded = false;
            AdsManager.videoInitDone = true;
            // Plays a video ad for the "default" placement with a listener that overrides nothing.
            Tapdaq.getInstance().showVideo(this, "default", new TMAdListener());
        }
    }

    private void showRateDialog(){
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_rate, null);

        // Both buttons read this checkbox, so checking it stores never-ask-again whichever button
        // is pressed.
        final CheckBox askAgainCheck = dialogView.findViewById(R.id.check_ask_again);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Like Us ?");
        builder.setMessage("Give 5 star on play store. Thank you");
        builder.setView(dialogView);
        builder.setPositiveButton("GIVE 5 STAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(askAgainCheck.isChecked()){
                    prefs.putBoolean(PreferenceStore.neverAskAgainKey, true);
                }
                openStoreListing();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(askAgainCheck.isChecked()){
                    prefs.putBoolean(PreferenceStore.neverAskAgainKey, true);
                }
            }
        });

        // The dialog is kept in the field after it is shown.
        dialog = builder.create();
        dialog.show();
    }

    private void loadBannerAd() {
        //Load banner ads here
        final BannerView bannerView = findViewById(R.id.appnext_view);
        //Initially hide it
        bannerView.setVisibility(View.GONE);
        //Now load this banner ads
        BannerAdRequest request = new BannerAdRequest();
        // The banner stays hidden until onAdLoaded makes it visible. On an error it stays hidden
        // and only the message is logged.
        bannerView.loadAd(request);
        bannerView.setBannerListener(new BannerListener(){
            @Override
            public void onAdLoaded(String placementID) {
                super.onAdLoaded(placementID);
                bannerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(AppnextError error) {
                super.onError(error);
                // Concatenating "" turns a null error message into the text "null".
                Log.i("asasas", error.getErrorMessage()+"");
            }
        });
    }

    //Our own method for opening app store listing
    private void openStoreListing(){
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of this app's back stack. NEW_DOCUMENT with
        // MULTIPLE_TASK opens it as a separate task.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the market scheme, the same listing is opened as a web
            // URL instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }
}
