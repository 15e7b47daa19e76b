/*
 * Send and receive modes for range voice, passed to IRtcService.setAudioSendMode and
 * setAudioReceiveMode.
 */
package com.bytedance.ttgame.module.rtc.api;

public enum RangeAudioMode {
    /**
     * 默认，关闭范围语音
     */
    RANGE_AUDIO_MODE_UNDEFINED,
    /**
     * 小队模式，仅能听到同一小队内的玩家讲话
     */
    RANGE_AUDIO_MODE_TEAM,
    /**
     * 世界模式，在范围内能听到所有玩家讲话
     */
    RANGE_AUDIO_MODE_WORLD
}
