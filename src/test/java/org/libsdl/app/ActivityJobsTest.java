/*
 * Runs the activity-level jobs of SlateMathV2Activity against an app that AppStart has just
 * started: preferences and disk space, a blocking text prompt, asset copying, the back key and
 * loop pause, episode-start intents, connectivity reports, the local IP, the rooted-device check,
 * backup and message routing. The shadow's received list and SDLActivity.sNativeCalls are cleared
 * before each activity is built, so they hold only what that start and the test produced. Most
 * assertions read those two lists. Some tests restart the app with their own intent. After any
 * broadcast or click, the main looper must be idled before its effects can be seen.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.libsdl.engine.ShadowSlateMathV2Activity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Arrays;

import shared_enums.NetworkManagerEnums;

public class ActivityJobsTest extends AppStart {

    /**
     * Intent action used both to launch the activity with an episode command and to broadcast one
     * to the running activity.
     */
    private static final String START_EPISODE = "com.brilefen.Matific.START_EPISODE";

    /**
     * Counts recorded engine calls whose four parts equal this exact message from ToolboxLoader
     * with code -99199 and the given command; one launch with "episode 12" gives 1 for that
     * command and 0 for any other.
     */
    private int toolboxCommands(String cmd) {
        int count = 0;
        for (String[] call : ShadowSlateMathV2Activity.received) {
            if (Arrays.asList("nativeSendMessageToApp", "ToolboxLoader", "-99199", cmd).equals(Arrays.asList(call))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void preferencesStoreStringsAndAnswerDiskSpace() {
        // Values go in and come back as strings; a key that was never set reads as the empty
        // string, not null.
        assertTrue(SlateMathV2Activity.nativeSetPref("level", "7"));
        assertEquals("7", SlateMathV2Activity.nativeGetPref("level"));
        assertEquals("", SlateMathV2Activity.nativeGetPref("never-set"));
        // The disk-space key is answered, not stored: the files directory's usable bytes divided
        // by 1024*1024 and truncated, so 5,000,000,000 bytes reads as "4768".
        long mb = activity.getFilesDir().getUsableSpace() / (1024 * 1024);
        assertEquals(String.valueOf(mb), SlateMathV2Activity.nativeGetPref("GET_AVAILABLE_DISK_SPACE_IN_MB"));
    }

    /**
     * nativeShowPromptMessage blocks its caller until the dialog is answered, so it runs on its
     * own thread while this thread plays the UI side and clicks a button.
     */
    private String answerPrompt(boolean ok) throws Exception {
        final String[] result = new String[1];
        Thread appSide = new Thread(() -> result[0] = SlateMathV2Activity.nativeShowPromptMessage("Name", "Your name?"));
        appSide.start();
        // Wait until the app-side thread parks or ends, so the dialog has been posted before the
        // looper is idled and the latest dialog is fetched.
        while (appSide.isAlive() && appSide.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        AppStart.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Ada");
        // The same text is typed in both cases; only the button decides whether that text comes
        // back.
        dialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        // Idling ran the click, which releases the waiting thread; if it has not finished within
        // five seconds, result[0] stays null and the caller's assertion fails.
        appSide.join(5000);
        return result[0];
    }

    @Test
    public void promptAnswersTypedTextOnOkAndEmptyOnCancel() throws Exception {
        assertEquals("Ada", answerPrompt(true));
        // Cancel answers the empty string even though text had been typed.
        assertEquals("", answerPrompt(false));
    }

    @Test
    public void bundledDirectoryAndSingleAssetAreCopied() throws Exception {
        File out = new File(activity.getFilesDir(), "out");
        out.mkdir();
        // Copying a directory puts its contents straight into the target and keeps subfolders, but
        // not the directory's own name; hence the check that out/bundle does not exist.
        assertTrue(SlateMathV2Activity.copyAndroidBundledDirectory("bundle", out.getPath()));
        assertEquals("first\n", new String(Files.readAllBytes(new File(out, "a.txt").toPath())));
        assertEquals("second\n", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath())));
        assertFalse(new File(out, "bundle").exists());
        // A missing asset makes the copy return false.
        assertFalse(SlateMathV2Activity.copyAndroidBundledDirectory("bundle/missing.txt", out.getPath() + "/missing.txt"));

        // A single asset can be copied to a file path whose parent folder does not exist yet, so
        // the copy creates that folder.
        File single = new File(activity.getFilesDir(), "single/b.txt");
        SlateMathV2Activity.copyAndroidBundledDirectory("bundle/sub/b.txt", single.getPath());
        assertEquals("second\n", new String(Files.readAllBytes(single.toPath())));
    }

    @Test
    public void backGoesToTheEngineAndLoopPauseAndResumeReachSdl() {
        // Back reaches the engine as onNativeKeyDown with KEYCODE_BACK's value 4. The list must
        // hold exactly these three calls, in this order.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        SlateMathV2Activity.forceNativeLoopPause();
        SlateMathV2Activity.forceNativeLoopResume();
        assertEquals(Arrays.asList("onNativeKeyDown 4", "nativePause", "nativeResume"), SDLActivity.sNativeCalls);
    }

    @Test
    public void startEpisodeCommandReachesTheAppFromLaunchAndBroadcast() {
        // Restart with the episode action as the launch intent; its command extra is passed to the
        // engine once as a toolbox command.
        AppStart.stop();
        AppStart.start(new Intent(START_EPISODE).putExtra("command", "episode 12"));
        assertEquals(1, toolboxCommands("episode 12"));

        // The restart built a new activity, so the field set up by the shared start is refreshed
        // before broadcasting.
        activity = AppStart.controller.get();
        activity.sendBroadcast(new Intent(START_EPISODE).putExtra("command", "episode 13"));
        // A broadcast without the extra passes the text "No Command" instead.
        activity.sendBroadcast(new Intent(START_EPISODE));
        AppStart.idle();
        assertEquals(1, toolboxCommands("episode 13"));
        assertEquals(1, toolboxCommands("No Command"));

        // While the activity is paused, a broadcast produces no command. Resuming returns the
        // activity to the state that the shared stop expects.
        AppStart.controller.pause();
        activity.sendBroadcast(new Intent(START_EPISODE).putExtra("command", "episode 14"));
        AppStart.idle();
        assertEquals(0, toolboxCommands("episode 14"));
        AppStart.controller.resume();
    }

    @Test
    public void launchWithoutExtrasSendsNoCommand() {
        AppStart.stop();
        AppStart.start(new Intent(START_EPISODE));
        // A launch without extras still sends exactly one command, "No Command".
        assertEquals(1, toolboxCommands("No Command"));
    }

    @Test
    public void connectivityChangeTellsNetworkAndWifiState() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is set to disconnected and mobile to connected, so the report says the network is
        // up but Wi-Fi is down, as two separate JSON messages in that order.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppStart.idle();
        assertEquals(Arrays.asList("{\"networkConnected\": true}", "{\"wifiConnected\": false}"),
                AppStart.received("NetworkManager", NetworkManagerEnums.RESPONSE_NETWORK_CHANGE));
    }

    @Test
    public void localIpIsAnUpNonLoopbackIpv4Address() throws Exception {
        String ip = NetworkManager.getLocalIp();
        // The entry at index 1 must be the ReportLocalIp call carrying the same string that
        // getLocalIp returned.
        String[] reported = ShadowSlateMathV2Activity.received.get(1);
        assertEquals(Arrays.asList("ReportLocalIp", ip), Arrays.asList(reported));
        // An empty string means no address qualified; otherwise the address must belong to an
        // interface that is up, is not loopback, and is IPv4 (four bytes).
        if (!ip.isEmpty()) {
            NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
            assertTrue(nif.isUp());
            assertFalse(nif.isLoopback());
            assertEquals(4, InetAddress.getByName(ip).getAddress().length);
        }
    }

    @Test
    public void rootedDeviceShowsTestKeys() {
        // The rooted check reads the build tags: "release-keys" gives 0 and "test-keys" gives 1.
        ShadowBuild.setTags("release-keys");
        assertEquals(0, NativeInfoManager.getDeviceIsRooted());
        ShadowBuild.setTags("test-keys");
        assertEquals(1, NativeInfoManager.getDeviceIsRooted());
    }

    @Test
    public void backupManagerIsToldOfChangedDataAndManifestAllowsBackup() {
        // By this point the start has already marked backup data as changed, and the manifest's
        // allow-backup flag is set.
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());
        assertTrue((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0);
    }

    @Test
    public void messagesForUnregisteredOrQuietManagersAnswerNothing() {
        // An unknown manager, a SlateApplication payload it does not act on, and request code 3 to
        // each listed manager must send nothing back and add no views; the layout keeps the two
        // children it had after start.
        int before = ShadowSlateMathV2Activity.received.size();
        activity.handleMessageFromApp("NoSuchManager", 0, "{}");
        activity.handleMessageFromApp("SlateApplication", 0, "SomethingElse");
        for (String manager : new String[]{"EpisodeManager", "ToolboxRunnerManager", "NetworkManager", "NativeInfoManager", "FileManager"}) {
            activity.handleMessageFromApp(manager, 3, "{}");
        }
        assertEquals(before, ShadowSlateMathV2Activity.received.size());
        assertEquals(2, activity.getLayout().getChildCount());
        // EpisodeManager still reports code 0 with an empty payload as handled.
        assertTrue(new EpisodeManager().handleMessageFromApp(0, ""));
    }
}
