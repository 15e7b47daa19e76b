/*
 * Callbacks for one recording: start, volume, timer ticks and end, then success or failure, then
 * upload success; all methods have empty defaults.
 */
package com.bytedance.ttgame.module.voice.api;

public interface IRecordVoiceListener {
    /**
     * 开始录音
     */
    default void onStart() {
    }

    /**
     * 录音音量
     */
    default void onAudioVolume(double volume) {
    }

    /**
     * 录音时回调，返回录音时间
     */
    default void onTick(long millionsUntilFinished) {
    }

    /**
     * 录音计时结束
     */
    default void onTickFinish() {
    }

    /**
     * 录音成功回调
     */
    default void onComplete(long durationMs) {

    }

    /**
     * 录音失败回调
     */
    default void onError(int errorCode, String errorMsg) {
    }


    /**
     * 录音上传成功
     *
     * @param voiceId 音频id
     */
    @Deprecated
    default void onUploadSuccess(String voiceId) {
    }


    /**
     * 录音上传成功，默认转调只带音频id的旧回调
     *
     * @param voiceInfo 音频信息
     */
    default void onUploadSuccess(VoiceInfo voiceInfo) {
        // The new overload forwards only the voice id to the deprecated one, so old listeners
        // still get called; a null voiceInfo throws NullPointerException here.
        onUploadSuccess(voiceInfo.getVoiceId());
    }
}
