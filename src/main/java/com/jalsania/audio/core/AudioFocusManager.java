/*
 * Requests and abandons general audio focus through the system AudioManager. It uses the
 * AudioFocusRequest API on Android 8.0 and later and the stream-based call before that. A single
 * internal listener is registered with the system and forwards every focus change to whatever app
 * listener is set at that moment. The request object is kept so the same one can be passed back
 * when focus is abandoned.
 */
package com.jalsania.audio.core;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class AudioFocusManager {
    private final static String TAG = "AudioWrap";
    /**
     * Tracks the last call made: true after requestAudioFocus, false after abandonAudioFocus, and
     * true at the start. Focus-change events and the system's reply to the request do not change
     * it.
     */
    public boolean mHadGotAudioFocus = true;

    private final AudioManager mAudioManager;
    private OnAudioFocusChangeListener mFocusChangeListener;
    public interface OnAudioFocusChangeListener {
        void onAudioFocusChange(int focusChange);
    }
    private AudioFocusRequest mFocusRequest;

    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.i(TAG, "onAudioFocusChange: " + focusChange);
                    if (mFocusChangeListener != null) {
                        mFocusChangeListener.onAudioFocusChange(focusChange);
                    }
                }
            };

    public AudioFocusManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build();
            // 请求焦点
            mAudioManager.requestAudioFocus(mFocusRequest);
        } else {
            // 请求焦点
            mAudioManager.requestAudioFocus(
                    audioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        mHadGotAudioFocus = true;
    }

    public void abandonAudioFocus() {
        Log.i(TAG, "abandonAudioFocus");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On 8.0 and later, abandoning needs the same request object; if requestAudioFocus was
            // never called there is none, and only the flag is cleared.
            if (mFocusRequest != null) {
                mAudioManager.abandonAudioFocusRequest(mFocusRequest);
            }
        } else {
            mAudioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        mHadGotAudioFocus = false;
    }

    public void setOnAudioFocusChangeListener(OnAudioFocusChangeListener listener) {
        mFocusChangeListener = listener;
    }
}
