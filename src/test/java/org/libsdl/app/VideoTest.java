/*
 * Drives video playback from an engine request to the VideoActivity it starts, on Robolectric's
 * shadow media player, which is told the test video lasts 10 000 ms. Each test starts through
 * play(). It checks that the surface takes the requested width and hands the surface holder to the
 * activity so playback can begin. The tests then advance the main looper's clock to reach
 * completion, an early stop or a skip, and read the answers sent back to the engine.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.libsdl.app.Video.VideoActivity;
import org.libsdl.app.Video.VideoManager;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import shared_enums.VideoManagerEnums;

public class VideoTest extends AppStart {

    private static final String VIDEO = "/videos/intro.mp4";

    @Before
    public void setUp() {
        // MediaInfo(10000, 0) gives a 10 s duration and no preparation delay, so the fake player
        // is ready as soon as it is prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Sends the play request, opens the VideoActivity it starts and lets its surface appear. */
    private VideoActivity play(String extraKeys) {
        AppStart.send("VideoManager", VideoManagerEnums.REQUEST_PLAY_VIDEO, "{\"video\": \"" + VIDEO
                + "\", \"bounds\": {\"width\": 300, \"height\": 200}, \"isMute\": false" + extraKeys + "}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        ViewGroup layout = (ViewGroup) video.findViewById(android.R.id.content);
        // The content view holds a frame whose first child is the video surface; skipButton looks
        // in the same frame for a second child.
        SurfaceView surface = (SurfaceView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        assertEquals(300, surface.getLayoutParams().width);
        // Robolectric creates no real surface, so the callback is called by hand with the shadow's
        // fake holder.
        video.surfaceCreated(shadowOf(surface).getFakeSurfaceHolder());
        AppStart.idle();
        return video;
    }

    private Button skipButton(VideoActivity video) {
        ViewGroup frame = (ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        return frame.getChildCount() > 1 ? (Button) frame.getChildAt(1) : null;
    }

    @Test
    public void playRequestOpensVideoActivityAndPlaysUntilCompletion() {
        VideoActivity video = play(", \"isSkippable\": false");
        assertTrue(VideoManager.mediaPlayer.isPlaying());
        assertEquals(video, VideoActivity.getActivity());
        assertNull(skipButton(video));

        // 11 s of looper time passes the 10 s duration, so completion fires and finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(video.isFinishing());
    }

    @Test
    public void stopAfterClosesTheVideoAndSendsTheTime() throws Exception {
        VideoActivity video = play(", \"isSkippable\": false, \"stopAfter\": 2.5");
        // At 2.4 s of looper time, still under the 2.5 s stopAfter, the activity must stay open,
        // even after real time has passed as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        Thread.sleep(300);
        AppStart.idle();
        assertFalse(video.isFinishing());

        // Another 300 ms takes the position to 2.7 s, past stopAfter. The close may come from
        // another thread, so the test polls for up to 50 × 100 ms = 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (int i = 0; i < 50 && !video.isFinishing(); i++) {
            Thread.sleep(100);
            AppStart.idle();
        }
        assertTrue(video.isFinishing());
        List<String> times = AppStart.received("VideoManager", VideoManagerEnums.RESPONSE_VIDEO_TIME_UPDATE);
        // Exactly one time update comes back. It must lie between stopAfter and the 2.7 s the
        // clock reached, e.g. 2.5.
        assertEquals(1, times.size());
        float time = Float.parseFloat(times.get(0));
        assertTrue("stopped at " + time, time >= 2.5f && time <= 2.7f);
    }

    @Test
    public void skipSendsTheSkipAnswerAndCloses() {
        VideoActivity video = play(", \"isSkippable\": true");
        Button skip = skipButton(video);
        assertEquals("Skip", skip.getText().toString());
        skip.performClick();
        assertTrue(video.isFinishing());
        assertFalse(VideoManager.mediaPlayer.isPlaying());
        assertEquals(Collections.singletonList("1000"),
                AppStart.received("VideoManager", VideoManagerEnums.RESPONSE_VIDEO_SKIP_CLICKED));
    }

    @Test
    public void requestMissingARequiredKeyPlaysNothing() {
        // bounds lacks width and height, so the request is refused and no activity is started.
        AppStart.send("VideoManager", VideoManagerEnums.REQUEST_PLAY_VIDEO,
                "{\"video\": \"" + VIDEO + "\", \"bounds\": {}, \"isMute\": false}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
