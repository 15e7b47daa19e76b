/*
 * Forwards voice events to the play and record listeners, posting each call as a task to the
 * main-thread executor. Each public method only wraps one listener call; record() and play() do
 * the posting and the null check.
 */
package sdk.optional.voice;

import com.bytedance.ttgame.framework.module.network.AppExecutors;
import com.bytedance.ttgame.module.voice.api.IPlayVoiceListener;
import com.bytedance.ttgame.module.voice.api.IRecordVoiceListener;
import com.bytedance.ttgame.module.voice.api.VoiceInfo;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Hands each event on to the config's play and record listeners on the main thread; after
 * clear() nothing more reaches them.
 */
public class VoiceListeners {
    /**
     * Volatile so that clear(), called on any thread, is seen by the main-thread tasks that read
     * it.
     */
    private volatile IPlayVoiceListener playListener;
    private volatile IRecordVoiceListener recordListener;
    private final Executor mainThread;

    public VoiceListeners(IPlayVoiceListener playListener, IRecordVoiceListener recordListener,
                          AppExecutors executors) {
        this.playListener = playListener;
        this.recordListener = recordListener;
        // Taken once; every event runs on this executor, never on the caller's thread.
        this.mainThread = executors.mainThread();
    }

    public void onRecordStart() {
        record(IRecordVoiceListener::onStart);
    }

    public void onAudioVolume(double volume) {
        record(listener -> listener.onAudioVolume(volume));
    }

    public void onRecordTick(long millisUntilFinished) {
        record(listener -> listener.onTick(millisUntilFinished));
    }

    public void onRecordFinish() {
        record(IRecordVoiceListener::onTickFinish);
    }

    public void onRecordDone(long durationMs) {
        record(listener -> listener.onComplete(durationMs));
    }

    public void onUploadSuccess(VoiceInfo voiceInfo) {
        record(listener -> listener.onUploadSuccess(voiceInfo));
    }

    public void onError(int code, String message) {
        record(listener -> listener.onError(code, message));
    }

    public void onDownloadSuccess(String voiceId, File file) {
        play(listener -> listener.onDownLoadSuccess(voiceId, file));
    }

    public void onPlayStart(String voiceId) {
        play(listener -> listener.onStart(voiceId));
    }

    public void onPlayDone(String voiceId) {
        play(listener -> listener.onComplete(voiceId));
    }

    public void onPlayError(int code, String message) {
        play(listener -> listener.onError(code, message));
    }

    /**
     * Events already queued but not yet run are dropped as well, because each task reads the field
     * only when it runs.
     */
    public void clear() {
        playListener = null;
        recordListener = null;
    }

    /**
     * The listener is read inside the task rather than at posting time, so clear() also stops
     * events posted before it; a null listener silently drops the event.
     */
    private void record(Consumer<IRecordVoiceListener> event) {
        mainThread.execute(() -> {
            IRecordVoiceListener listener = recordListener;
            if (listener != null) {
                event.accept(listener);
            }
        });
    }

    private void play(Consumer<IPlayVoiceListener> event) {
        mainThread.execute(() -> {
            IPlayVoiceListener listener = playListener;
            if (listener != null) {
                event.accept(listener);
            }
        });
    }
}
