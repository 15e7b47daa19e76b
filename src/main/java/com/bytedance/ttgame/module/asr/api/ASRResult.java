/*
 * Immutable value for one recognition outcome, holding the text, a voice id, a duration held as a
 * long and the raw result string. ISpeechRecognitionListener receives it in both
 * finalResultSuccess and finalResultFailed.
 */
package com.bytedance.ttgame.module.asr.api;

public class ASRResult {

    private String translateResult;// 翻译后的文本
    private String voiceId;// 语音id
    private long voiceTime;// 语音时长
    private String originalData;// 原始结果数据

    public ASRResult(String translateResult, String voiceId, long voiceTime, String originalData) {
        this.translateResult = translateResult;
        this.voiceId = voiceId;
        this.voiceTime = voiceTime;
        this.originalData = originalData;
    }

    public String getTranslateResult() {
        return translateResult;
    }

    public String getVoiceId() {
        return voiceId;
    }

    public long getVoiceTime() {
        return voiceTime;
    }

    public String getOriginalData() {
        return originalData;
    }
}
