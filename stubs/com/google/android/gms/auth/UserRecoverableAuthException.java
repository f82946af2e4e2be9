// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here): answers from
// the Google accounts that the device holds (android.accounts.AccountManager, type com.google).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
