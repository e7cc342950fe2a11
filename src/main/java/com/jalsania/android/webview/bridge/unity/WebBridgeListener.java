package com.jalsania.android.webview.bridge.unity;

import java.util.Map;

/**
 * Receives what the page opened by WebBridgeManager sends.
 */
public interface WebBridgeListener {

    /**
     * The page called webBridge.postAction(json); the JSON object's values as strings.
     */
    void postAction(Map<String, String> map);

    /**
     * The page called webBridge.getAction(json), or loaded a URL of the intercept list (then the
     * URL's query parameters and "url").
     */
    void getAction(Map<String, String> map);

    /**
     * Called on close, before the page is removed.
     */
    void beforeCloseAction();
}
