/*
 * Serves as the vault's home screen: each tile opens the images, videos, audios, notes or status
 * screen, and the like tile opens the store page. onCreate binds the views, loads the preference
 * store, wires the tiles and starts a banner that stays hidden until an ad loads. Every onResume
 * then picks exactly one of three things: the first-run hint dialog, the rating prompt, or an
 * interstitial attempt. That choice rests on PreferenceStore keys and on the static AdsManager
 * flags, which other classes share.
 */
package com.wr.compassvault;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.wr.compassvault.CompassUtils.PreferenceStore;
import com.wr.compassvault.CompassUtils.AdsManager;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.wr.compassvault.CompassAudio.CompassAudioFoldersActivity;
import com.wr.compassvault.CompassImage.CompassImageFoldersActivity;
import com.wr.compassvault.CompassNote.CompassNoteListActivity;
import com.wr.compassvault.CompassStatusSaver.CompassStatusSaverActivity;
import com.wr.compassvault.CompassVideo.CompassVideoFoldersActivity;

import java.io.File;

public class VaultActivity extends CompassBaseActivity implements View.OnClickListener {

    Toolbar toolbar;
    ImageView imagesView, videosView, audiosView, notesView, statusView, likeView;
    /**
     * Assigned in onCreate, which always runs before onResume and before any dialog button, so
     * those readers never see it unset.
     */
    PreferenceStore preferences;
    AlertDialog alertDialog;
    /**
     * Set to true only when onResume opens the rating prompt; this class never resets it.
     */
    boolean likeDialogShown;


    private void initPreferences() {
        preferences = PreferenceStore.getInstance(this);
    }


    /**
     * Builds the rating prompt with a never-ask-again checkbox. Either button writes
     * neverAskAgainKey only when the box is ticked, and once it is true onResume goes to the
     * interstitial branch instead of this prompt.
     */
    private void showLikeDialog() {
        View view =  getLayoutInflater().inflate(R.layout.check_box,null);
        CheckBox checkBox = view.findViewById(R.id.cbNeverAskAgain);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Like Us ?");
        builder.setMessage("Give 5 star on play store. Thank you");
        builder.setView(view);
        builder.setPositiveButton("GIVE 5 STAR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(checkBox.isChecked()){
                    preferences.putBoolean(PreferenceStore.neverAskAgainKey, true);
                }
                // Opens the store whether or not the box was ticked; only the flag depends on the
                // checkbox.
                openStorePage();
            }
        });

        // Cancel only records the checkbox. onResume has already reset likeUsCounterKey to 0, so
        // if the box is unticked the prompt can return once the counter reaches 4 again.
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(checkBox.isChecked()){
                    preferences.putBoolean(PreferenceStore.neverAskAgainKey, true);
                }
            }
        });

        alertDialog = builder.create();
        alertDialog.show();

    }

    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        // The toolbar must become the action bar before onCreateOptionsMenu runs, or the vault
        // menu has nowhere to appear.
        setSupportActionBar(toolbar);

        imagesView = findViewById(R.id.ivVaultActivityImages);
        videosView = findViewById(R.id.ivVaultActivityVideos);
        audiosView = findViewById(R.id.ivVaultActivityAudios);
        notesView = findViewById(R.id.ivVaultActivityNotes);
        statusView = findViewById(R.id.ivVaultActivityStatus);
        likeView = findViewById(R.id.ivVaultActivityLike);
    }

    /**
     * Tries the preloaded interstitial first and the Unity placement second. The shared
     * AdsManager.adShown flag allows at most one ad from either network. For Unity the
     * flag is set only when the show starts, so a failed show leaves it false and a later resume
     * can try again. Exceptions from either SDK are caught here and do not escape onResume.
     */
    private void showInterstitialAd() {
        try{
            if(AdsManager.interstitialLoaded && !AdsManager.adShown){
                AdsManager.interstitialAd.show(this);
                AdsManager.adShown = true;
            }else if(AdsManager.videoAdLoaded && !AdsManager.adShown){
                UnityAds.show(this, AdsManager.unityPlacementId, new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {

                    }

                    @Override
                    public void onUnityAdsShowStart(String placementId) {
                        AdsManager.adShown = true;
                    }

                    @Override
                    public void onUnityAdsShowClick(String placementId) {

                    }

                    @Override
                    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {

                    }
                });

            }
        }catch (Exception e){}
    }

    /**
     * The activity itself is the one listener for all six tiles; onClick tells them apart by view
     * id.
     */
    private void setClickListeners() {
        imagesView.setOnClickListener(this);
        videosView.setOnClickListener(this);
        audiosView.setOnClickListener(this);
        notesView.setOnClickListener(this);
        statusView.setOnClickListener(this);
        likeView.setOnClickListener(this);
    }
    /**
     * Hides the banner with GONE so it takes no layout space while loading. Only onAdLoaded makes
     * it visible, so on onError it stays hidden.
     */
    private void loadBanner(){
        BannerView bannerView = findViewById(R.id.banner1);
        bannerView.setVisibility(View.GONE);
        bannerView.loadAd(new BannerAdRequest());

        bannerView.setBannerListener(new BannerListener() {
            @Override
            public void onAdLoaded(String placementID, AppnextAdCreativeType creativeType) {
                super.onAdLoaded(placementID, creativeType);
                bannerView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onError(AppnextError error) {
                super.onError(error);
            }
        });

    }
    /**
     * Tries the market: scheme first. If no activity handles it, the ActivityNotFoundException
     * branch opens the web store URL instead. NO_HISTORY keeps the store screen out of the back
     * stack, and NEW_DOCUMENT with MULTIPLE_TASK open it as its own task.
     */
    private void openStorePage() {
        //open on play store
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Explains where hidden files live and what to do about a forgotten passcode. The directory
     * shown depends on which root exists under external storage: .CompassVaultMizz is checked
     * first and wins if both exist, the .wr_compassvault path is used otherwise, and if neither
     * exists no path is inserted into the sentence.
     */
    private void showHintDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_hint,null);
        builder.setView(dialogView);
        TextView tvHint = dialogView.findViewById(R.id.tvHint);

        String sdPath = Environment.getExternalStorageDirectory().toString();
        File mizzRoot = new File(sdPath + "/.CompassVaultMizz");
        File wrRoot = new File(sdPath + "/.wr_compassvault");

        // Html.fromHtml turns the font tags into colour spans, and SPANNABLE keeps those spans on
        // the TextView.
        tvHint.setText(Html.fromHtml("<font color='#36B1FF'>(1)</font> Don't delete "+ (mizzRoot.exists() ? "<font color='#36B1FF'>Storage/.CompassVaultMizz/Android/.sv/.data/.files/...</font>"
                : wrRoot.exists() ? "<font color='#36B1FF'>Storage/.wr_compassvault/.files/...</font>" : "") + " Directory,<br> Your all hidden files will be stored here.<br><br><font color='#36B1FF'>(2)</font> If you forgot your passcode then just uninstall app and re-install from playstore, and set new passcode."), TextView.BufferType.SPANNABLE);

        builder.setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // onResume already sets this key before showing the dialog on first run, so this
                // write matters only when the hint is opened from the menu.
                preferences.putBoolean(PreferenceStore.firstTimeHintKey,true);

            }
        });
        builder.show();
    }


    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if(viewId == R.id.ivVaultActivityImages){
            Intent intent = new Intent(this, CompassImageFoldersActivity.class);
            startActivity(intent);
        }else if(viewId == R.id.ivVaultActivityVideos){
            Intent intent = new Intent(this, CompassVideoFoldersActivity.class);
            startActivity(intent);
        } else if(viewId == R.id.ivVaultActivityAudios){
            Intent intent = new Intent(this, CompassAudioFoldersActivity.class);
            startActivity(intent);
        }else if(viewId == R.id.ivVaultActivityNotes){
            Intent intent = new Intent(this, CompassNoteListActivity.class);
            startActivity(intent);
        }
        else if(viewId == R.id.ivVaultActivityStatus){
            Intent intent = new Intent(this, CompassStatusSaverActivity.class);
            startActivity(intent);
        }else if(viewId == R.id.ivVaultActivityLike){
            openStorePage();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the layout must exist before bindViews looks up views, and bindViews
        // must run before setClickListeners uses the fields.
        setContentView(R.layout.vault_activity);

        bindViews();
        initPreferences();
        setClickListeners();
        loadBanner();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vault_activity, menu);
        // The base class result is returned so the inflated menu is displayed.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menuVaultActivitySetting) {
            // Settings opens only while AdsManager.decoyMode is false. Otherwise the menu tap
            // does nothing here.
            if(!AdsManager.decoyMode) {
                Intent i = new Intent(this, CompassSettingsActivity.class);
                startActivity(i);
            }
        }else if (id == R.id.menuVaultActivityHint) {
            // Reopens the same hint shown on first run; its GOT IT button rewrites
            // firstTimeHintKey to true.
            showHintDialog();
        }

        // Falls through to the base class even for handled items.
        return super.onOptionsItemSelected(item);
    }

     @Override
    protected void onResume() {
        super.onResume();
        if(preferences.getBoolean(PreferenceStore.firstTimeHintKey,false)){
            if(preferences.getInt(PreferenceStore.likeUsCounterKey,0) >= 4){
                boolean hasLiked = preferences.getBoolean(PreferenceStore.neverAskAgainKey, false);
                if(!hasLiked){
                    preferences.putInt(PreferenceStore.likeUsCounterKey,0);
                    likeDialogShown = true;
                    showLikeDialog();
                }else{
                    showInterstitialAd();
                }
            }else{
                showInterstitialAd();
            }
        }else{
            preferences.putBoolean(PreferenceStore.firstTimeHintKey,true);
            showHintDialog();
        }
    }
}
