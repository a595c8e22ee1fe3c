/*
 * Holds app-wide static state shared across screens and drives interstitial and video ad loading.
 * setActivity must run before any loading call, because both loaders pass the static activity to
 * the ad libraries. loadInterstitialAd asks AdMob for an interstitial and starts Tapdaq when that
 * fails. Once Tapdaq reports it is ready, one video load is requested, and its outcome is kept in
 * videoAdLoaded. getNotesDbPath picks the notes database from whichever hidden folder layout
 * exists on external storage.
 */
package com.wr.compassvault.CompassUtils;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;
import com.wr.compassvault.CompassActivity;
import com.wr.compassvault.CompassNote.NoteData;

import java.io.File;
import java.util.ArrayList;

public class AdsManager {
    /**
     * Set only by the listeners below. videoInitDone becomes true once Tapdaq has initialised and
     * a video load has started, and videoAdLoaded holds the result of the last video load.
     */
    public static boolean videoAdLoaded, videoInitDone;
    // Decoy mode: true after the fake passcode, false after the real one or a fingerprint
    public static boolean decoyMode;

    public static ArrayList<String> sharedUnlockedPaths;
    /**
     * Prefers the newer hidden layout. If ".CompassVaultMizz/Android/.sv/.data/.files" exists, the
     * database lives there, otherwise in ".wr_compassvault/.files", and an empty string is
     * returned when neither folder exists.
     */
    public static String getNotesDbPath()
    {
        File mizzDir = new File(Environment.getExternalStorageDirectory().toString() + "/.CompassVaultMizz/Android/.sv/.data/.files");
        File wrDir = new File(Environment.getExternalStorageDirectory().toString() + "/.wr_compassvault/.files");
        if(mizzDir.exists())
            return Environment.getExternalStorageDirectory().toString() + "/.CompassVaultMizz/Android/.sv/.data/.files/notes.db";
        else if(wrDir.exists())
            return Environment.getExternalStorageDirectory().toString() + "/.wr_compassvault/.files/notes.db";
        return "";
    }

    public static NoteData noteDb;
    public static boolean adShown = false;

    public static String currentFolderPath = "";
    public static CompassActivity activity;
    public static boolean interstitialLoaded;
    public static String interstitialAdUnitId = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    public static String unityPlacementId = "YOUR_UNITY_PLACEMENT_ID";
    public static InterstitialAd interstitialAd;

    // Falls back to Tapdaq when the AdMob interstitial fails to load
    public static void loadInterstitialAd()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, interstitialAdUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                // Keeps the loaded ad in a static field for later display, and interstitialLoaded
                // mirrors whether one is ready.
                interstitialAd = ad;
                interstitialLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                interstitialLoaded = false;
                // Each failed interstitial load triggers another Tapdaq initialise call.
                initTapdaq();
            }
        });
    }

    public static void initTapdaq()
    {
        TapdaqConfig config = Tapdaq.getInstance().config();
        Tapdaq.getInstance().initialize(activity, "YOUR_TAPDAQ_APP_ID", "YOUR_TAPDAQ_CLIENT_KEY", config, new TapdaqInitListener());
    }

    public static boolean videoInit = false;

    public static void setActivity(CompassActivity a)
    {
        activity = a;
    }

    public static void showLongToast(Context c, String s)
    {
        Toast t = Toast.makeText(c, s, Toast.LENGTH_LONG);
        t.show();
    }

    public static void showShortToast(Context c, String s)
    {
        Toast t = Toast.makeText(c, s, Toast.LENGTH_SHORT);
        t.show();
    }


    public static class TapdaqInitListener extends TMInitListener {
        @Override
        public void didFailToInitialise(TMAdError error) {
            super.didFailToInitialise(error);
        }

        @Override
        public void didInitialise()
        {
            super.didInitialise();
            // videoInitDone stays true once set, so a repeated initialise callback does not start
            // a second video load.
            if(!videoInitDone)
            {
                videoInitDone = true;

                Tapdaq.getInstance().loadVideo(activity, "default", new VideoAdListener());

            }
        }
    }

    public static class VideoAdListener extends TMAdListener
    {
        @Override
        public void didFailToLoad(TMAdError error) {
            videoAdLoaded = false;
            super.didFailToLoad(error);
        }

        @Override
        public void didLoad()
        {
            // Marks a video ad as ready for the "default" placement. Only a later failed load sets
            // it back to false.
            videoAdLoaded = true;
        }
    }

}
