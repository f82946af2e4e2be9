// Stand-in for Firebase Crashlytics: the real one starts only with the project's own Firebase
// configuration, which this project does not have. It logs what it is given.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", "log: " + message);
    }
}
