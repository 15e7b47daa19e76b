/*
 * Uploads files through the concrete VoiceMessageService and checks what the test server ends up
 * holding. A successful upload returns the voice id; that id is fetched from the server's voice
 * path and compared byte for byte with the file. A failed upload returns its error code and
 * message as one string. The third test chains a second upload onto a log line of the first, to
 * check that the ids do not cross.
 */
package com.bytedance.ttgame.module.voice;

import static org.junit.Assert.*;

import android.app.Activity;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.VoiceTestHost;
import com.bytedance.ttgame.module.voice.api.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadVoiceTest {
    private Activity activity;
    private VoiceMessageService service;

    @Before
    public void setUp() {
        activity = VoiceTestHost.start();
        // The cast reaches uploadVoice, which the overlap test calls directly with a null
        // listener.
        service = (VoiceMessageService) ServiceManager.get().getService(IVoiceMessageService.class);
        service.initWithConfig(activity, new VoiceMessageConfig.Builder()
                .setVoiceStorePath(activity.getExternalFilesDir("voice").getPath()).build());
    }

    private String upload(File file) {
        return VoiceTestHost.upload(service, file);
    }

    @Test
    public void uploadedVoiceIsOnTheServer() throws Exception {
        File voice = VoiceTestHost.wav(new File(activity.getCacheDir(), "v.wav"), 500);
        String voiceId = upload(voice);
        byte[] held = new URL(VoiceTestHost.server().getUrl() + "/voice/" + voiceId).openStream().readAllBytes();
        assertArrayEquals(Files.readAllBytes(voice.toPath()), held);
    }

    @Test
    public void refusedOrOfflineUploadFails() throws Exception {
        File text = new File(activity.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "not a voice".getBytes());
        // The server refuses a non-audio file with HTTP 415, which comes back under code -103.
        assertEquals("-103 upload single voice fail. errorCode: 415", upload(text));
        VoiceTestHost.setNetwork(false);
        File voice = VoiceTestHost.wav(new File(activity.getCacheDir(), "v.wav"), 500);
        assertEquals("-103 current network is off.", upload(voice));
    }

    @Test
    public void overlappingUploadsReportTheirOwnVoice() throws Exception {
        File second = VoiceTestHost.wav(new File(activity.getCacheDir(), "b.wav"), 500);
        AtomicReference<String> answer = new AtomicReference<>();
        // the second starts as the first one's report is answered
        VoiceTestHost.onLog("upload voice info success.", () -> VoiceTestHost.startUpload(service, second, answer));
        service.uploadVoice(VoiceTestHost.wav(new File(activity.getCacheDir(), "a.wav"), 300).getPath(), null);
        VoiceTestHost.await(() -> answer.get() != null);
        byte[] held = new URL(VoiceTestHost.server().getUrl() + "/voice/" + answer.get()).openStream().readAllBytes();
        // The id given to the second upload's answer must point at the second file's bytes, not at
        // the first's.
        assertArrayEquals(Files.readAllBytes(second.toPath()), held);
    }
}
