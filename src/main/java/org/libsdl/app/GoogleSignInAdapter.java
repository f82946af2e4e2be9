package org.libsdl.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects a GoogleApiClient with the Plus API and the profile scope, walks the user through any
 * resolution screens, then fetches an ID token off the main thread and reports it through the
 * GoogleSignInManager. The owning activity must forward onActivityResult so that both RC_SIGN_IN and
 * REQ_SIGN_IN_REQUIRED results reach this class.
 */
public class GoogleSignInAdapter implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

  // Request code for Google Plus sign in to activity result
  static final int RC_SIGN_IN = 0;
  
  // Request code for resolving a recoverable auth error while fetching the token
  private static final int REQ_SIGN_IN_REQUIRED = 55664;
  
  // Manager to report sign-in results
  private GoogleSignInManager mManager;
  
  // SignIn button
  private SignInButton mSignInButton = null;

  // Google client to interact with Google APIs
  private GoogleApiClient mGoogleApiClient;

  // Boolean to check if sign in button was clicked
  private boolean mSignInClicked;

  // Boolean is set while intent is in progress
  private boolean mIntentInProgress = false;

  private ConnectionResult mConnectionResult;
  
  private String mWebServerName = "Production";
  
  private Activity mActivity;

  public GoogleSignInAdapter(Activity activity, GoogleSignInManager manager) {
    this.mActivity = activity;
    
    mManager = manager;
    
    // Initialize Google Plus Sign-In client with required scopes
    mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this).addApi(Plus.API)
        .addScope(new Scope("profile"))
        .build();
  }

  /**
   * Method called when the Google API client fails to connect to Google Play
   * services
   */
  @Override
  public void onConnectionFailed(ConnectionResult result) {
    Log.i("SlateMath-Java", "GoogleApiClient connection failed");

    if (!result.hasResolution()) {
      // Show dialog using GooglePlayServicesUtil.getErrorDialog()
      GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(),
          mActivity, 0).show();
    }

    // While a resolution screen is showing, further failures are ignored. Its result comes back
    // through onActivityResult, which clears the flag and reconnects.
    if (!mIntentInProgress) {
      Log.i("SlateMath-Java", "GoogleApiClient connection failed, no intent in progress");

      // Store the ConnectionResult for later usage
      mConnectionResult = result;

      // A failure before any click is only stored. A resolution screen is started only after the
      // user asked to sign in.
      if (mSignInClicked) {
        Log.i("SlateMath-Java", "GoogleApiClient connection failed, signin button was clicked");
        
        // The user has already clicked 'sign-in' so we attempt to
        // resolve all
        // errors until the user is signed in, or they cancel.
        resolveSignInError();
      }
    }

  }

  /**
   * Method to resolve any signin errors
   * */
  private void resolveSignInError() {
    // A result without a resolution ends the sign-in as cancelled. onConnectionFailed has already
    // shown the error dialog for it.
    if (mConnectionResult != null && mConnectionResult.hasResolution()) {
      Log.i("SlateMath-Java", "Google Sign In: resolving connection result");
      
      try {
        // Set before starting, so that a failure reported while the screen is up does not start a
        // second one.
        mIntentInProgress = true;
        mActivity.startIntentSenderForResult(mConnectionResult
            .getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
      } catch (IntentSender.SendIntentException e) {
        Log.i("SlateMath-Java", "Google Sign In: intent cancelled");
        
        // If the intent cannot be sent, the flag is cleared and a reconnect produces a fresh
        // result through onConnectionFailed.
        mIntentInProgress = false;
        mGoogleApiClient.connect();
      }
    } else {
      mSignInClicked = false;
      mManager.googleClientConnectionCancelled();
    }
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    Log.i("SlateMath-Java", "onConnected");

    // Only a connect started by the sign-in button fetches a token. Clearing the flag keeps later
    // reconnects, such as the one after a suspension, from fetching again.
    if (mSignInClicked) {
      Log.i("SlateMath-Java", "Google API client ready for user");

      mSignInClicked = false;

      new GetIdTokenTask().execute();
    }
  }

  /**
   * Task to get a Google ID token
   * 
   * This must be done in a background thread, as it fetches data over the network, but is
   * called asynchronously no matter what thread it is called on.
   */
  private class GetIdTokenTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Returns a JSON object with token, email, firstName and lastName (the names only when the
     * account has a profile), or null on any failure.
     * onPostExecute reports null as a cancellation.
     */
    @Override
    protected JSONObject doInBackground(Void... unused) {
      // Fetch user's name etc.
      String email = Plus.AccountApi.getAccountName(mGoogleApiClient);

      // Without a profile the names stay unknown, and the token is still fetched
      Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
      String firstName = person != null ? person.getName().getGivenName() : null;
      String lastName = person != null ? person.getName().getFamilyName() : null;

      // The "audience:server:client_id:" prefix asks GoogleAuthUtil for an ID token issued for
      // that server client id, not an OAuth access token.
      final String scope = "audience:server:client_id:YOUR_SERVER_CLIENT_ID";
      String authToken;
      JSONObject json;

      try {
        json = new JSONObject();
        authToken = GoogleAuthUtil.getToken(
            mActivity.getApplicationContext(),
            email,
            scope);
        
        
        json.put("token", authToken);
        json.put("email", email);
        json.put("firstName", firstName);
        json.put("lastName", lastName);
      } catch (JSONException e) {
        Log.i("SlateMath-Java", "JSONException: " + e);
        json = null;
      } catch (IOException e) {
        Log.i("SlateMath-Java", "IOException: " + e);
        json = null;
      } catch (UserRecoverableAuthException e) {
        Log.i("SlateMath-Java", "UserRecoverableAuthException: " + e);

        // Start the user recoverable action using the intent returned by
        // getIntent()
        mActivity.startActivityForResult(e.getIntent(),
            REQ_SIGN_IN_REQUIRED);
        // The manager hears a cancellation now. If the user then grants access, onActivityResult
        // runs this task again and reports googleClientConnected.
        json = null;
      } catch (GoogleAuthException e) {
        Log.i("SlateMath-Java", "GoogleAuthException: " + e);
        json = null;
      }

      return json;
    }

    /**
     * Runs on the UI thread. Each run of the task calls exactly one of the two manager callbacks.
     */
    @Override
    protected void onPostExecute(JSONObject result) {
      if (result != null) {
        Log.i("SlateMath-Java", "Received Authentication Token from Google");
  
        mManager.googleClientConnected(result.toString());
      }
      else {
        mManager.googleClientConnectionCancelled();
      }
    }

  }

  @Override
  public void onConnectionSuspended(int cause) {
    Log.i("SlateMath-Java", "GoogleApiClient connection suspended - reconnect now");

    mGoogleApiClient.connect();
  }

  /**
   * Method to handle google plus sign in results
   */
  protected void onActivityResult(int requestCode, int responseCode,
      Intent intent) {
    Log.i("SlateMath-Java", "onActivityResult - requestCode=" + requestCode + ", responseCode=" + responseCode);
    
    if (requestCode == RC_SIGN_IN) {
      Log.i("SlateMath-Java", "Returned from activity intent");
      
      // Clearing the click flag means the reconnect below only stores any new failure and does not
      // reopen a resolution screen.
      if (responseCode != Activity.RESULT_OK) {
        mSignInClicked = false;
        // Meaning the sign-in was cancelled.
        mManager.googleClientConnectionCancelled();
      } 
      
      // Must be cleared before connecting, or onConnectionFailed would ignore the next result.
      mIntentInProgress = false;

      // Reconnects after both OK and cancel. After OK the click flag is still set, so onConnected
      // goes on to fetch the token.
      if (!mGoogleApiClient.isConnecting()) {
        Log.i("SlateMath-Java", "mGoogleApiClient is not connecting - connect now");
        
        mGoogleApiClient.connect();
      }
    }
    else
    if (requestCode == REQ_SIGN_IN_REQUIRED) {
      // Calling getToken again will generate a token for us.
      if (responseCode == Activity.RESULT_OK) {
        new GetIdTokenTask().execute();
      }
    }
  }
  
  @Override
  public void onClick(View v) {
    Log.i("SlateMath-Java", "onClick");
    
    if (v == mSignInButton) {
      onSignInButtonClick();
    }
  }

  /**
   * Invoke to initiate login
   */
  public void onSignInButtonClick() {
    Log.i("SlateMath-Java", "onSignInButtonClick");

    // A click while a connect is already under way is ignored and does not set mSignInClicked.
    if (mGoogleApiClient.isConnected()) {
      Log.i("SlateMath-Java", "Google API client is already connected");

      new GetIdTokenTask().execute();
    } else
    if (!mGoogleApiClient.isConnecting()) {
      Log.i("SlateMath-Java", "Google API client is not connecting yet");

      mSignInClicked = true;
      mGoogleApiClient.connect();
    }
  }

  /**
   * Invoke to initiate logout
   */
  public void onSignOutButtonClick() {
    if (mGoogleApiClient.isConnected()) {
      Log.i("SlateMath-Java", "Google API client signing out");
      
      // clearDefaultAccount needs a connected client, so it runs before disconnect and only inside
      // the isConnected guard.
      Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
      mGoogleApiClient.disconnect();
    }
  }

  // Convert JSON to Rect (utility function, maybe move to a Util class)  
  public static Rect extractRect(JSONObject obj) throws JSONException {
    // Reads x, y, width and height, and throws JSONException if any is missing. Example: x=10,
    // y=20, width=100, height=40 gives left 10, top 20, right 110, bottom 60.
    Rect bounds = new Rect();
    bounds.left = obj.getInt("x");
    bounds.top = obj.getInt("y");
    bounds.right = bounds.left + obj.getInt("width");
    bounds.bottom = bounds.top + obj.getInt("height");  
    
    return bounds;
  }

  public void setSignInButton(JSONObject attributes, RelativeLayout container) 
  {
    Log.i("SlateMath-Java", "setSignInButton: attr=" + attributes);
    
    mSignInButton = new SignInButton(mActivity);
    mSignInButton.setOnClickListener(this);

    // The button and its listener already exist at this point. On bad JSON it is kept in
    // mSignInButton but never added to the container. Each call creates a new button, and earlier
    // ones stay in the container.
    Rect bounds;
    try {
      bounds = extractRect(attributes);
    } catch (JSONException e) {
      Log.e("SlateMath-Java", "error parsing JSON data: " + attributes);
      return;
    }

    // The margins place the button at x,y measured from the container's top-left corner.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
    params.leftMargin = bounds.left;
    params.topMargin = bounds.top;
    
    container.addView(mSignInButton, params);
    
    showSignInButton();
  }
  
  public void showSignInButton()
  {
    // Calling show or hide before setSignInButton only logs an error.
    if (mSignInButton == null) {
      Log.e("SlateMath-Java", "Can't show Google SignIn button - not created");
    } else {
      mSignInButton.setVisibility(View.VISIBLE);
    }
  }

  public void hideSignInButton()
  {
    if (mSignInButton == null) {
      Log.e("SlateMath-Java", "Can't hide Google SignIn button - not created");
    } else {
      mSignInButton.setVisibility(View.GONE);
    }
  }

}
