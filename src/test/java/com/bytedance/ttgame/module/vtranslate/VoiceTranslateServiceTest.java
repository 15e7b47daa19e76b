/*
 * Runs voice translation against the test server. uploadVoice stores a generated 1.2 s WAV and
 * returns its id. translate calls the service, waits for the listener's first answer and returns
 * it, either as text or as "code reason". Success text is checked for the default language tag and
 * the clip length, refusals for their response codes, and the last test points the server URL at a
 * port with nothing listening.
 */
package com.bytedance.ttgame.module.vtranslate;

import static com.bytedance.ttgame.module.vtranslate.api.VTranslateResponseCode.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.VoiceTestHost;
import com.bytedance.ttgame.module.voice.VoiceMessageService;
import com.bytedance.ttgame.module.voice.api.*;
import com.bytedance.ttgame.module.vtranslate.api.*;
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants;

import java.io.File;
import java.net.ServerSocket;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceTranslateServiceTest {
    private final List<String> answers = new ArrayList<>();
    private final IVoiceTranslateListener listener = new IVoiceTranslateListener() {
        public void onSuccess(String text) { answers.add(text); }
        public void onFail(int code, String reason) { answers.add(code + " " + reason); }
    };

    /**
     * Clears earlier answers so that the returned string belongs to this call.
     */
    private String translate(String voiceId) {
        answers.clear();
        ServiceManager.get().getService(IVoiceTranslateService.class).translate(voiceId, listener);
        VoiceTestHost.await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    private String uploadVoice() {
        Activity activity = VoiceTestHost.start();
        IVoiceMessageService service = ServiceManager.get().getService(IVoiceMessageService.class);
        service.initWithConfig(activity, new VoiceMessageConfig.Builder()
                .setVoiceStorePath(activity.getExternalFilesDir("voice").getPath()).build());
        return VoiceTestHost.upload(service, VoiceTestHost.wav(new File(activity.getCacheDir(), "a.wav"), 1200));
    }

    @Test
    public void uploadedVoiceTranslates() {
        String text = translate(uploadVoice());
        // The text must name the default locale's language and the 1.2 s length of the uploaded
        // clip.
        assertTrue(text, text.contains("[" + Locale.getDefault().getLanguage() + "]") && text.contains("1.2 s"));
    }

    @Test
    public void serverRefusalsMapToTheirReasons() {
        String voiceId = uploadVoice();
        assertEquals(REASON_VOICE_ID_ERROR + " voice id error", translate("unknown"));
        Locale locale = Locale.getDefault();
        // Under the root locale, translating a known voice is refused with the language error; the
        // finally block restores the locale for later tests.
        Locale.setDefault(Locale.ROOT);
        try {
            assertEquals(REASON_LANGUAGE_ERROR + " language error", translate(voiceId));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void noServerIsNetworkErrorAndNoListenerGetsNothing() throws Exception {
        VoiceTestHost.start();
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so requests to it fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            ChannelConstants.GSDK_SERVER_URL = "http://127.0.0.1:" + closed.getLocalPort();
        }
        // A call with a null listener must not throw, and nothing may reach the answers list from
        // it.
        ServiceManager.get().getService(IVoiceTranslateService.class).translate("unknown", null);
        assertEquals(REASON_ERROR + " network error", translate("unknown"));
    }
}
