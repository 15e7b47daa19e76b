/*
 * Adapts a VoiceMessageService to the speech recognition listener. init builds the service with an
 * inner RecordListener as its record listener, the record methods drive that service, and
 * RecordListener turns its callbacks into mListener calls. The outer methods and RecordListener
 * share mListener, mVoiceService and mRecording. init must come first: before it, every record
 * call fails through the listener and playVoice only logs. After an upload succeeds, the voice id
 * goes to the translate service from ServiceManager, and its answer becomes the final result.
 */
package com.bytedance.ttgame.module.asr;

import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.asr.api.ASRErrorCode;
import com.bytedance.ttgame.module.asr.api.ASRInitConfig;
import com.bytedance.ttgame.module.asr.api.ASRResult;
import com.bytedance.ttgame.module.asr.api.ISpeechRecognitionListener;
import com.bytedance.ttgame.module.asr.api.ISpeechRecognitionService;
import com.bytedance.ttgame.module.voice.VoiceMessageService;
import com.bytedance.ttgame.module.voice.api.IRecordVoiceListener;
import com.bytedance.ttgame.module.voice.api.VoiceErrorConstants;
import com.bytedance.ttgame.module.voice.api.VoiceInfo;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;
import com.bytedance.ttgame.module.vtranslate.api.IVoiceTranslateListener;
import com.bytedance.ttgame.module.vtranslate.api.IVoiceTranslateService;

import java.util.List;

import sdk.optional.voice.VoiceLogger;

/**
 * Speech recognition built on the module's own pipeline: a voice message records, uploads and
 * plays the voice, and the translate service turns it into text in the SDK's language.
 */
public class SpeechRecognitionService implements ISpeechRecognitionService {
    private static final String TAG = "{gsdk_asr}";

    /**
     * Set by init even when init then fails, and never cleared by unInit, so later failure
     * callbacks can still reach it.
     */
    private ISpeechRecognitionListener mListener;
    private VoiceMessageService mVoiceService;
    /**
     * True from startRecord until stopRecord, cancelRecord, unInit or a start error reported to
     * RecordListener; it rejects a second start.
     */
    private boolean mRecording;

    @Override
    public void init(ASRInitConfig initConfig) {
        // Read before validation so that a config with an activity missing can still report
        // initFiled to its own listener.
        mListener = initConfig == null ? null : initConfig.getInitListener();
        if (initConfig == null || initConfig.getActivity() == null || mListener == null) {
            VoiceLogger.error(TAG, "init failed: config, activity or listener is null.");
            if (mListener != null) {
                mListener.initFiled(ASRErrorCode.INIT_FAILED, "activity or listener is null.");
            }
            return;
        }
        // Releases the service of an earlier init, so calling init twice leaves only one service
        // alive.
        unInit();
        // The RecordListener ties the voice service's record events back to mListener; the play
        // mode and play listener are passed on unchanged.
        VoiceMessageConfig config = new VoiceMessageConfig.Builder()
                .setPlayMode(initConfig.getPlayMode())
                .setPlayVoiceListener(initConfig.getPlayVoiceListener())
                .setRecordVoiceListener(new RecordListener())
                .build();
        mVoiceService = new VoiceMessageService();
        mVoiceService.initWithConfig(initConfig.getActivity(), config);
        // mVoiceService is only set on this path, after mListener was checked, so the other
        // methods may call mListener whenever the service exists.
        mListener.initSuccess("success");
    }

    @Override
    public void startRecord() {
        // The init check comes first, so an uninitialised engine reports UN_INIT_ENGINE rather
        // than AUDIO_BE_OCCUPY.
        if (mVoiceService == null) {
            failStart(ASRErrorCode.UN_INIT_ENGINE, "you must call init() before startRecord.");
        } else if (mRecording) {
            failStart(ASRErrorCode.AUDIO_BE_OCCUPY, "recording already.");
        } else {
            // Set before beginRecord, so a second startRecord that arrives before the recorder's
            // onStart is already rejected.
            mRecording = true;
            mVoiceService.beginRecord();
        }
    }

    @Override
    public void stopRecord() {
        if (mVoiceService == null || !mRecording) {
            if (mListener != null) {
                mListener.stopRecordFailed(ASRErrorCode.STOP_RECORD_FAILED, "nothing is recording.");
            }
            return;
        }
        // Cleared before ending, so a new startRecord may begin while this recording is still
        // completing and uploading.
        mRecording = false;
        mVoiceService.endRecordAndUpload();
    }

    @Override
    public void cancelRecord() {
        if (mVoiceService == null || !mRecording) {
            if (mListener != null) {
                mListener.cancelRecordFailed(ASRErrorCode.CANCEL_RECORD_FAILED, "nothing is recording.");
            }
            return;
        }
        mRecording = false;
        mVoiceService.cancelRecord();
        // Success is reported at once, without waiting for the recorder; mListener is non-null
        // here because mVoiceService exists.
        mListener.cancelRecordSuccess();
    }

    @Override
    public void unInit() {
        if (mVoiceService != null) {
            mVoiceService.release();
            mVoiceService = null;
        }
        mRecording = false;
    }

    @Override
    public void playVoice(List<String> voice) {
        if (mVoiceService == null) {
            VoiceLogger.error(TAG, "you must call init() before playVoice.");
            return;
        }
        mVoiceService.play(voice);
    }

    @Override
    public void stopVoice() {
        if (mVoiceService != null) {
            mVoiceService.stop();
        }
    }

    /**
     * Logs and reports a rejected start; with no listener only the log remains.
     */
    private void failStart(int code, String message) {
        VoiceLogger.error(TAG, message);
        if (mListener != null) {
            mListener.startRecordFailed(code, message);
        }
    }

    /**
     * Turns the voice message events of one recording into recognition events.
     */
    class RecordListener implements IRecordVoiceListener {
        /**
         * Duration of the last completed recording, kept so that a later error can still report it
         * in its ASRResult.
         */
        private long mDurationMs;

        @Override
        public void onStart() {
            mListener.startRecordSuccess();
        }

        @Override
        public void onAudioVolume(double volume) {
            mListener.volumeLevel(volume);
        }

        @Override
        public void onComplete(long durationMs) {
            mDurationMs = durationMs;
            mListener.stopRecordSuccess();
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // -102: the recorder could not start; the others end a recording with no result
            if (errorCode == VoiceErrorConstants.ERROR_RECORDING) {
                // Clears the flag so the caller can try startRecord again after a failed start.
                mRecording = false;
                mListener.startRecordFailed(ASRErrorCode.START_RECORD_FAILED, errorMsg);
            } else {
                // No voice id is given, since nothing was uploaded for this recording.
                mListener.finalResultFailed(new ASRResult(null, null, mDurationMs, errorMsg), errorCode, errorMsg);
            }
        }

        @Override
        public void onUploadSuccess(VoiceInfo voiceInfo) {
            long durationMs = voiceInfo.getDurationMs();
            String voiceId = voiceInfo.getVoiceId();
            // The translate service is the one VoiceModuleInstaller registers; the uploaded voice
            // id is all it is given.
            ServiceManager.get().getService(IVoiceTranslateService.class).translate(voiceId,
                    new IVoiceTranslateListener() {
                        @Override
                        public void onSuccess(String translate) {
                            mListener.translateResult(translate);
                            // The translation is delivered twice: first on its own, then inside
                            // the final ASRResult with the voice id and duration.
                            mListener.finalResultSuccess(new ASRResult(translate, voiceId, durationMs, translate));
                        }

                        @Override
                        public void onFail(int code, String reason) {
                            mListener.finalResultFailed(new ASRResult(null, voiceId, durationMs, reason), code, reason);
                        }
                    });
        }
    }
}
