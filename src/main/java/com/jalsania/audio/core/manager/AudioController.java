/*
 * Lazily created single instance that hands out the playback binder: the one set through setBinder
 * when present, otherwise a fixed DefaultAudioBinder created with the controller.
 */
package com.jalsania.audio.core.manager;

import com.jalsania.audio.core.DefaultAudioBinder;
import com.jalsania.audio.core.IAudioCtrlBinder;

/**
 * 播放代理
 */
public class AudioController {
    private static AudioController sInstance;
    private final IAudioCtrlBinder mDefaultBinder = new DefaultAudioBinder();
    private IAudioCtrlBinder mUnityBinder;

    private AudioController() {
    }

    public static AudioController getInstance() {
        if (sInstance == null) {
            sInstance = new AudioController();
        }
        return sInstance;
    }

    public void setBinder(IAudioCtrlBinder binder) {
        mUnityBinder = binder;
    }

    /**
     * Passing null to setBinder makes this fall back to the default binder again.
     */
    public IAudioCtrlBinder getBinder() {
        if (mUnityBinder == null) {
            return mDefaultBinder;
        } else {
            return mUnityBinder;
        }
    }
}
