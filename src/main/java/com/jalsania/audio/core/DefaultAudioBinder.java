/*
 * Implements every IAudioCtrlBinder method by logging its name under the AudioWrap tag and doing
 * nothing else; GetData returns an empty string rather than null, so callers can read it without a
 * null check.
 */
package com.jalsania.audio.core;

import android.util.Log;

public class DefaultAudioBinder implements IAudioCtrlBinder{
    private static final String TAG = "AudioWrap";

    @Override
    public String GetData() {
        Log.i(TAG, "==DefaultAudioBinder GetData==");
        return "";
    }

    @Override
    public void Update() {
        Log.i(TAG, "==DefaultAudioBinder Update==");
    }

    @Override
    public void Play() {
        Log.i(TAG, "==DefaultAudioBinder Play==");
    }

    @Override
    public void Pause() {
        Log.i(TAG, "==DefaultAudioBinder Pause==");
    }

    @Override
    public void Stop() {
        Log.i(TAG, "==DefaultAudioBinder Stop==");
    }

    @Override
    public void Prev() {
        Log.i(TAG, "==DefaultAudioBinder Prev==");
    }

    @Override
    public void Next() {
        Log.i(TAG, "==DefaultAudioBinder Next==");
    }
}
