/*
 * Reacts to a tap on one thumbnail, bound to the adapter and to the position the cell had at bind
 * time. In selection mode the tap toggles that item's selection, the same way the adapter's long
 * press does. Otherwise it plays the video in the built-in viewer or in an external app, or asks
 * which through a dialog, depending on the stored player choice. The dialog's rows come from
 * PlayerChoiceAdapter and its answer goes to PlayerChoiceListener; both reach the activity and the
 * list through this object's adapter and position fields.
 */
package com.wr.compassvault.CompassVideo;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.PreferenceStore;

class VideoClickListener implements View.OnClickListener {

    final VideoAdapter adapter;
    final int position;

    VideoClickListener(VideoAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;

    }

    @Override
    public void onClick(View view) {
        if (adapter.selectionMode) {
            // Selecting raises the count and deselecting lowers it. Deselecting the last item,
            // e.g. count 1 to 0, ends selection mode in both the activity and the adapter.
            if (adapter.videos.get(position).getState() == View.GONE) {
                adapter.videos.get(position).setState(View.VISIBLE);

                adapter.activity.selectedCount++;
                adapter.activity.updateSelectionTitle();


            } else {
                adapter.videos.get(position).setState(View.GONE);

                adapter.activity.selectedCount--;
                adapter.activity.updateSelectionTitle();

                if (adapter.activity.selectedCount == 0) {
                    adapter.activity.exitSelectionMode();

                    adapter.selectionMode = false;
                }
            }

            adapter.notifyItemChanged(position);
        } else {
            // Stored player choice: 0 = built-in player, 1 = external player, anything else = ask
            PreferenceStore prf = PreferenceStore.getInstance(adapter.activity);
            // The default 2 covers the case where nothing is saved yet, so the first taps land in
            // the dialog.
            if (prf.getInt(PreferenceStore.videoPlayerKey, 2) == 0) {

                adapter.activity.startActivity(new Intent(adapter.activity, CompassVideoViewActivity.class).putExtra("position", position));

            } else if (prf.getInt(PreferenceStore.videoPlayerKey
                    , 2) == 1) {

                Intent intentPlayer = null;

                try {
                    intentPlayer = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(this.adapter.videos.get(position).getPath()));
                    intentPlayer.setDataAndType(Uri.parse(this.adapter.videos.get(position).getPath()), "video/*");
                    adapter.activity.startActivity(intentPlayer);
                } catch (Exception e) {
                    AdsManager.showShortToast(adapter.activity, "No External player found");
                    adapter.activity.startActivity(new Intent(adapter.activity, CompassVideoViewActivity.class).putExtra("position", position));
                }
            } else {
                PlayerChoiceAdapter choiceAdapter = new PlayerChoiceAdapter(this, this.adapter.activity, android.R.layout.simple_list_item_1,
                        android.R.id.text1, new String[]{"Compass", "Other Player"});
                AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);
                builder.setTitle("Play using");
                CheckBox box = new CheckBox(this.adapter.activity);
                box.setText("Remember my choice");
                // The check box is the dialog's custom view, shown alongside the list;
                // PlayerChoiceListener reads its state when a row is picked.
                builder.setView(box);


                // Picking a row dismisses the dialog and calls PlayerChoiceListener with the row
                // index: 0 for "Compass", 1 for "Other Player".
                builder.setAdapter(choiceAdapter, new PlayerChoiceListener(this, box, prf));
                builder.show();
            }

        }
    }

}
