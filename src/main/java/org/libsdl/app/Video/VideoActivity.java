/*
 * Hosts one video. onCreate reads video, width, height and isSkippable from the launching intent,
 * builds a black frame with a centred surface and an optional Skip button, and hooks completion to
 * finish. Playback starts only in surfaceCreated, because the shared player needs the surface's
 * holder for display. Completion, a skip or a playback error each end the activity.
 */
package org.libsdl.app.Video;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Shows the video that VideoManager asked for at width x height (the whole screen for -1) and plays
 * it through VideoManager.mediaPlayer. It closes when the video completes or is skipped.
 */
public class VideoActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * The live instance for static callers; onDestroy clears it only if a newer instance has not
     * replaced it.
     */
    private static VideoActivity sActivity;
    private String mVideo;

    public static Activity getActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;

        mVideo = getIntent().getStringExtra("video");
        int width = getIntent().getIntExtra("width", -1);
        int height = getIntent().getIntExtra("height", -1);

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        // -1, which is also the default for a missing extra, becomes MATCH_PARENT; for example,
        // width 640 with no height gives a 640-pixel-wide surface filling the full height.
        layout.addView(surfaceView, new FrameLayout.LayoutParams(
                width == -1 ? FrameLayout.LayoutParams.MATCH_PARENT : width,
                height == -1 ? FrameLayout.LayoutParams.MATCH_PARENT : height, Gravity.CENTER));

        if (getIntent().getBooleanExtra("isSkippable", false)) {
            Button skipButton = new Button(this);
            skipButton.setText("Skip");
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // VideoManager is told of the skip before the activity closes.
                    VideoManager.skipVideo();
                    finish();
                }
            });
            layout.addView(skipButton, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        }
        setContentView(layout);

        VideoManager.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The calls run as setDataSource, setDisplay, prepare, then start: prepare is
            // synchronous, and start is only valid after it.
            VideoManager.mediaPlayer.setDataSource(mVideo);
            VideoManager.mediaPlayer.setDisplay(holder);
            VideoManager.mediaPlayer.prepare();
            VideoManager.mediaPlayer.start();
        } catch (IOException | IllegalStateException e) {
            Log.e("SlateLogAndroid", "Can't play video " + mVideo + ": " + e.getMessage());
            // Any failure closes the activity rather than leaving a black screen.
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sActivity == this) {
            sActivity = null;
        }
    }
}
