/*
 * Feeds a ViewPager with one full-screen page per StatusItem, built from the item's path and play
 * visibility. setItems copies a new list into items and tells the pager to rebuild.
 * instantiateItem then builds the page for a position, loads the media into it with Glide and adds
 * it to the container, and destroyItem removes it again. GIF paths get a plain ImageView and other
 * images a zoomable view rotated by the item's angle. Items marked playable get an inflated layout
 * whose tap opens the video player activity. The returned view is itself the page key, matched by
 * identity in isViewFromObject.
 */
package com.wr.compassvault.CompassStatusSaver;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import com.wr.compassvault.CompassUtils.RotateTransformation;
import com.wr.compassvault.R;
import com.wr.compassvault.views.ZoomImageView;

import java.util.ArrayList;

public class MediaPagerAdapter extends PagerAdapter {
    CompassStatusSaverFullScreenActivity activity;
    public ArrayList<StatusItem> items;

    public MediaPagerAdapter(CompassStatusSaverFullScreenActivity compassStatusSaverFullScreenActivity) {
        this.activity = compassStatusSaverFullScreenActivity;
        items = new ArrayList<>();
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object obj) {
        viewGroup.removeView((View) obj);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public int getItemPosition(Object obj) {
        // Returns the object's index in items, or POSITION_NONE when it is not found, which makes
        // the pager destroy and rebuild that page after notifyDataSetChanged.
        int indexOf = this.items.indexOf(obj);
        return indexOf == -1 ? POSITION_NONE : indexOf;
    }

    @Override
    public Object instantiateItem(final ViewGroup viewGroup, final int position) {
        String mediaitem = items.get(position).getPath();

        // Ignore a trailing ".lock" suffix when checking the file type
        if (mediaitem.length()>5) {
            // The path must be strictly longer than five characters, so a path that is just
            // ".lock" stays as is. For "a/clip.gif.lock" the last five characters are ".lock", so
            // the test below sees "a/clip.gif" and takes the GIF branch.
            String tempMediaItemName = mediaitem.substring((mediaitem.length() - (5)));
            if (tempMediaItemName.equalsIgnoreCase(".lock")) {
                String newPath = mediaitem.substring(0, mediaitem.length() - (5));
                mediaitem = newPath;
            }
        }

        // Only all-lower or all-upper "gif" endings match. The stripped name is used only for this
        // test, and Glide below still loads the item's full path, suffix included.
        if(mediaitem.endsWith("GIF") || mediaitem.endsWith("gif")) {
            ImageView imageView = new ImageView(activity);
            com.bumptech.glide.request.target.GlideDrawableImageViewTarget imageViewTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(imageView);
            Glide.with(activity).load(items.get(position).getPath()).into(imageViewTarget);
            viewGroup.addView(imageView, 0);
            return imageView;
        }
        else {
            ZoomImageView photoView = new ZoomImageView(activity);

            com.bumptech.glide.BitmapRequestBuilder<String, android.graphics.Bitmap> imageRequest = Glide.with(activity).load(items.get(position).getPath()).asBitmap();
            // The transformation rotates the decoded bitmap by getRotation() degrees before it
            // reaches the view.
            imageRequest.transform(new RotateTransformation(activity, items.get(position).getRotation()));
            imageRequest.into(photoView);

            View inflate = null;
            // Playable items show a preview frame in the inflated layout instead of photoView, and
            // photoView is added to the pager only in the else branch below.
            if (items.get(position).getPlayVisibility() == View.VISIBLE) {
                inflate = this.activity.getLayoutInflater().inflate(R.layout.status_full_screen_video_adapter, null);
                ImageView imageViewFullScreen = inflate.findViewById(R.id.imageViewFullScreen);

                com.bumptech.glide.BitmapRequestBuilder<String, android.graphics.Bitmap> videoImageRequest = Glide.with(activity).load(items.get(position).getPath()).asBitmap();
                videoImageRequest.transform(new RotateTransformation(activity, items.get(position).getRotation()));
                videoImageRequest.into(imageViewFullScreen);

                viewGroup.addView(inflate, 0);
                imageViewFullScreen.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // position is the final parameter captured when the page was built, so a
                        // tap opens that item's path, read from items at tap time.
                        activity.startActivity(new Intent(activity, CompassStatusVideoPlayActivity.class).putExtra("videofilename", items.get(position).getPath()));
                    }
                });
            } else {
                ((ViewPager) viewGroup).addView(photoView, 0);
            }
            // Must return the same view that was added above: inflate for playable items,
            // photoView otherwise.
            if (items.get(position).getPlayVisibility() == View.VISIBLE) {
                return inflate;
            }
            return photoView;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == ((View) obj);
    }

    public void setItems(ArrayList<StatusItem> arrayList) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items.clear();
        }
        // Copies the caller's elements, so later changes to the passed list do not reach the pager
        // until setItems is called again.
        this.items.addAll(arrayList);
        notifyDataSetChanged();
    }
}
