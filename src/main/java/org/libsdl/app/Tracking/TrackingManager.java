/*
 * Routes tracking requests from the app to one of three analytics helpers or to the Crashlytics
 * log, choosing by an integer request type. The helpers are created only in initialize(). Until
 * then, requests for them are dropped and still answered true. onDestroy flushes only the Mixpanel
 * helper.
 */
package org.libsdl.app.Tracking;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.libsdl.app.CommunicationResponder;

import shared_enums.TrackingManagerEnums;

public class TrackingManager extends CommunicationResponder {

    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    private MixpanelHelper mMixpanel;

    private static final String APPS_FLYER_DEV_KEY = "YOUR_APPS_FLYER_DEV_KEY";
    private AppsFlyerHelper mAppsFlyer;

    private FirebaseAnalyticsHelper mFirebaseAnalytics;

    @Override
    public boolean handleMessageFromApp(int requestType, String message) {

        // Request types are matched against enum ordinals, so the order of TrackingManagerEnums
        // must match the sender's numbering. Any other type falls through and reports true.
        if (requestType == TrackingManagerEnums.REQUEST_TRACK_MIXPANEL_EVENT.ordinal()) {
            return handleTrackMixpanelEvent(message);
        } else if (requestType == TrackingManagerEnums.REQUEST_TRACK_APPS_FLYER_EVENT.ordinal()) {
            return handleTrackAppsFlyerEvent(message);
        } else if (requestType == TrackingManagerEnums.REQUEST_TRACK_FIREBASE_ANALYTICS_EVENT.ordinal()) {
            return handleTrackFirebaseAnalyticsEvent(message);
        } else if (requestType == TrackingManagerEnums.REQUEST_LOG_CRASHLYTICS_EVENT.ordinal()) {
            return handleLogCrashlyticsEvent(message);
        }

        return true;
    }

    public void initialize() {
        mMixpanel = new MixpanelHelper(MIXPANEL_TOKEN);
        mAppsFlyer = new AppsFlyerHelper(APPS_FLYER_DEV_KEY);
        mFirebaseAnalytics = new FirebaseAnalyticsHelper();
    }

    private boolean handleTrackMixpanelEvent(String message) {
        if (mMixpanel != null) {
            // The helper's own result becomes the answer of handleMessageFromApp.
            return mMixpanel.trackEvent(message);
        }
        return true;
    }

    private boolean handleTrackAppsFlyerEvent(String message) {
        if (mAppsFlyer != null) {
            return mAppsFlyer.trackEvent(message);
        }
        return true;
    }

    private boolean handleTrackFirebaseAnalyticsEvent(String message) {
        if (mFirebaseAnalytics != null) {
            return mFirebaseAnalytics.trackEvent(message);
        }
        return true;
    }

    private boolean handleLogCrashlyticsEvent(String message) {
        // Crashlytics is reached through its shared instance, so this path works even before
        // initialize() has run.
        FirebaseCrashlytics.getInstance().log(message);
        return true;
    }

    public void onDestroy() {
        if (mMixpanel != null) {
            mMixpanel.flush();
        }
    }
}
