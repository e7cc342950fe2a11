/*
 * Shows a full-screen, untitled dialog whose only content is a WebView made for it, with
 * JavaScript and DOM storage on. The constructor does all setup and starts loading the url, so
 * loading is under way before show is called. The back key closes the dialog only when backEnable
 * is true. When the dialog stops, onStop destroys the WebView, so one instance shows its page
 * once.
 */
package com.jalsania.sdk.common.utils.webview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A full-screen dialog showing one web page. Links on the page load inside the dialog.
 */
public class WebViewDialog extends Dialog {

    private final WebView webView;

    /**
     * @param backEnable   whether back closes the dialog
     * @param notchSupport whether the page is drawn into the display cutout area
     */
    public WebViewDialog(Activity activity, String url, boolean backEnable, boolean notchSupport) {
        // The platform full-screen theme drops both the title bar and the status bar.
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setCancelable(backEnable);
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // layoutInDisplayCutoutMode exists only from API 28. On older versions, or when
            // notchSupport is false, the window keeps the default cutout handling.
            if (notchSupport && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            }
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop follows dismiss, so the page is released with the dialog.
        webView.destroy();
    }
}
