// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here): answers from
// the Google accounts that the device holds (android.accounts.AccountManager, type com.google).
// The token is the one the device holds for the account and scope; without one the user must
// grant it first.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(context);
        for (Account known : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (known.equals(account)) {
                String token = accountManager.peekAuthToken(account, scope);
                if (token == null) {
                    Intent grant = new Intent("com.google.android.gms.auth.GRANT_TOKEN");
                    grant.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
                    grant.putExtra(AccountManager.KEY_AUTHTOKEN, scope);
                    throw new UserRecoverableAuthException("NeedPermission", grant);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
