/*
 * Reports to native code whether the device looks rooted; it takes no requests from the app side.
 */
package org.libsdl.app;

import android.os.Build;

import java.io.File;

public class NativeInfoManager extends CommunicationResponder {

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su"
    };

    @Override
    public boolean handleMessageFromApp(int requestType, String message) {
        return true;
    }

    /** 1 when the device shows the usual signs of root: test-keys build tags or an su binary. */
    public static int getDeviceIsRooted() {
        // The tag check comes first, and when it matches no paths are probed.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return 1;
        }
        for (String path : SU_PATHS) {
            // The first path that exists ends the search with 1.
            if (new File(path).exists()) {
                return 1;
            }
        }
        return 0;
    }
}
