/*
 * Streams the video of the FileInfo passed as file_info from its camera URL into a VideoView and
 * starts playback at once.
 */
package com.jieli.stream.dv.xcam.ui.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.jieli.stream.dv.xcam.R;
import com.jieli.stream.dv.xcam.bean.FileInfo;
import com.jieli.stream.dv.xcam.util.HttpManager;

/**
 * Plays file_info's video from the camera.
 */
public class PlaybackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        FileInfo info = (FileInfo) getIntent().getSerializableExtra("file_info");
        // Without a file_info extra, the layout shows but nothing plays.
        if (info != null) {
            VideoView videoView = findViewById(R.id.playback_video);
            videoView.setVideoURI(Uri.parse(HttpManager.getDeviceUrl(info.getPath())));
            videoView.start();
        }
    }
}
