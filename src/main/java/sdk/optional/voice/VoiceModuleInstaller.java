/*
 * Registers the voice module's four services with ServiceManager when the host calls install. Each
 * service is created once here and shared by every lookup.
 */
package sdk.optional.voice;

import android.content.Context;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.asr.SpeechRecognitionService;
import com.bytedance.ttgame.module.asr.api.ISpeechRecognitionService;
import com.bytedance.ttgame.module.rtc.RtcService;
import com.bytedance.ttgame.module.rtc.api.IRtcService;
import com.bytedance.ttgame.module.voice.VoiceMessageService;
import com.bytedance.ttgame.module.voice.api.IVoiceMessageService;
import com.bytedance.ttgame.module.vtranslate.VoiceTranslateService;
import com.bytedance.ttgame.module.vtranslate.api.IVoiceTranslateService;

import g.main.SdkModuleRegistry;

/**
 * Registers the voice module's services, so that a game gets each from ServiceManager.
 */
public class VoiceModuleInstaller implements SdkModuleRegistry.Installer {

    @Override
    public void install(Context context) {
        // The context is not used; every service is built without it.
        ServiceManager manager = ServiceManager.get();
        manager.registerService(IRtcService.class, new RtcService());
        manager.registerService(IVoiceMessageService.class, new VoiceMessageService());
        manager.registerService(IVoiceTranslateService.class, new VoiceTranslateService());
        // SpeechRecognitionService later looks up IVoiceTranslateService through ServiceManager,
        // so it relies on the registration just above.
        manager.registerService(ISpeechRecognitionService.class, new SpeechRecognitionService());
        VoiceLogger.info("{gsdk_voice}", "voice module services registered.");
    }
}
