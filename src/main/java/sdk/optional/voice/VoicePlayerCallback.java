package sdk.optional.voice;

/**
 * Events of one playback.
 */
public interface VoicePlayerCallback {
    /**
     * VoicePlayerBuilder.build() refuses to build a player without one of these.
     */
    void onStart();

    void onStop();

    void onError(int code);

    void onComplete();
}
