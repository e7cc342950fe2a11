/*
 * Keeps at most one web page per activity in a map, each page laid as a FrameLayout over the
 * activity's content view at a given position and size. open, close and callback do their view
 * work on the UI thread through runOnUiThread. interceptBackV2 and receiveBackV2 read the map on
 * the calling thread, which is why the map is synchronized. Messages from the page reach one
 * shared listener, either through the PageScript object or through intercepted URLs. close tells
 * that listener first and the registered close callbacks last, and a page leaves the map before
 * its views are torn down.
 */
package com.jalsania.android.webview.bridge

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.jalsania.android.webview.bridge.unity.WebBridgeListener
import com.jalsania.sdk.common.utils.URLUtils
import com.jalsania.sdk.common.utils.webview_v2.BridgeWebView
import com.jalsania.sdk.common.utils.webview_v2.DefaultBridgeWebViewClient
import com.jalsania.sdk.common.utils.webview_v2.agreement.SubTargetListener
import com.jalsania.sdk.common.utils.webview_v2.setting.BridgeWebSettings

import org.json.JSONException
import org.json.JSONObject

import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One web page at a time per activity, laid over the activity's content. The page talks to the
 * app through the script object "webBridge" (postAction(json), getAction(json)), and the app
 * answers by calling the page's function webBridgeCallback(eventName, data).
 */
object WebBridgeManager {

    private const val TAG = "WebBridgeManager"
    private const val SCRIPT_NAME = "webBridge"
    private const val CALLBACK_FUNCTION = "webBridgeCallback"
    private const val BACK_EVENT = "back"

    private class Page(val container: FrameLayout, val webView: WebView)

    /**
     * Volatile because it is set from whichever thread registers it and read on the UI thread and
     * in main-thread posts.
     */
    @Volatile
    private var listener: WebBridgeListener? = null
    /**
     * Copy-on-write, so close can iterate while a callback registers another one; a callback
     * registered twice runs twice.
     */
    private val closeListeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Keyed by the activity instance; an entry exists from the end of open until close or a later
     * open removes it.
     */
    private val pages: MutableMap<Activity, Page> = Collections.synchronizedMap(HashMap())
    private val mainHandler = Handler(Looper.getMainLooper())

    fun registerListener(listener: WebBridgeListener) {
        this.listener = listener
    }

    fun registerCloseListener(callback: () -> Unit) {
        closeListeners.add(callback)
    }

    /**
     * Shows url in the rect (x, y, width, height) over the activity, replacing a page already
     * open there. URLs starting with an entry of interceptList are not loaded but handed to the
     * listener's getAction. needScript adds the "webBridge" object to the page.
     */
    fun open(
        activity: Activity, x: Int, y: Int, width: Int, height: Int, url: String,
        interceptList: List<String>?, needScript: Boolean, showCloseButton: Boolean,
        isShowLoadingDialog: Boolean
    ) {
        activity.runOnUiThread {
            // A page already open here goes straight through removePage, so replacing it does not
            // trigger beforeCloseAction or the close callbacks.
            pages.remove(activity)?.let { removePage(activity, it) }
            val container = FrameLayout(activity)
            val loading = if (isShowLoadingDialog) ProgressBar(activity) else null
            val webView = BridgeWebView.BridgeWebViewBuilder().activity(activity)
                .targetListener(object : SubTargetListener {
                    override fun pageCall(closeWebView: Boolean, disposable: String?) {
                    }

                    override fun interceptBack(url: String?, params: Map<String, Any>?): Boolean {
                        return false
                    }

                    // Sends the library's close request through close, so the listener and the
                    // close callbacks run as they do for the close button.
                    override fun closeWebView() {
                        close(activity)
                    }
                })
                .webSettings(BridgeWebSettings())
                .webViewClient(object : DefaultBridgeWebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // Hides the spinner after every finished load, later navigations included;
                        // when no spinner was asked for, this does nothing.
                        loading?.visibility = View.GONE
                    }

                    override fun lastInterceptUrl(view: WebView?, url: String?): Boolean {
                        if (url == null || interceptList.orEmpty().none { url.startsWith(it) }) {
                            return false
                        }
                        Log.d(TAG, "intercept url = $url")
                        val params = HashMap(
                            URLUtils.doParse(Uri.parse(url).encodedQuery, StandardCharsets.UTF_8, true)
                        )
                        // Set after parsing, so a query parameter that is also named url is
                        // overwritten.
                        params["url"] = url
                        listener?.getAction(params)
                        // Returning true marks the URL as handled, so the page does not load it.
                        return true
                    }
                })
                .build()
            if (needScript) {
                // Without it the page has no webBridge object, but the app can still call
                // webBridgeCallback in it.
                webView.addJavascriptInterface(PageScript(), SCRIPT_NAME)
            }
            // The web view is added first, so the spinner and the close button added after it draw
            // on top.
            container.addView(webView, FrameLayout.LayoutParams(MATCH, MATCH))
            if (loading != null) {
                container.addView(loading, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
            }
            if (showCloseButton) {
                val closeButton = Button(activity)
                closeButton.text = "Close"
                closeButton.setOnClickListener { close(activity) }
                container.addView(closeButton, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.END))
            }
            // x and y become margins inside the content FrameLayout, measured from its top-left
            // corner; width and height may also be MATCH or WRAP.
            val layoutParams = FrameLayout.LayoutParams(width, height)
            layoutParams.leftMargin = x
            layoutParams.topMargin = y
            findContainer(activity).addView(container, layoutParams)
            // Recorded before loadUrl, so callbacks for this page already find it in the map.
            pages[activity] = Page(container, webView)
            Log.d(TAG, "open url = $url")
            webView.loadUrl(url)
        }
    }

    /**
     * Calls the listener's beforeCloseAction, removes the page, then calls the close listeners.
     * Nothing happens when no page is open on the activity.
     */
    fun close(activity: Activity) {
        activity.runOnUiThread {
            // Removing the page first makes a second close, for example from the button and the
            // script, find nothing and only log.
            val page = pages.remove(activity)
            if (page == null) {
                Log.d(TAG, "close: no page open")
            } else {
                // The page's views are still attached here, but the page is already out of the
                // map, so a callback made from this listener finds no page.
                listener?.beforeCloseAction()
                removePage(activity, page)
                for (closeListener in closeListeners) {
                    closeListener()
                }
            }
        }
    }

    /**
     * Calls webBridgeCallback(eventName, data) in the page open on the activity.
     */
    fun callback(activity: Activity, eventName: String?, data: String?) {
        activity.runOnUiThread {
            val page = pages[activity]
            if (page == null) {
                Log.d(TAG, "callback $eventName: no page open")
            } else {
                // JSONObject.quote makes each argument a quoted, escaped string literal and turns
                // null into an empty one: eventName "back" with data "" gives
                // webBridgeCallback("back", "").
                val script = "$CALLBACK_FUNCTION(${JSONObject.quote(eventName)}, ${JSONObject.quote(data)})"
                // No result callback is passed, so the function's return value is ignored.
                page.webView.evaluateJavascript(script, null)
            }
        }
    }

    /**
     * Back for the page open on the activity: it goes back in the page's history, or closes the
     * page when there is none. Returns false when no page is open.
     */
    fun interceptBackV2(activity: Activity): Boolean {
        // The lookup runs on the caller's thread, so the answer reflects the map as it is now,
        // while the history step happens later on the UI thread.
        val page = pages[activity] ?: return false
        activity.runOnUiThread {
            if (page.webView.canGoBack()) {
                page.webView.goBack()
            } else {
                // With no history left, back closes the whole page, including the listener and
                // close callbacks.
                close(activity)
            }
        }
        return true
    }

    /**
     * Hands back to the page's script as the event "back" and returns false; returns true when no
     * page is open, so the caller goes back itself.
     */
    fun receiveBackV2(activity: Activity): Boolean {
        // The opposite sense to interceptBackV2: true here tells the caller to handle back itself.
        if (!pages.containsKey(activity)) {
            return true
        }
        // The page receives webBridgeCallback("back", "") and decides for itself what back does.
        callback(activity, BACK_EVENT, "")
        return false
    }

    private fun removePage(activity: Activity, page: Page) {
        // The WebView is destroyed after it leaves the view hierarchy; the same Page must not be
        // shown again after this.
        findContainer(activity).removeView(page.container)
        page.webView.destroy()
    }

    /**
     * Expects the content view to be a FrameLayout; the cast throws otherwise.
     */
    private fun findContainer(activity: Activity): FrameLayout =
        activity.window.decorView.findViewById<View>(android.R.id.content) as FrameLayout

    private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * Script calls arrive on the WebView's bridge thread; the listener gets them on the main
     * thread, as a map of the JSON object's values (bad JSON gives an empty map).
     */
    private class PageScript {
        @JavascriptInterface
        fun postAction(json: String?) {
            // Parsed on the bridge thread, so only the finished map crosses to the main thread.
            val map = toMap(json)
            // The listener is read when the post runs, so one registered in the meantime receives
            // the message; with no listener the message is dropped.
            mainHandler.post { listener?.postAction(map) }
        }

        @JavascriptInterface
        fun getAction(json: String?) {
            val map = toMap(json)
            mainHandler.post { listener?.getAction(map) }
        }
    }

    private fun toMap(json: String?): Map<String, String> {
        val map = HashMap<String, String>()
        try {
            // A null or empty string, or JSON that is not an object, throws here and yields an
            // empty map.
            val obj = JSONObject(json ?: "")
            for (key in obj.keys()) {
                // optString turns every value into text: {"a":1,"b":{"c":2}} gives a="1" and
                // b="{"c":2}".
                map[key] = obj.optString(key)
            }
        } catch (e: JSONException) {
            Log.d(TAG, "bad json: $json")
        }
        return map
    }
}
