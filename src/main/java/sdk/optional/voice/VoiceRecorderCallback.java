package sdk.optional.voice;

import java.io.File;

/**
 * Events of one recording.
 */
public interface VoiceRecorderCallback {
    void onStart();

    void onAudioVolume(double volume);

    void onCancel();

    /**
     * -1: shorter than the recorder's minimum length; any other code: the recorder failed.
     */
    void onError(int code);

    /**
     * Called once per recorded second with 59000 down to 1000; the end calls onTickFinish.
     */
    void onTick(long millisUntilFinished);

    void onTickFinish();

    void onComplete(File file, long durationMs);
}
