/*
 * Builds WebViews whose page can call native code and whose back key goes to a listener first. The
 * constructor is private, so the builder is the only way to get one. It stores the listener,
 * applies settings and a client, and exposes a PageBridge under the script name only when a
 * listener is given. On back key-up the listener sees the url and its decoded query. If it
 * declines, the view steps back in history. Only when no history is left does the key reach
 * default handling.
 */
package com.jalsania.sdk.common.utils.webview_v2;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalsania.sdk.common.utils.URLUtils;
import com.jalsania.sdk.common.utils.webview_v2.agreement.SubTargetListener;
import com.jalsania.sdk.common.utils.webview_v2.setting.BridgeWebSettings;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A WebView whose page can reach its SubTargetListener through the script object
 * "webViewBridge", and whose back key asks the listener first.
 */
public class BridgeWebView extends WebView {

    private static final String SCRIPT_NAME = "webViewBridge";

    /**
     * Null when built without a listener; back presses then go straight to history.
     */
    private SubTargetListener targetListener;

    private BridgeWebView(Activity activity) {
        super(activity);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String url = getUrl();
            // The listener is asked before history is checked, so it sees every back press,
            // including those with no history left.
            if (targetListener != null && targetListener.interceptBack(url, queryParams(url))) {
                return true;
            }
            if (canGoBack()) {
                goBack();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The encoded query is used so decoding happens once, as UTF-8, in doParse. A url without a
     * query gives an empty map, and a null url gives null. For the query "a=1&b=x%20y" the map
     * holds a=1 and b=x y.
     */
    private static Map<String, Object> queryParams(String url) {
        if (url == null) {
            return null;
        }
        String query = Uri.parse(url).getEncodedQuery();
        // The HashMap copy drops the order the query had.
        return new HashMap<String, Object>(URLUtils.doParse(query, StandardCharsets.UTF_8, true));
    }

    /**
     * Script calls arrive on the WebView's bridge thread; the listener gets them on the main
     * thread.
     */
    private static class PageBridge {
        private final SubTargetListener listener;
        /**
         * Posting means pageCall returns to the page at once, before the listener has run.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        PageBridge(SubTargetListener listener) {
            this.listener = listener;
        }

        @JavascriptInterface
        public void pageCall(final boolean closeWebView, final String data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Both calls run in the same posted task. The listener always has the data
                    // before closeWebView is called.
                    listener.pageCall(closeWebView, data);
                    if (closeWebView) {
                        listener.closeWebView();
                    }
                }
            });
        }
    }

    /**
     * Unset fields stay null, and build passes activity to the WebView constructor unchecked.
     */
    public static class BridgeWebViewBuilder {
        private Activity activity;
        private SubTargetListener targetListener;
        private BridgeWebSettings webSettings;
        private WebViewClient webViewClient;

        public BridgeWebViewBuilder activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public BridgeWebViewBuilder targetListener(SubTargetListener targetListener) {
            this.targetListener = targetListener;
            return this;
        }

        public BridgeWebViewBuilder webSettings(BridgeWebSettings webSettings) {
            this.webSettings = webSettings;
            return this;
        }

        public BridgeWebViewBuilder webViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        /**
         * Settings and client not given fall back to BridgeWebSettings and
         * DefaultBridgeWebViewClient.
         */
        public BridgeWebView build() {
            BridgeWebView webView = new BridgeWebView(activity);
            webView.targetListener = targetListener;
            (webSettings != null ? webSettings : new BridgeWebSettings()).applyTo(webView);
            // A client given here replaces DefaultBridgeWebViewClient entirely, including its
            // lastInterceptUrl hook.
            webView.setWebViewClient(webViewClient != null ? webViewClient : new DefaultBridgeWebViewClient());
            if (targetListener != null) {
                // One PageBridge per view. Without a listener the page has no webViewBridge
                // object, though back handling still works.
                webView.addJavascriptInterface(new PageBridge(targetListener), SCRIPT_NAME);
            }
            return webView;
        }
    }
}
