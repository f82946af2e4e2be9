/*
 * Relays sign-in requests from the app side to a GoogleSignInAdapter and reports the adapter's
 * connect and cancel outcomes back. setActivity builds the adapter, so it must run before any
 * request or activity result arrives. handleMessageFromApp maps each request ordinal to one
 * adapter call, and onActivityResult forwards screen results unchanged.
 */
package org.libsdl.app;

import android.content.Intent;
import android.util.Log;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

import shared_enums.GoogleSignInManagerEnums;

/** Drives the Google sign-in of GoogleSignInAdapter for the app side. */
public class GoogleSignInManager extends CommunicationResponder {

    private GoogleSignInAdapter mSignInAdapter;

    @Override
    public void setActivity(SlateMathV2Activity activity) {
        super.setActivity(activity);
        // A new adapter replaces any earlier one each time the activity is set.
        mSignInAdapter = new GoogleSignInAdapter(activity, this);
    }

    @Override
    public boolean handleMessageFromApp(int requestType, String message) {
        if (requestType == GoogleSignInManagerEnums.REQUEST_SET_SIGN_IN_BUTTON.ordinal()) {
            try {
                // The button is placed in the activity's layout, which must be a RelativeLayout
                // for this cast; a malformed JSON message is logged and the button is left unset.
                mSignInAdapter.setSignInButton(new JSONObject(message), (RelativeLayout) getActivity().getLayout());
            } catch (JSONException e) {
                Log.e("SlateMath-Java", "REQUEST_SET_SIGN_IN_BUTTON: could not parse JSON string: " + message);
            }
        } else if (requestType == GoogleSignInManagerEnums.REQUEST_SHOW_SIGN_IN_BUTTON.ordinal()) {
            mSignInAdapter.showSignInButton();
        } else if (requestType == GoogleSignInManagerEnums.REQUEST_HIDE_SIGN_IN_BUTTON.ordinal()) {
            mSignInAdapter.hideSignInButton();
        } else if (requestType == GoogleSignInManagerEnums.REQUEST_SIGN_IN.ordinal()) {
            mSignInAdapter.onSignInButtonClick();
        } else if (requestType == GoogleSignInManagerEnums.REQUEST_SIGN_OUT.ordinal()) {
            mSignInAdapter.onSignOutButtonClick();
        }
        // Types that match no branch fall through to here and are still reported as handled.
        return true;
    }

    /**
     * Both of the adapter's screens, the sign-in resolution and the token grant, answer through
     * onActivityResult, and the adapter takes only its own request codes.
     */
    public boolean isWaitingForActivityResult() {
        return true;
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        mSignInAdapter.onActivityResult(requestCode, responseCode, intent);
    }

    public void googleClientConnected(String info) {
        sendMessageToApp(GoogleSignInManagerEnums.RESPONSE_CLIENT_CONNECTED.ordinal(), info);
    }

    public void googleClientConnectionCancelled() {
        // Cancellation carries no details, so the payload is empty.
        sendMessageToApp(GoogleSignInManagerEnums.RESPONSE_CLIENT_CONNECTION_CANCELLED.ordinal(), "");
    }
}
