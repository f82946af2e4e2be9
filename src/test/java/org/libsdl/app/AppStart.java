package org.libsdl.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.libsdl.engine.ShadowSlateMathV2Activity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the Android host does: the store stand-in registered as the host's billing
 * service, then SlateMathV2Activity built from its launcher intent. Each test starts from there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppStart {

    public static StoreBillingService store;
    public static ActivityController<SlateMathV2Activity> controller;
    protected SlateMathV2Activity activity;

    @Before
    public void startApp() {
        activity = start(launcher());
    }

    @After
    public void stopApp() {
        stop();
    }

    public static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public static SlateMathV2Activity start(Intent intent) {
        ShadowSlateMathV2Activity.received.clear();
        SDLActivity.sNativeCalls.clear();
        Application app = RuntimeEnvironment.getApplication();
        store = new StoreBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        controller = Robolectric.buildActivity(SlateMathV2Activity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Removes the splash (a static view) so that the next start can show it again. */
    public static void stop() {
        controller.get().removeSplashImage();
        controller.pause().stop().destroy();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the app side: a message to a manager, handled on the UI thread. */
    public static void send(String manager, Enum<?> requestType, String payload) {
        SlateMathV2Activity.nativeHandleMessageFromApp(manager, requestType.ordinal(), payload);
        idle();
    }

    /** Payloads that the engine received from the caller with the response type, in order. */
    public static List<String> received(String caller, Enum<?> responseType) {
        List<String> payloads = new ArrayList<String>();
        for (String[] call : ShadowSlateMathV2Activity.received) {
            if (call[0].equals("nativeSendMessageToApp") && call[1].equals(caller)
                    && call[2].equals(String.valueOf(responseType.ordinal()))) {
                payloads.add(call[3]);
            }
        }
        return payloads;
    }
}
