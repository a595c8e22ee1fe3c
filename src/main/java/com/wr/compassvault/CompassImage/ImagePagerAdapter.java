package com.wr.compassvault.CompassImage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.wr.compassvault.CompassUtils.RotateTransformation;

import java.util.ArrayList;

/**
 * Pages of the full-screen viewer: one ImageView per item, drawn with the item's rotation. A tap
 * on a page shows or hides the viewer's bars.
 */
public class ImagePagerAdapter extends PagerAdapter {
    CompassFullScreenImageActivity activity;
    public ArrayList<HiddenImageItem> items;

    public ImagePagerAdapter(CompassFullScreenImageActivity activity) {
        this.activity = activity;
        items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        HiddenImageItem item = items.get(position);
        Glide.with(activity).load(item.getPath()).asBitmap()
                .transform(new RotateTransformation(activity, item.getRotation())).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleControls();
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Every page is rebuilt after notifyDataSetChanged, so a rotation or removal shows at once.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Copies the items, since the caller clears its own list afterwards.
     */
    public void setItems(ArrayList<HiddenImageItem> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }
}
