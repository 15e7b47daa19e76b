/*
 * Shared helpers for the module's Robolectric tests. They provide one lazily started BackendServer
 * for the whole JVM, with the SDK's server URL pointed at it, and an Activity with the RTC module
 * initialised. They also toggle the network, poll the main looper until a condition holds, run a
 * step when a log message appears, upload a file, and generate synthetic audio for the microphone
 * or a WAV file. Tests call start() first, then drive the services and use await() so that
 * main-thread work and background threads can finish.
 */
package com.bytedance.ttgame.module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.module.rtc.RtcService;
import com.bytedance.ttgame.module.voice.VoiceMessageService;
import com.bytedance.ttgame.module.voice.api.IUploadVoiceListener;
import com.bytedance.ttgame.module.voice.api.IVoiceMessageService;
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.BackendServer;

import timber.log.Timber;

/** The host of the module's tests: one backend server per JVM, an Activity with the module on. */
public class VoiceTestHost {
    /**
     * These fields are static, so every test class in the JVM shares one server and one temporary
     * store; the synchronized server() guards them.
     */
    private static BackendServer server;
    private static File serverStore;

    public static synchronized BackendServer server() {
        try {
            if (server == null) {
                serverStore = Files.createTempDirectory("voice-server").toFile();
                server = new BackendServer(serverStore);
                server.start();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The URL is assigned on every call, not only when the server is created, so each caller
        // leaves the static field pointing at this server.
        ChannelConstants.GSDK_SERVER_URL = server.getUrl();
        return server;
    }

    /** Drops a voice's file from the server's store, as when the server no longer keeps it. */
    public static void removeFromServer(String voiceId) {
        new File(serverStore, voiceId).delete();
    }

    /**
     * Order matters: the server URL is set, and the network is marked connected, before onInit
     * runs.
     */
    public static Activity start() {
        server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        setNetwork(true);
        new RtcService().onInit(activity, new SdkConfig());
        return activity;
    }

    public static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Installs a Wi-Fi NetworkInfo whose detailed state, state and connected flag all follow
        // the argument, so any of them reads the same answer.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Runs the step once, on the thread that logs the message at debug or info, as it is logged. */
    public static void onLog(String message, Runnable step) {
        // Debug logs are routed into i(), so both levels are matched. The tree removes itself
        // before running the step, so the step runs once even if the step logs the same message.
        Timber.plant(new Timber.HollowTree() {
            @Override
            public void d(String logged, Object... args) {
                i(logged, args);
            }

            @Override
            public void i(String logged, Object... args) {
                // Compares the unformatted message passed to Timber, so the text must match the
                // format string, not the formatted output.
                if (logged.equals(message)) {
                    Timber.uproot(this);
                    step.run();
                }
            }
        });
    }

    /**
     * Polls every 10 ms and gives up with an AssertionError after 10 s of wall-clock time.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Robolectric's paused main looper runs posted tasks only when idled. Without this,
            // results delivered through the main thread would never arrive while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Uploads the file as a game does: the server's voice id, or "code message". */
    public static String upload(IVoiceMessageService service, File file) {
        // Both success and error set the answer, so a null answer only means the upload has not
        // ended yet.
        AtomicReference<String> answer = new AtomicReference<>();
        startUpload(service, file, answer);
        await(() -> answer.get() != null);
        return answer.get();
    }

    /** Starts the upload; its answer is set once it ends. */
    public static void startUpload(IVoiceMessageService service, File file, AtomicReference<String> answer) {
        ((VoiceMessageService) service).uploadVoice(file.getPath(), new IUploadVoiceListener() {
            public void onUploadSuccess(String voiceId) { answer.set(voiceId); }
            // Folds an error into one string: the code, a space, then the message.
            public void onError(int code, String message) { answer.set(code + " " + message); }
        });
    }

    /**
     * A tone from the microphone, paced like one (each read takes as long as the audio it gives)
     * when paced; returns the count of samples given. ShadowAudioRecord.clearSource() ends it.
     */
    public static AtomicLong microphone(boolean paced) {
        // Counts the samples handed out, so a test can wait for a length of audio. For example,
        // 24000 samples is 1.5 s at 16 kHz.
        AtomicLong fed = new AtomicLong();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
                for (int i = 0; i < length; i++) {
                    // Each read starts the waveform again at index 0 with amplitude 8000 of 32767,
                    // so every full read carries a clearly non-zero volume.
                    buffer[offset + i] = (short) (8000 * Math.sin(i / 5.0));
                }
                try {
                    // length / 16 ms is real time at 16 kHz, so a read of 1600 samples sleeps 100
                    // ms.
                    Thread.sleep(paced ? length / 16 : 0);
                } catch (InterruptedException e) {
                    // An interrupted read returns no samples and leaves the count unchanged.
                    return 0;
                }
                fed.addAndGet(length);
                return length;
            }
        });
        return fed;
    }

    /** A 16 kHz mono 16-bit PCM WAV of a 440 Hz tone, millis long. */
    public static File wav(File file, int millis) {
        // 16 samples per millisecond: 200 ms is 3200 samples, which makes 6400 data bytes and a
        // 6444-byte file.
        int samples = 16 * millis;
        // Little-endian order writes every header number and sample in WAV byte order with no
        // reversing.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // Each sample is a 440 Hz sine at amplitude 8000, with its phase taken from the
            // sample's time, i / 16000 s.
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        try {
            // Creates missing parent directories, so tests can write into fresh cache paths.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), wav.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }
}
