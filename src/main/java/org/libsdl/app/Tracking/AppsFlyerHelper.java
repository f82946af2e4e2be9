/*
 * Sends app-side events to AppsFlyer; the constructor starts tracking, and trackEvent turns each
 * JSON message into one event.
 */
package org.libsdl.app.Tracking;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.SlateMathV2Activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppsFlyerHelper {

    public AppsFlyerHelper(String devKey) {
        // Needs the main activity to exist already; the application object, not the activity, is
        // passed to startTracking.
        Activity activity = SlateMathV2Activity.getActivity();
        AppsFlyerLib.getInstance().init(devKey, null, activity);
        AppsFlyerLib.getInstance().startTracking(activity.getApplication());
    }

    /** The message is a JSON object of event properties whose "eventType" names the event. */
    public boolean trackEvent(String message) {
        try {
            JSONObject props = new JSONObject(message);
            Map<String, Object> values = new HashMap<String, Object>();
            for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every key, eventType included, is copied with its JSON value type kept, so
                // nested objects stay JSON objects.
                values.put(key, props.get(key));
            }
            AppsFlyerLib.getInstance().trackEvent(SlateMathV2Activity.getActivity(), props.getString("eventType"), values);
            return true;
        } catch (JSONException e) {
            Log.e("SlateLogAndroid", "AppsFlyer trackEvent - JSON exception: " + e.getMessage());
            // Bad JSON, or a message without eventType, returns false and sends nothing.
            return false;
        }
    }
}
