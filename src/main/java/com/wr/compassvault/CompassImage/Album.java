package com.wr.compassvault.CompassImage;

import android.net.Uri;

/**
 * One MediaStore bucket shown in an album list: its name, the content uri of its first item
 * (thumbnail), the bucket id and the number of items as text.
 */
public class Album {

    private String name;
    private Uri thumbnail;
    private String id;
    private String count;

    public Album(String name, Uri thumbnail, String id, String count) {
        this.name = name;
        this.thumbnail = thumbnail;
        this.id = id;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public Uri getThumbnail() {
        return thumbnail;
    }

    public String getId() {
        return id;
    }

    public String getCount() {
        return count;
    }
}
