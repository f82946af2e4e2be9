/*
 * Codes for video messages: a play request, then skip-click and playback-time responses.
 */
package shared_enums;

public enum VideoManagerEnums {
    REQUEST_PLAY_VIDEO,
    RESPONSE_VIDEO_SKIP_CLICKED,
    RESPONSE_VIDEO_TIME_UPDATE
}
