/*
 * Sends both the request-based and the older string-based shouldOverrideUrlLoading callbacks into
 * one hook. A subclass then overrides lastInterceptUrl once and covers every API level.
 */
package com.jalsania.sdk.common.utils.webview_v2;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Every navigation of the page is first offered to lastInterceptUrl; true keeps the WebView from
 * loading it.
 */
public class DefaultBridgeWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // This form is the one called from API 24; the string form below serves older versions.
        return lastInterceptUrl(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return lastInterceptUrl(view, url);
    }

    /**
     * By default nothing is intercepted.
     */
    public boolean lastInterceptUrl(WebView view, String url) {
        return false;
    }
}
