/*
 * Listens for the system close-dialogs broadcast for the whole life of each subclass, registering
 * in onCreate and unregistering in onDestroy. When the broadcast's reason extra is "homekey", the
 * four shared AdsManager flags are cleared and the task is finished.
 */
package com.wr.compassvault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wr.compassvault.CompassUtils.AdsManager;

// Base activity that closes the app when the home key is pressed
public class CompassBaseActivity extends AppCompatActivity {

    /**
     * Non-static inner class so it can call the enclosing activity's finish methods.
     */
    class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");
                // A null reason or any reason other than "homekey" is ignored.
                if (reason != null && reason.equals("homekey")) {
                    AdsManager.videoAdLoaded = false;
                    AdsManager.videoInitDone = false;
                    AdsManager.interstitialLoaded = false;
                    AdsManager.adShown = false;
                    if (android.os.Build.VERSION.SDK_INT > 21) {
                        finishAndRemoveTask();
                    } else {
                        finishAffinity();
                    }
                }

            }
        }
    }

    HomeKeyReceiver homeKeyReceiver;
    IntentFilter intentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeKeyReceiver = new HomeKeyReceiver();
        intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; the exception is swallowed
        // so onDestroy still reaches super.
        try {
            unregisterReceiver(homeKeyReceiver);
          } catch(Exception ignored) {}
        super.onDestroy();
    }
}
