// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here): answers from
// the Google accounts that the device holds (android.accounts.AccountManager, type com.google).
package com.google.android.gms.common;

import android.content.Context;
import android.widget.Button;

public class SignInButton extends Button {
    public SignInButton(Context context) {
        super(context);
        setText("Sign in");
    }
}
