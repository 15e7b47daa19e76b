/*
 * Reports the result of an upload: the new voice id on success, or an error code and message.
 */
package com.bytedance.ttgame.module.voice.api;

public interface IUploadVoiceListener {
    /**
     * @param voiceId 音频id
     */
    void onUploadSuccess(String voiceId);

    /**
     * 上传失败回调
     */
    void onError(int errorCode, String errorMsg);
}
