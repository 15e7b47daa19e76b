/*
 * Receives the translated text, or a failure code and reason.
 */
package com.bytedance.ttgame.module.vtranslate.api;

public interface IVoiceTranslateListener {
    void onSuccess(String translate);

    void onFail(int code, String reason);
}
