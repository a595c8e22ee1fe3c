/*
 * Shows the hidden images and videos of one folder as thumbnails and runs a multi-selection mode
 * shared with CompassImageHiddenActivity. A long press toggles an item, and selecting one turns
 * selection mode on. While the mode is on, taps toggle items instead of opening them, and
 * deselecting the last item turns the mode off. Each item's visibility stores whether it is
 * selected, while the activity holds the selected count, which the adapter updates along with the
 * title. Outside selection mode, a tap opens the full-screen viewer at that item.
 */
package com.wr.compassvault.CompassImage;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.wr.compassvault.R;

import java.io.File;
import java.util.ArrayList;

public class HiddenImageAdapter extends RecyclerView.Adapter<HiddenImageAdapter.HiddenImageViewHolder> {

    /**
     * Tracks selection mode together with the activity, which can set it through
     * enterSelectionMode and exitSelectionMode.
     */
    boolean selectionMode;
    public ArrayList<HiddenImageItem> items;
    CompassImageHiddenActivity activity;

    public HiddenImageAdapter(CompassImageHiddenActivity activity) {
        this.activity = activity;
        items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(HiddenImageViewHolder holder, final int position) {


        if (items.get(position).getVisibility() == View.VISIBLE)
            holder.check.setVisibility(View.VISIBLE);
        else holder.check.setVisibility(View.GONE);

        String path = items.get(position).getPath();

        DrawableRequestBuilder requestBuilder = Glide.with(activity).load(path);

        requestBuilder.centerCrop().placeholder(R.drawable.loading).into(holder.thumbnail);

        // Adds a video badge when the path ends with one of these suffixes in all-lowercase or
        // all-uppercase; a mixed-case ending such as .Mp4 gets no badge.
        if (path.endsWith("3gp") || path.endsWith("3GP") || path.endsWith("flv") || path.endsWith("FLV") || path.endsWith("mov") || path.endsWith("MOV") || path.endsWith("mpeg") || path.endsWith("MPEG") || path.endsWith("mp4") || path.endsWith("MP4") || path.endsWith("mkv") || path.endsWith("MKV") || path.endsWith("webm") || path.endsWith("WEBM") || path.endsWith("avi") || path.endsWith("AVI"))
            holder.videoBadge.setVisibility(View.VISIBLE);
        else holder.videoBadge.setVisibility(View.GONE);


        holder.thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (selectionMode) {

                    if (items.get(position).getVisibility() == View.GONE) {
                        items.get(position).setVisibility(View.VISIBLE);
                        activity.selectedCount++;
                        activity.updateTitle();

                    } else {
                        items.get(position).setVisibility(View.GONE);
                        activity.selectedCount--;
                        activity.updateTitle();
                        // Deselecting the last item ends selection mode in both the activity and
                        // the adapter.
                        if (activity.selectedCount == 0) {
                            activity.exitSelectionMode();
                            selectionMode = false;
                        }
                    }
                    // Rebinding the row redraws the check overlay from the updated visibility.
                    notifyItemChanged(position);

                } else {

                    File file = new File(items.get(position).getPath());
                    String parent = file.getParent();

                    // The viewer receives the parent directory and the index in this list, and its
                    // result comes back to the activity under request code 555.
                    Intent intent = new Intent(activity, CompassFullScreenImageActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("path", parent);
                    activity.startActivityForResult(intent, 555);
                }
            }
        });

        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long press toggles the item just as a tap does in selection mode, but
                // selecting also turns selection mode on and tells the activity to enter it.
                if (items.get(position).getVisibility() == View.GONE) {
                    items.get(position).setVisibility(View.VISIBLE);
                    activity.selectedCount++;
                    selectionMode = true;
                    activity.updateTitle();
                    activity.enterSelectionMode();

                } else {
                    items.get(position).setVisibility(View.GONE);
                    activity.selectedCount--;
                    activity.updateTitle();
                    if (activity.selectedCount == 0) {
                        activity.exitSelectionMode();
                        selectionMode = false;
                    }
                }
                notifyItemChanged(position);
                return true;
            }
        });
    }

    @Override
    public HiddenImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = activity.getLayoutInflater().inflate(R.layout.layout_hidden_image_item, parent, false);
        return new HiddenImageViewHolder(v);
    }

    /**
     * Every position is its own view type, so holders are not shared between positions.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * The item id is just the position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Refills the list with the new data, creating it first if it is null, and redraws everything;
     * selection flags come from the items passed in.
     */
    public void setItems(ArrayList<HiddenImageItem> data) {

        if (items == null)
            items = new ArrayList<>();
        else
            items.clear();

        items.addAll(data);
        notifyDataSetChanged();
    }

    public int getImageCount() {
        return items.size();
    }

    public void exitSelectionMode() {
        selectionMode = false;
    }

    public void enterSelectionMode() {
        selectionMode = true;
    }

    public class HiddenImageViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail, check, videoBadge;

        public HiddenImageViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.hiddenThumbnail);
            check = itemView.findViewById(R.id.hiddenCheck);
            videoBadge = itemView.findViewById(R.id.videoBadge);
        }
    }
}
