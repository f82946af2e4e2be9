/*
 * Lets page script in a web view hand messages to the adapter: each string is parsed as JSON and
 * passed on, and malformed input is logged as a warning and dropped.
 */
package org.libsdl.app;

import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.Adapters.WebViewAdapter;

public class WebViewInterface {
	private static final String TAG = "WebViewInterface";

	WebViewAdapter mWebViewAdapter;
	
	public WebViewInterface (WebViewAdapter webViewAdapter) {
		mWebViewAdapter = webViewAdapter;
	}

	/**
	 * The annotation exposes this method to page script; calls arrive on a web view thread, not
	 * the UI thread.
	 */
	@JavascriptInterface
	public void sendWebMessageForEnvelope (String envelope) {
		try {
			JSONObject json = new JSONObject(envelope);
			mWebViewAdapter.onWebViewMessageReceived(json);
		}
		catch(JSONException e){
			Log.w(TAG, "Received web view message isn\'t a valid JSON: " + envelope);
		}
	}
}
