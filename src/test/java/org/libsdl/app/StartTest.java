/*
 * Checks what starting the app does. The engine must first receive SetUserPaths with the files
 * directory, then ReportLocalIp, then SetRootedDevice, and exactly one service must be bound. A
 * splash image sits above the surface until the engine reports LoadingStarted.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.libsdl.engine.ShadowSlateMathV2Activity;

public class StartTest extends AppStart {

    @Test
    public void startReachesTheEngineAndLoadingRemovesTheSplash() {
        assertEquals("SetUserPaths", ShadowSlateMathV2Activity.received.get(0)[0]);
        assertEquals(activity.getFilesDir().getAbsolutePath(), ShadowSlateMathV2Activity.received.get(0)[1]);
        assertEquals("ReportLocalIp", ShadowSlateMathV2Activity.received.get(1)[0]);
        assertEquals("SetRootedDevice", ShadowSlateMathV2Activity.received.get(2)[0]);
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());

        ImageView splash = (ImageView) activity.getLayout().getChildAt(1);
        assertEquals(R.drawable.splash_image, shadowOf(splash.getDrawable()).getCreatedFromResId());

        SlateMathV2Activity.nativeHandleMessageFromApp("SlateApplication", 0, "LoadingStarted");
        AppStart.idle();
        // A count of one means only the child at index 0 is left, so the splash at index 1 has
        // been removed.
        assertEquals(1, activity.getLayout().getChildCount());
    }
}
