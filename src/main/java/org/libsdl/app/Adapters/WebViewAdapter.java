/*
 * Embeds a WebView in the container at JSON-given bounds, loads a URL or HTML string into it, and
 * relays link clicks, page loads, console output and page messages to the NativeOverlayManager
 * under its tag. The JavaScript bridge object is exposed to the page only while the URL about to
 * load matches a fixed https host pattern; every load path (loadUrl, loadString, link navigation,
 * goBack) decides this before loading. An optional spinner is added over the view's centre when
 * navigation starts and removed when a page finishes, on stopLoadingSpinner or on remove. The
 * constructor sets the bounds, then the clients, then loads, so the callbacks are already in place
 * for the first page.
 */
package org.libsdl.app.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.NativeOverlayManager;
import org.libsdl.app.SlateMathV2Activity;
import org.libsdl.app.WebViewInterface;

public class WebViewAdapter {

    private static final String TAG = "WebViewAdapter";
    /**
     * Matched against the whole URL: https only, the fixed domain optionally preceded by subdomain
     * labels, an optional numeric port, then nothing or a path, query or fragment. So an http URL,
     * or one with more host text after the domain, does not match.
     */
    private static final String TRUSTED_URL_REGEX = "^https://([a-zA-Z0-9_-]+\\.)*mathapp\\.example(:[0-9]+)?([/?#].*)?$";
    ViewGroup mContainer;
    NativeOverlayManager mManager;
    private WebView mWebView;
    private String mTag;
    private LinearLayout mProgressDialog;
    /**
     * Non-null exactly while the bridge is registered on the WebView; the add and remove helpers
     * use it to avoid adding twice or removing when absent.
     */
    private WebViewInterface mWebViewInterface;
    /**
     * When set, canGoBack() reports false whatever the history holds.
     */
    private boolean mDisableInternalBack = false;


    public WebViewAdapter(NativeOverlayManager manager, ViewGroup container, String tag, JSONObject nativeObjectProperties)
            throws JSONException {
        this.mManager = manager;
        this.mContainer = container;
        this.mTag = tag;

        mWebView = new WebView(mManager.getActivity());
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        setupWebViewBounds(nativeObjectProperties);

        setupWebViewClientCallbacks(nativeObjectProperties);
        setupChromeWebClient();
        loadWebView(nativeObjectProperties);
    }

    /**
     * The WebView is stopped and detached before destroy(), which comes last because the view
     * cannot be used after it.
     */
    public void remove() {
        mWebView.stopLoading();
        mContainer.removeView(mWebView);
        mContainer.setTouchDelegate(null);
        if (mProgressDialog != null) {
            mContainer.removeView(mProgressDialog);
            mProgressDialog = null;
        }
        removeJavaScriptInterface();
        mWebView.destroy();
    }

    /**
     * The bridge is set up before the load starts, because the WebView exposes added JavaScript
     * objects to pages loaded after the change.
     */
    public void loadUrl(String url) {
        if (isTrustedUrl(url)) {
            addJavaScriptInterfaceIfNeeded();
        } else {
            removeJavaScriptInterface();
            Log.w(TAG, "JavaScriptInterface removed - trying to load untrusted url " + url);
        }

        mWebView.loadUrl(url);
    }

    /**
     * Stops any page in progress before the content is replaced. The bridge follows the base URL
     * that the content is loaded under, which is empty, so it is never trusted.
     */
    public void loadString(String html) {
        mWebView.stopLoading();
        String baseUrl = "";
        if (isTrustedUrl(baseUrl)) {
            addJavaScriptInterfaceIfNeeded();
        } else {
            removeJavaScriptInterface();
            // The log line includes the full HTML passed in.
            Log.w(TAG, "JavaScriptInterface removed - trying to load untrusted string " + html);
        }
        mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    /**
     * Does nothing if no spinner is showing, so repeated calls are harmless.
     */
    public void stopLoadingSpinner() {
        if (mContainer != null && mProgressDialog != null) {
            mContainer.removeView(mProgressDialog);
            mProgressDialog = null;
        }
    }

    public void setFocus() {
        mWebView.requestFocus();
        InputMethodManager mgr = (InputMethodManager) mManager.getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(mWebView, 0);
    }

    public void clearFocus() {
        mWebView.clearFocus();
        InputMethodManager mgr = (InputMethodManager) mManager.getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
    }

    public void setBounds(JSONObject jsonObject) throws JSONException {
        Rect rect = extractRect(jsonObject);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(rect.width(), rect.height());
        layoutParams.leftMargin = rect.left;
        layoutParams.topMargin = rect.top;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mWebView.setLayoutParams(layoutParams);
    }

    /**
     * An x or y of -1 keeps the view's current position in the container for that axis. A showing
     * spinner is recentred, so 100x100 in a 400x300 frame at 0,0 lands at 150,100.
     */
    public void setFrame(int width, int height, int x, int y) {

        // Assumes the view's params are margin params, which holds for the RelativeLayout params
        // set in setupWebViewBounds and setBounds.
        ViewGroup.MarginLayoutParams location = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
        boolean shouldUseExistingX = x == -1;
        boolean shouldUseExistingY = y == -1;

        x = shouldUseExistingX ? location.leftMargin : x;
        y = shouldUseExistingY ? location.topMargin : y;


        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                width,
                height);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mWebView.setLayoutParams(layoutParams);


        if (mProgressDialog != null) {
            RelativeLayout.LayoutParams layoutProgressAndroidParams = new RelativeLayout
                    .LayoutParams(100, 100);
            layoutProgressAndroidParams.leftMargin = x + width / 2 - 100 / 2;
            layoutProgressAndroidParams.topMargin = y + height / 2 - 100 / 2;
            layoutProgressAndroidParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mProgressDialog.setLayoutParams(layoutProgressAndroidParams);
        }
    }


    /**
     * Unlike setBounds, the initial params set no ALIGN_PARENT_LEFT rule. The touch delegate,
     * posted until after layout, covers only the view's own hit rect, with no extra area.
     */
    private void setupWebViewBounds(JSONObject nativeObjectProperties) throws JSONException {
        Rect bounds = extractRect(nativeObjectProperties.getJSONObject("bounds"));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        layoutParams.leftMargin = bounds.left;
        layoutParams.topMargin = bounds.top;

        mContainer.addView(mWebView, layoutParams);
        mContainer.post(new Runnable() {
            @Override
            public void run() {
                Rect webViewRect = new Rect();
                mWebView.getHitRect(webViewRect);
                mContainer.setTouchDelegate(new TouchDelegate(webViewRect, mWebView));
            }
        });
    }


    private void setupWebViewClientCallbacks(JSONObject nativeObjectProperties) throws JSONException {
        // Bounds are captured here once, so a spinner created later is centred on the initial
        // bounds even after setFrame or setBounds has moved the view.
        final Rect bounds = extractRect(nativeObjectProperties.getJSONObject("bounds"));
        final boolean showLoadingIndicator = nativeObjectProperties.optBoolean("showLoadingIndicator", false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean hasOverrideLogic;
                String URI_NATIVE_MARKER = "mathapp-android:";
                // Only a URL that starts with the marker counts; the marker is stripped before the
                // URL goes to the manager.
                int position = url.indexOf(URI_NATIVE_MARKER);

                // A url with the native marker is not loaded by the web view itself
                if (position == 0) {
                    url = url.substring(URI_NATIVE_MARKER.length());
                    hasOverrideLogic = true;
                } else {
                    hasOverrideLogic = false;
                }

                // let the javascript bridge for certain urls only
                if (hasOverrideLogic) {
                    // The web view does not load this url, so the current page keeps its bridge
                } else if (!isTrustedUrl(url)) {
                    removeJavaScriptInterface();
                    Log.w(TAG, "JavaScriptInterface removed - trying to load/redirect untrusted url " + url);
                } else {
                    addJavaScriptInterfaceIfNeeded();
                }

                // Notify the manager and show the loading indicator if needed
                mManager.webviewLinkClicked(mTag, url, 0);
                if (mProgressDialog == null && showLoadingIndicator) {
                    mProgressDialog = createLoadingIndicator(100, 100,
                            bounds.left + (bounds.width() / 2) - (100 / 2),
                            bounds.top + (bounds.height() / 2) - (100 / 2));
                    mContainer.addView(mProgressDialog);
                }
                return hasOverrideLogic;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Below API 24 a page start also notifies the manager and may show the spinner;
                // from 24 on, only shouldOverrideUrlLoading does this.
                if (Build.VERSION.SDK_INT < 24){
                    mManager.webviewLinkClicked(mTag, url, 0);

                    // Show the loading indicator if needed
                    if (mProgressDialog == null && showLoadingIndicator) {
                        mProgressDialog = createLoadingIndicator(100, 100,
                                bounds.left + (bounds.width() / 2) - (100 / 2),
                                bounds.top + (bounds.height() / 2) - (100 / 2));
                        mContainer.addView(mProgressDialog);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mManager.webViewPageLoaded(mTag, url);
                // Remove progress dialog after load
                if (showLoadingIndicator && mProgressDialog != null) {
                    mContainer.removeView(mProgressDialog);
                    mProgressDialog = null;
                }
            }
        });
    }


    /**
     * Passes the text of each console message to the manager and keeps the default return value.
     */
    private void setupChromeWebClient() {

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                mManager.consoleMessageReceived(consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    /**
     * Passes event data to the manager unchanged; the bridge object receives this adapter when it
     * is created.
     */
    public void onWebViewMessageReceived(JSONObject eventData) {
        mManager.webViewMessageReceived(eventData);
    }

    private boolean isTrustedUrl(String url) {
        return url.matches(TRUSTED_URL_REGEX);
    }

    /**
     * Also turns JavaScript back on before registering the object under the name pages use to
     * reach it.
     */
    private void addJavaScriptInterfaceIfNeeded() {
        if (mWebViewInterface == null) {
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebViewInterface = new WebViewInterface(WebViewAdapter.this);
            mWebView.addJavascriptInterface(mWebViewInterface, "AndroidWebViewInterface");
        }
    }

    private void removeJavaScriptInterface() {
        if (mWebViewInterface != null) {
            mWebView.removeJavascriptInterface("AndroidWebViewInterface");
            mWebViewInterface = null;
        }
    }

    /**
     * "data" and "type" are required and throw JSONException if absent; "url" goes through
     * loadUrl, "string" through loadString, and any other type loads a fixed placeholder page.
     */
    private void loadWebView(JSONObject nativeObjectProperties) throws JSONException {
        String data = nativeObjectProperties.getString("data");
        String type = nativeObjectProperties.getString("type");
        if (nativeObjectProperties.has("disableInternalBack")) {
            mDisableInternalBack = nativeObjectProperties.getBoolean("disableInternalBack");
        }

        if (type.equals("url")) {
            loadUrl(data);
        } else if (type.equals("string")) {
            loadString(data);
        } else {
            mWebView.loadData("for now not implemented!", "text/html", "utf-8");
        }
    }

    private static Rect extractRect(JSONObject jsonObject) throws JSONException {
        Rect rect = new Rect();
        rect.left = jsonObject.getInt("x");
        rect.top = jsonObject.getInt("y");
        rect.right = rect.left + jsonObject.getInt("width");
        rect.bottom = rect.top + jsonObject.getInt("height");
        return rect;
    }

    /**
     * Wraps a ProgressBar in a LinearLayout sized and placed by margins; the caller adds it to the
     * container.
     */
    private LinearLayout createLoadingIndicator(int layoutWidth, int layoutHeight,
                                                int leftMargin, int topMargin) {
        LinearLayout linearlayout = new LinearLayout(SlateMathV2Activity.getActivity());
        ProgressBar progress = new ProgressBar(SlateMathV2Activity.getActivity());
        linearlayout.addView(progress);
        RelativeLayout.LayoutParams layoutProgressParams =
                new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
        layoutProgressParams.leftMargin = leftMargin;
        layoutProgressParams.topMargin = topMargin;
        layoutProgressParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        linearlayout.setLayoutParams(layoutProgressParams);
        return linearlayout;
    }

    /**
     * Lets a caller ask before calling goBack, which reads the history entry one before the
     * current one.
     */
    public boolean canGoBack() {
        if (mDisableInternalBack)
            return false;
        else
            return mWebView.canGoBack();
    }

    /**
     * The page that back returns to gets the bridge only if it is trusted, as with any other load.
     */
    public void goBack() {
        WebBackForwardList history = mWebView.copyBackForwardList();
        // The bridge decision uses the previous history entry's URL, so it is made before the
        // WebView moves back.
        if (isTrustedUrl(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl())) {
            addJavaScriptInterfaceIfNeeded();
        } else {
            removeJavaScriptInterface();
            Log.w(TAG, "JavaScriptInterface removed - going back to untrusted url");
        }
        mWebView.goBack();
    }
}
