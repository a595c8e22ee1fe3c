/*
 * Shows video thumbnails and toggles selection on a tap. It keeps the owning
 * CompassVideoAlbumsActivity's selectedCount and allSelected in step and then asks it to refresh
 * the title. Selection is stored in each VideoItem2's state, not in the views, so it survives
 * rebinding and scrolling.
 */
package com.wr.compassvault.CompassVideo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.wr.compassvault.R;

import java.util.ArrayList;

/**
 * Grid of the videos in one album. It keeps the activity's list, whose status VISIBLE marks a
 * selected video and GONE an unselected one; a tap toggles it.
 */
public class VideoSelectAdapter extends RecyclerView.Adapter<VideoSelectAdapter.VideoSelectViewHolder> {

    CompassVideoAlbumsActivity activity;
    ArrayList<VideoItem2> videos;

    public VideoSelectAdapter(CompassVideoAlbumsActivity activity, ArrayList<VideoItem2> videos) {
        this.activity = activity;
        this.videos = videos;
    }

    @Override
    public VideoSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoSelectViewHolder(activity.getLayoutInflater().inflate(R.layout.compvideitem, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoSelectViewHolder holder, final int position) {
        // Any state other than VISIBLE is drawn without a check mark.
        holder.check.setVisibility(videos.get(position).getState() == View.VISIBLE ? View.VISIBLE : View.GONE);
        Glide.with(activity).load(videos.get(position).getPath()).centerCrop().placeholder(R.drawable.error_logo).into(holder.thumbnail);
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only GONE counts as unselected; an item in any other state takes the else branch
                // and is deselected, which decrements the count.
                if (videos.get(position).getState() == View.GONE) {
                    videos.get(position).setState(View.VISIBLE);
                    activity.selectedCount++;
                    // allSelected turns true only when this tap makes the count equal the list
                    // size, for example selecting the 10th of 10 videos.
                    activity.allSelected = activity.selectedCount == videos.size();
                } else {
                    videos.get(position).setState(View.GONE);
                    activity.selectedCount--;
                    // Deselecting any one item clears allSelected.
                    activity.allSelected = false;
                }
                activity.updateTitle();
                // Rebinds just this cell, using the position captured when it was bound, so that
                // its check mark redraws.
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public class VideoSelectViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail, check;

        public VideoSelectViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.videoITemIMageView);
            check = itemView.findViewById(R.id.checkMarkImage);
        }
    }
}
