// Stand-in for the app's native engine (SDL and the C++ app side), which is not part of this
// project: a Robolectric shadow implementing SlateMathV2Activity's native methods. It records and
// prints what the native side receives.
package org.libsdl.engine;

import org.libsdl.app.SlateMathV2Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(SlateMathV2Activity.class)
public class ShadowSlateMathV2Activity extends ShadowActivity {

    /** What the native side received, in order: the method's name, then its arguments. */
    public static final List<String[]> received = new CopyOnWriteArrayList<String[]>();

    private static void receive(String... call) {
        System.out.println("engine received: " + Arrays.toString(call));
        received.add(call);
    }

    @Implementation
    protected static int nativeSendMessageToApp(String caller, int msgId, String msgPayload) {
        receive("nativeSendMessageToApp", caller, String.valueOf(msgId), msgPayload);
        return 0;
    }

    @Implementation
    protected static void SetUserPaths(String docsPath, String cachePath) {
        receive("SetUserPaths", docsPath, cachePath);
    }

    @Implementation
    protected static void ReportLocalIp(String ip) {
        receive("ReportLocalIp", ip);
    }

    @Implementation
    protected static void SetRootedDevice(int isRooted) {
        receive("SetRootedDevice", String.valueOf(isRooted));
    }
}
