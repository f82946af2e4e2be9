/*
 * Logs app-side events to Firebase Analytics, one event per JSON message.
 */
package org.libsdl.app.Tracking;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.SlateMathV2Activity;

import java.util.Iterator;

public class FirebaseAnalyticsHelper {

    private final FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAnalyticsHelper() {
        // Bound to the activity present at construction.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(SlateMathV2Activity.getActivity());
    }

    /** The message is a JSON object of event properties whose "eventType" names the event. */
    public boolean trackEvent(String message) {
        try {
            JSONObject props = new JSONObject(message);
            Bundle params = new Bundle();
            for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value is stored as a string: getString turns a number such as 3 into "3",
                // so Firebase gets no numeric parameters.
                params.putString(key, props.getString(key));
            }
            mFirebaseAnalytics.logEvent(props.getString("eventType"), params);
            return true;
        } catch (JSONException e) {
            Log.e("SlateLogAndroid", "Firebase trackEvent - JSON exception: " + e.getMessage());
            // Bad JSON, or a missing eventType, returns false and logs nothing to Firebase.
            return false;
        }
    }
}
