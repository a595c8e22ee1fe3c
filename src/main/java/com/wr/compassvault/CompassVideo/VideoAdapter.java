/*
 * Shows each hidden video as a thumbnail cell and keeps per-item selection on the VideoItem2
 * objects it holds. A long press toggles an item's selection and turns selection mode on. A plain
 * tap goes to VideoClickListener, which toggles selection while the mode is on and otherwise plays
 * the video. Both paths keep the activity's selectedCount and title in step, leave selection mode
 * when the count falls to zero, and rebind the single cell so its check mark follows the item's
 * state.
 */
package com.wr.compassvault.CompassVideo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.wr.compassvault.R;

import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    /**
     * True while taps select rather than play; VideoClickListener reads it and also clears it.
     */
    boolean selectionMode;
    CompassVideosHiddenActivity activity;
    ArrayList<VideoItem2> videos;

    public VideoAdapter(CompassVideosHiddenActivity activity) {
        this.activity = activity;
        videos = new ArrayList<>();

    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = activity.getLayoutInflater().inflate(R.layout.compvideitem, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {

        // The check mark follows the item's stored state, not the holder, so a recycled cell shows
        // the right mark for whichever item it now holds.
        if (videos.get(position).getState() == View.VISIBLE) {
            holder.checkmark.setVisibility(View.VISIBLE);
        } else {
            holder.checkmark.setVisibility(View.GONE);
        }
        // Glide loads the thumbnail from the file path, crops it to fill the cell and shows the
        // placeholder until loading finishes.
        DrawableRequestBuilder requestBuilder = Glide.with(this.activity).load(this.videos.get(position).getPath());
        requestBuilder.centerCrop();
        requestBuilder.placeholder(R.drawable.error_logo);
        requestBuilder.into(holder.thumbnail);

        // A new listener is made on every bind with the position at that moment; it stays correct
        // only because list changes rebind the cells.
        holder.thumbnail.setOnClickListener(new VideoClickListener(this, position));

        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // GONE means unselected, so this selects the item and raises the shared count,
                // e.g. from 2 to 3, before refreshing the title.
                if (videos.get(position).getState() == View.GONE) {
                    videos.get(position).setState(View.VISIBLE);
                    activity.selectedCount++;
                    selectionMode = true;
                    activity.updateSelectionTitle();
                    activity.enterSelectionMode();
                } else {
                    videos.get(position).setState(View.GONE);
                    activity.selectedCount--;
                    activity.updateSelectionTitle();
                    if (activity.selectedCount == 0) {
                        activity.exitSelectionMode();
                        selectionMode = false;
                    }
                }

                // Rebinds just this cell so its check mark matches the new state.
                notifyItemChanged(position);

                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }
        });

    }

    public void exitSelectionMode() {
        selectionMode = false;
    }

    public void enterSelectionMode() {
        selectionMode = true;
    }


    public void setVideos(ArrayList<VideoItem2> videos) {
        if (this.videos == null) {
            this.videos = new ArrayList<>();
        } else {
            this.videos.clear();
        }

        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // are not seen until setVideos is called again.
        this.videos.addAll(videos);

        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView checkmark;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.videoITemIMageView);
            checkmark = itemView.findViewById(R.id.checkMarkImage);
        }
    }
}
