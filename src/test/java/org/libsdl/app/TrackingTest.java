package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.libsdl.app.Tracking.TrackingManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import shared_enums.TrackingManagerEnums;

public class TrackingTest extends AppStart {

    /**
     * Shared payload: eventType gives the event name (LevelDone), and the other keys, here level
     * 3, become the event's properties.
     */
    private static final String EVENT = "{\"eventType\": \"LevelDone\", \"level\": 3}";

    /**
     * Joins every message logged under the tag, one per line, so a test can search them with
     * contains or compare the whole text.
     */
    private String logged(String tag) {
        StringBuilder messages = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.append(item.msg).append('\n');
        }
        return messages.toString();
    }

    /**
     * Reads the data column of each row in the events table of Mixpanel's local database. Before
     * the first event the file may not exist, which gives an empty string rather than an error.
     */
    private String mixpanelEvents() {
        File db = activity.getDatabasePath("mixpanel");
        if (!db.exists()) {
            return "";
        }
        StringBuilder events = new StringBuilder();
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = database.rawQuery("SELECT data FROM events", null)) {
            while (cursor.moveToNext()) {
                events.append(cursor.getString(0));
            }
        }
        return events.toString();
    }

    @Test
    public void mixpanelEventIsQueued() throws Exception {
        AppStart.send("TrackingManager", TrackingManagerEnums.REQUEST_TRACK_MIXPANEL_EVENT, EVENT);
        for (int i = 0; i < 100 && !mixpanelEvents().contains("LevelDone"); i++) {
            Thread.sleep(50);
        }
        assertTrue(mixpanelEvents().contains("\"event\":\"LevelDone\""));
        assertTrue(mixpanelEvents().contains("\"level\":3"));
    }

    @Test
    public void appsFlyerEventIsSentWithItsValues() throws Exception {
        // Without debug logging the SDK writes none of the lines this test searches.
        AppsFlyerLib.getInstance().setDebugLog(true);
        AppStart.send("TrackingManager", TrackingManagerEnums.REQUEST_TRACK_APPS_FLYER_EVENT, EVENT);
        for (int i = 0; i < 100 && !logged("AppsFlyer_4.8.13").contains("\"eventName\":\"LevelDone\""); i++) {
            Thread.sleep(50);
        }
        String logged = logged("AppsFlyer_4.8.13");
        assertTrue(logged.contains("sendTrackingWithEvent: LevelDone"));
        // The properties reach the log inside a JSON string, so their quotes appear escaped with
        // backslashes.
        assertTrue(logged.contains("\\\"level\\\":3"));
    }

    @Test
    public void firebaseAnalyticsEventCarriesItsProperties() {
        AppStart.send("TrackingManager", TrackingManagerEnums.REQUEST_TRACK_FIREBASE_ANALYTICS_EVENT, EVENT);
        String logged = logged("FirebaseAnalytics");
        assertTrue(logged, logged.startsWith("logEvent: LevelDone Bundle[{"));
        assertTrue(logged, logged.contains("level=3"));
    }

    @Test
    public void crashlyticsLogsTheMessageEvenBeforeInitialize() {
        AppStart.send("TrackingManager", TrackingManagerEnums.REQUEST_LOG_CRASHLYTICS_EVENT, "reached level 3");
        // The second message comes from a fresh manager that was never initialized, yet it is
        // still logged. The expected text keeps both lines in the order they were sent.
        assertTrue(new TrackingManager().handleMessageFromApp(TrackingManagerEnums.REQUEST_LOG_CRASHLYTICS_EVENT.ordinal(), "early"));
        assertEquals("log: reached level 3\nlog: early\n", logged("FirebaseCrashlytics"));
    }

    @Test
    public void eventsBeforeInitializeAreDroppedAndBadJsonFails() {
        TrackingManager early = new TrackingManager();
        early.setActivity(activity);
        // The request still returns true even though the event is dropped: nothing reaches the
        // Firebase log before initialize().
        assertTrue(early.handleMessageFromApp(TrackingManagerEnums.REQUEST_TRACK_FIREBASE_ANALYTICS_EVENT.ordinal(), EVENT));
        assertEquals("", logged("FirebaseAnalytics"));

        early.initialize();
        for (TrackingManagerEnums request : new TrackingManagerEnums[]{TrackingManagerEnums.REQUEST_TRACK_MIXPANEL_EVENT,
                TrackingManagerEnums.REQUEST_TRACK_APPS_FLYER_EVENT, TrackingManagerEnums.REQUEST_TRACK_FIREBASE_ANALYTICS_EVENT}) {
            // Text that is not JSON makes each tracking request return false, and so does JSON
            // without eventType (the next line).
            assertFalse(request.name(), early.handleMessageFromApp(request.ordinal(), "not json"));
            assertFalse(request.name(), early.handleMessageFromApp(request.ordinal(), "{\"level\": 3}"));
        }
        // An ordinal that matches no request is still answered with true.
        assertTrue(early.handleMessageFromApp(99, EVENT));
    }
}
