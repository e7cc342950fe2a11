package com.jalsania.sdk.common.utils.webview_v2.agreement

/**
 * What a BridgeWebView reports to the code that shows it.
 */
interface SubTargetListener {

    /**
     * The page called webViewBridge.pageCall(closeWebView, data). When closeWebView is true,
     * closeWebView() follows.
     */
    fun pageCall(closeWebView: Boolean, disposable: String?)

    /**
     * Back was pressed on the view, showing url with the given query parameters. Returning true
     * consumes it; otherwise the view goes back in its history when it can.
     */
    fun interceptBack(url: String?, params: Map<String, Any>?): Boolean

    /**
     * The page asked to be closed.
     */
    fun closeWebView()
}
