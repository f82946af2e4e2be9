// Stand-in for SDL's Java glue (SDLActivity): the SDL engine and its native libraries are not
// part of this project. It builds the activity's layout around an SDLSurface, shows the splash
// screen, loads no native library, and records the calls the app makes into the engine.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class SDLActivity extends Activity {

    /** Calls that reached the native SDL side, in order, e.g. "nativePause". */
    public static final List<String> sNativeCalls = new ArrayList<String>();

    protected static SDLSurface mSurface;
    protected static RelativeLayout mLayout;

    protected String[] getLibraries() {
        return new String[]{"SDL2"};
    }

    protected void showSplashScreen() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("SDL", "Skipped loading of native libraries " + String.join(", ", getLibraries()));
        mSurface = new SDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
        showSplashScreen();
    }

    private static void record(String call) {
        Log.v("SDL", call);
        sNativeCalls.add(call);
    }

    public static void onNativeKeyDown(int keycode) {
        record("onNativeKeyDown " + keycode);
    }

    public static void nativeResume() {
        record("nativeResume");
    }

    public static void nativePause() {
        record("nativePause");
    }
}
