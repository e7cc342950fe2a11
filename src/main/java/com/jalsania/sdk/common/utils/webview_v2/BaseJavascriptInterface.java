/*
 * Gives every bridge script object a version string the page can read, with each subclass
 * supplying the value.
 */
package com.jalsania.sdk.common.utils.webview_v2;

import android.webkit.JavascriptInterface;

/**
 * Base of the objects added to a BridgeWebView with addJavascriptInterface.
 */
public abstract class BaseJavascriptInterface {

    /**
     * Lets the page read getExtendVersion(). The annotation is not inherited by overrides, so the
     * page calls this method rather than the abstract one.
     */
    @JavascriptInterface
    public String getVersion() {
        return getExtendVersion();
    }

    /**
     * Called on the WebView's script-bridge thread whenever the page calls getVersion.
     */
    public abstract String getExtendVersion();
}
