/*
 * Extends the SDL activity to host a native engine, keeping a table of responder objects keyed by
 * their simple class name that the constructor fills. Native code reaches Java through static
 * entry points that depend on the instance stored in mInstance. Messages are posted to the UI
 * thread and dispatched by manager name, and lifecycle callbacks such as activity results,
 * permissions and destroy go to specific responders looked up in that table. onResume registers
 * two broadcast receivers that onPause unregisters, so those calls must stay paired. It also shows
 * a splash image until native code reports that loading started, copies bundled assets to disk,
 * stores string preferences and runs a blocking text prompt.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

import org.libsdl.app.Tracking.TrackingManager;
import org.libsdl.app.Video.VideoManager;

public class SlateMathV2Activity extends SDLActivity {

    protected static boolean isDebugOnArmDevice = false;
    /**
     * One-element holder that the prompt dialog's buttons write, and also the monitor that the
     * thread inside nativeShowPromptMessage waits on.
     */
    protected final String promptResult[] = new String[1];
    /**
     * Keyed by getClass().getSimpleName() of each responder, so a second object of the same class
     * replaces the first; every lookup must use the same simple name.
     */
    private Map mManagers = new Hashtable();
    /**
     * Static, so it outlives one activity instance; showSplashScreen builds it only while null,
     * and removeSplashImage nulls it so a later splash builds a fresh view.
     */
    private static ImageView mImageView;
    /**
     * Set in the constructor; the static native entry points all dereference it, so they need an
     * activity to have been constructed first.
     */
    public static SlateMathV2Activity mInstance;
    /**
     * Kept in its own field, as well as in the table, so onResume and onPause can reach its
     * broadcast receiver directly.
     */
    private ToolboxRunnerManager mToolboxRunnerManager;

    /**
     * Responders are registered here, before onCreate, so onCreate and later callbacks can fetch
     * them by name; RegisterManager also hands each one this activity.
     */
    public SlateMathV2Activity() {
        super();
        mToolboxRunnerManager = new ToolboxRunnerManager();
        RegisterManager(mToolboxRunnerManager);
        RegisterManager(new NetworkManager());
        RegisterManager(new NativeInfoManager());
        RegisterManager(new NativeOverlayManager());
        RegisterManager(new TrackingManager());
        RegisterManager(new GoogleSignInManager());
        RegisterManager(new InAppPurchaseManager());
        RegisterManager(new FileManager());
        RegisterManager(new VideoManager());
        RegisterManager(new EpisodeManager());
        mInstance = this;
    }

    public void setSurfaceVisibility (int iValue) {
        mSurface.setVisibility(iValue);
    }

    public SDLSurface getSDLSurface () {
        return mSurface;
    }

    @Override
    protected String[] getLibraries() {
        // The SDL base class loads these names in array order, so the SDL2 add-ons come after SDL2
        // itself.
        return new String[]{
                "hidapi",
                "SDL2",
                "SDL2_mixer",
                "SDL2_ttf",
                 "gl2jni"
        };
    }

    @Override
    protected void showSplashScreen() {
        // The base class runs first, so mLayout may or may not exist yet when the image is
        // attached below.
        super.showSplashScreen();
        if (mImageView == null) {
            mImageView = new ImageView(this);
            mImageView.setImageResource(R.drawable.splash_image);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

            // The four parent-alignment rules together stretch the image to every edge of the
            // layout; CENTER_CROP then fills it without distortion.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            mImageView.setLayoutParams(params);
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Before the SDL layout exists, the image becomes the whole content view; afterwards it is
        // added on top of that layout.
        if (mLayout == null) {
            setContentView(mImageView);
        } else {
            mLayout.addView(mImageView);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first goes to the overlay responder's active web view, and only when that returns
        // false is the key forwarded to native code; the base handler still runs in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The literal must equal the responder's simple class name; instanceof also guards
            // against a missing entry.
            Object objOverlay = mManagers.get("NativeOverlayManager");
            if (objOverlay instanceof NativeOverlayManager) {
                NativeOverlayManager nativeOverlayManager = (NativeOverlayManager) objOverlay;
                if(nativeOverlayManager.sendBackToActiveWebView() == false) {
                    onNativeKeyDown(keyCode);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void removeSplashImage () {
        if (mImageView != null) {
            // Assumes mLayout exists; this runs when the native side reports LoadingStarted, after
            // the layout is built.
            mLayout.removeView(mImageView);
            mImageView = null;
        }
    }

    /**
     * Gives native code the app's internal files and cache directories; any exception is printed
     * and swallowed, leaving the native paths unset.
     */
    public void setUserFilePaths (Context context) {
        try {
            SetUserPaths (context.getFilesDir().getAbsolutePath(), context.getCacheDir().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Episode-start broadcasts reach the toolbox responder only while the activity is resumed.
        IntentFilter filter = new IntentFilter("com.brilefen.Matific.START_EPISODE");
        this.registerReceiver(mToolboxRunnerManager.getToolboxReceiver(), filter);

        // The cast does no null check, so a NetworkManager must be registered.
        NetworkManager networkManager = (NetworkManager) mManagers.get(NetworkManager.class.getSimpleName());
        this.registerReceiver(networkManager.getReachabilityMonitor(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkManager networkManager = (NetworkManager) mManagers.get(NetworkManager.class.getSimpleName());
        // unregisterReceiver throws for a receiver that is not registered, so this relies on the
        // matching registerReceiver calls in onResume.
        this.unregisterReceiver(networkManager.getReachabilityMonitor());
        this.unregisterReceiver(mToolboxRunnerManager.getToolboxReceiver());

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        TrackingManager tm = (TrackingManager) mManagers.get(TrackingManager.class.getSimpleName());
        InAppPurchaseManager iapManager = (InAppPurchaseManager) mManagers.get(InAppPurchaseManager.class.getSimpleName());

        // Mirrors onCreate: the purchase service bound there is unbound, and tracking is torn
        // down.
        iapManager.unbindInAppPurchaseService();

        tm.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode,int responseCode,Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        GoogleSignInManager gsm = (GoogleSignInManager) mManagers.get(GoogleSignInManager.class.getSimpleName());
        InAppPurchaseManager iapm = (InAppPurchaseManager) mManagers.get(InAppPurchaseManager.class.getSimpleName());
        NativeOverlayManager nom = (NativeOverlayManager) mManagers.get(NativeOverlayManager.class.getSimpleName());

        // The three checks are independent, so every responder that reports it is waiting gets the
        // same result and must match requestCode itself.
        if (gsm.isWaitingForActivityResult()){
            gsm.onActivityResult(requestCode, responseCode, intent);
        }

        if (iapm.isWaitingForActivityResult()){
            iapm.onActivityResult(requestCode, responseCode, intent);
        }

        if (nom.isWaitingForActivityResult()) {
            nom.onActivityResult(requestCode, responseCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results always go to the overlay responder, with no waiting check.
        NativeOverlayManager nom = (NativeOverlayManager) mManagers.get(NativeOverlayManager.class.getSimpleName());
        nom.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
      //Empty method to override the onBackPressed of SDLActivity
    }

    /**
     * Recursively mirrors an asset path to disk: an empty listing is treated as a file and copied,
     * otherwise the directory is created and each child is copied under matching paths. For
     * example, "data" listing "a" copies "data/a" to outputPath+"/a". The first failing child
     * returns false and leaves earlier copies in place; an empty asset directory goes to
     * copyAssetFile.
     */
    public static boolean copyAndroidBundledDirectory (
            String inputPath, String outputPath) {
        AssetManager am = mInstance.getAssets();
        try {
            String fileList[] = am.list(inputPath);
            if (fileList.length == 0) {
                return copyAssetFile(inputPath, outputPath);
            }
            else {
                File f = new File(outputPath);
                // mkdir creates only the last path level; copyAssetFile creates any missing
                // parents for files itself.
                if (!f.exists())
                    f.mkdir();
                for (int i = 0; i < fileList.length; ++i) {
                    if (!copyAndroidBundledDirectory (inputPath+"/"+fileList[i], outputPath+"/"+fileList[i]))
                        return false;
                }
            }
        }
        catch(Exception ex) {
            Log.e("SlateLogAndroid", ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Streams one asset in 1024-byte chunks, overwriting any existing file; try-with-resources
     * closes both streams even when copying fails.
     */
    private static boolean copyAssetFile (String inputPath, String outputPath) {
        AssetManager am = mInstance.getAssets();
        try (InputStream is  = am.open(inputPath)) {
            File f = new File(outputPath);
            f.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(outputPath)) {
                byte[] buf = new byte[1024];
                int iLen = 0;
                while ((iLen = is.read(buf)) != -1) {
                    os.write(buf, 0, iLen);
                }
                os.flush();
            }
        }
        catch(Exception ex) {
            Log.e("SlateLogAndroid", ex.getMessage());
            return false;
        }
        return true;
    }

    // native function to call app functions
    public static boolean nativeHandleMessageFromApp(final String manager, final int msgId, final String msgPayload) {
        // Dispatch is posted to the UI thread and true comes back at once, so the result does not
        // say whether a responder handled the message.
        mInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInstance.handleMessageFromApp(manager, msgId, msgPayload);
            }
        });
        return true;
    }

    public native static int nativeSendMessageToApp(String caller, int msgId, String msgPayload);

    /**
     * getPreferences is scoped to this activity class; commit writes synchronously, and true is
     * returned whatever commit reports.
     */
    public static boolean nativeSetPref(String key, String value) {
        Activity activity = SlateMathV2Activity.getActivity();
        SharedPreferences sharedpref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpref.edit();
        editor.putString(key, value);
        editor.commit();

        return true;
    }

    public static String nativeGetPref(String key)
    {
        // This key is answered live by FileManager and never read from preferences.
        if (key.equals("GET_AVAILABLE_DISK_SPACE_IN_MB")){
            return FileManager.getAvailableDiskSpaceInMB();
        }

        Activity activity = SlateMathV2Activity.getActivity();
        SharedPreferences sharedpref = activity.getPreferences(Context.MODE_PRIVATE);
        // A key that was never stored yields an empty string.
        return sharedpref.getString(key, "");
    }

    /**
     * Blocks the calling thread until Ok or Cancel notifies promptResult: Ok stores the typed
     * text, and Cancel leaves the empty string set first. On the UI thread the dialog would be
     * shown and the wait below would then block the thread that handles its clicks.
     */
    public static String nativeShowPromptMessage(final String title, final String message) {
        mInstance.promptResult[0] = "";
        final AlertDialog.Builder alert = new AlertDialog.Builder(mInstance);

        alert.setTitle(title);
        alert.setMessage(message);

        final EditText input = new EditText(mInstance);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                mInstance.promptResult[0] = input.getText().toString();
                synchronized (mInstance.promptResult){
                    mInstance.promptResult.notify();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                synchronized (mInstance.promptResult){
                    mInstance.promptResult.notify();
                }
            }
        });

        mInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert.show();
            }

        });

        // wait releases the monitor so the button handlers can enter and notify; an interrupt
        // returns an empty string.
        synchronized (mInstance.promptResult){
            try {
                mInstance.promptResult.wait();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                return "";
            }
        }
        
        return mInstance.promptResult[0];
    }

    public static SlateMathV2Activity getActivity() {
        return mInstance;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Native user paths are set right after the base setup, then the purchase, backup and
        // tracking services start, and the local IP and rooted flag are reported to native code.
        super.onCreate(savedInstanceState);

        setUserFilePaths(getApplication());

        InAppPurchaseManager iapManager = (InAppPurchaseManager) mManagers.get(InAppPurchaseManager.class.getSimpleName());
        FileManager fileManager = (FileManager) mManagers.get(FileManager.class.getSimpleName());
        TrackingManager tm = (TrackingManager) mManagers.get(TrackingManager.class.getSimpleName());


        iapManager.bindInAppPurchaseService();
        fileManager.initBackupManager();
        tm.initialize();

        String localIp = NetworkManager.getLocalIp();
        ReportLocalIp(localIp);
        SetRootedDevice(NativeInfoManager.getDeviceIsRooted());

        Intent intent = getIntent();
        String action = intent.getAction();
        // On an episode-start launch, the command extra goes to the native ToolboxLoader with
        // msgId -99199; with no extras the text "No Command" is sent.
        if (action != null && action.equals("com.brilefen.Matific.START_EPISODE")) {
            String cmd = "No Command";
            if (intent.getExtras() != null)
                cmd = intent.getExtras().getString("command");
            Log.e("SlateLogAndroid", action + " : " + cmd);
            nativeSendMessageToApp("ToolboxLoader", -99199, cmd);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void RegisterManager(CommunicationResponder objResponder) {
        // A responder whose simple name is already present replaces the earlier entry.
        mManagers.put(objResponder.getClass().getSimpleName(),objResponder);
        objResponder.setActivity(this);
    }

    /**
     * These wrap the base class's static nativeResume and nativePause so that code holding no
     * activity reference can pause or resume the native loop.
     */
    public static void forceNativeLoopResume() {
        nativeResume();
    }

    public static void forceNativeLoopPause() {

        nativePause();
    }

    public static native void SetUserPaths(String docsPath, String cachePath);
    public static native void ReportLocalIp(String ip);
    public static native void SetRootedDevice(int isRooted);

    public ViewGroup getLayout() {
        return mLayout;
    }

    public void handleMessageFromApp(String manager, int msgId, String msgPayload) {
        // A registered manager name gets the message; otherwise only SlateApplication's
        // LoadingStarted is handled, removing the splash, and anything else is dropped silently.
        if (mManagers.containsKey(manager)) {
            CommunicationResponder obj = (CommunicationResponder)mManagers.get(manager);
            if (obj != null) {
                obj.handleMessageFromApp(msgId, msgPayload);
            }
        } else if (manager.equals("SlateApplication") && msgPayload.equals("LoadingStarted")) {
            removeSplashImage();
        }
    }

    private void setSystemVisibilityChangeListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideNavigationBar();
                }
            }
        });
    }

    private void hideNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
