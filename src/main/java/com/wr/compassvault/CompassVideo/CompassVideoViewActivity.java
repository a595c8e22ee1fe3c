/*
 * Plays one video full screen in a VideoView with the standard MediaController. It lists
 * AdsManager.currentFolderPath, sorts the entries newest first by last-modified time and plays the
 * entry at the "position" extra, which defaults to 0. For that index to point at the tapped video,
 * the folder must be set and its contents unchanged since the grid was built.
 */
package com.wr.compassvault.CompassVideo;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.wr.compassvault.CompassBaseActivity;
import com.wr.compassvault.CompassUtils.AdsManager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The app's own player. The "position" extra indexes the open folder (AdsManager.currentFolderPath)
 * in the grid's order, newest first, as CompassVideosHiddenActivity sorts it.
 */
public class CompassVideoViewActivity extends CompassBaseActivity {

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        File[] files = new File(AdsManager.currentFolderPath).listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File l, File r) {
                // Reversed arguments give descending order, so a file modified later sorts
                // earlier.
                return Long.compare(r.lastModified(), l.lastModified());
            }
        });
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(files[getIntent().getIntExtra("position", 0)].getAbsolutePath());
        videoView.start();
    }
}
