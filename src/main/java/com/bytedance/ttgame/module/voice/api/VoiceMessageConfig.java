/*
 * Settings handed to the voice service, built only through the nested Builder. The Builder starts
 * from defaults (30 days expiry, default play mode), each setter returns the same Builder for
 * chaining, and build() copies its fields into a new config through the private constructor.
 * Builder(config) seeds a Builder from an existing config, so a changed copy can be made without
 * touching the original. The listeners are copied as references, so both configs share the same
 * listener objects.
 */
package com.bytedance.ttgame.module.voice.api;

import java.util.concurrent.TimeUnit;

/**
 * client给gsdk的配置参数
 */
public class VoiceMessageConfig {

    /**
     * 默认播放
     */
    public final static int PLAY_MODE_DEFAULT = 0x000;

    /**
     * 扬声器播放
     */
    public final static int PLAY_MODE_SPEAKERPHONE = 0x001;

    /**
     * Read only through the deprecated getToken(); the Builder still copies it.
     */
    private String mToken;

    @Deprecated
    public String getToken() {
        return mToken;
    }

    private String mVoiceStorePath;

    public String getVoiceStorePath() {
        return mVoiceStorePath;
    }

    /**
     * Only meaningful together with mUnit; for example the default 30 DAYS is 2,592,000,000 ms via
     * getUnit().toMillis(getExpireTime()).
     */
    private long mExpireTime;

    public long getExpireTime() {
        return mExpireTime;
    }

    private TimeUnit mUnit;

    public TimeUnit getUnit() {
        return mUnit;
    }

    /**
     * Meant to hold PLAY_MODE_DEFAULT or PLAY_MODE_SPEAKERPHONE, but any int passed to setPlayMode
     * is stored unchecked.
     */
    private int mPlayMode;

    public int getPlayMode() {
        return mPlayMode;
    }

    private IPlayVoiceListener mPlayVoiceListener;

    public IPlayVoiceListener getPlayVoiceListener() {
        return mPlayVoiceListener;
    }

    private IRecordVoiceListener mRecordVoiceListener;

    public IRecordVoiceListener getRecordVoiceListener() {
        return mRecordVoiceListener;
    }

    /**
     * Reads each Builder field once, so changing the Builder after build() does not change an
     * existing config.
     */
    private VoiceMessageConfig(Builder builder) {
        this.mToken = builder.token;
        this.mVoiceStorePath = builder.voiceStorePath;
        this.mExpireTime = builder.expireTime;
        this.mUnit = builder.unit;
        this.mPlayMode = builder.playMode;
        this.mPlayVoiceListener = builder.playListener;
        this.mRecordVoiceListener = builder.recordListener;
    }

    public static class Builder {
        String token;
        String voiceStorePath;
        /**
         * Defaults used when the matching setter is never called.
         */
        long expireTime = 30;
        TimeUnit unit = TimeUnit.DAYS;
        int playMode = PLAY_MODE_DEFAULT;
        IPlayVoiceListener playListener;
        IRecordVoiceListener recordListener;

        public Builder() {

        }

        /**
         * Copies every field of config; a null config throws NullPointerException.
         */
        public Builder(VoiceMessageConfig config) {
            token = config.getToken();
            voiceStorePath = config.getVoiceStorePath();
            expireTime = config.getExpireTime();
            unit = config.getUnit();
            playMode = config.getPlayMode();
            recordListener = config.getRecordVoiceListener();
            playListener = config.getPlayVoiceListener();
        }

        /**
         * 设置一个 token
         */
        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * 设置语音的存放目录
         */
        public Builder setVoiceStorePath(String voiceStorePath) {
            this.voiceStorePath = voiceStorePath;
            return this;
        }

        /**
         * 设置过期的时间
         */
        public Builder setExpireTime(long expireTime, TimeUnit unit) {
            // The amount and its unit are set together so they can't drift apart; a null unit is
            // stored as given.
            this.expireTime = expireTime;
            this.unit = unit;
            return this;
        }

        /**
         * 播放语音的模式
         * {@link #PLAY_MODE_DEFAULT}
         * {@link #PLAY_MODE_SPEAKERPHONE}
         */
        public Builder setPlayMode(int playMode) {
            this.playMode = playMode;
            return this;
        }

        /**
         * 设置播放录音的回调监听
         */
        public Builder setPlayVoiceListener(IPlayVoiceListener listener) {
            this.playListener = listener;
            return this;
        }

        /**
         * 设置录音的回调监听
         */
        public Builder setRecordVoiceListener(IRecordVoiceListener listener) {
            this.recordListener = listener;
            return this;
        }

        /**
         * Each call makes a new config, so one Builder can produce several configs.
         */
        public VoiceMessageConfig build() {
            return new VoiceMessageConfig(this);
        }

    }
}
