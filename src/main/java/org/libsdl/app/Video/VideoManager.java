/*
 * Plays a video that the app requests with a JSON message. A new static MediaPlayer is created,
 * options are read from the JSON, and VideoActivity is launched with the path, size and skip flag
 * as extras. Once the player is prepared, a single-thread scheduler ticks every 200 ms. Each tick
 * is handed to a Handler, which stops playback at stopAfter, closes VideoActivity and reports the
 * position. The static player and polling future are shared with the static skip and stop methods.
 */
package org.libsdl.app.Video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.CommunicationResponder;
import org.libsdl.app.SlateMathV2Activity;

import shared_enums.VideoManagerEnums;

public class VideoManager extends CommunicationResponder {

    /**
     * A new instance replaces this on every play request. It is static so that skipVideo and
     * stopVideo can reach the current player.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Holds the polling task of the last prepared player. It stays null until some player reaches
     * onPrepared.
     */
    private static ScheduledFuture<?> mTimeUpdateScheduledFuture;
    private ScheduledExecutorService myScheduledExecutorService = Executors.newScheduledThreadPool(1);

    @Override
    public boolean handleMessageFromApp(int requestType, String message) {
        if (requestType == VideoManagerEnums.REQUEST_PLAY_VIDEO.ordinal()) {
            return playVideo(message);
        }
        return true;
    }

    public static void skipVideo() {
        // Tells the app about the skip with the fixed value "1000", then stops playback.
        SlateMathV2Activity.nativeSendMessageToApp("VideoManager", VideoManagerEnums.RESPONSE_VIDEO_SKIP_CLICKED.ordinal(), String.valueOf(1000));
        stopVideo();
    }

    public static void stopVideo() {
        try
        {
            // stop throws IllegalStateException when the player is in a state that cannot be
            // stopped. The exception is swallowed so that cancelling still runs.
            mediaPlayer.stop();
        }
        catch (IllegalStateException e) {
        }
        // The player may not have been prepared yet, so there may be no polling to cancel
        if (mTimeUpdateScheduledFuture != null) {
            mTimeUpdateScheduledFuture.cancel(true);
        }
    }

    private boolean playVideo(String message) {

        mediaPlayer = new MediaPlayer();

        try {
            JSONObject valueJSON = new JSONObject(message);

            // params to pass in the message - video : path to the video, stopAfter : float seconds when the video should stop, bounds : width and height.
            String video = valueJSON.getString("video");
            float stopAfter = (float) valueJSON.optDouble("stopAfter", -1); // default value is -1 (never stop)
            // video, bounds, isSkippable and isMute are required. If one is missing, a
            // JSONException skips the activity launch, and the method still returns true.
            JSONObject bounds = valueJSON.getJSONObject("bounds");
            int width = bounds.optInt("width", -1); // default value is -1
            int height = bounds.optInt("height", -1); // default value is -1
            boolean isSkippable = valueJSON.getBoolean("isSkippable");
            boolean isMute = valueJSON.getBoolean("isMute");

            setTimeUpdateListener(mediaPlayer, stopAfter);

            if (isMute) { mediaPlayer.setVolume(0, 0); }

            playVideo(video, width, height, isSkippable);

        } catch (JSONException e) {
        }

        return true;
    }

    private void playVideo(String video, int width, int height, boolean isSkippable) {

        Activity activity = SlateMathV2Activity.getActivity();
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("video", video);
        // A width or height of -1 means that key was absent from bounds.
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("isSkippable", isSkippable);
        activity.startActivity(intent);
    }

    private void setTimeUpdateListener(MediaPlayer mediaPlayer, float stopAfter) {
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mPlayer) {
                final Handler myHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // isPlaying and getCurrentPosition throw IllegalStateException on a player
                        // in an invalid state. Such a tick is ignored, and polling goes on.
                        try {
                            if (VideoManager.mediaPlayer.isPlaying()) {
                                // In seconds with their fraction, so 2700 ms gives 2.7 and
                                // stopAfter 2.5 triggers there.
                                float currentPosition = VideoManager.mediaPlayer.getCurrentPosition() / 1000f;
                                VideoActivity videoActivity = (VideoActivity) VideoActivity.getActivity();
                                // -1 means no limit, so such a video is polled but never stopped
                                // here.
                                if (stopAfter != -1 &&
                                        currentPosition >= stopAfter) {
                                    if (videoActivity != null) {
                                        videoActivity.finish();
                                        videoActivity.overridePendingTransition(0, 0); // no transition animation
                                        // The reported position can lie past stopAfter, because
                                        // checks run only every 200 ms.
                                        sendMessageToApp(VideoManagerEnums.RESPONSE_VIDEO_TIME_UPDATE.ordinal(), String.valueOf(currentPosition));
                                        VideoManager.mediaPlayer.stop();
                                    }
                                    // Polling ends even when VideoActivity is already gone. In
                                    // that case nothing is reported and the player is not stopped.
                                    mTimeUpdateScheduledFuture.cancel(true);
                                }
                            }
                        } catch (IllegalStateException e) {
                        }
                    }
                };

                mTimeUpdateScheduledFuture =
                        myScheduledExecutorService.scheduleWithFixedDelay(

                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The scheduler thread only posts a message. Position
                                        // checks and activity calls run in the Handler, on the
                                        // looper of the thread that ran onPrepared.
                                        myHandler.sendMessage(myHandler.obtainMessage());
                                    }
                                },

                                0,       // initialDelay
                                200,       // delay
                                TimeUnit.MILLISECONDS);
            }
        });
    }
}
