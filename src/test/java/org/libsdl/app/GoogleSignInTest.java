/*
 * Drives the sign-in manager only through app messages and checks its answers, with Robolectric's
 * account manager supplying the device account, its profile names and its token. A sign-in fetches
 * the token off the UI thread, so answers polls the received list while idling the looper.
 * Whatever the manager starts for a result is read back from the activity's shadow and answered by
 * calling onActivityResult directly. Cases cover a full profile, a missing profile, no network, a
 * cancelled resolution, a token that needs a grant, sign-out and the on-screen button.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.gms.common.SignInButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import shared_enums.GoogleSignInManagerEnums;

public class GoogleSignInTest extends AppStart {

    /**
     * Tokens are stored under this exact scope string, so it must match the scope the manager asks
     * for, or the tests that expect a token would not see one.
     */
    private static final String SCOPE = "audience:server:client_id:YOUR_SERVER_CLIENT_ID";
    private static final Account ACCOUNT = new Account("ada@example.com", "com.google");
    private AccountManager accounts;

    @Before
    public void setUp() {
        accounts = AccountManager.get(activity);
    }

    /**
     * Adds the single device account with both name fields and a token; passing null stores no
     * token, which the recovery test relies on.
     */
    private void addAccount(String token) {
        shadowOf(accounts).addAccount(ACCOUNT);
        accounts.setUserData(ACCOUNT, "given_name", "Ada");
        accounts.setUserData(ACCOUNT, "family_name", "Lovelace");
        accounts.setAuthToken(ACCOUNT, SCOPE, token);
    }

    private void send(GoogleSignInManagerEnums request, String payload) {
        AppStart.send("GoogleSignInManager", request, payload);
    }

    /** Waits for the token task, which runs off the UI thread, to answer the app. */
    private List<String> answers(GoogleSignInManagerEnums response, int expected) throws Exception {
        // Polls up to 250 times with 20 ms sleeps (about five seconds), idling after each sleep so
        // that posted answers run. It returns whatever has arrived even if that is fewer than
        // expected, leaving the caller's assertion to fail.
        for (int i = 0; i < 250 && AppStart.received("GoogleSignInManager", response).size() < expected; i++) {
            Thread.sleep(20);
            AppStart.idle();
        }
        return AppStart.received("GoogleSignInManager", response);
    }

    @Test
    public void signInWithADeviceAccountAnswersTokenEmailAndNames() throws Exception {
        addAccount("id-token-1");
        send(GoogleSignInManagerEnums.REQUEST_SIGN_IN, "");
        // A connected answer is one JSON object carrying token, email, firstName and lastName.
        JSONObject info = new JSONObject(answers(GoogleSignInManagerEnums.RESPONSE_CLIENT_CONNECTED, 1).get(0));
        assertEquals("id-token-1", info.getString("token"));
        assertEquals("ada@example.com", info.getString("email"));
        assertEquals("Ada", info.getString("firstName"));
        assertEquals("Lovelace", info.getString("lastName"));
    }

    @Test
    public void accountWithoutProfileSignsInWithoutNames() throws Exception {
        shadowOf(accounts).addAccount(ACCOUNT);
        accounts.setAuthToken(ACCOUNT, SCOPE, "id-token-5");
        send(GoogleSignInManagerEnums.REQUEST_SIGN_IN, "");
        JSONObject info = new JSONObject(answers(GoogleSignInManagerEnums.RESPONSE_CLIENT_CONNECTED, 1).get(0));
        assertEquals("id-token-5", info.getString("token"));
        // Without user data, the names are left out of the JSON rather than sent empty.
        assertFalse(info.has("firstName"));
    }

    @Test
    public void failureThatNothingResolvesAnswersCancelled() throws Exception {
        addAccount("id-token-6");
        // With no active network and nothing to resolve, the request ends in a single cancelled
        // answer.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(GoogleSignInManagerEnums.REQUEST_SIGN_IN, "");
        assertEquals(1, answers(GoogleSignInManagerEnums.RESPONSE_CLIENT_CONNECTION_CANCELLED, 1).size());
    }

    @Test
    public void failureWithResolutionStartsItAndACancelledResultAnswersCancelled() throws Exception {
        // With no account on the device, sign-in fails with a resolution, which is started through
        // the intent-sender path with request code 0.
        send(GoogleSignInManagerEnums.REQUEST_SIGN_IN, "");
        ShadowActivity.IntentSenderRequest resolution = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(0, resolution.requestCode);

        // Cancelling that resolution answers cancelled; the same manager can still sign in once an
        // account exists.
        activity.onActivityResult(resolution.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers(GoogleSignInManagerEnums.RESPONSE_CLIENT_CONNECTION_CANCELLED, 1).size());

        addAccount("id-token-2");
        send(GoogleSignInManagerEnums.REQUEST_SIGN_IN, "");
        assertEquals(1, answers(GoogleSignInManagerEnums.RESPONSE_CLIENT_CONNECTED, 1).size());
    }

    @Test
    public void missingTokenStartsTheRecoveryAndAGrantSignsIn() throws Exception {
        // A null token makes the fetch fail in a recoverable way: the app is told cancelled, and a
        // recovery activity is started for the account's name.
        addAccount(null);
        send(GoogleSignInManagerEnums.REQUEST_SIGN_IN, "");
        assertEquals(1, answers(GoogleSignInManagerEnums.RESPONSE_CLIENT_CONNECTION_CANCELLED, 1).size());
        ShadowActivity.IntentForResult recovery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("ada@example.com", recovery.intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

        // Once a token exists, an OK result on the recovery's request code retries the fetch and
        // connects with the new token.
        accounts.setAuthToken(ACCOUNT, SCOPE, "granted");
        activity.onActivityResult(recovery.requestCode, Activity.RESULT_OK, new Intent());
        assertTrue(answers(GoogleSignInManagerEnums.RESPONSE_CLIENT_CONNECTED, 1).get(0).contains("granted"));
    }

    @Test
    public void signOutDisconnectsSoTheNextSignInConnectsAgain() throws Exception {
        addAccount("id-token-3");
        send(GoogleSignInManagerEnums.REQUEST_SIGN_IN, "");
        answers(GoogleSignInManagerEnums.RESPONSE_CLIENT_CONNECTED, 1);
        send(GoogleSignInManagerEnums.REQUEST_SIGN_OUT, "");

        // With the accounts gone, the next sign-in shows a resolution; that only happens if
        // sign-out really ended the earlier connection.
        shadowOf(accounts).removeAllAccounts();
        send(GoogleSignInManagerEnums.REQUEST_SIGN_IN, "");
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void signInButtonIsPlacedShownAndHidden() throws Exception {
        send(GoogleSignInManagerEnums.REQUEST_SHOW_SIGN_IN_BUTTON, "");
        send(GoogleSignInManagerEnums.REQUEST_HIDE_SIGN_IN_BUTTON, "");
        send(GoogleSignInManagerEnums.REQUEST_SET_SIGN_IN_BUTTON, "{\"x\": 20}");
        send(GoogleSignInManagerEnums.REQUEST_SET_SIGN_IN_BUTTON, "not json");
        // The child count taken after the early requests is the index the button gets once a
        // payload with full bounds arrives.
        int children = activity.getLayout().getChildCount();

        // A payload with all four bounds adds a button that is visible and keeps its width of 120
        // as given; hide and show then toggle it between GONE and VISIBLE.
        send(GoogleSignInManagerEnums.REQUEST_SET_SIGN_IN_BUTTON, "{\"x\": 20, \"y\": 30, \"width\": 120, \"height\": 48}");
        SignInButton button = (SignInButton) activity.getLayout().getChildAt(children);
        assertEquals(120, button.getLayoutParams().width);
        assertEquals(View.VISIBLE, button.getVisibility());
        send(GoogleSignInManagerEnums.REQUEST_HIDE_SIGN_IN_BUTTON, "");
        assertEquals(View.GONE, button.getVisibility());
        send(GoogleSignInManagerEnums.REQUEST_SHOW_SIGN_IN_BUTTON, "");
        assertEquals(View.VISIBLE, button.getVisibility());

        addAccount("id-token-4");
        // Clicking the button runs the same sign-in as the request and answers connected.
        button.performClick();
        assertEquals(1, answers(GoogleSignInManagerEnums.RESPONSE_CLIENT_CONNECTED, 1).size());
    }
}
