/*
 * Shows a grid of one album's images and lets the user select or deselect each one with a tap.
 * Selection is stored in each HiddenImageItem's visibility value: VISIBLE means selected and shows
 * the check overlay, GONE means not selected. Each tap updates the activity's selectedCount, its
 * title and its allSelected flag, so the adapter and CompassImageAlbumsActivity share that state
 * and must change together.
 */
package com.wr.compassvault.CompassImage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.wr.compassvault.R;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    CompassImageAlbumsActivity activity;
    ArrayList<HiddenImageItem> images;

    public AlbumAdapter(CompassImageAlbumsActivity activity, ArrayList<HiddenImageItem> images) {
        this.activity = activity;
        this.images = images;
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {

        // The check overlay follows the item's stored visibility, so the rebind after
        // notifyItemChanged redraws the tick.
        if (images.get(position).getVisibility() == View.VISIBLE)
            holder.check.setVisibility(View.VISIBLE);
        else holder.check.setVisibility(View.GONE);

        // Glide loads the image from its file path asynchronously and shows the loading drawable
        // until the cropped thumbnail is ready.
        DrawableRequestBuilder requestBuilder = Glide.with(activity).load(images.get(position).getPath());
        requestBuilder.placeholder(R.drawable.loading);
        requestBuilder.centerCrop().into(holder.thumbnail);

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Selecting raises the shared count, and allSelected becomes true only when the
                // count reaches the list size, e.g. on the 5th pick in a 5-image album.
                if (images.get(position).getVisibility() == View.GONE) {
                    images.get(position).setVisibility(View.VISIBLE);
                    activity.selectedCount++;
                    activity.updateTitle();
                    notifyItemChanged(position);
                    if (images.size() == activity.selectedCount)
                        activity.allSelected = true;
                } else {
                    // Any deselection clears allSelected, since at least one image is now
                    // unselected.
                    images.get(position).setVisibility(View.GONE);
                    notifyItemChanged(position);
                    activity.selectedCount--;
                    activity.updateTitle();
                    activity.allSelected = false;
                }
            }
        });
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = activity.getLayoutInflater().inflate(R.layout.layout_image_item, parent, false);
        return new AlbumViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail,check;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            check = itemView.findViewById(R.id.check);


        }
    }
}
