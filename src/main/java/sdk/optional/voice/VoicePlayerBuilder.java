/*
 * Collects a play mode and a callback through chained setters and turns them into a VoicePlayer.
 * The mode is PLAY_MODE_DEFAULT unless set, while a missing callback makes build() fail.
 */
package sdk.optional.voice;

import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

/**
 * Builds a {@link VoicePlayer} for one playback in a play mode (VoiceMessageConfig.PLAY_MODE_*).
 */
public class VoicePlayerBuilder {
    private int playMode = VoiceMessageConfig.PLAY_MODE_DEFAULT;
    private VoicePlayerCallback callback;

    public VoicePlayerBuilder setPlayMode(int playMode) {
        this.playMode = playMode;
        return this;
    }

    public VoicePlayerBuilder setCallback(VoicePlayerCallback callback) {
        this.callback = callback;
        return this;
    }

    public VoicePlayer build() {
        // Fails fast, so build() never returns a player that has no callback to report its events
        // to.
        if (callback == null) {
            throw new IllegalStateException("callback is required.");
        }
        return new VoicePlayer(playMode, callback);
    }
}
