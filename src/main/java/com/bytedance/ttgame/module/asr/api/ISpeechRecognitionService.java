/*
 * Service contract for voice capture and playback. It is configured through init with an
 * ASRInitConfig, controls recording with start, stop and cancel, and is released with unInit. It
 * also plays a list of voice strings and stops local playback.
 */
package com.bytedance.ttgame.module.asr.api;

import com.bytedance.ttgame.framework.module.spi.IService;

import java.util.List;

public interface ISpeechRecognitionService extends IService {
    /**
     * 初始化配置
     */
    void init(ASRInitConfig initConfig);

    /**
     * 开始录制
     */
    void startRecord();

    /**
     * 停止录制
     */
    void stopRecord();

    /**
     * 取消录制
     */
    void cancelRecord();

    /**
     * 反初始化
     */
    void unInit();

    /**
     * 播放语音
     */
    void playVoice(List<String> voice);

    /**
     * 停止本地播放的语音
     */
    void stopVoice();


}
