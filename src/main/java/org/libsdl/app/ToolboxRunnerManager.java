/*
 * Forwards commands from a broadcast to the app side; it answers every app request as handled.
 */
package org.libsdl.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ToolboxRunnerManager extends CommunicationResponder {

    /** Sends the START_EPISODE broadcast's command to the app, as onCreate does for a launch intent. */
    private final BroadcastReceiver mToolboxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default is kept only when the intent has no extras; extras without a "command"
            // key give null.
            String cmd = "No Command";
            if (intent.getExtras() != null)
                cmd = intent.getExtras().getString("command");
            Log.e("SlateLogAndroid", intent.getAction() + " : " + cmd);
            // Sent under the name ToolboxLoader rather than this class's name, so it bypasses
            // sendMessageToApp.
            SlateMathV2Activity.nativeSendMessageToApp("ToolboxLoader", -99199, cmd);
        }
    };

    public BroadcastReceiver getToolboxReceiver() {
        return mToolboxReceiver;
    }

    @Override
    public boolean handleMessageFromApp(int requestType, String message) {
        return true;
    }
}
