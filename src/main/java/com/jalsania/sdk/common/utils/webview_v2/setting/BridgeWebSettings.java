/*
 * Turns on JavaScript, which the bridge script object needs to be callable, and DOM storage for
 * the page. The builder calls applyTo once per view, before the client is set.
 */
package com.jalsania.sdk.common.utils.webview_v2.setting;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The settings a BridgeWebView gets when it is built. Subclasses may change them after super.
 */
public class BridgeWebSettings {

    public void applyTo(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
