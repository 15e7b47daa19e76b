/*
 * Bundles the arguments for ISpeechRecognitionService.init: the host Activity, an integer play
 * mode, a listener for initialization and recognition events, and a voice playback listener. The
 * constructor sets all four values and the class only reads them back through getters, so a built
 * config cannot be changed.
 */
package com.bytedance.ttgame.module.asr.api;

import android.app.Activity;

import com.bytedance.ttgame.module.voice.api.IPlayVoiceListener;

import org.jetbrains.annotations.NotNull;

public class ASRInitConfig {

    private Activity mActivity;

    private int playMode;

    private ISpeechRecognitionListener mInitListener;

    private IPlayVoiceListener mPlayVoiceListener;

    /**
     * No value is checked here; each argument is stored exactly as given.
     */
    public ASRInitConfig(@NotNull Activity activity, @NotNull int playMode,
                         @NotNull ISpeechRecognitionListener initListener, @NotNull IPlayVoiceListener mPlayVoiceListener) {
        this.mActivity = activity;
        this.playMode = playMode;
        this.mInitListener = initListener;
        this.mPlayVoiceListener = mPlayVoiceListener;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public int getPlayMode() {
        return playMode;
    }

    public ISpeechRecognitionListener getInitListener() {
        return mInitListener;
    }

    public IPlayVoiceListener getPlayVoiceListener() {
        return mPlayVoiceListener;
    }

}
