/*
 * Binds a list of Album objects to video_album_item rows: each row shows the album thumbnail
 * through Glide, its name and a video count, and a tap calls back into the owning
 * CompassVideoAlbumsActivity with that album's id and name. The adapter keeps the list reference
 * it was given, so the activity must notify the adapter after changing that list.
 */
package com.wr.compassvault.CompassVideo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.wr.compassvault.CompassImage.Album;
import com.wr.compassvault.R;

import java.util.ArrayList;

/**
 * Lists the MediaStore video albums; tapping one opens its videos in CompassVideoAlbumsActivity.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    CompassVideoAlbumsActivity activity;
    ArrayList<Album> albums;

    public AlbumAdapter(CompassVideoAlbumsActivity activity, ArrayList<Album> albums) {
        this.activity = activity;
        this.albums = albums;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumViewHolder(activity.getLayoutInflater().inflate(R.layout.video_album_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, final int position) {
        // Final so that the click listener below captures this bound album, not whatever sits at
        // the position later.
        final Album album = albums.get(position);
        // error_logo is shown until the thumbnail finishes loading.
        Glide.with(activity).load(album.getThumbnail()).centerCrop().placeholder(R.drawable.error_logo).into(holder.thumbnail);
        holder.nameText.setText(album.getName());
        // The count is appended as is, so 1 gives "1 video(s)" and 0 gives "0 video(s)".
        holder.countText.setText(album.getCount() + " video(s)");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showAlbum(album.getId(), album.getName());
            }
        });
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText, countText;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.albumThumbnail);
            nameText = itemView.findViewById(R.id.albumName);
            countText = itemView.findViewById(R.id.videoCount);
        }
    }
}
