/*
 * Serializable result of an upload: the clip's duration in milliseconds, fixed at construction,
 * and its voice id, which can be replaced later.
 */
package com.bytedance.ttgame.module.voice.api;

import java.io.Serializable;

public class VoiceInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 8001351174740948712L;
    private long durationMs;
    private String voiceId;

    public VoiceInfo(long durationMs, String voiceId) {
        this.durationMs = durationMs;
        this.voiceId = voiceId;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getVoiceId() {
        return voiceId;
    }

    public void setVoiceId(String voiceId) {
        this.voiceId = voiceId;
    }
}
