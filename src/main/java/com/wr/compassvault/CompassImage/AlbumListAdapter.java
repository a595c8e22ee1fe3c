/*
 * Binds a list of Album entries to rows showing a thumbnail, the album name and an image count. A
 * tap on a row is forwarded to CompassImageAlbumsActivity.openAlbum with the album's id and name,
 * so the activity decides what opening an album does. The adapter keeps no state beyond the list
 * it is given.
 */
package com.wr.compassvault.CompassImage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.wr.compassvault.R;

import java.util.ArrayList;

/**
 * Lists image albums; tapping an album opens it in CompassImageAlbumsActivity.
 */

public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.AlbumListViewHolder> {

    /**
     * Serves as the Glide context and the layout inflater, and receives the openAlbum calls.
     */
    CompassImageAlbumsActivity activity;
    /**
     * Held by reference from the caller; the adapter only reads it.
     */
    ArrayList<Album> albums;

    public AlbumListAdapter(CompassImageAlbumsActivity activity, ArrayList<Album> albums){
        this.activity = activity;
        this.albums = albums;
    }

    @Override
    public void onBindViewHolder(AlbumListViewHolder holder, final int position) {

        DrawableRequestBuilder requestBuilder = Glide.with(activity).load(albums.get(position).getThumbnail());
        requestBuilder.centerCrop().placeholder(R.drawable.loading).into(holder.thumbnail);
        holder.nameText.setText(albums.get(position).getName());
        // The count is shown with a fixed suffix, e.g. 3 becomes "3 image(s)".
        holder.countText.setText(albums.get(position).getCount()+" image(s)");

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time picks the album, so a row opens the album
                // that was at that index when the row was bound.
                activity.openAlbum(albums.get(position).getId(),albums.get(position).getName());
            }
        });
    }

    @Override
    public AlbumListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = activity.getLayoutInflater().inflate(R.layout.layout_album_list_item,parent,false);
        return new AlbumListViewHolder(v);
    }

    public class AlbumListViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView nameText,countText;
        RelativeLayout container;

        public AlbumListViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            nameText = itemView.findViewById(R.id.albumName);
            countText = itemView.findViewById(R.id.imageCount);
            thumbnail = itemView.findViewById(R.id.albumThumbnail);
        }
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }
}
