/*
 * Drives NativeOverlayManager through app messages that add, change and remove native views over
 * the engine's layout, then checks both the views and the JSON the manager sends back. Views are
 * addressed by the tag in each payload. find returns the first direct child of a class, and last
 * returns the newest payload of a response type. Text fields cover return type, editing, focus,
 * return, enabled, secured, bounds, colour, removal and keeping a position ratio when the layout
 * shrinks. Web views cover when the JavaScript bridge is attached, link, page, console and
 * page-message reports, frames, removal, the loading spinner and back navigation.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.libsdl.app.Adapters.TextFieldAdapter;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.List;

import shared_enums.NativeOverlayManagerEnums;

public class OverlayTest extends AppStart {

    private static final String MANAGER = "NativeOverlayManager";
    /**
     * JSON fragment with x, y, width and height, spliced into payloads; a test that needs another
     * y replaces the text 300.
     */
    private static final String BOUNDS = "\"bounds\": {\"x\": 10, \"y\": 300, \"width\": 200, \"height\": 40}";

    private void send(NativeOverlayManagerEnums request, String payload) {
        AppStart.send(MANAGER, request, payload);
    }

    /**
     * Returns null when no payload of that type has arrived.
     */
    private String last(NativeOverlayManagerEnums response) {
        List<String> payloads = AppStart.received(MANAGER, response);
        return payloads.isEmpty() ? null : payloads.get(payloads.size() - 1);
    }

    /**
     * Searches only the layout's direct children; the first match wins, and null means none.
     */
    private <T extends View> T find(Class<T> type) {
        ViewGroup layout = activity.getLayout();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) {
                return type.cast(layout.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Adds a web view tagged "web" that loads the given URL, and returns the first web view in the
     * layout.
     */
    private WebView addWebView(String data) {
        send(NativeOverlayManagerEnums.REQUEST_ADD_WEB_VIEW,
                "{\"tag\": \"web\", " + BOUNDS + ", \"type\": \"url\", \"data\": \"" + data + "\"}");
        return find(WebView.class);
    }

    @Test
    public void textFieldIsDrivenAndReportsEditsFocusAndReturn() throws Exception {
        // The return type is sent as its ordinal. RETURN_TYPE_SEARCH becomes IME_ACTION_SEARCH,
        // and the IME action mask keeps only the action bits for the comparison.
        send(NativeOverlayManagerEnums.REQUEST_ADD_TEXT_FIELD, "{\"tag\": \"name\", " + BOUNDS
                + ", \"returnType\": " + NativeOverlayManagerEnums.RETURN_TYPE_SEARCH.ordinal() + "}");
        EditText field = find(EditText.class);
        assertEquals(EditorInfo.IME_ACTION_SEARCH, field.getImeOptions() & EditorInfo.IME_MASK_ACTION);

        // Text set by request still reports an edit, carrying the tag and the full text.
        send(NativeOverlayManagerEnums.REQUEST_SET_TEXT, "{\"tag\": \"name\", \"text\": \"Ada\"}");
        assertEquals("{\"tag\":\"name\",\"text\":\"Ada\"}", last(NativeOverlayManagerEnums.RESPONSE_TEXT_BOX_DID_EDIT));
        // Append adds to the current text instead of replacing it.
        send(NativeOverlayManagerEnums.REQUEST_APPEND_TEXT, "{\"tag\": \"name\", \"text\": \" L.\"}");
        assertEquals("Ada L.", field.getText().toString());

        // Focus given by request is reported. The search action then reports return with the text,
        // drops focus, and reports the loss of focus with the same text.
        send(NativeOverlayManagerEnums.REQUEST_SET_FOCUS, "{\"tag\": \"name\"}");
        assertTrue(field.hasFocus());
        assertEquals("{\"tag\":\"name\"}", last(NativeOverlayManagerEnums.RESPONSE_TEXT_BOX_DID_GAIN_FOCUS));
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("{\"tag\":\"name\",\"text\":\"Ada L.\"}", last(NativeOverlayManagerEnums.RESPONSE_TEXT_BOX_DID_RETURN));
        assertFalse(field.hasFocus());
        assertEquals("{\"tag\":\"name\",\"text\":\"Ada L.\"}", last(NativeOverlayManagerEnums.RESPONSE_TEXT_BOX_DID_LOOSE_FOCUS));

        // All five requests run before any is checked. Secured makes the input type text with the
        // password variation. textColor is an ARGB int, where -65536 equals 0xFFFF0000. Clear
        // empties the text.
        send(NativeOverlayManagerEnums.REQUEST_SET_ENABLED, "{\"tag\": \"name\", \"enabled\": false}");
        send(NativeOverlayManagerEnums.REQUEST_SET_SECURED, "{\"tag\": \"name\", \"secured\": true}");
        send(NativeOverlayManagerEnums.REQUEST_SET_BOUNDS, "{\"tag\": \"name\", \"bounds\": {\"x\": 5, \"y\": 6, \"width\": 70, \"height\": 80}}");
        send(NativeOverlayManagerEnums.REQUEST_SET_PROPERTIES, "{\"tag\": \"name\", \"textColor\": -65536}");
        send(NativeOverlayManagerEnums.REQUEST_CLEAR_TEXT, "{\"tag\": \"name\"}");
        assertFalse(field.isEnabled());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
        assertEquals(70, field.getLayoutParams().width);
        assertEquals(0xFFFF0000, field.getCurrentTextColor());
        assertEquals("", field.getText().toString());

        // Removing by tag takes the field out of the layout.
        send(NativeOverlayManagerEnums.REQUEST_REMOVE, "{\"tag\": \"name\"}");
        assertNull(find(EditText.class));
    }

    @Test
    public void badRequestsAreIgnored() {
        // A text field without bounds is not added, and an unknown tag or unparsable JSON is
        // dropped; none of them reports an edit.
        send(NativeOverlayManagerEnums.REQUEST_ADD_TEXT_FIELD, "{\"tag\": \"nobounds\"}");
        send(NativeOverlayManagerEnums.REQUEST_SET_TEXT, "{\"tag\": \"unknown\", \"text\": \"x\"}");
        send(NativeOverlayManagerEnums.REQUEST_SET_TEXT, "not json");
        assertNull(find(EditText.class));
        assertNull(last(NativeOverlayManagerEnums.RESPONSE_TEXT_BOX_DID_EDIT));
    }

    @Test
    public void textFieldKeepsItsPositionRatioWhenTheLayoutShrinks() {
        ViewGroup layout = activity.getLayout();
        int width = layout.getWidth();
        int height = layout.getHeight();
        // Field a keeps its position ratio by default and b turns that off. When the layout loses
        // 100 pixels of height, a moves from y 300 to 200 while b stays at 350.
        send(NativeOverlayManagerEnums.REQUEST_ADD_TEXT_FIELD, "{\"tag\": \"a\", " + BOUNDS + "}");
        send(NativeOverlayManagerEnums.REQUEST_ADD_TEXT_FIELD, "{\"tag\": \"b\", " + BOUNDS.replace("300", "350")
                + ", \"keepPositionRatio\": false}");
        layout.layout(0, 0, width, height - 100);
        AppStart.idle();
        // The two fields are the last two children, in the order they were added.
        EditText a = (EditText) layout.getChildAt(layout.getChildCount() - 2);
        EditText b = (EditText) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(200f, a.getY(), 0f);
        assertEquals(350f, b.getY(), 0f);
    }

    @Test
    public void webViewBridgeOnlyForTrustedUrls() {
        // The bridge is attached for a secure URL on the app's own host or a subdomain of it. A
        // look-alike host, plain http, and a link in the custom scheme each leave it detached.
        WebView webView = addWebView("https://app.mathapp.example/start");
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://app.mathapp.example/start", shadow.getLastLoadedUrl());
        assertNotNull(shadow.getJavascriptInterface("AndroidWebViewInterface"));

        send(NativeOverlayManagerEnums.REQUEST_LOAD_URL, "{\"tag\": \"web\", \"data\": \"https://mathapp.example.evil.com/\"}");
        assertNull(shadow.getJavascriptInterface("AndroidWebViewInterface"));
        send(NativeOverlayManagerEnums.REQUEST_LOAD_URL, "{\"tag\": \"web\", \"data\": \"http://mathapp.example/\"}");
        assertNull(shadow.getJavascriptInterface("AndroidWebViewInterface"));
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "mathapp-android:https://mathapp.example/");
        assertNull(shadow.getJavascriptInterface("AndroidWebViewInterface"));

        // Loading a string detaches the bridge even right after a trusted URL, whether or not the
        // string begins with one; plain HTML is loaded as data with a base URL.
        send(NativeOverlayManagerEnums.REQUEST_LOAD_URL, "{\"tag\": \"web\", \"data\": \"https://mathapp.example/\"}");
        send(NativeOverlayManagerEnums.REQUEST_LOAD_STRING, "{\"tag\": \"web\", \"data\": \"https://mathapp.example/<p>hi</p>\"}");
        assertNull(shadow.getJavascriptInterface("AndroidWebViewInterface"));
        send(NativeOverlayManagerEnums.REQUEST_LOAD_STRING, "{\"tag\": \"web\", \"data\": \"<p>hi</p>\"}");
        assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
        assertNull(shadow.getJavascriptInterface("AndroidWebViewInterface"));
    }

    @Test
    public void webViewReportsLinksPagesConsoleAndPageMessages() throws Exception {
        // The layout gets a top padding of 50 before the view is added; the frame checked later
        // still has a top margin of exactly the requested 5.
        activity.getLayout().setPadding(0, 50, 0, 0);
        WebView webView = addWebView("https://mathapp.example/");
        ShadowWebView shadow = shadowOf(webView);

        // A custom-scheme link is consumed (true) and reported with the scheme stripped, slashes
        // escaped by the JSON encoder, and navigationType 0.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "mathapp-android:https://mathapp.example/next"));
        assertEquals("{\"tag\":\"web\",\"url\":\"https:\\/\\/mathapp.example\\/next\",\"navigationType\":0}",
                last(NativeOverlayManagerEnums.RESPONSE_WEBVIEW_LINK_CLICKED));
        // Any other link is left to the web view (false) but still reported, and an outside host
        // attaches no bridge.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertNull(shadow.getJavascriptInterface("AndroidWebViewInterface"));
        assertTrue(last(NativeOverlayManagerEnums.RESPONSE_WEBVIEW_LINK_CLICKED).contains("other.example"));

        // A finished page reports its tag and url.
        shadow.getWebViewClient().onPageFinished(webView, "https://mathapp.example/");
        assertEquals("{\"tag\":\"web\",\"url\":\"https:\\/\\/mathapp.example\\/\"}",
                last(NativeOverlayManagerEnums.RESPONSE_WEBVIEW_PAGE_LOADED));
        // A console message reports only its text.
        shadow.getWebChromeClient().onConsoleMessage(new ConsoleMessage("hello", "src", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals("{\"message\":\"hello\"}", last(NativeOverlayManagerEnums.RESPONSE_CONSOLE_MESSAGE_RECEIVED));

        // Following a trusted link through the client attaches the bridge. Messages from it are
        // passed on only when they parse as JSON, so "not json" is dropped.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://mathapp.example/again");
        WebViewInterface bridge = (WebViewInterface) shadow.getJavascriptInterface("AndroidWebViewInterface");
        bridge.sendWebMessageForEnvelope("{\"event\":\"done\"}");
        bridge.sendWebMessageForEnvelope("not json");
        assertEquals(Collections.singletonList("{\"event\":\"done\"}"),
                AppStart.received(MANAGER, NativeOverlayManagerEnums.RESPONSE_WEBVIEW_MESSAGE_RECEIVED));

        // A frame with x and y sets the size and the margins.
        send(NativeOverlayManagerEnums.REQUEST_SET_FRAME, "{\"tag\": \"web\", \"width\": 300, \"height\": 200, \"x\": 4, \"y\": 5}");
        assertEquals(300, webView.getLayoutParams().width);
        // A frame without x and y changes only the size and keeps the earlier margins of 4 and 5.
        send(NativeOverlayManagerEnums.REQUEST_SET_FRAME, "{\"tag\": \"web\", \"width\": 100, \"height\": 200}");
        assertEquals(4, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).leftMargin);
        assertEquals(5, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).topMargin);
        // Remove-all takes every overlay out of the layout, destroys the web view, and removes its
        // bridge.
        send(NativeOverlayManagerEnums.REQUEST_REMOVE_ALL, "");
        assertNull(find(WebView.class));
        assertTrue(shadow.wasDestroyCalled());
        assertNull(shadow.getJavascriptInterface("AndroidWebViewInterface"));
    }

    @Test
    public void loadingSpinnerShowsOnALinkUntilStopped() {
        // The spinner, a LinearLayout, appears when a link is followed and is removed by the stop
        // request.
        send(NativeOverlayManagerEnums.REQUEST_ADD_WEB_VIEW, "{\"tag\": \"web\", " + BOUNDS
                + ", \"type\": \"string\", \"data\": \"<a>\", \"showLoadingIndicator\": true}");
        WebView webView = find(WebView.class);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://mathapp.example/");
        assertNotNull(find(LinearLayout.class));
        send(NativeOverlayManagerEnums.REQUEST_STOP_LOADING_SPINNER, "{\"tag\": \"web\"}");
        assertNull(find(LinearLayout.class));
    }

    @Test
    public void backGoesBackInAWebViewWithHistoryElseToTheEngine() {
        // On an outside page with no history, back goes to the engine as key code 4.
        WebView webView = addWebView("https://other.example/");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(Collections.singletonList("onNativeKeyDown 4"), SDLActivity.sNativeCalls);

        ShadowWebView shadow = shadowOf(webView);
        // With two history entries and a trusted page, back moves the web view back once, sends
        // nothing more to the engine, and removes the bridge.
        shadow.pushEntryToHistory("https://other.example/");
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://mathapp.example/");
        shadow.pushEntryToHistory("https://mathapp.example/");
        assertNotNull(shadow.getJavascriptInterface("AndroidWebViewInterface"));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, SDLActivity.sNativeCalls.size());
        assertNull(shadow.getJavascriptInterface("AndroidWebViewInterface"));
    }

    @Test
    public void textFieldClearFocusDropsTheFocusThatSetFocusGave() throws Exception {
        // The manager and adapter are built directly rather than through the message path; the
        // adapter still reports through this manager to the same received list.
        NativeOverlayManager manager = new NativeOverlayManager();
        manager.setActivity(activity);
        activity.getLayout().setFocusableInTouchMode(true); // as the manager's container is
        TextFieldAdapter field = new TextFieldAdapter(manager, activity.getLayout(), "name", new JSONObject("{" + BOUNDS + "}"));
        field.setFocus();
        assertTrue(field.editText.hasFocus());
        field.clearFocus();
        assertFalse(field.editText.hasFocus());
        // Clearing focus reports the loss of focus with the field's current text, which is empty
        // here.
        assertEquals("{\"tag\":\"name\",\"text\":\"\"}", last(NativeOverlayManagerEnums.RESPONSE_TEXT_BOX_DID_LOOSE_FOCUS));
    }
}
