/*
 * Callbacks for playing a voice message, from download to start, error and completion; every
 * method has an empty default, so implementers override only what they need.
 */
package com.bytedance.ttgame.module.voice.api;

import java.io.File;

public interface IPlayVoiceListener {
    /**
     * 语音下载成功
     */
    default void onDownLoadSuccess(String voicePath, File audioFile) {

    }

    /**
     * 开始播放语音
     */
    default void onStart(String voicePath) {
    }

    /**
     * 播放错误
     */
    default void onError(int errorCode, String errorMsg) {
    }

    /**
     * 播放完成
     */
    default void onComplete(String voicePath) {
    }

}
