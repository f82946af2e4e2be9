/*
 * Bridges a native sketch and the Android activity. The sketch sends numbered action codes,
 * handleMessage turns them into platform work, and results go back through sendMessageToSketch
 * with event codes, mostly as JSON strings. One instance, created through getInstance, lays a
 * RelativeLayout over the sketch view. That layout holds native text fields, tracked by tag, and
 * the sign-in button. At construction the instance reports memory, locale and screen size, but
 * intents reach the sketch only after it sends the ready-for-intent action. Other handlers cover
 * Mixpanel analytics, proxy settings kept in activity preferences, keep-screen-on, power state and
 * network state.
 */
package com.brilefen.SlateMath;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.brilefen.Matific.R;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.chronotext.cinder.CinderDelegate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton delegate whose handleMessage switch is the entry point for sketch requests. The static
 * block loads the native libraries when the class initializes, so the native setBranding can be
 * called during construction.
 */
public class Bridge extends CinderDelegate {
	public static final boolean DEV = true;

	// Keyboard Types
	public static final int KEYBOARD_TYPE_DEFAULT = 1;
	public static final int KEYBOARD_TYPE_EMAIL = 2;
	public static final int KEYBOARD_TYPE_URI = 3;

	// Return Types
	public static final int RETURN_TYPE_DONE = 1;
	public static final int RETURN_TYPE_SEARCH = 2;
	public static final int RETURN_TYPE_NEXT = 3;
	public static final int RETURN_TYPE_GO = 4;
	public static final int RETURN_TYPE_SEND = 5;

	// Input Types
	public static final int INPUT_TYPE_NORMAL = 1;
	public static final int INPUT_TYPE_PASSWORD = 2;

	// Tag for logger
	public static final String TAG = "SlateMath-Java";

	// List of MSG_ACTION
	public static final int MSG_ACTION_ADD_TEXTFIELD = 1;
	public static final int MSG_ACTION_REMOVE_TEXTFIELD = 2;
	public static final int MSG_ACTION_REMOVE_ALL = 3;
	public static final int MSG_ACTION_SET_FOCUS = 4;
	public static final int MSG_ACTION_CLEAR_FOCUS = 5;
	public static final int MSG_ACTION_SET_TEXT = 6;
	public static final int MSG_ACTION_CLEAR_TEXT = 7;
	public static final int MSG_ACTION_SET_BOUNDS = 8;
	public static final int MSG_ACTION_SET_PROPERTIES = 9;
	public static final int MSG_ACTION_TRACK_EVENT = 10;
	public static final int MSG_ACTION_GRAB_BACK_BUTTON = 11;
	public static final int MSG_ACTION_UNGRAB_BACK_BUTTON = 12;
	public static final int MSG_ACTION_REQUEST_MEMORY_INFO = 13;
	public static final int MSG_ACTION_REQUEST_LOCALE = 14;
	public static final int MSG_ACTION_OPEN_LINK = 15;
	public static final int MSG_ACTION_SET_GOOGLE_SIGNIN_BUTTON = 16;
	public static final int MSG_ACTION_SHOW_GOOGLE_SIGNIN_BUTTON = 17;
	public static final int MSG_ACTION_HIDE_GOOGLE_SIGNIN_BUTTON = 18;
	public static final int MSG_ACTION_GOOGLE_SIGN_IN = 19;
	public static final int MSG_ACTION_GOOGLE_SIGN_OUT = 20;
	public static final int MSG_ACTION_CHECK_SMALL_SCREEN = 21;
	public static final int MSG_ACTION_REQUEST_IAP_PRODUCTS = 22;
	public static final int MSG_ACTION_RESTORE_IAP_TRANSACTIONS = 23;
	public static final int MSG_ACTION_BUY_IAP_PRODUCT = 24;
	public static final int MSG_ACTION_FINISH_IAP_TRANSACTION = 25;
	public static final int MSG_ACTION_SAVE_IAP_USER = 26;
	public static final int MSG_ACTION_RESTORE_IAP_USER = 27;
	public static final int MSG_ACTION_IAP_RESET_ALL_PURCHASES = 28;
	public static final int MSG_ACTION_REQUEST_DEVICE_PROXY_SETTINGS = 29;
	public static final int MSG_ACTION_REQUEST_PROXY_PASSWORD = 30;
	public static final int MSG_ACTION_STORE_PROXY_USER_AND_PASSWORD = 31;
	public static final int MSG_ACTION_READY_FOR_INTENT = 32;
	public static final int MSG_ACTION_SET_NATIVE_CONFIGURATION = 33;
	public static final int MSG_ACTION_ENABLE_KEEP_SCREEN_ON = 34;
	public static final int MSG_ACTION_DISABLE_KEEP_SCREEN_ON = 35;
	public static final int MSG_ACTION_ADD_HOST_REACHABILITY = 36;
	public static final int MSG_ACTION_ENABLE_DEV_MODE = 37;
	public static final int MSG_ACTION_DISABLE_DEV_MODE = 38;
	public static final int MSG_ACTION_CHECK_NETWORK_CONNECTIVITY = 39;
	public static final int MSG_ACTION_CHECK_POWER_PLUG = 40;

	// List of MSG_EVENT
	public static final int MSG_EVENT_TEXTFIELD_DID_RETURN = 100;
	public static final int MSG_EVENT_TEXTFIELD_DID_EDIT = 101;
	public static final int MSG_EVENT_FOCUS_GAINED = 102;
	public static final int MSG_EVENT_FOCUS_LOST = 103;
	public static final int MSG_EVENT_BACK_BUTTON_DOWN = 104;
	public static final int MSG_EVENT_NOTIFY_MEMORY = 105;
	public static final int MSG_EVENT_NOTIFY_LOCALE = 106;
	public static final int MSG_EVENT_GOOGLE_CLIENT_CONNECTED = 107;
	public static final int MSG_EVENT_GOOGLE_CLIENT_CONNECTION_CANCELLED = 108;
	public static final int MSG_EVENT_GOOGLE_SIGNIN_BUTTON_CLICKED = 109;
	public static final int MSG_EVENT_NOTIFY_SMALL_SCREEN = 110;
	public static final int MSG_EVENT_NOTIFY_IAP_PRODUCTS_RECEIVED = 111;
	public static final int MSG_EVENT_NOTIFY_IAP_PRODUCT_PURCHASED = 112;
	public static final int MSG_EVENT_NOTIFY_IAP_PRODUCT_PURCHASE_FAILED = 113;
	public static final int MSG_EVENT_NOTIFY_IAP_USER_RESTORED = 114;
	public static final int MSG_EVENT_SET_DEVICE_PROXY_SETTINGS = 115;
	public static final int MSG_EVENT_SET_PROXY_PASSWORD = 116;
	public static final int MSG_EVENT_NEW_INTENT = 117;
	public static final int MSG_EVENT_NETWORK_CHANGE = 118;
	public static final int MSG_EVENT_POWER_STATE = 119;

	public static final int MSG_EVENT_PUSH_NOTIFICATION = 200;

	// MixPanel
	public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
	protected MixpanelAPI mixpanel;

	// Singleton
	private static Bridge sInstance = null;
	/**
	 * Added to every tracked Mixpanel event as appName.
	 */
	protected String packageName;
	/**
	 * Set and cleared by the grab and ungrab actions; onBackButtonDown uses it to decide whether a
	 * BACK press goes to the sketch.
	 */
	protected boolean grabBackButton = false;
	protected RelativeLayout container;
	/**
	 * Text fields keyed by tag. createTextField skips a tag already present, so each tag maps to
	 * at most one adapter, and removeAll walks them in sorted tag order.
	 */
	protected TreeMap<String, TextFieldAdapter> textFieldAdapters;

	// Native configurations set through MSG_ACTION_SET_NATIVE_CONFIGURATION
	private JSONObject mNativeConfigurations;

	// Handler of the main thread
	Handler handler;

	// Google sign-in adapter
	GoogleSignInAdapter googleSignInAdapter;

	private Bridge(Activity pActivity) {
		super(pActivity);

		mixpanel = MixpanelAPI.getInstance(pActivity, MIXPANEL_TOKEN);

		packageName = pActivity.getApplicationContext().getPackageName();

		// Let the view hierachy init
		pActivity.setContentView(getView());

		// Create the container
		container = new RelativeLayout(pActivity);
		// The sketch view was set as content first, and the container is added over it at full
		// size. FOCUS_BEFORE_DESCENDANTS and focusable-in-touch-mode let the container itself take
		// focus, which clearFocus relies on to pull focus off a text field.
		container.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		container.setFocusableInTouchMode(true);
		pActivity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Create the textfield adapters
		textFieldAdapters = new TreeMap<String, TextFieldAdapter>();

		// Update the infos at startup
		initMemoryInfo();
		initLocale();
		// Null skips the warning dialog, so at startup only the small-screen event can be sent.
		initSmallScreenCheck(null);

		// Get the main Thread handler
		handler = pActivity.getWindow().getDecorView().getHandler();

		// Create the Google sign-in adapter
		googleSignInAdapter = new GoogleSignInAdapter(pActivity, this);

		// Check the intent
		handleIntent();
	}

	/**
	 * Creates the instance on the first call that passes a non-null activity; later calls return
	 * that instance and ignore their argument. A first call with null logs and returns null
	 * without creating anything.
	 */
	public static Bridge getInstance(Activity pActivity) {
		if (sInstance == null) {
			if (pActivity != null) {
				sInstance = new Bridge(pActivity);
			} else {
				Log.e(TAG, "Cannot create Bridge without an activity");
				return null;
			}
		}

		return sInstance;
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
	}

	/**
	 * Re-runs handleIntent, which reads the intent from mActivity.getIntent().
	 */
	public void onNewIntent(Intent pIntent) {
		Log.i(TAG, "Received new intent");
		handleIntent();
	}

	/**
	 * Forwards the activity's intent data to the sketch only once mReadyForIntent is set; until
	 * then it just logs. The flag is still false during construction, so the startup call only
	 * logs. MSG_ACTION_READY_FOR_INTENT later sets the flag and calls this again to deliver the
	 * intent.
	 */
	private void handleIntent() {
		Intent intent = mActivity.getIntent();
		String action = intent.getAction();
		Uri data = intent.getData();
		Log.i(TAG, "Handle intent action=" + action + ", data=" + data);

		if (!mReadyForIntent) {
			Log.i(TAG, "Not ready for intent yet");
			// Don't do anything
		} else {
			// Notify the sketch of the intent
			JSONObject msg = new JSONObject();
			try {
				// org.json removes a key whose value is null, so an intent without data is sent as
				// {}; a Uri value is written through its string form.
				msg.put("data", data);
			} catch (JSONException e) {

			} finally {
				// Runs in finally, so the event goes out even if put fails, carrying whatever keys
				// were set.
				sendMessageToSketch(MSG_EVENT_NEW_INTENT, msg.toString());
			}
		}
	}

	/**
	 * Get the memory info and send this to the sketch
	 */
	long availableMemory = 0;
	/**
	 * Reads the system's available memory in bytes, keeps it in availableMemory and sends it as a
	 * plain decimal string, not JSON. Called at startup and again, deferred, on
	 * MSG_ACTION_REQUEST_MEMORY_INFO.
	 */
	private void initMemoryInfo() {
		// Get current memory state
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		availableMemory = mi.availMem;

		sendMessageToSketch(MSG_EVENT_NOTIFY_MEMORY, Long.toString(availableMemory));
	}

	/**
	 * Get the locale info and send this to the sketch
	 */
	private void initLocale() {
		// Get current locale
		Locale current = Locale.getDefault();
		// For an English US default locale this gives language "en" and country "US"; branding
		// comes from the app's string resources.
		String lang = current.getLanguage();
		String country = current.getCountry();
		String branding = mActivity.getResources().getString(R.string.branding);

		// Send to the sketch
		JSONObject msg = new JSONObject();
		try {
			msg.put("language", lang);
			msg.put("country", country);
			msg.put("branding", branding);
		} catch (JSONException e) {

		} finally {
			// The locale event and the native branding call both sit in finally, so both happen
			// even if building the JSON fails.
			sendMessageToSketch(MSG_EVENT_NOTIFY_LOCALE, msg.toString());
			
			Log.i(TAG, "Calling native setBranding with: " + branding);
			setBranding(branding);
		}
	}

	/**
	 * Implemented in the native library loaded by the static block.
	 */
	private native void setBranding(String branding);

	/**
	 * Check if the screen is small or normal sized, notify the sketch and optionally show a popup to warn user
	 * @param i18nMsg JSON string with the "title" and "msg" of the popup, or null to show no popup
	 */
	private void initSmallScreenCheck(String i18nMsg) {
		// Masks screenLayout down to its size bits. SMALL and NORMAL both count as small, while
		// LARGE, XLARGE and UNDEFINED reach default and send nothing.
		switch (mActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				// The event is sent whether or not a popup follows.
				sendMessageToSketch(MSG_EVENT_NOTIFY_SMALL_SCREEN);
				if ( i18nMsg != null ) {
					try {
						// Expects an object with string fields "title" and "msg". If either is
						// missing, the JSONException is logged and no dialog appears, although the
						// event above was already sent.
						JSONObject msg = new JSONObject(i18nMsg);
						String i18nTitle = msg.getString("title");
						String i18nBody = msg.getString("msg");
						TextView tv = new TextView(mActivity);
						// A pipe marks a line break, so "First line|Second line" shows as two
						// lines.
						tv.setText(i18nBody.replace('|', '\n'));
						tv.setGravity(Gravity.CENTER_HORIZONTAL);
						tv.setPadding(32, 32, 32, 32);
						tv.setGravity(Gravity.CENTER);
						tv.setTextSize(18);
						tv.setTextColor(Color.BLACK);
						new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT)
						.setView(tv)
						.setTitle(i18nTitle)
						.setIcon(R.drawable.icon)
						.create().show();
					}
					catch (JSONException e)
					{
						Log.e(TAG, "MSG_ACTION_CHECK_SMALL_SCREEN: could not parse JSON string: " + i18nMsg);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy() - Flush events to MixPanel");
		// Flushes queued Mixpanel events before the delegate tears down.
		mixpanel.flush();
		super.onDestroy();
	}

	@Override
	public void handleMessage(Message msg) {
		// Dispatches on the action code; a code with no case here is ignored. Most payloads arrive
		// as JSON strings in msg.obj, and JSON parse failures are swallowed or logged, not
		// rethrown.
		switch (msg.what) {
		case MSG_ACTION_ADD_TEXTFIELD:
			try {
				// createTextField needs a "tag", so a payload without one creates nothing.
				createTextField(new JSONObject((String) msg.obj));
			} catch (JSONException exc) {
			}
			break;
		case MSG_ACTION_REMOVE_TEXTFIELD:
			removeTextField((String) msg.obj);
			break;
		case MSG_ACTION_REMOVE_ALL:
			removeAll();
			break;
		case MSG_ACTION_SET_FOCUS:
			String tag = (String) msg.obj;
			// An unknown tag does nothing.
			TextFieldAdapter adapter = getAdapter(tag);
			if (adapter != null) {
				adapter.setFocus();
			}
			break;
		case MSG_ACTION_CLEAR_FOCUS:
			clearFocus();
			break;
		case MSG_ACTION_SET_TEXT:
			try {
				// Needs both "tag" and "text"; an unknown tag is skipped before "text" is read.
				JSONObject json = new JSONObject((String) msg.obj);
				String setTextTag = json.getString("tag");
				TextFieldAdapter setTextAdapter = getAdapter(setTextTag);
				if (setTextAdapter != null) {
					String text = json.getString("text");
					setTextAdapter.setText(text);
				}
			} catch (JSONException exc) {
			}
			break;
		case MSG_ACTION_CLEAR_TEXT:
			String clearTextTag = (String) msg.obj;
			TextFieldAdapter clearTextAdapter = getAdapter(clearTextTag);
			if ( clearTextAdapter != null ) {
				clearTextAdapter.clearText();
			}
			break;
		case MSG_ACTION_SET_BOUNDS:
			try {
				JSONObject json = new JSONObject((String) msg.obj);
				String boundsTag = json.getString("tag");
				TextFieldAdapter boundsAdapter = getAdapter(boundsTag);
				if ( boundsAdapter != null ) {
					// The "bounds" object goes to the adapter as parsed.
					boundsAdapter.setBounds(json.getJSONObject("bounds"));
				}
			} catch (JSONException exc) {
			}
			break;
		case MSG_ACTION_SET_PROPERTIES:
			try {
				JSONObject json = new JSONObject((String) msg.obj);
				String propertiesTag = json.getString("tag");
				TextFieldAdapter propertiesAdapter = getAdapter(propertiesTag);
				if ( propertiesAdapter != null ) {
					// The whole message object, tag included, goes to the adapter.
					propertiesAdapter.setProperties(json);
				}
			} catch (JSONException exc) {
			}
			break;
		case MSG_ACTION_TRACK_EVENT:
			try {
				String jsonString = (String) msg.obj;
				JSONObject props = new JSONObject(jsonString);
				// eventType is required; without it the exception is logged and nothing is
				// tracked. channel and appName are then written over any keys of the same name, so
				// {"eventType":"levelDone"} is tracked with channel "SlateNative" and the package
				// name added.
				String eventType = props.getString("eventType");
				props.put("channel", "SlateNative");
				props.put("appName", packageName);
				jsonString = props.toString();
				Log.i(TAG, "MSG_ACTION_TRACK_EVENT - Send \"" + eventType + "\" event to MixPanel (props=\"" + jsonString + "\")");
				mixpanel.track(eventType, props);
			}
			catch (JSONException e) {
				Log.e(TAG, "MSG_ACTION_TRACK_EVENT - JSON exception: " + e.getMessage());
			}
			break;
		case MSG_ACTION_GRAB_BACK_BUTTON:
			Log.i(TAG, "Grab BACK button");
			grabBackButton = true;
			break;
		case MSG_ACTION_UNGRAB_BACK_BUTTON:
			Log.i(TAG, "Ungrab BACK button");
			grabBackButton = false;
			break;
		case MSG_ACTION_REQUEST_MEMORY_INFO:
			// A new Handler binds to the calling thread's looper, so the refresh runs after this
			// message returns rather than inside it.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					initMemoryInfo();
				}
			});
			break;
		case MSG_ACTION_REQUEST_LOCALE:
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					initLocale();
				}
			});
			break;
		case MSG_ACTION_OPEN_LINK:
			String url = (String) msg.obj;
			Log.i(TAG, "MSG_ACTION_OPEN_LINK: " + url);
			// Hands the URL to whatever activity handles ACTION_VIEW for it.
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			break;
		case MSG_ACTION_SET_GOOGLE_SIGNIN_BUTTON:
			Log.i(TAG, "MSG_ACTION_SET_GOOGLE_SIGN_IN_BUTTON");
			JSONObject tableJson;
			try {
				// A payload that is not valid JSON is logged, and setSignInButton is not called.
				tableJson = new JSONObject((String) msg.obj);
			} catch (JSONException e) {
				Log.e(TAG, "MSG_ACTION_SET_GOOGLE_SIGN_IN_BUTTON: could not parse JSON string: " + msg.obj);
				break;
			}
			// The button is placed in the overlay container, alongside the text fields.
			googleSignInAdapter.setSignInButton(tableJson, container);
			break;
		case MSG_ACTION_SHOW_GOOGLE_SIGNIN_BUTTON:
			googleSignInAdapter.showSignInButton();
			break;
		case MSG_ACTION_HIDE_GOOGLE_SIGNIN_BUTTON:
			googleSignInAdapter.hideSignInButton();
			break;
		case MSG_ACTION_GOOGLE_SIGN_IN:
			googleSignInAdapter.onSignInButtonClick();
			break;
		case MSG_ACTION_GOOGLE_SIGN_OUT:
			googleSignInAdapter.onSignOutButtonClick();
			break;
		case MSG_ACTION_CHECK_SMALL_SCREEN:
			final String i18nMessage = (String) msg.obj;
			// Same deferral as the memory and locale requests; the final local carries the popup
			// JSON into the runnable.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					initSmallScreenCheck(i18nMessage);
				}
			});
			break;	
		case MSG_ACTION_REQUEST_DEVICE_PROXY_SETTINGS:
			try {
					// 0: Check if the proxy settings have been stored in the preferences
					SharedPreferences settings = mActivity.getPreferences(Context.MODE_PRIVATE);
					// Settings stored by MSG_ACTION_STORE_PROXY_USER_AND_PASSWORD take priority
					// over the device's; the empty-string default means nothing is stored.
					String proxySettings = settings.getString("proxySettings", "");
					Log.d(TAG,"0:MSG_ACTION_REQUEST_DEVICE_PROXY_SETTINGS");

					// The break inside the try leaves the switch, so device settings are not read
					// once stored ones have been sent.
					if( !proxySettings.equals("") )
					{
						// The proxy settings have been stored,
						// give it to the application.
						sendMessageToSketch(MSG_EVENT_SET_DEVICE_PROXY_SETTINGS,
								proxySettings);
						// Settings has been found, get out now.
						break;
					}
				}
				catch (Exception e) {
					Log.e(TAG, "MSG_ACTION_STORE_PROXY_USER_AND_PASSWORD - exception: " + e.getMessage());
				}

				// Check API version to know how proxy settings can be found.
				boolean isIcsOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
				String hostname = "";
				int port = 0;
				if (isIcsOrLater) {
					hostname = System.getProperty("http.proxyHost");
					String portStr = System.getProperty("http.proxyPort");
					port = Integer.parseInt(portStr != null ? portStr : "-1");
				// Before Ice Cream Sandwich, resolve in another way
				} else {
					hostname = Proxy.getHost(getActivity());
					port = Proxy.getPort(getActivity());
				}
				// If the proxy settings are set, send them to the sketch.
				if( hostname != null && hostname.length() > 0 && port > 0)
				{
					// Reached only when a host is set and the port is positive, so a port of -1 or
					// 0 sends nothing and the sketch gets no reply. Values are strings, so port
					// 8080 becomes "8080", and the credential and PAC fields are left empty.
					try {
						JSONObject props = new JSONObject();
						props.put("fromDeviceSettings", "true");
						props.put("proxyType", "manual");
						props.put("ProxyHostName", hostname);
						props.put("ProxyPort", ""+port);
						props.put("ProxyPassword", "");
						props.put("ProxyUserName", "");
						props.put("ProxyPACUrl", "");
						String jsonString = props.toString();
						Log.d(TAG,"1:MSG_ACTION_REQUEST_DEVICE_PROXY_SETTINGS : "+jsonString);
						sendMessageToSketch(MSG_EVENT_SET_DEVICE_PROXY_SETTINGS, jsonString );
					}
					catch (JSONException e) {
						Log.e(TAG, "MSG_ACTION_REQUEST_DEVICE_PROXY_SETTINGS - JSON exception: " + e.getMessage());
					}

				}
			break;
		case MSG_ACTION_REQUEST_PROXY_PASSWORD:
			// mDisplayingProxyDialog keeps repeated failures from stacking dialogs. It is set
			// after show and cleared by the dismiss listener, which the OK button triggers.
			if( !mDisplayingProxyDialog )
			{
				AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).create();
				alertDialog.setTitle("Authentication Failed");
				alertDialog.setMessage("Proxy authentication failed.\nPlease enter the correct user name and password in the app's proxy settings.");
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				};
				alertDialog.setButton( DialogInterface.BUTTON_NEUTRAL , "OK", okListener);
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialogInterface) {
						mDisplayingProxyDialog = false;
					}
				});
				alertDialog.show();
				mDisplayingProxyDialog = true;
			}
			break;
		case MSG_ACTION_STORE_PROXY_USER_AND_PASSWORD:
			try {
				Log.d(TAG,"MSG_ACTION_STORE_PROXY_USER_AND_PASSWORD");

				SharedPreferences.Editor editor = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
				// Stores the sketch's string as is under "proxySettings", the key the device-proxy
				// request checks first; commit writes synchronously.
				editor.putString("proxySettings", (String)msg.obj );
				editor.commit();

			} catch (Exception e) {
				Log.e(TAG, "MSG_ACTION_STORE_PROXY_USER_AND_PASSWORD - exception: " + e.getMessage());
			}
			break;
		case MSG_ACTION_READY_FOR_INTENT:
			Log.i(TAG, "The app is ready to process intent");
			// The flag is set before handleIntent so the pending intent is delivered now.
			mReadyForIntent = true;
			handleIntent();
			break;
		case MSG_ACTION_SET_NATIVE_CONFIGURATION:
			try {
				// On a parse failure the previous configuration stays in place.
				mNativeConfigurations = new JSONObject((String) msg.obj);
			}
			catch (JSONException e) {
				Log.e(TAG, "MSG_ACTION_SET_NATIVE_CONFIGURATION - JSON exception: " + e.getMessage());
			}
			break;
		case MSG_ACTION_CHECK_POWER_PLUG:
			checkPowerConnected();
			break;
		case MSG_ACTION_ENABLE_KEEP_SCREEN_ON:
			doKeepScreenOn(true);
			break;
		case MSG_ACTION_DISABLE_KEEP_SCREEN_ON:
			doKeepScreenOn(false);
			break;
		case MSG_ACTION_ENABLE_DEV_MODE:
			setDevMode(true);
			break;
		case MSG_ACTION_DISABLE_DEV_MODE:
			setDevMode(false);
			break;		
		case MSG_ACTION_CHECK_NETWORK_CONNECTIVITY:
			checkNetworkConnectivity(mActivity);
			break;
		}
	}
	
	/**
	 * Returns null until a configuration has been parsed successfully.
	 */
	public JSONObject getNativeConfigurations() { return mNativeConfigurations; }

	protected boolean mDisplayingProxyDialog = false;
	/**
	 * Last requested keep-screen-on state, which notifyPowerConnected reapplies.
	 */
	boolean keepScreenOn = false;
	/**
	 * Only gates the toasts shown for keep-screen-on and network changes.
	 */
	boolean devMode = false;
	
	public void setDevMode(boolean on)
	{
		devMode = on;
	}
	
	/**
	 * Counts the device as online when either the mobile or the Wi-Fi network is connected, and
	 * sends two separate network-change events. Wi-Fi only gives networkConnected true and
	 * wifiConnected true; mobile only gives true and false. A null ConnectivityManager, or missing
	 * info for a network type, leaves that part false.
	 */
	public void checkNetworkConnectivity(Context pActivity)
	{
        NetworkInfo networkInfo;
        ConnectivityManager connMan;
        boolean mobileDataEnabled = false;
        boolean wifiEnabled = false;
        
        connMan = (ConnectivityManager) pActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connMan!=null)
        {
	        networkInfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        if(networkInfo!=null) {
	        mobileDataEnabled = networkInfo.isConnected();
	        }
	        networkInfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if(networkInfo!=null) {
	          wifiEnabled = networkInfo.isConnected();
	        }
        }
        
        notifyNetworkConnected(mobileDataEnabled || wifiEnabled);
        notifyWifiConnected(wifiEnabled);
	}

	
	/**
	 * Enabling first reports the power state to the sketch, then sets FLAG_KEEP_SCREEN_ON on the
	 * window; disabling only clears the flag.
	 */
	public void doKeepScreenOn(boolean keepAwake)
	{
	   keepScreenOn = keepAwake;

	   if (keepScreenOn) {
		  checkPowerConnected();

		  String msg =  "Keeping screen on";
	      mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	      Log.i(TAG, msg);
	      if (devMode)
	      	Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
	   } else {
	      mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	      Log.i(TAG, "Disabled keep screen on");
	   }
	}
	
	/**
	 * Sends {"powerPlugged": true} or false to the sketch and returns the same value.
	 */
	public boolean checkPowerConnected()
	{
	      boolean powerPlugged = isPowerConnected(mActivity);
	      sendMessageToSketch(MSG_EVENT_POWER_STATE, "{\"powerPlugged\": "+ (powerPlugged ? "true" : "false") +"}" );
	      return powerPlugged;
	}

	public static boolean isPowerConnected(Context context) {
		// Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
		// registering anything.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// EXTRA_PLUGGED defaults to -1, and only USB and AC count as plugged, so any other value,
		// including -1, returns false.
		boolean usbCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
		boolean acCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);
		return usbCharge || acCharge;
	}
	
	/**
	 * Logs the plug state read fresh, then reapplies the stored keep-screen-on setting. When that
	 * setting is on, the power state is sent to the sketch again.
	 */
	public void notifyPowerConnected(boolean powerState)
	{
		Log.i(TAG, "Battery state changed: " + (isPowerConnected(mActivity)?"PLUGGED":"UNPLUGGED"));
		doKeepScreenOn(keepScreenOn);
	}

	public void notifyNetworkConnected(boolean isConnected) {
	   String msg = "Network " + (isConnected ? "connected" : "disconnected");
	   Log.i(TAG, msg);
	   if (devMode) 
		  Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
	   
	   // Payload is {"networkConnected": true} or false.
	   sendMessageToSketch(MSG_EVENT_NETWORK_CHANGE, "{\"networkConnected\": "+ (isConnected ? "true" : "false") +"}" );
	}
	
	public void notifyWifiConnected(boolean isConnected) {
		String msg =  "Wi-fi " + (isConnected ? "connected" : "disconnected");
		Log.i(TAG, msg);
		if (devMode) 
		  Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
		
		// Uses the same event code as notifyNetworkConnected but the wifiConnected key, so the
		// sketch tells the two apart by key.
		sendMessageToSketch(MSG_EVENT_NETWORK_CHANGE, "{\"wifiConnected\": "+ (isConnected ? "true" : "false") +"}" );
	}

	/**
	 * Stays false until MSG_ACTION_READY_FOR_INTENT; handleIntent checks it.
	 */
	protected boolean mReadyForIntent = false;

	/**
	 * Reads "tag" and creates an adapter in the overlay container only if none exists under that
	 * tag. A duplicate add is ignored and the existing field is left as it is.
	 */
	protected void createTextField(JSONObject json) throws JSONException {
		String tag = json.getString("tag");
		TextFieldAdapter adapter = getAdapter(tag);
		if (adapter == null) {
			textFieldAdapters.put(tag, new TextFieldAdapter(this, container, tag, json));
		}
	}

	/**
	 * Moves focus back to the container before removing a focused field, then drops the field from
	 * the map; an unknown tag does nothing.
	 */
	protected void removeTextField(String tag) {
		TextFieldAdapter adapter = getAdapter(tag);
		if (adapter != null) {
			if (adapter.isFocused()) {
				clearFocus();
			}
			adapter.remove();
			textFieldAdapters.remove(tag);
		}
	}

	/**
	 * Removes each field's view, then clears the map once after the loop, so the map is not
	 * changed while the loop walks it.
	 */
	protected void removeAll() {
		for (Map.Entry<String, TextFieldAdapter> entry : textFieldAdapters.entrySet()) {
			TextFieldAdapter adapter = entry.getValue();
			if (adapter.isFocused()) {
				clearFocus();
			}
			adapter.remove();
		}
		textFieldAdapters.clear();
	}

	/**
	 * When something other than the container holds focus, hides the soft keyboard and gives focus
	 * to the container, taking it away from any text field. If the container already has focus,
	 * nothing happens.
	 */
	protected void clearFocus() {
		if (mActivity.getCurrentFocus() != container) {
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
			container.requestFocus();
		}
	}

	/**
	 * Focus events carry the bare tag string rather than JSON.
	 */
	public void textBoxDidGainFocus(String tag) {
		// TODO: Send this notification as a JSON object aswell
		sendMessageToSketch(MSG_EVENT_FOCUS_GAINED, tag);
	}

	public void textBoxDidLooseFocus(String tag) {
		// TODO: Send this notification as a JSON object aswell
		sendMessageToSketch(MSG_EVENT_FOCUS_LOST, tag);
	}

	/**
	 * Sends the tag and text, then clears focus so the field loses focus and the keyboard hides
	 * after return.
	 */
	public void textBoxDidReturn(String tag, String text) {
		try {
			JSONObject json = new JSONObject();
			json.put("tag", tag);
			json.put("text", text);
			sendMessageToSketch(MSG_EVENT_TEXTFIELD_DID_RETURN, json.toString());
			clearFocus();
		} catch (JSONException exc) {
		}
	}

	/**
	 * Same payload shape as the return event, but focus is left where it is.
	 */
	public void textBoxDidEdit(String tag, String text) {
		try {
			JSONObject json = new JSONObject();
			json.put("tag", tag);
			json.put("text", text);
			sendMessageToSketch(MSG_EVENT_TEXTFIELD_DID_EDIT, json.toString());
		} catch (JSONException exc) {
		}
	}

	protected TextFieldAdapter getAdapter(String key) {
		return textFieldAdapters.get(key);
	}

	/**
	 * Returns grabBackButton, which is true when the press was forwarded to the sketch as
	 * MSG_EVENT_BACK_BUTTON_DOWN with an empty payload.
	 */
	public boolean onBackButtonDown() {
		Log.i(TAG, "Pressed BACK button");
		if (grabBackButton) {
			Log.i(TAG, "Handle BACK button");
			sendMessageToSketch(MSG_EVENT_BACK_BUTTON_DOWN, "");
		} else {
			Log.i(TAG, "Ignore BACK button");
		}
		return grabBackButton;
	}

	static {
		// Loaded in this order when the class initializes, before any instance exists.
		System.loadLibrary("fmodex");
		System.loadLibrary("SlateMath");
	}

	public void onStart() {
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop()");
		super.onStop();
	}

	 /**
     * Methods to notify the sketch about the google auth state.
     */
	public void googleClientConnectionCancelled() {
		// Sent without a payload, like the sign-in button click event.
		sendMessageToSketch(MSG_EVENT_GOOGLE_CLIENT_CONNECTION_CANCELLED );
	}

	/**
	 * info is forwarded to the sketch unchanged.
	 */
	public void googleClientConnected(String info) {
		sendMessageToSketch(MSG_EVENT_GOOGLE_CLIENT_CONNECTED, info);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 0 goes to the sign-in adapter; results with any other code are dropped
		// here.
		if(requestCode == 0){
			googleSignInAdapter.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void googleSignInButtonClicked() {
		sendMessageToSketch(MSG_EVENT_GOOGLE_SIGNIN_BUTTON_CLICKED );
	}
}
