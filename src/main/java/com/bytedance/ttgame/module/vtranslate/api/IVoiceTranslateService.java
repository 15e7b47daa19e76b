/*
 * Service that translates a voice clip by id, reporting the result through a listener.
 */
package com.bytedance.ttgame.module.vtranslate.api;

import com.bytedance.ttgame.framework.module.spi.IService;

public interface IVoiceTranslateService extends IService {
    void translate(String voiceId, IVoiceTranslateListener listener);
}
