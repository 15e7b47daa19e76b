/*
 * Contract for a voice-message service: it is set up with an Activity and a VoiceMessageConfig,
 * then plays one or more voice paths, records, and uploads or cancels a recording, and is released
 * when done.
 */
package com.bytedance.ttgame.module.voice.api;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.bytedance.ttgame.framework.module.spi.IService;

import java.util.List;

public interface IVoiceMessageService extends IService {
    /**
     * Interface fields are implicitly public static final, so all implementers share this one
     * constant.
     */
    String TAG = "{VoiceMessage}";

    /**
     * 初始化语音参数和回调
     */
    void initWithConfig(Activity activity, VoiceMessageConfig config);

    /**
     * 播放语音
     */
    void play(@NonNull String voicePath);

    /**
     * 播放语音列表
     */
    void play(List<String> voicePathList);

    /**
     * 停止播放
     */
    void stop();

    /**
     * 开始录音
     */
    void beginRecord();

    /**
     * 结束录音并上传语音
     */
    void endRecordAndUpload();

    /**
     * 取消录音
     */
    void cancelRecord();

    /**
     * 释放录音管理器，使用完毕后释放
     */
    void release();
}
