package sdk.optional.voice;

import android.content.Context;

import java.io.File;

/**
 * Holds the one player and the one recorder of a controller. Called from the main thread and from
 * the player's thread (a finished voice of a list starts the next one), hence synchronized.
 */
public class VoiceHelper {
    private final Context context;
    private VoicePlayer player;
    private VoiceRecorder recorder;

    public VoiceHelper(Context context) {
        this.context = context;
    }

    /**
     * Replaces the player; a previous one is stopped.
     */
    public synchronized void setPlayer(VoicePlayer player) {
        // Setting the same instance again does not stop it.
        if (this.player != null && this.player != player) {
            this.player.stop();
        }
        this.player = player;
    }

    public synchronized void play(File file) {
        if (player != null) {
            player.play(context, file);
        }
    }

    public synchronized void stopPlay() {
        if (player != null) {
            player.stop();
            // The player is dropped here, so play() does nothing until setPlayer is called again.
            player = null;
        }
    }

    /**
     * Replaces the recorder; a previous one still recording is cancelled.
     */
    public synchronized void setRecorder(VoiceRecorder recorder) {
        // Setting the same instance again does not cancel it.
        if (this.recorder != null && this.recorder != recorder) {
            this.recorder.cancel();
        }
        this.recorder = recorder;
    }

    public synchronized void startRecord() {
        if (recorder != null) {
            recorder.start();
        }
    }

    public synchronized boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    /**
     * Ends the recording: false stops and keeps it (it completes and is uploaded), true cancels
     * and deletes it.
     */
    public synchronized void setRecordActive(boolean active) {
        if (recorder == null) {
            return;
        }
        if (active) {
            recorder.cancel();
        } else {
            recorder.stop();
        }
    }

    /**
     * Stops the player and cancels a recording, which nobody would receive any more.
     */
    public synchronized void release() {
        // Both are cleared, so the helper can be reused through setPlayer and setRecorder.
        stopPlay();
        if (recorder != null) {
            recorder.cancel();
            recorder = null;
        }
    }
}
