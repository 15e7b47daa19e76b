/*
 * Drives the voice service's playback end to end under Robolectric. Each test uploads generated
 * WAV files through the shared test host, plays them by the returned ids and records every
 * listener callback as a short string in one event list. await polls that list until an expected
 * entry appears, and the whole list is then compared, so the order of callbacks is checked as well
 * as their presence. init releases and reinitialises the service, which is how a test gets a
 * controller that has no uploads cached. Network state, server contents and log hooks are switched
 * through VoiceTestHost to reach each failure path.
 */
package com.bytedance.ttgame.module.voice;

import static com.bytedance.ttgame.module.VoiceTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.ProxyPermissionActivity;
import com.bytedance.ttgame.module.VoiceTestHost;
import com.bytedance.ttgame.module.voice.api.IPlayVoiceListener;
import com.bytedance.ttgame.module.voice.api.IVoiceMessageService;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 4: a game plays voice messages by their server ids. */
@RunWith(RobolectricTestRunner.class)
public class PlayVoiceTest {
    /**
     * A copy-on-write list lets the test thread poll, clear and compare it while listener
     * callbacks append to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;
    private IVoiceMessageService service;

    /**
     * Each callback is reduced to its name and id, or to the error code alone, so assertions can
     * compare whole sequences.
     */
    private final IPlayVoiceListener listener = new IPlayVoiceListener() {
        public void onDownLoadSuccess(String id, File file) { events.add("download " + id); }
        public void onStart(String id) { events.add("start " + id); }
        public void onComplete(String id) { events.add("complete " + id); }
        public void onError(int code, String message) { events.add("error " + code); }
    };

    @Before
    public void setUp() {
        activity = VoiceTestHost.start();
        service = ServiceManager.get().getService(IVoiceMessageService.class);
        init(VoiceMessageConfig.PLAY_MODE_DEFAULT);
    }

    @After
    public void tearDown() {
        service.release();
    }

    /**
     * Releasing first means every init starts a new controller, which no longer knows ids uploaded
     * before it.
     */
    private void init(int playMode) {
        service.release();
        service.initWithConfig(activity, new VoiceMessageConfig.Builder().setPlayMode(playMode)
                .setPlayVoiceListener(listener).build());
    }

    /** Uploads a WAV file; the controller caches it under the id returned. */
    private String upload(File wav) {
        return VoiceTestHost.upload(service, wav);
    }

    private File wav(String name, int millis) {
        return VoiceTestHost.wav(new File(activity.getCacheDir(), name), millis);
    }

    /**
     * Clears earlier events so the assertion that follows sees only this play's callbacks, then
     * blocks until the given entry appears.
     */
    private void playAndAwait(String id, String last) {
        events.clear();
        service.play(id);
        await(() -> events.contains(last));
    }

    @Test
    public void playsVoiceFromServer() {
        File wav = wav("a.wav", 300);
        String id = upload(wav);
        init(VoiceMessageConfig.PLAY_MODE_DEFAULT); // a fresh controller knows no upload
        AtomicInteger played = new AtomicInteger(); // bytes of 16 kHz audio the track got
        // Counts only writes at 16000 Hz, so the later check fails if any audio reaches a track at
        // another rate.
        ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) ->
                played.addAndGet(format.getSampleRate() == 16000 ? data.length : 0);
        ShadowAudioTrack.addAudioDataListener(track);
        playAndAwait(id, "complete " + id);
        ShadowAudioTrack.removeAudioDataListener(track);
        // The fresh controller has no cached copy, so the voice must be downloaded before it
        // starts and completes.
        assertEquals(Arrays.asList("download " + id, "start " + id, "complete " + id), events);
        // A WAV header is 44 bytes, so every byte after it, and nothing more, must have been
        // written to the 16 kHz track.
        assertEquals(wav.length() - 44, played.get());
    }

    @Test
    public void playsListInOrder() {
        String a = upload(wav("a.wav", 200));
        String b = upload(wav("b.wav", 300));
        events.clear();
        // A list must finish each voice before it starts the next, and four events means both ran.
        service.play(Arrays.asList(a, b));
        await(() -> events.size() == 4);
        assertEquals(Arrays.asList("start " + a, "complete " + a, "start " + b, "complete " + b), events);
    }

    @Test
    public void stopEndsWhatPlaysAndTheList() throws Exception {
        String a = upload(wav("a.wav", 2000));
        String b = upload(wav("b.wav", 200));
        events.clear();
        service.play(Arrays.asList(a, b));
        // stop is called only once the 2 s voice has started, so it is still playing at that
        // point.
        await(() -> events.contains("start " + a));
        service.stop();
        // Sleeping well past b's 200 ms length and draining the main looper give any late complete
        // or next start time to appear; the list must still hold only the first start.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("start " + a), events);
    }

    @Test
    public void storeOutsideTheAppAsksForStorage() {
        service.release();
        service.initWithConfig(activity, new VoiceMessageConfig.Builder().setPlayVoiceListener(listener)
                .setVoiceStorePath(new File(activity.getFilesDir(), "voice").getPath()).build());
        // With a store path set, play first opens the permission proxy activity, and answering it
        // with a denial must report -201.
        service.play("0123456789abcdef");
        answerStorage(shadowOf(activity).getNextStartedActivity(), PackageManager.PERMISSION_DENIED);
        await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("error -201"), events);

        service.play("0123456789abcdef"); // released while the permission screen is open
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Release comes after the request is sent but before either answer, so neither the grant
        // nor the denial may add an event.
        service.release();
        answerStorage(request, PackageManager.PERMISSION_GRANTED);
        answerStorage(request, PackageManager.PERMISSION_DENIED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("error -201"), events);
    }

    /**
     * Builds the proxy activity from the captured request intent and feeds it a storage answer as
     * if the system had replied.
     */
    private void answerStorage(Intent request, int grant) {
        Robolectric.buildActivity(ProxyPermissionActivity.class, request).setup().get()
                .onRequestPermissionsResult(ProxyPermissionActivity.REQUEST_CODE_PERMISSIONS,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{grant});
    }

    @Test
    public void cachedVoicesPlayWithNoRequest() {
        String id = upload(wav("a.wav", 200));
        // Offline, play can only succeed from the copy kept at upload, so no download event is
        // expected.
        VoiceTestHost.setNetwork(false);
        playAndAwait(id, "complete " + id); // the uploaded recording
        assertEquals(Arrays.asList("start " + id, "complete " + id), events);

        // A fresh controller no longer has the uploaded copy, so once the network is back the
        // first event is a download.
        init(VoiceMessageConfig.PLAY_MODE_DEFAULT);
        VoiceTestHost.setNetwork(true);
        playAndAwait(id, "complete " + id);
        assertEquals("download " + id, events.get(0));
        VoiceTestHost.setNetwork(false);
        playAndAwait(id, "complete " + id); // the download, kept
        assertEquals(Arrays.asList("start " + id, "complete " + id), events);
    }

    @Test
    public void failuresAreReported() throws Exception {
        // Online, an id the server does not know must report code 6.
        playAndAwait("0123456789abcdef", "error 6");
        assertEquals(Arrays.asList("error 6"), events);

        VoiceTestHost.setNetwork(false);
        // Offline, an id with no cached copy cannot be fetched and must report -202.
        playAndAwait("fedcba9876543210", "error -202");
        assertEquals(Arrays.asList("error -202"), events);

        VoiceTestHost.setNetwork(true);
        File corrupt = new File(activity.getCacheDir(), "corrupt.wav"); // a RIFF header, then junk
        // The bytes begin like a WAV file, so the upload goes through but playing it must fail.
        Files.write(corrupt.toPath(), ("RIFF\0\0\0\0WAVE" + "x".repeat(40)).getBytes());
        String id = upload(corrupt);
        playAndAwait(id, "error -201");
        assertEquals(Arrays.asList("error -201"), events);

        String gone = upload(wav("a.wav", 100)); // the server answers its download with 404
        VoiceTestHost.removeFromServer(gone);
        // Re-initialising drops the cached upload, so play has to download and meets the 404.
        init(VoiceMessageConfig.PLAY_MODE_DEFAULT);
        playAndAwait(gone, "error -202");
        assertEquals(Arrays.asList("error -202"), events);
    }

    @Test
    public void aLaterPlayIsNotGivenAnEarlierDownload() {
        String gone = upload(wav("a.wav", 100));
        String b = upload(wav("b.wav", 100));
        VoiceTestHost.removeFromServer(gone);
        init(VoiceMessageConfig.PLAY_MODE_DEFAULT);
        // The hook fires once gone's download URL has been fetched, so b's play starts while
        // gone's download is still under way.
        VoiceTestHost.onLog("fetch voice download url success.", () -> service.play(b)); // as gone's download starts
        events.clear();
        service.play(gone);
        await(() -> events.contains("complete " + b));
        // Up to b's completion no event for gone appears, and b's play is reported with its own
        // download.
        assertEquals(Arrays.asList("download " + b, "start " + b, "complete " + b), events);
    }

    @Test
    public void speakerphoneModeTurnsTheSpeakerOn() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        String id = upload(wav("a.wav", 100));
        playAndAwait(id, "complete " + id);
        // The default play mode leaves the speakerphone off after playback.
        assertFalse(audio.isSpeakerphoneOn());
        init(VoiceMessageConfig.PLAY_MODE_SPEAKERPHONE);
        playAndAwait(id, "complete " + id);
        assertTrue(audio.isSpeakerphoneOn());
    }
}
