/*
 * Callback contract for a speech recognition session. Implementers must supply initSuccess,
 * initFiled, engineError, finalResultSuccess and finalResultFailed. Every other callback has an
 * empty default, so an implementer overrides only what it needs: engine start and stop, the
 * outcomes of starting, stopping and cancelling recording, partial results, volume and
 * translateResult. finalResultFailed receives an ASRResult together with the error code and
 * message.
 */
package com.bytedance.ttgame.module.asr.api;

public interface ISpeechRecognitionListener {
    /**
     * 初始化成功回调
     */
    void initSuccess(String message);

    /**
     * 初始化失败回调
     */
    void initFiled(int code, String message);

    /**
     * 引擎开始
     */
    default void engineStart(String message) {
    }

    /**
     * 引擎停止
     */
    default void engineStop(String message) {
    }

    /**
     * 引擎发生错误
     */
    void engineError(int errorCode, String errorMessage);

    /**
     * 开始录制成功
     */
    default void startRecordSuccess() {
    }

    /**
     * 开始录制失败
     */
    default void startRecordFailed(int errorCode, String message) {
    }

    /**
     * 停止录制成功
     */
    default void stopRecordSuccess() {
    }

    /**
     * 停止录制失败
     */
    default void stopRecordFailed(int errorCode, String message) {
    }

    /**
     * 取消录制成功
     */
    default void cancelRecordSuccess() {
    }

    /**
     * 取消录制失败
     */
    default void cancelRecordFailed(int errorCode, String message) {
    }

    /**
     * 部分翻译结果
     */
    default void partialResult(String result, String voiceId) {
    }

    /**
     * 音量大小
     */
    default public void volumeLevel(double volumeLevel) {
    }

    /**
     * Empty by default; unlike partialResult, it receives only the result string and no voice id.
     */
    default public void translateResult(String result) {
    }

    /**
     * 最终识别结果成功
     */
    void finalResultSuccess(ASRResult result);

    /**
     * 最终识别结果失败
     */
    void finalResultFailed(ASRResult result, int errCode, String message);
}
