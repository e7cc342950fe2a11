/*
 * Keeps one lazily created instance holding the binder that receives download events; setting a
 * binder replaces the previous one, and readers see whichever binder is set when they read.
 */
package com.dallavex.download.core;

// 控制器，单例，供外部调用，可以拿到绑定器，调用其接口
public class AoDownloadController {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile AoDownloadController mInstance;

    private IDownloadCtrlBinder mBinder;

    private AoDownloadController() {
        if(mInstance != null){
            throw new RuntimeException("Use getInstance() method to create instance.");
        }
    }

    public static AoDownloadController getInstance() {
        if (mInstance == null) {
            synchronized (AoDownloadController.class) {
                if (mInstance == null) {
                    mInstance = new AoDownloadController();
                }
            }
        }
        return mInstance;
    }

    public void setBinder(IDownloadCtrlBinder binder) {
        mBinder = binder;
    }

    public IDownloadCtrlBinder getBinder() {
        return mBinder;
    }

}
