/*
 * Exercises the speech recognition service through a listener that turns each callback into a
 * short string in a thread-safe list, so a test can compare a whole sequence at once. Each test
 * starts from a fresh host Activity with the record permission granted and a paced synthetic
 * microphone, and gets the service from ServiceManager. Teardown uninitialises the service and
 * removes the microphone source. recognise() is the common flow: record until 1.5 s of audio has
 * been read, stop, then wait for a final event.
 */
package com.bytedance.ttgame.module.asr;

import static com.bytedance.ttgame.module.VoiceTestHost.await;
import static com.bytedance.ttgame.module.asr.api.ASRErrorCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.AudioManager;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.VoiceTestHost;
import com.bytedance.ttgame.module.asr.api.*;
import com.bytedance.ttgame.module.voice.api.IPlayVoiceListener;
import com.bytedance.ttgame.module.voice.api.IVoiceMessageService;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;
import com.bytedance.ttgame.module.vtranslate.api.VTranslateResponseCode;

import java.io.File;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionServiceTest {
    /**
     * Callbacks may be added from other threads while the test reads or clears the list, which
     * CopyOnWriteArrayList tolerates.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set by finalResultSuccess on whatever thread delivers it; volatile makes the value visible
     * to the test thread.
     */
    private volatile ASRResult result;
    private final ISpeechRecognitionListener listener = new ISpeechRecognitionListener() {
        public void initSuccess(String message) { events.add("init"); }
        public void initFiled(int code, String message) { events.add("init " + code); }
        public void engineError(int code, String message) { events.add("engine " + code); }
        public void startRecordSuccess() { events.add("start"); }
        public void startRecordFailed(int code, String message) { events.add("start " + code); }
        public void stopRecordSuccess() { events.add("stop"); }
        public void stopRecordFailed(int code, String message) { events.add("stop " + code); }
        public void cancelRecordSuccess() { events.add("cancel"); }
        public void cancelRecordFailed(int code, String message) { events.add("cancel " + code); }
        // Adds volume at most once, and only for a positive value, so the sequence stays the same
        // however many volume readings arrive.
        public void volumeLevel(double volume) { if (volume > 0 && !events.contains("volume")) events.add("volume"); }
        public void translateResult(String text) { events.add("text"); }
        public void finalResultSuccess(ASRResult asrResult) { result = asrResult; events.add("final"); }
        public void finalResultFailed(ASRResult asrResult, int code, String message) { events.add("final " + code); }
    };
    private Activity activity;
    private ISpeechRecognitionService asr;
    private AtomicLong fed;

    @Before
    public void setUp() {
        activity = VoiceTestHost.start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A paced microphone makes reads take real time, so the recorded length follows the time
        // the test waits.
        fed = VoiceTestHost.microphone(true);
        asr = ServiceManager.get().getService(ISpeechRecognitionService.class);
    }

    @After
    public void tearDown() {
        asr.unInit();
        ShadowAudioRecord.clearSource();
    }

    private void init() {
        // Uses play mode 0 and a play listener with no overrides; these tests do not check
        // playback events.
        asr.init(new ASRInitConfig(activity, 0, listener, new IPlayVoiceListener() { }));
    }

    private String recognise() {
        // Resets the events and the sample count so each call measures only its own recording; one
        // test recognises twice.
        events.clear();
        fed.set(0);
        asr.startRecord();
        // 24000 samples at 16 kHz is 1.5 s of audio.
        await(() -> fed.get() >= 24000); // 1.5 s
        asr.stopRecord();
        // Waits for either final event, so failure runs ending in "final <code>" also return.
        await(() -> events.stream().anyMatch(event -> event.startsWith("final")));
        return String.join(",", events);
    }

    @Test
    public void recordedSpeechBecomesText() {
        init();
        // Fixes the whole order: any missing, extra or reordered event fails the test.
        assertEquals("start,volume,stop,text,final", recognise());
        // The text must start with the default locale's language code in brackets; the first
        // argument shows the actual text on failure.
        assertTrue(result.getTranslateResult(), result.getTranslateResult().startsWith("[" + Locale.getDefault().getLanguage() + "] voice of 1."));
        assertEquals(result.getTranslateResult(), result.getOriginalData());
        assertNotNull(result.getVoiceId());
        // The voice time must cover at least the 1.5 s of audio the test waited for.
        assertTrue(result.getVoiceTime() >= 1500);
    }

    @Test
    public void playsVoicesInThePlayMode() {
        IVoiceMessageService voice = ServiceManager.get().getService(IVoiceMessageService.class);
        voice.initWithConfig(activity, new VoiceMessageConfig.Builder().build());
        String id = VoiceTestHost.upload(voice, VoiceTestHost.wav(new File(activity.getCacheDir(), "a.wav"), 200));
        List<String> played = new CopyOnWriteArrayList<>();
        asr.init(new ASRInitConfig(activity, VoiceMessageConfig.PLAY_MODE_SPEAKERPHONE, listener, new IPlayVoiceListener() {
            public void onComplete(String voiceId) { played.add(voiceId); }
        }));
        // The same id appears twice in the list and must be played twice, not merged.
        asr.playVoice(Arrays.asList(id, id));
        await(() -> played.size() == 2);
        assertTrue(activity.getSystemService(AudioManager.class).isSpeakerphoneOn());
        voice.release();
    }

    /**
     * Each call is made at a point where it must fail, except the successful init and cancel. The
     * calls are: an init without an Activity, record calls before a good init, a second start
     * while recording, and a start after unInit. The one exact list checks both which listener
     * method answers and with which code.
     */
    @Test
    public void callsOutOfTurnFailWithTheirCodes() {
        asr.init(new ASRInitConfig(null, 0, listener, null));
        asr.startRecord();
        asr.stopRecord();
        asr.cancelRecord();
        init();
        asr.startRecord();
        // The second start finds the first still recording and reports AUDIO_BE_OCCUPY; the cancel
        // then ends the first.
        asr.startRecord();
        asr.cancelRecord();
        asr.unInit();
        asr.startRecord();
        assertEquals(Arrays.asList("init " + INIT_FAILED, "start " + UN_INIT_ENGINE, "stop " + STOP_RECORD_FAILED,
                "cancel " + CANCEL_RECORD_FAILED, "init", "start " + AUDIO_BE_OCCUPY, "cancel", "start " + UN_INIT_ENGINE), events);
    }

    @Test
    public void failedTranslationOrUploadEndsWithoutText() {
        init();
        Locale locale = Locale.getDefault();
        // Locale.ROOT carries no language code, and the run then ends with REASON_LANGUAGE_ERROR.
        // The finally block restores the locale so later tests are unaffected.
        Locale.setDefault(Locale.ROOT);
        try {
            // No text event comes between stop and the failed final.
            assertTrue(recognise().endsWith("stop,final " + VTranslateResponseCode.REASON_LANGUAGE_ERROR));
        } finally {
            Locale.setDefault(locale);
        }
        // With the network marked as down, the same flow ends with final -103 and again produces
        // no text.
        VoiceTestHost.setNetwork(false);
        assertTrue(recognise().endsWith("stop,final -103"));
    }
}
