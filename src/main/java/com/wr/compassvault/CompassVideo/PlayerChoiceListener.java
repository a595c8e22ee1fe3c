/*
 * Handles a pick in the player-choice dialog by optionally saving the choice, then opening the
 * chosen player for the video at the listener's position. The saved value is the one
 * VideoClickListener reads on later taps, so storing 0 or 1 skips the dialog from then on. The
 * check box is read only when a row is clicked, so the user may tick it at any time before
 * picking.
 */
package com.wr.compassvault.CompassVideo;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.PreferenceStore;

class PlayerChoiceListener implements DialogInterface.OnClickListener {

    final VideoClickListener clickListener;
    final CheckBox box;
    final PreferenceStore prefs;

    PlayerChoiceListener(VideoClickListener videoClickListener, CheckBox box, PreferenceStore preferenceStore) {
        clickListener = videoClickListener;
        this.box = box;
        this.prefs = preferenceStore;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the clicked item index: 0 is "Compass", the built-in player, and anything else is
        // the external player.
        if (which == 0) {
            // Persisted only when the box is ticked; otherwise the dialog appears again on the
            // next tap.
            if (this.box.isChecked()) {
                prefs.putInt(PreferenceStore.videoPlayerKey, 0);
            }

            // The built-in viewer gets only the list index, passed as the "position" extra.
            clickListener.adapter.activity.startActivity(new Intent(clickListener.adapter.activity, CompassVideoViewActivity.class).putExtra("position", clickListener.position));


        } else {
            if (this.box.isChecked()) {
                prefs.putInt(PreferenceStore.videoPlayerKey, 1);
            }
            Intent intentPlayer = null;

            try {
                intentPlayer = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(clickListener.adapter.videos.get(clickListener.position).getPath()));
                intentPlayer.setDataAndType(Uri.parse(clickListener.adapter.videos.get(clickListener.position).getPath()), "video/*");
                clickListener.adapter.activity.startActivity(intentPlayer);
            } catch (Exception e) {
                AdsManager.showShortToast(clickListener.adapter.activity, "No External player found");
                clickListener.adapter.activity.startActivity(new Intent(clickListener.adapter.activity, CompassVideoViewActivity.class).putExtra("position", clickListener.position));
            }
        }
    }
}
