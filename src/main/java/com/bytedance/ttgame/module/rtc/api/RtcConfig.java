/*
 * Fluent settings object passed to IRtcService.init. The app id is fixed at construction, and
 * every setter returns this so that calls can be chained. The defaults are a 2000 ms
 * volume-indication interval, smoothing 3, quality indication off, remote audio not muted by
 * default, and the broadcaster role.
 */
package com.bytedance.ttgame.module.rtc.api;

/**
 * 为了适应及时语音的配置修改
 */
public class RtcConfig {

    /**
     * These role codes match the values documented on IRtcService.setClientRole, which lists only
     * the first two.
     */
    public static final int CLIENT_ROLE_BROADCASTER = 1;   // live
    public static final int CLIENT_ROLE_AUDIENCE = 2;
    public static final int CLIENT_ROLE_SILENT_AUDIENCE = 3;

    private String mRtcAppId;

    private int volumeIndicationInternal = 2000; // 音量回调 ms
    private int volumeIndicationSmooth = 3;
    private boolean qualityIndication = false; // 语音质量回调

    private boolean defaultMuteAllRemote = false; // 是否默认静音所有远端音频

    private int mClientRole = CLIENT_ROLE_BROADCASTER;

    public RtcConfig(String rtcAppId) {
        this.mRtcAppId = rtcAppId;
    }

    public String getRtcAppId() {
        return mRtcAppId;
    }

    public int getVolumeIndicationInternal() {
        return volumeIndicationInternal;
    }

    /**
     * No range check is made, so zero or negative intervals are stored as given.
     */
    public RtcConfig setVolumeIndicationInternal(int volumeIndicationInternal) {
        this.volumeIndicationInternal = volumeIndicationInternal;
        return this;
    }

    public int getVolumeIndicationSmooth() {
        return volumeIndicationSmooth;
    }

    public RtcConfig setVolumeIndicationSmooth(int volumeIndicationSmooth) {
        this.volumeIndicationSmooth = volumeIndicationSmooth;
        return this;
    }

    public boolean isQualityIndication() {
        return qualityIndication;
    }

    public RtcConfig setQualityIndication(boolean qualityIndication) {
        this.qualityIndication = qualityIndication;
        return this;
    }

    public boolean isDefaultMuteAllRemote() {
        return defaultMuteAllRemote;
    }

    public RtcConfig setDefaultMuteAllRemote(boolean defaultMuteAllRemote) {
        this.defaultMuteAllRemote = defaultMuteAllRemote;
        return this;
    }

    public int getClientRole() {
        return mClientRole;
    }

    /**
     * Stores any int without checking it against the CLIENT_ROLE_ codes.
     */
    public RtcConfig setClientRole(int mClientRole) {
        this.mClientRole = mClientRole;
        return this;
    }
}
