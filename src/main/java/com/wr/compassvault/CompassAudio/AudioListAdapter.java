/*
 * Shows audio items in a RecyclerView, each row giving the item's title, its album and a readable
 * size for the file at its path, and lets the user tap rows in and out of a selection. Each
 * AudioItem's visibility value holds its selected state, and onBindViewHolder copies it onto the
 * row's overlay. The running count lives in the owning activity's selectedCount. A tap flips the
 * item, adjusts that count, asks the activity to update or reset its title, then rebinds only that
 * row.
 */
package com.wr.compassvault.CompassAudio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wr.compassvault.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.AudioListHolder> {

    private CompassAudioListActivity activity;
    /**
     * Stored by reference, not copied, so the activity and this adapter work on one list.
     */
    private ArrayList<AudioItem> items;

    class AudioListHolder extends RecyclerView.ViewHolder {

        TextView albumText;
        TextView nameText;
        TextView sizeText;
        RelativeLayout overlay;
        RelativeLayout rowLayout;

        public AudioListHolder(View view) {
            super(view);
            this.albumText = (TextView) view.findViewById(R.id.size_text);
            this.nameText = (TextView) view.findViewById(R.id.name_text);
            this.sizeText = (TextView) view.findViewById(R.id.subtitle_text);
            this.overlay = (RelativeLayout) view.findViewById(R.id.button_more);
            this.rowLayout = (RelativeLayout) view.findViewById(R.id.button_remove);
        }
    }

    public AudioListAdapter(CompassAudioListActivity activity, ArrayList<AudioItem> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Picks the unit by byte count, with at most two decimals: below 1,048,576 (1024²) it uses KB,
     * below about 1.07e9 (1024³) MB, else GB. For 1,572,864 bytes the MB branch gives 1.5, shown
     * as "1.5 MB". A path with no file has length 0 and shows "0 KB".
     */
    private String formatFileSize(File file) {
        String str;
        float length = (float) file.length();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        if (length < 1048576.0f) {
            str = decimalFormat.format((double) (length / 1024.0f)) + " KB";
        } else if (length < 1.0737418E9f) {
            str = decimalFormat.format((double) ((length / 1024.0f) / 1024.0f)) + " MB";
        } else {
            str = decimalFormat.format((double) (((length / 1024.0f) / 1024.0f) / 1024.0f)) + " GB";
        }
        return str;
    }

    @Override
    public void onBindViewHolder(AudioListHolder holder, final int position) {
        // The click listener below tests state by re-reading the list at position, but writes to
        // this captured item.
        final AudioItem item = this.items.get(position);
        holder.nameText.setText(item.getTitle());
        holder.sizeText.setText(formatFileSize(new File(item.getPath())));
        holder.albumText.setText(item.getAlbum());
        // The overlay's visibility doubles as the item's selection state
        holder.overlay.setVisibility(this.items.get(position).getVisibility());
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((AudioListAdapter.this.items.get(position)).getVisibility() == View.GONE) {
                    item.setVisibility(View.VISIBLE);
                    // selectedCount is a field on the activity, so each toggle must move it by
                    // exactly one to keep the title in step with the marks.
                    AudioListAdapter.this.activity.selectedCount++;
                    AudioListAdapter.this.activity.updateTitle();
                } else {
                    item.setVisibility(View.GONE);
                    AudioListAdapter.this.activity.selectedCount--;
                    // The title is refreshed here only when some items stay selected; at zero
                    // resetTitle is called instead.
                    if (AudioListAdapter.this.activity.selectedCount == 0) {
                        AudioListAdapter.this.activity.resetTitle();
                    } else {
                        AudioListAdapter.this.activity.updateTitle();
                    }
                }
                // Rebinds only this row so its overlay takes on the new visibility value.
                AudioListAdapter.this.notifyItemChanged(position);
            }
        });
    }

    @Override
    public AudioListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's params apply.
        return new AudioListHolder(
                LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.list_item, parent, false)
        );
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
