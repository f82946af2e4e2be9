/*
 * Keeps two tag-keyed sets of native overlays, text fields and web views, and turns app-side
 * requests into calls on them. handleMessageFromApp first maps the request ordinal to the shared
 * enum and handles the removal and focus requests that need no JSON. It then creates an overlay
 * for an add request or routes the request to whichever map holds its tag. The adapters call back
 * into the public textBox, webView and console methods, which send the events to the app as JSON
 * through send.
 */
package org.libsdl.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.Adapters.TextFieldAdapter;
import org.libsdl.app.Adapters.WebViewAdapter;

import shared_enums.NativeOverlayManagerEnums;

/**
 * Places native text fields and web views over the app, in the activity's layout, keyed by the
 * "tag" of each request's JSON. An unknown tag or bad JSON is logged and ignored.
 */
public class NativeOverlayManager extends CommunicationResponder {

    private static final String TAG = "NativeOverlayManager";
    /**
     * Sorted by tag, so removeAll and sendBackToActiveWebView visit overlays in tag order.
     */
    private final TreeMap<String, TextFieldAdapter> mTextFields = new TreeMap<String, TextFieldAdapter>();
    private final TreeMap<String, WebViewAdapter> mWebViews = new TreeMap<String, WebViewAdapter>();

    @Override
    public boolean handleMessageFromApp(int requestType, String message) {
        // Ordinals outside the enum are dropped before the values() lookup could throw.
        if (requestType < 0 || requestType >= NativeOverlayManagerEnums.values().length) {
            return true;
        }
        NativeOverlayManagerEnums request = NativeOverlayManagerEnums.values()[requestType];
        // These two requests need no JSON, so a message that is not JSON still works for them.
        if (request == NativeOverlayManagerEnums.REQUEST_REMOVE_ALL) {
            removeAll();
            return true;
        } else if (request == NativeOverlayManagerEnums.REQUEST_CLEAR_FOCUS) {
            clearFocus();
            return true;
        }
        try {
            JSONObject json = new JSONObject(message);
            String tag = json.optString("tag");
            if (request == NativeOverlayManagerEnums.REQUEST_ADD_TEXT_FIELD) {
                // An add for a tag already present is ignored, keeping the existing overlay and
                // its settings.
                if (!mTextFields.containsKey(tag)) {
                    mTextFields.put(tag, new TextFieldAdapter(this, getContainer(), tag, json));
                }
            } else if (request == NativeOverlayManagerEnums.REQUEST_ADD_WEB_VIEW) {
                if (!mWebViews.containsKey(tag)) {
                    mWebViews.put(tag, new WebViewAdapter(this, getContainer(), tag, json));
                }
            } else if (request == NativeOverlayManagerEnums.REQUEST_REMOVE) {
                remove(tag);
            } else if (mTextFields.containsKey(tag)) {
                handleTextFieldRequest(request, mTextFields.get(tag), json);
            } else if (mWebViews.containsKey(tag)) {
                handleWebViewRequest(request, mWebViews.get(tag), json);
            } else {
                Log.w(TAG, "No overlay with tag " + tag + " for " + request);
            }
        } catch (JSONException e) {
            // A missing key in a routed request, such as "text" for REQUEST_SET_TEXT, also lands
            // here, and the overlay keeps its state.
            Log.e(TAG, request + " - JSON exception: " + e.getMessage() + " in " + message);
        }
        return true;
    }

    private void handleTextFieldRequest(NativeOverlayManagerEnums request, TextFieldAdapter adapter, JSONObject json)
            throws JSONException {
        switch (request) {
            case REQUEST_SET_FOCUS:
                adapter.setFocus();
                break;
            case REQUEST_SET_TEXT:
                adapter.setText(json.getString("text"));
                break;
            case REQUEST_APPEND_TEXT:
                adapter.appendText(json.getString("text"));
                break;
            case REQUEST_CLEAR_TEXT:
                adapter.clearText();
                break;
            case REQUEST_SET_ENABLED:
                adapter.setTextFieldEnabled(json.getBoolean("enabled"));
                break;
            case REQUEST_SET_SECURED:
                adapter.setSecured(json.getBoolean("secured"));
                break;
            case REQUEST_SET_BOUNDS:
                adapter.setBounds(json.getJSONObject("bounds"));
                break;
            case REQUEST_SET_PROPERTIES:
                adapter.setProperties(json);
                break;
            default:
                // Web-view requests such as REQUEST_LOAD_URL sent to a text field's tag are logged
                // and dropped.
                Log.w(TAG, request + " is not for text field " + adapter.tag);
        }
    }

    private void handleWebViewRequest(NativeOverlayManagerEnums request, WebViewAdapter adapter, JSONObject json)
            throws JSONException {
        switch (request) {
            case REQUEST_SET_FOCUS:
                adapter.setFocus();
                break;
            case REQUEST_SET_BOUNDS:
                adapter.setBounds(json.getJSONObject("bounds"));
                break;
            case REQUEST_LOAD_URL:
                adapter.loadUrl(json.getString("data"));
                break;
            case REQUEST_LOAD_STRING:
                adapter.loadString(json.getString("data"));
                break;
            case REQUEST_STOP_LOADING_SPINNER:
                adapter.stopLoadingSpinner();
                break;
            case REQUEST_SET_FRAME:
                // x and y are optional and default to -1 when absent; width and height are
                // required.
                adapter.setFrame(json.getInt("width"), json.getInt("height"), json.optInt("x", -1), json.optInt("y", -1));
                break;
            default:
                // Text-field requests such as REQUEST_SET_TEXT sent to a web view's tag are logged
                // and dropped.
                Log.w(TAG, request + " is not for a web view");
        }
    }

    /** The activity's layout, focusable so that focus can go back to it from a field. */
    private ViewGroup getContainer() {
        ViewGroup container = getActivity().getLayout();
        // Runs on every call, so each new overlay and each clearFocus applies these settings to
        // the layout again.
        container.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        container.setFocusableInTouchMode(true);
        return container;
    }

    private void remove(String tag) {
        TextFieldAdapter textField = mTextFields.remove(tag);
        if (textField != null) {
            // Focus is taken back before the field goes, so the keyboard is hidden and the layout
            // holds focus.
            if (textField.isFocused()) {
                clearFocus();
            }
            textField.remove();
        }
        // Both maps are checked, so one call removes a text field and a web view that share the
        // tag.
        WebViewAdapter webView = mWebViews.remove(tag);
        if (webView != null) {
            webView.remove();
        }
    }

    private void removeAll() {
        // Keys are copied to an array first because remove deletes from the map being walked;
        // iterating the live key set would throw ConcurrentModificationException.
        for (String tag : mTextFields.keySet().toArray(new String[0])) {
            remove(tag);
        }
        for (String tag : mWebViews.keySet().toArray(new String[0])) {
            remove(tag);
        }
    }

    /** Hides the keyboard and gives focus back to the layout. */
    private void clearFocus() {
        ViewGroup container = getContainer();
        // When the layout already holds focus nothing is done, so repeated calls change nothing.
        if (getActivity().getCurrentFocus() != container) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
            container.requestFocus();
        }
    }

    /** A web view that can go back goes back; false lets the activity hand BACK to the engine. */
    public boolean sendBackToActiveWebView() {
        // Tags are visited in sorted order and only the first web view with history goes back;
        // with tags "a" and "b" both able to go back, only "a" does.
        for (WebViewAdapter webView : mWebViews.values()) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    /** Nothing in the overlays starts an activity or asks for a permission. */
    public boolean isWaitingForActivityResult() {
        return false;
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    }

    /** Sends the response as a JSON object of the given keys and values. */
    private void send(NativeOverlayManagerEnums response, Object... keysAndValues) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            sendMessageToApp(response.ordinal(), json.toString());
        } catch (JSONException e) {
            Log.e(TAG, response + " - JSON exception: " + e.getMessage());
        }
    }

    public void textBoxDidEdit(String tag, String text) {
        send(NativeOverlayManagerEnums.RESPONSE_TEXT_BOX_DID_EDIT, "tag", tag, "text", text);
    }

    public void textBoxDidGainFocus(String tag) {
        send(NativeOverlayManagerEnums.RESPONSE_TEXT_BOX_DID_GAIN_FOCUS, "tag", tag);
    }

    public void textBoxDidLooseFocus(String tag, String text) {
        send(NativeOverlayManagerEnums.RESPONSE_TEXT_BOX_DID_LOOSE_FOCUS, "tag", tag, "text", text);
    }

    public void textBoxDidReturn(String tag, String text) {
        send(NativeOverlayManagerEnums.RESPONSE_TEXT_BOX_DID_RETURN, "tag", tag, "text", text);
        // After a return the event is sent first, then the keyboard is hidden and focus goes to
        // the layout.
        clearFocus();
    }

    public void webviewLinkClicked(String tag, String url, int navigationType) {
        // navigationType is passed through as a JSON number.
        send(NativeOverlayManagerEnums.RESPONSE_WEBVIEW_LINK_CLICKED, "tag", tag, "url", url, "navigationType", navigationType);
    }

    public void webViewPageLoaded(String tag, String url) {
        send(NativeOverlayManagerEnums.RESPONSE_WEBVIEW_PAGE_LOADED, "tag", tag, "url", url);
    }

    /** The web view's console messages carry no tag. */
    public void consoleMessageReceived(String message) {
        send(NativeOverlayManagerEnums.RESPONSE_CONSOLE_MESSAGE_RECEIVED, "message", message);
    }

    /** The envelope that the page posted through AndroidWebViewInterface. */
    public void webViewMessageReceived(JSONObject envelope) {
        // Forwarded as it stands, without building a new object through send.
        sendMessageToApp(NativeOverlayManagerEnums.RESPONSE_WEBVIEW_MESSAGE_RECEIVED.ordinal(), envelope.toString());
    }
}
