/*
 * Checks that initialising the RTC service with the application context and a default SdkConfig
 * leaves the shared ServiceManager answering each of the four service interfaces with this
 * module's own implementation class.
 */
package com.bytedance.ttgame.module;

import static org.junit.Assert.assertEquals;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.asr.SpeechRecognitionService;
import com.bytedance.ttgame.module.asr.api.ISpeechRecognitionService;
import com.bytedance.ttgame.module.rtc.RtcService;
import com.bytedance.ttgame.module.rtc.api.IRtcService;
import com.bytedance.ttgame.module.voice.VoiceMessageService;
import com.bytedance.ttgame.module.voice.api.IVoiceMessageService;
import com.bytedance.ttgame.module.vtranslate.VoiceTranslateService;
import com.bytedance.ttgame.module.vtranslate.api.IVoiceTranslateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceModuleStartTest {

    @Test
    public void onInitRegistersTheModuleServices() {
        // The application context alone is passed to onInit here; no Activity is built.
        new RtcService().onInit(RuntimeEnvironment.getApplication(), new SdkConfig());

        ServiceManager services = ServiceManager.get();
        // The test compares exact classes rather than using instanceof. It fails if a subclass,
        // wrapper or any other implementation is registered in place of the module's own.
        assertEquals(RtcService.class, services.getService(IRtcService.class).getClass());
        assertEquals(VoiceMessageService.class, services.getService(IVoiceMessageService.class).getClass());
        assertEquals(VoiceTranslateService.class, services.getService(IVoiceTranslateService.class).getClass());
        assertEquals(SpeechRecognitionService.class, services.getService(ISpeechRecognitionService.class).getClass());
    }
}
