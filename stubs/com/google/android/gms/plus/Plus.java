// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here): answers from
// the Google accounts that the device holds (android.accounts.AccountManager, type com.google).
// The person's names are the account's user data "given_name" and "family_name"; an account with
// neither has no profile, and its current person is null.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Object API = "Plus.API";
    public static final AccountApi AccountApi = new AccountApi();
    public static final PeopleApi PeopleApi = new PeopleApi();

    public static final class AccountApi {
        public String getAccountName(GoogleApiClient client) {
            return client.getAccount().name;
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            client.disconnect();
        }
    }

    public static final class PeopleApi {
        public Person getCurrentPerson(GoogleApiClient client) {
            Account account = client.getAccount();
            AccountManager accountManager = AccountManager.get(client.getContext());
            String givenName = accountManager.getUserData(account, "given_name");
            String familyName = accountManager.getUserData(account, "family_name");
            return givenName == null && familyName == null ? null : new Person(givenName, familyName);
        }
    }
}
