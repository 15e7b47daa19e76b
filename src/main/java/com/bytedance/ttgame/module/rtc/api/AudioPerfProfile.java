/*
 * Values for IRtcService.setAudioPerfProfile: an automatic mode or a fixed low, mid or high device
 * tier.
 */
package com.bytedance.ttgame.module.rtc.api;

public enum AudioPerfProfile {
    /**
     * 自动适应性能模式
     */
    AUDIO_PERF_PROFILE_AUTO,
    /**
     * 低端机性能模式
     */
    AUDIO_PERF_PROFILE_LOW,
    /**
     * 中端机性能模式
     */
    AUDIO_PERF_PROFILE_MID,
    /**
     * 高端机性能模式
     */
    AUDIO_PERF_PROFILE_HIGH;
}
