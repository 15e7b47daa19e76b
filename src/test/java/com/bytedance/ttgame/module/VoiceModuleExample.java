package com.bytedance.ttgame.module;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.asr.api.ISpeechRecognitionService;
import com.bytedance.ttgame.module.rtc.api.IRtcService;
import com.bytedance.ttgame.module.voice.api.IVoiceMessageService;
import com.bytedance.ttgame.module.vtranslate.api.IVoiceTranslateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The module's start as a host runs it (README: mvn -B test -Dtest=VoiceModuleExample).
 * VoiceTestHost.start() is the host's part: an Activity with a connected network, the backend
 * stand-in started with the server URL pointed at it, and RtcService.onInit(activity, SdkConfig).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceModuleExample {

    @Test
    public void printTheServices() {
        VoiceTestHost.start();
        // RtcService.onInit inside VoiceTestHost.start() registers these four, as
        // VoiceModuleStartTest checks. This prints which class serves each interface.
        for (Class<?> type : new Class<?>[]{IRtcService.class, IVoiceMessageService.class,
                IVoiceTranslateService.class, ISpeechRecognitionService.class}) {
            System.out.println(type.getSimpleName() + " -> "
                    + ServiceManager.get().getService(type).getClass().getName());
        }
    }
}
