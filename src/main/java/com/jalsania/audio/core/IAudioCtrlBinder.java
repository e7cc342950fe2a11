/*
 * Playback control callbacks plus a data getter and update hook, implemented by
 * DefaultAudioBinder.
 */
package com.jalsania.audio.core;

public interface IAudioCtrlBinder {
    public String GetData();

    public void Update();
    // 播放事件
    public void Play();
    // 暂停事件
    public void Pause();
    // 停止事件
    public void Stop();
    // 上一首事件
    public void Prev();
    // 下一首事件
    public void Next();
}
