/*
 * Shows a swipeable row of web pages as an overlay on an activity's content frame. open adds one
 * ViewPager to the android.R.id.content FrameLayout on the first call, or only moves it on later
 * calls, and hands the item list to a WebViewPagerAdapter. The adapter builds one FrameLayout per
 * page, holding a bridge WebView and, when a placeholder bitmap is cached, an ImageView stacked on
 * top. NoticeWebViewClient and JSBridge find that image through the WebView's tag and hide it once
 * the page finishes, fails or reports it is ready. close empties the adapter so every WebView is
 * destroyed, then removes the pager.
 */
package com.jalsania.notice

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.RequiresApi
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.jalsania.bridge.NativeManager
import com.jalsania.sdk.common.utils.webview_v2.BaseJavascriptInterface
import com.jalsania.sdk.common.utils.webview_v2.BridgeWebView
import com.jalsania.sdk.common.utils.webview_v2.DefaultBridgeWebViewClient
import com.jalsania.sdk.common.utils.webview_v2.agreement.SubTargetListener
import com.jalsania.sdk.common.utils.webview_v2.setting.BridgeWebSettings
import com.openrum.sdk.agent.engine.external.BitmapFactoryInstrumentation

import java.io.IOException
import java.lang.ref.WeakReference

/**
 * urlInterceptor is handed to every page's client, and its Boolean becomes that client's
 * lastInterceptUrl answer for each URL.
 */
class NoticeBoard(activity: Activity, private val urlInterceptor: (url: String, mActivity: Activity) -> Boolean) {

    /**
     * Set by open and cleared by close; it chooses between attaching and just moving the pager,
     * and fixViewLevel does nothing while it is false.
     */
    private var isAdded = false
    private val viewPager = ViewPager(activity).apply {
        // Keeps up to three pages on each side of the current one alive, so their WebViews stay
        // loaded while the user swipes instead of being destroyed and reloaded.
        offscreenPageLimit = 3
        overScrollMode = View.OVER_SCROLL_NEVER
    }
    /**
     * Only read when no cached bitmap exists, so a new path takes effect only after the current
     * bitmap has been collected; when null, the bundled asset is used.
     */
    var loadingImagePath: String? = null
    /**
     * Weak, so the placeholder bitmap can be collected; tryMakeLoadingImage decodes it again
     * whenever the reference is empty.
     */
    private var loadingImage: WeakReference<Bitmap>? = null
    private var backgroundColor = Color.WHITE

    /**
     * Recolours only pages that currently exist as pager children. Pages built later use the
     * colour the adapter captured at attach time, so a colour set after open reaches new pages
     * only after a close and a fresh open.
     */
    fun setNoticeBackgroundColor(bgColor: Int) {
        Log.d("NoticeBoard", "setNoticeBackgroundColor $bgColor")
        backgroundColor = bgColor
        val childCount = viewPager.childCount
        for (i in 0 until childCount) {
            val child: View = viewPager.getChildAt(i)
            // Assumes every pager child is the FrameLayout built by instantiateItem, with the
            // WebView at index 0.
            val firstChild = (child as FrameLayout).getChildAt(0)
            if (firstChild is WebView) {
                firstChild.setBackgroundColor(bgColor)
            }
        }
    }

    /**
     * Offsets become margins inside the content frame; for example xOffset 20, yOffset 100, width
     * 300 and height 200 place a 300x200 pager 20px from the left and 100px from the top.
     */
    fun open(activity: Activity, xOffset: Int, yOffset: Int, width: Int, height: Int, newList: List<NoticeBoardItem>) {
        val layoutParams = FrameLayout.LayoutParams(width, height)
        layoutParams.leftMargin = xOffset
        layoutParams.topMargin = yOffset
        if (!isAdded) {
            attachToActivity(activity, layoutParams)
        } else {
            viewPager.layoutParams = layoutParams
        }
        isAdded = true
        switch(newList, activity)
    }

    /**
     * The list is dropped when no WebViewPagerAdapter is attached, as before open or after close,
     * and notifyDataSetChanged then does nothing on the null adapter.
     */
    fun switch(newList: List<NoticeBoardItem>, context: Context) {
        val adapter = viewPager.adapter
        if (adapter is WebViewPagerAdapter) {
            adapter.itemList = newList
        }
        val application = context.applicationContext
        // The bitmap is decoded before the adapter is notified, so pages rebuilt by that
        // notification get the placeholder.
        tryMakeLoadingImage(application)
        if (adapter is WebViewPagerAdapter) {
            adapter.loadingImage = loadingImage
        }
        // Because getItemPosition always returns POSITION_NONE, every existing page is destroyed
        // and rebuilt, so each URL reloads even if the list is unchanged.
        viewPager.adapter?.notifyDataSetChanged()
    }

    fun resetSize(left: Int, top: Int, width: Int, height: Int) {
        val layoutParams = FrameLayout.LayoutParams(width, height)
        layoutParams.leftMargin = left
        layoutParams.topMargin = top
        viewPager.layoutParams = layoutParams
    }

    fun close(activity: Activity) {
        isAdded = false
        detachFromActivity(activity)
    }

    /**
     * The cast assumes the activity's content view is a FrameLayout, as it is under the standard
     * window decor.
     */
    private fun findContainer(activity: Activity): FrameLayout =
        activity.window.decorView.findViewById<View>(android.R.id.content) as FrameLayout

    private fun attachToActivity(activity: Activity, layoutParams: FrameLayout.LayoutParams) {
        val container = findContainer(activity)
        // A new adapter with an empty list is made on each attach; open fills it through switch
        // straight afterwards.
        viewPager.adapter = WebViewPagerAdapter(activity, urlInterceptor, null, backgroundColor)
        container.addView(viewPager, layoutParams)
    }

    /**
     * The outline reads the view's current width and height each time it is computed, so the
     * corners follow later resizes; below Lollipop nothing happens.
     */
    fun setViewOutline(radius: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewPager.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View?, outline: Outline?) {
                    if (view != null) {
                        outline?.setRoundRect(0, 0, view.width, view.height, radius)
                    }
                }
            }
            viewPager.clipToOutline = true
        }
    }

    /**
     * Decodes only when no bitmap is cached. An IOException is printed and leaves loadingImage as
     * it was; if decoding returns null, the reference wraps null and the next call tries again.
     */
    private fun tryMakeLoadingImage(context: Context) {
        if (loadingImage?.get() == null) {
            try {
                loadingImage = if (loadingImagePath != null) {
                    WeakReference(BitmapFactoryInstrumentation.decodeFile(loadingImagePath))
                } else {
                    // use closes the asset stream after decoding, even when decoding throws.
                    context.assets.open("garvobex/noticePlaceholder.jpg").use {
                        WeakReference(BitmapFactoryInstrumentation.decodeStream(it))
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun detachFromActivity(activity: Activity) {
        val container = findContainer(activity)
        val adapter = viewPager.adapter
        if (adapter is WebViewPagerAdapter) {
            // Emptying the list before notifying makes the pager drop every page through
            // destroyItem, pausing and destroying each WebView, before the adapter is detached.
            adapter.itemList = null
        }
        viewPager.adapter?.notifyDataSetChanged()
        viewPager.adapter = null
        container.removeView(viewPager)
    }

    /**
     * Reaches only the pages that currently exist as pager children.
     */
    fun onPause() {
        iterateWebView {
            it.onPause()
        }
    }

    fun onResume() {
        iterateWebView {
            it.onResume()
        }
    }

    private fun iterateWebView(block: (webView : WebView) -> Unit) {
        val childCount = viewPager.childCount
        for (i in 0 until childCount) {
            val child = viewPager.getChildAt(i)
            val firstChild = (child as FrameLayout).getChildAt(0)
            if (firstChild is WebView) {
                block(firstChild)
            }
        }
    }

    /**
     * z and elevation of 100 lift the pager above sibling views with lower values in the content
     * frame; nothing happens before open, after close or below Lollipop.
     */
    fun fixViewLevel() {
        if (isAdded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d("NoticeBoard", "fixViewLevel z100 elevation100")
            viewPager.z = 100f
            viewPager.elevation = 100f
            viewPager.requestLayout()
            viewPager.invalidate()
        }
    }

    /**
     * Each page object is the FrameLayout returned by instantiateItem, so isViewFromObject matches
     * a view to its page by equality.
     */
    class WebViewPagerAdapter(
        private val context: Activity,
        private val urlInterceptor: (url: String, mActivity: Activity) -> Boolean,
        var itemList: List<NoticeBoardItem>?,
        private val backgroundColor: Int
    ) : PagerAdapter() {

        /**
         * Set by switch and read only when a page is built, so existing pages keep whatever
         * overlay they had.
         */
        var loadingImage: WeakReference<Bitmap>? = null
        override fun isViewFromObject(view: View, obj: Any) = view == obj
        /**
         * A null list counts as zero pages, which is how close empties the pager.
         */
        override fun getCount() = itemList?.size ?: 0
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val webView = BridgeWebView.BridgeWebViewBuilder().activity(context).targetListener(object :
                SubTargetListener {
                override fun pageCall(closeWebView: Boolean, disposable: String?) {
                }

                override fun interceptBack(url: String?, params: Map<String, Any>?): Boolean {
                    return false
                }

                // Closes the board through the package-level noticeBoard property and
                // NativeManager's activity, not the adapter's own context; nothing happens while
                // that property is null.
                override fun closeWebView() {
                    Log.d("NoticeBoard", "SubTargetListener closeWebView")
                    val noticeBoard =
                        com.jalsania.notice.noticeBoard
                    if (noticeBoard != null) {
                        val activity = NativeManager.getActivity()
                        noticeBoard.close(activity)
                    }
                }
            }).webSettings(object : BridgeWebSettings() {
            }).webViewClient(NoticeWebViewClient(urlInterceptor, context)).build()
            // Page script reaches JSBridge under the name noticeBridge.
            webView.addJavascriptInterface(JSBridge(webView), "noticeBridge")
            webView.overScrollMode = View.OVER_SCROLL_NEVER
            webView.setBackgroundColor(backgroundColor)
            // itemList must be non-null here, which holds while pages are only built for positions
            // below getCount.
            webView.loadUrl(itemList!![position].url)
            // Software layer on API 28 and below, hardware layer above.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            } else {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
            val frameLayout = FrameLayout(context)
            frameLayout.setBackgroundColor(Color.WHITE)
            frameLayout.addView(webView)
            val loadingImage = addLoadingImage()
            if (loadingImage != null) {
                // The tag links the WebView to its placeholder, so the client and JSBridge can
                // hide it with only the WebView in hand.
                webView.tag = loadingImage
                frameLayout.addView(loadingImage)
            }
            container.addView(frameLayout)
            return frameLayout
        }

        /**
         * Returns null when no bitmap is cached or it has been collected, and the page is then
         * shown with no overlay.
         */
        private fun addLoadingImage(): ImageView? {
            val image = loadingImage?.get()
            return image?.let {
                val loadingImage = ImageView(context)
                loadingImage.scaleType = ImageView.ScaleType.CENTER_CROP
                loadingImage.setImageBitmap(image)
                loadingImage
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // This relies on instantiateItem's layout: the WebView is always child 0 of the frame,
            // and the loading image, if any, is stacked above it at index 1. The page is not
            // reused, so its WebView is destroyed once removed.
            val webView = (obj as FrameLayout).getChildAt(0) as WebView
            webView.onPause()
            container.removeView(obj as View?)
            webView.destroy()
        }

        /**
         * Tells the pager that no page survives a data change, so each notifyDataSetChanged
         * rebuilds every page.
         */
        override fun getItemPosition(obj: Any): Int {
            return POSITION_NONE
        }
    }

    private class NoticeWebViewClient(
        private val urlInterceptor: (url: String, mActivity: Activity) -> Boolean,
        private val mActivity: Activity,
    ) : DefaultBridgeWebViewClient() {

        /**
         * Each WebView has its own client, so this start time measures only that page's loads.
         */
        private var startTime = 0L
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.d("NoticeBoard", "NoticeBoard onPageStarted")
            startTime = System.currentTimeMillis()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.d("NoticeBoard", "NoticeBoard onPageFinished cost: ${System.currentTimeMillis() - startTime}ms")
            hideLoadingImage(view)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            Log.d(
                "NoticeBoard",
                "NoticeBoard.onReceivedError view = [$view], request = [$request], error = [$error]"
            )
            hideLoadingImage(view)
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            Log.d(
                "NoticeBoard",
                "NoticeBoard.onReceivedError view = [$view], errorCode = [$errorCode], description = [$description], failingUrl = [$failingUrl]"
            )
            hideLoadingImage(view)
        }

        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            super.onReceivedHttpError(view, request, errorResponse)
            Log.d(
                "NoticeBoard",
                "NoticeBoard.onReceivedHttpError view = [$view], request = [$request], errorResponse = [$errorResponse]"
            )
            hideLoadingImage(view)
        }

        /**
         * Whatever super does with the handler, the placeholder is hidden so the page area is no
         * longer covered.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            super.onReceivedSslError(view, handler, error)
            Log.d(
                "NoticeBoard",
                "NoticeBoard.onReceivedSslError view = [$view], handler = [$handler], error = [$error]"
            )
            hideLoadingImage(view)
        }

        /**
         * The image is only made invisible, and nothing shows it again for that page.
         */
        private fun hideLoadingImage(webView: WebView?) {
            val loadingImage = webView?.getTag() as? ImageView
            loadingImage?.let {
                loadingImage.visibility = View.INVISIBLE
            }
        }

        /**
         * True only for a non-null URL that urlInterceptor accepts for this client's activity;
         * null URLs are never intercepted.
         */
        override fun lastInterceptUrl(view: WebView?, url: String?): Boolean {
            return if (url != null && urlInterceptor.invoke(url, mActivity)) {
                Log.d("NoticeBoard", "NoticeBoard shouldOverrideUrlLoading intercept")
                true
            } else false
        }
    }

    private class JSBridge(val webView: WebView) : BaseJavascriptInterface() {
        @JavascriptInterface
        fun onFinishLoading() {
            Log.d("NoticeBoard", "noticeBridge onFinishLoading")
            // Page script can call noticeBridge.onFinishLoading() to hide the overlay before
            // onPageFinished. It runs on the WebView's JavaScript thread, so the view is changed
            // on the UI thread.
            webView.post {
                val loadingImage: ImageView? = webView.tag as? ImageView
                loadingImage?.let {
                    loadingImage.visibility = View.INVISIBLE
                }
            }
        }

        /**
         * Returns a fixed identifier for this bridge.
         */
        override fun getExtendVersion(): String {
            return "notice_board_v1"
        }
    }
}
