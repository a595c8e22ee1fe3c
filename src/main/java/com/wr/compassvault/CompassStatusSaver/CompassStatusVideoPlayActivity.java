package com.wr.compassvault.CompassStatusSaver;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.wr.compassvault.CompassBaseActivity;

/**
 * Plays the status video whose path comes in the "videofilename" extra.
 */
public class CompassStatusVideoPlayActivity extends CompassBaseActivity {

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoPath(getIntent().getStringExtra("videofilename"));
        videoView.start();
    }
}
