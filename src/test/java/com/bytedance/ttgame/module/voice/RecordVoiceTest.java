/*
 * Drives recording through the voice service against a Robolectric microphone fed by the test
 * host. Each test grants or refuses the record permission, starts a recording, ends or cancels it,
 * and then checks the listener events, the loudest volume reported and the uploaded VoiceInfo.
 * Events go into a thread-safe list, and the volume and upload result go into volatile fields,
 * because await polls them from the test thread. setUp configures only the record listener and
 * keeps the counter returned by the fake microphone, which tests use to wait for a given length of
 * audio.
 */
package com.bytedance.ttgame.module.voice;

import static com.bytedance.ttgame.module.VoiceTestHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.ProxyPermissionActivity;
import com.bytedance.ttgame.module.VoiceTestHost;
import com.bytedance.ttgame.module.voice.api.IRecordVoiceListener;
import com.bytedance.ttgame.module.voice.api.IVoiceMessageService;
import com.bytedance.ttgame.module.voice.api.VoiceInfo;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Issue 3: a game records a voice message through the service, which uploads it. */
@RunWith(RobolectricTestRunner.class)
public class RecordVoiceTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Counts what the fake microphone has fed the recorder; at 16000 per second, 24000 is 1.5 s
     * and 20000 is 1.25 s.
     */
    private AtomicLong fed;
    private volatile double loudest;
    private volatile VoiceInfo uploaded;
    private Activity activity;
    private IVoiceMessageService service;

    @Before
    public void setUp() {
        activity = VoiceTestHost.start();
        service = ServiceManager.get().getService(IVoiceMessageService.class);
        service.initWithConfig(activity, new VoiceMessageConfig.Builder().setRecordVoiceListener(new IRecordVoiceListener() {
            public void onStart() { events.add("start"); }
            // Keeps only the highest volume reported, so a silent recording leaves it at 0.
            public void onAudioVolume(double volume) { loudest = Math.max(loudest, volume); }
            public void onTick(long left) { events.add("tick " + left); }
            public void onTickFinish() { events.add("finish"); }
            public void onComplete(long durationMs) { events.add("complete " + durationMs); }
            public void onError(int code, String message) { events.add("error " + code); }
            public void onUploadSuccess(VoiceInfo info) { uploaded = info; }
        }).build());
        fed = VoiceTestHost.microphone(true);
    }

    @After
    public void tearDown() {
        service.release();
        // Clears the shadow recorder's audio source so that it does not carry into the next test.
        ShadowAudioRecord.clearSource();
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private File voiceDir() {
        return activity.getExternalFilesDir("voice");
    }

    @Test
    public void recordsAndUploadsWhatItHeard() throws Exception {
        grant();
        service.beginRecord();
        await(() -> fed.get() >= 24000); // 1.5 s
        service.endRecordAndUpload();
        await(() -> uploaded != null);

        assertEquals("start", events.get(0));
        long duration = uploaded.getDurationMs();
        assertEquals("complete " + duration, events.get(events.size() - 1));
        // About 1.5 s was fed before ending, so the reported length must fall between 1500 and
        // 1700 ms.
        assertTrue(duration >= 1500 && duration <= 1700);
        assertTrue(loudest > 60);
        // the server holds the recording under the id reported: a WAV of 16 kHz mono 16-bit
        byte[] served = new URL(VoiceTestHost.server().getUrl() + "/voice/" + uploaded.getVoiceId())
                .openStream().readAllBytes();
        // The recording is the only file in the voice directory, and the server must hold exactly
        // its bytes.
        assertArrayEquals(Files.readAllBytes(voiceDir().listFiles()[0].toPath()), served);
        // 16 kHz mono 16-bit audio is 32 bytes per ms after a 44-byte header, so 1500 ms gives 44
        // + 48000 = 48044 bytes.
        assertEquals(44 + duration * 32, served.length);
    }

    @Test
    public void tooShortOrCancelledIsNotKept() throws Exception {
        grant();
        service.beginRecord();
        await(() -> events.contains("start"));
        // Ending right after start gives a recording too short to keep, which is reported as -101.
        service.endRecordAndUpload();
        await(() -> events.contains("error -101"));

        events.clear();
        service.beginRecord();
        // Waits until the recording file exists, so that cancelRecord has something to delete.
        await(() -> events.contains("start") && voiceDir().listFiles().length == 1);
        service.cancelRecord();
        await(() -> voiceDir().listFiles().length == 0);
        // The pause and the looper drain give any late complete, error or upload callback a chance
        // to appear before the checks.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start]", events.toString());
        assertEquals(null, uploaded);
    }

    @Test
    public void releaseWhileUploadingEndsQuietly() {
        grant();
        AtomicBoolean released = new AtomicBoolean();
        // The hook runs release once the upload parameters have been fetched, in the middle of the
        // upload.
        VoiceTestHost.onLog("fetch voice upload params service response success.", () -> {
            service.release(); // the game leaves as the upload starts
            released.set(true);
        });
        service.beginRecord();
        await(() -> fed.get() >= 20000);
        service.endRecordAndUpload();
        await(released::get); // the upload goes on in the same step, where it crashed
        assertEquals(null, uploaded);
    }

    @Test
    public void refusedPermissionIsAnError() {
        service.beginRecord();
        Intent request = shadowOf(activity).getNextStartedActivity();
        ProxyPermissionActivity proxy = Robolectric.buildActivity(ProxyPermissionActivity.class, request).setup().get();
        // Denying the record permission through the proxy activity must produce only error -102.
        proxy.onRequestPermissionsResult(10011, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error -102]", events.toString());
    }

    @Test
    public void longestLengthEndsTheRecordingByItself() {
        // With no source the recorder reads silence, so loudest stays 0.
        ShadowAudioRecord.clearSource(); // silence at once
        grant();
        service.beginRecord();
        await(() -> uploaded != null);
        // One start, 59 ticks from 59000 down to 1000 ms left, then finish and complete: 1 + 59 +
        // 2 = 62 events.
        assertEquals(62, events.size());
        assertEquals("tick 59000", events.get(1));
        assertEquals("tick 1000", events.get(59));
        assertEquals("[finish, complete 60000]", events.subList(60, 62).toString());
        assertEquals(60000, uploaded.getDurationMs());
        assertEquals(0, loudest, 0);
    }
}
