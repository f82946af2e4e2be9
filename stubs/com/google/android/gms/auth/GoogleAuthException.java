// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here): answers from
// the Google accounts that the device holds (android.accounts.AccountManager, type com.google).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
