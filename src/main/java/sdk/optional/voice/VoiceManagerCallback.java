package sdk.optional.voice;

import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

/**
 * What the controller asks of the voice message service that owns it.
 */
public interface VoiceManagerCallback {
    /**
     * Supplies the owner's VoiceMessageConfig and whether the owner is active.
     */
    VoiceMessageConfig getConfig();

    boolean isActive();
}
