/*
 * Sends app-side events to Mixpanel; each message becomes one tracked event, and flush pushes
 * queued events out.
 */
package org.libsdl.app.Tracking;

import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.SlateMathV2Activity;

public class MixpanelHelper {

    private final MixpanelAPI mMixpanel;

    public MixpanelHelper(String token) {
        mMixpanel = MixpanelAPI.getInstance(SlateMathV2Activity.getActivity(), token, false);
    }

    /** The message is a JSON object of event properties whose "eventType" names the event. */
    public boolean trackEvent(String message) {
        try {
            JSONObject props = new JSONObject(message);
            // The whole object, eventType included, goes along as the event's properties.
            mMixpanel.track(props.getString("eventType"), props);
            return true;
        } catch (JSONException e) {
            Log.e("SlateLogAndroid", "Mixpanel trackEvent - JSON exception: " + e.getMessage());
            // Bad JSON, or a missing eventType, returns false without tracking.
            return false;
        }
    }

    public void flush() {
        mMixpanel.flush();
    }
}
