/*
 * Coordinates recording, playback, upload and download of voice messages. Audio goes through
 * VoiceHelper, transport through VoiceDataSource, and known voices are looked up in
 * VoiceCacheStore. Playback plays a cached file directly or downloads it first, and a finished
 * recording is uploaded at once, with the result stored in the cache under the local voice id. The
 * volatile currentVoiceId and recordVoiceId mark the newest play and record requests. Most
 * callbacks compare their own id against them, so results from superseded requests reach no
 * listener. At most one download observer and one upload observer exist at a time; each is
 * attached with observeForever and removes itself after its first result.
 */
package sdk.optional.voice;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bytedance.ttgame.core.ISdkEngineService;
import com.bytedance.ttgame.core.SdkEngine;
import com.bytedance.ttgame.framework.module.network.AppExecutors;
import com.bytedance.ttgame.module.voice.api.IUploadVoiceListener;
import com.bytedance.ttgame.module.voice.api.VoiceErrorConstants;
import com.bytedance.ttgame.module.voice.api.VoiceInfo;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;
import com.bytedance.ttgame.sdk.module.location.model.Location;

import sdk.main.LocationCommon;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * 语音消息控制器，负责语音的录制、播放、上传、下载功能。
 */
public class VoiceMessageController {
    private static final String TAG = "{VoiceMessage}";
    private Context context;
    private VoiceHelper voiceHelper;

    // the callback of VM
    private VoiceManagerCallback voiceService;
    // callback which wraps the config's listeners.
    private VoiceListeners voiceListeners;

    // voice cache store
    private VoiceCacheStore cacheStore;

    // voice data source
    private VoiceDataSource voiceRepository;

    // currently play voice id
    private volatile String currentVoiceId;

    // currently record voice id
    private volatile String recordVoiceId;
    /**
     * Playlist for playVoiceList. An empty list means single-voice mode, which onPlayComplete
     * checks before deciding whether to advance.
     */
    private List<String> voiceIds = Collections.emptyList();
    /**
     * Index into voiceIds of the voice now playing.
     */
    private int playIndex;

    /**
     * Each LiveData is kept alongside its observer, so the observer can later be removed from the
     * same LiveData it was added to.
     */
    private LiveData<VoiceDownloadResult> downloadLiveData;
    private LiveData<VoiceUploadResult> uploadLiveData;
    private VoiceUploadObserver uploadObserver;
    private VoiceDownloadObserver downloadObserver;


    /**
     * 构造器
     *
     * @param context      上下文
     * @param voiceService 语音管理基接口，
     */
    public VoiceMessageController(Activity context, VoiceManagerCallback voiceService) {
        this.context = context;
        this.voiceHelper = new VoiceHelper(context);
        this.voiceService = voiceService;
        // Config is read once here; the store path and listeners it supplies stay fixed for this
        // controller's lifetime.
        VoiceMessageConfig config = voiceService.getConfig();
        this.cacheStore = new VoiceCacheStore(config,
                AppExecutors.getInstance());
        voiceRepository = new VoiceDataSource(this, context,
                config.getVoiceStorePath(),
                AppExecutors.getInstance());
        voiceListeners = new VoiceListeners(config.getPlayVoiceListener(),
                config.getRecordVoiceListener(),
                AppExecutors.getInstance());
    }

    /**
     * 播放语音(eg. 服务器上的语音), 每次只播放一个语音 。如果有新的语音播放，则停掉之前的语音。
     *
     * @param voiceId 语音 id
     */
    public void playVoice(final String voiceId) {
        // Set before stopping the old player, so any later callback for the previous voice fails
        // its id check and stays silent.
        currentVoiceId = voiceId;
        voiceHelper.stopPlay();
        // A cache hit plays at once, with no network request.
        if (cacheStore.contains(voiceId)) {
            Timber.tag(TAG).v("current voiceId is cache.");
            playFile(cacheStore.get(voiceId));
        } else {
            // The observer swap runs on the main thread, because LiveData requires observeForever
            // and removeObserver to be called there.
            AppExecutors.getInstance().mainThread().execute(() -> {
                // Only one download is observed at a time. The old observer is detached from the old
                // LiveData so a stale download cannot start playback.
                if (downloadObserver != null) {
                    downloadLiveData.removeObserver(downloadObserver);
                }
                downloadLiveData = voiceRepository.fetchVoice(voiceId);
                downloadObserver = new VoiceDownloadObserver(voiceId);
                downloadLiveData.observeForever(downloadObserver);
            });
        }
    }

    /**
     * 播放语音列表，顺序播放（串行）。
     *
     * @param voiceIds 语音 id 列表
     */
    public void playVoiceList(List<String> voiceIds) {
        // An empty list plays nothing. After a list starts, onPlayComplete moves through it one
        // voice at a time.
        if (voiceIds.isEmpty()) {
            return;
        }
        // Starting a list resets the index and replaces any list already in progress.
        this.voiceIds = voiceIds;
        playIndex = 0;
        playVoice(this.voiceIds.get(playIndex));
    }

    /**
     * 播放本地文件
     *
     * @param file 本地文件的 {@link File}
     */
    private void playFile(File file) {
        Timber.tag(TAG).v("perfrom play vocie, id: %s, file: %s.", currentVoiceId, file.getAbsolutePath());
        // The callback is bound to the id that is current at this moment.
        VoicePlayCallback vpc = new VoicePlayCallback(currentVoiceId);
        // The config's play mode applies only while the service is active; otherwise mode 0 is
        // used.
        int playMode = voiceService.isActive() ? voiceService.getConfig().getPlayMode() : 0;
        VoicePlayer vp = new VoicePlayerBuilder().setPlayMode(playMode).setCallback(vpc).build();
        voiceHelper.setPlayer(vp);
        voiceHelper.play(file);
    }

    /**
     * 停止当前的播放。
     */
    public void stopPlaying() {
        voiceHelper.stopPlay();
        // Clearing the list and the id means a late completion neither advances a list nor matches
        // an id.
        resetPlaylist();
        currentVoiceId = null;
    }

    /**
     * 启动录音机
     */
    public void startRecording() {
        // A second start while already recording is ignored with a warning.
        if (voiceHelper.isRecording()) {
            Timber.tag(TAG).w("current is recording.");
            return;
        }

        // prepare voice files
        recordVoiceId = VoiceFiles.generateVoiceId();
        // The store path comes from the config only while the service is active.
        String voiceFolder = voiceService.isActive() ? voiceService.getConfig().getVoiceStorePath() : "";
        VoiceRecordCallback callback = new VoiceRecordCallback(recordVoiceId);
        VoiceRecorderBuilder recorderBuilder = new VoiceRecorderBuilder().setOutputDir(VoiceFiles.getVoiceDir(voiceFolder))
                .setFileName(VoiceFiles.getFileName(recordVoiceId))
                .setCallback(callback);
        voiceHelper.setRecorder(recorderBuilder.build());
        voiceHelper.startRecord();
    }

    /**
     * 暂停录音机。
     */
    public void pauseRecording() {
        // Pause and resume only toggle the recorder's active flag; the recording id and files are
        // unchanged.
        voiceHelper.setRecordActive(false);
    }

    /**
     * 恢复录音机
     */
    public void resumeRecording() {
        voiceHelper.setRecordActive(true);
    }

    /**
     * 将当前在播放列表中停止，删除监听器。
     */
    public void release() {
        // Stops audio, drops listeners and releases the data source; clearing both ids makes any
        // callback still in flight fail its id check.
        voiceHelper.release();
        voiceListeners.clear();
        voiceRepository.release();
        currentVoiceId = null;
        recordVoiceId = null;
    }

    /**
     * 语音播放完毕
     *
     * @param voiceId 语音 id
     */
    private void onPlayComplete(String voiceId) {
        // Listeners hear about the finished voice before the list advances.
        voiceListeners.onPlayDone(voiceId);

        // play single file
        if (voiceIds.isEmpty()) {
            return;
        }

        // next voice file
        playIndex++;
        if (playIndex < voiceIds.size()) {
            playVoice(voiceIds.get(playIndex));
        } else {
            // voice list has all played.
            resetPlaylist();
        }
    }

    /**
     * 重置列表
     */
    private void resetPlaylist() {
        voiceIds = Collections.emptyList();
        playIndex = 0;
    }

    /**
     * 录音完成。
     *
     * @param duration 语音的时长，毫秒
     */
    private void onRecordComplete(long duration) {
        if (voiceListeners != null) {
            voiceListeners.onRecordDone(duration);
        }

        // Recordings upload automatically with no explicit listener; only the config listeners
        // hear the result, through the recordVoiceId check.
        uploadVoice(new VoiceInfo(duration, recordVoiceId), null);
    }

    @MainThread
    public void uploadVoice(VoiceInfo voiceInfo, IUploadVoiceListener listener) {
        String voiceId = voiceInfo.getVoiceId();
        // A new upload replaces the previous observer, so only the latest upload reports. The
        // removal is called on the previous upload's LiveData.
        if (uploadObserver != null) {
            uploadLiveData.removeObserver(uploadObserver);
        }
        // The result arrives later through postValue, and the observer attached next receives it
        // on the main thread.
        uploadLiveData = voiceRepository.uploadVoice(voiceId);
        this.uploadObserver = new VoiceUploadObserver(voiceInfo, listener);
        uploadLiveData.observeForever(uploadObserver);
        VoiceLogger.log(TAG, "add observer to listen upload voice result.");
    }

    /**
     * Carries one request's VoiceInfo and optional listener; it handles the first result and then
     * detaches itself.
     */
    class VoiceUploadObserver implements Observer<VoiceUploadResult> {
        private VoiceInfo voiceInfo;
        private IUploadVoiceListener uploadListener;

        public VoiceUploadObserver(VoiceInfo voiceInfo, IUploadVoiceListener uploadListener) {
            this.voiceInfo = voiceInfo;
            this.uploadListener = uploadListener;
        }

        @Override
        public void onChanged(@Nullable VoiceUploadResult result) {
            handleUploadResult(result);
        }

        public void handleUploadResult(@Nullable VoiceUploadResult result) {
            // On success the result is cached under the local id. Config listeners are told only
            // if this id is still the latest recording, while the explicit listener is always
            // told.
            if (result.isSuccess()) {
                String voiceId = voiceInfo.getVoiceId();
                cacheStore.put(voiceId, result.getResult());
                VoiceLogger.log(TAG, "receive upload voice success result, need notify success: %s",
                        TextUtils.equals(recordVoiceId, voiceId));
                if (TextUtils.equals(recordVoiceId, voiceId) && voiceListeners != null) {
                    // Config listeners get the original duration with the upload result in place
                    // of the local id.
                    VoiceInfo networkInfo = new VoiceInfo(voiceInfo.getDurationMs(), result.getResult());
                    voiceListeners.onUploadSuccess(networkInfo);
                }
                if (uploadListener != null) {
                    uploadListener.onUploadSuccess(result.getResult());
                }
            } else {
                String voiceId = voiceInfo.getVoiceId();
                // A failure evicts any cache entry for this id, so playback will not find it.
                cacheStore.remove(voiceId);
                VoiceLogger.log(TAG, "receive upload voice failed result, need notify error: %s",
                        TextUtils.equals(recordVoiceId, voiceId));
                if (TextUtils.equals(recordVoiceId, voiceId) && voiceListeners != null) {
                    voiceListeners.onError(VoiceErrorConstants.ERROR_UPLOAD_FAIL, result.getMessage());
                }
                if (uploadListener != null) {
                    uploadListener.onError(VoiceErrorConstants.ERROR_UPLOAD_FAIL, result.getMessage());
                }
            }
            // Detaching after one result makes the observer single-shot; nulling the field stops
            // the next uploadVoice from removing it again.
            uploadLiveData.removeObserver(this);
            uploadObserver = null;
        }
    }

    class VoiceDownloadObserver implements Observer<VoiceDownloadResult> {
        /**
         * Results carrying this code are reported with the risk-control error constant; every
         * other failure uses the download-failure constant.
         */
        private static final int ERROR_VOICE_NOT_FOUND = -1107;
        private String voiceId;

        public VoiceDownloadObserver(String voiceId) {
            this.voiceId = voiceId;
        }

        @Override
        public void onChanged(@Nullable VoiceDownloadResult result) {
            handleDownloadResult(result);
        }

        public void handleDownloadResult(@Nullable VoiceDownloadResult result) {
            // Results for a voice that is no longer current reach no listener, but the observer
            // still detaches below.
            if (TextUtils.equals(currentVoiceId, voiceId)
                    && voiceListeners != null) {
                if (result.isSuccess()) {
                    voiceListeners.onDownloadSuccess(voiceId, result.getFile());
                    // Playback starts only after listeners have heard about the download.
                    playFile(result.getFile());
                } else {
                    if (result.getCode() == ERROR_VOICE_NOT_FOUND) {
                        voiceListeners.onPlayError(VoiceErrorConstants.ERROR_DOWNLOAD_RISK_CONTROL, result.getMessage());
                    } else {
                        voiceListeners.onPlayError(VoiceErrorConstants.ERROR_DOWNLOAD_FAIL, result.getMessage());
                    }
                }
            }
            downloadLiveData.removeObserver(this);
            downloadObserver = null;
        }
    }

    /**
     * 内部的录音回调
     */
    class VoiceRecordCallback implements VoiceRecorderCallback {
        private String voiceId;

        public VoiceRecordCallback(String voiceId) {
            this.voiceId = voiceId;
        }

        @Override
        public void onStart() {
            if (TextUtils.equals(recordVoiceId, voiceId) && voiceListeners != null) {
                Timber.tag(TAG).d("record start.");
                voiceListeners.onRecordStart();
            }
        }

        @Override
        public void onAudioVolume(double v) {
            if (null != voiceListeners){
                Timber.tag(TAG).d("onAudioVolume = " + v);
                voiceListeners.onAudioVolume(v);
            }
        }

        @Override
        public void onCancel() {
            Timber.tag(TAG).d("record cancel.");
        }

        @Override
        public void onError(int code) {
            if (TextUtils.equals(recordVoiceId, voiceId) && voiceListeners != null) {
                Timber.tag(TAG).d("reord voice onError, code:%d.", code);
                // Recorder code -1 maps to the too-short error; any other code maps to the general
                // recording error, with the code in the message.
                if (code == -1) {
                    voiceListeners.onError(VoiceErrorConstants.ERROR_RECORD_TOO_SHORT, "recording too short.");
                } else {
                    voiceListeners.onError(VoiceErrorConstants.ERROR_RECORDING, "recording has error, code:"+ code);
                }
            }
        }

        @Override
        public void onTick(long time) {
            if (TextUtils.equals(recordVoiceId, voiceId) && voiceListeners != null) {
                Timber.tag(TAG).d("record voice onTick, time: %d.", time);
                voiceListeners.onRecordTick(time);
            }
        }

        @Override
        public void onTickFinish() {
            if (TextUtils.equals(recordVoiceId, voiceId) && voiceListeners != null) {
                Timber.tag(TAG).d("record voice onTickFinish.");
                voiceListeners.onRecordFinish();
            }
        }

        @Override
        public void onComplete(File file, long duration) {
            if (TextUtils.equals(recordVoiceId, voiceId)) {
                Timber.tag(TAG).d("record complete, duration: %d.", duration);
                // Completion is handed to the main thread, where uploadVoice must run.
                AppExecutors.getInstance().mainThread().execute(() -> onRecordComplete(duration));
            }
        }
    }

    /**
     * 内部的播放回调
     */
    class VoicePlayCallback implements VoicePlayerCallback {

        private String voiceId;

        public VoicePlayCallback(String voiceId) {
            this.voiceId = voiceId;
        }

        @Override
        public void onStart() {
            if (TextUtils.equals(currentVoiceId, voiceId) && voiceListeners != null) {
                Timber.tag(TAG).d("voice play onStart.");
                voiceListeners.onPlayStart(voiceId);
            }
        }

        @Override
        public void onStop() {
            Timber.tag(TAG).d("voice play onStop.");
        }

        @Override
        public void onError(int code) {
            if (TextUtils.equals(currentVoiceId, voiceId) && voiceListeners != null) {
                Timber.tag(TAG).d("voice play onError, code:%d.", code);
                voiceListeners.onPlayError(VoiceErrorConstants.ERROR_PLAYING, "play voice has error, error: "+ code);
            }
        }

        @Override
        public void onComplete() {
            if (TextUtils.equals(currentVoiceId, voiceId) && voiceListeners != null) {
                Timber.tag(TAG).d("voice play onComplete.");
                // A matching completion drives the playlist forward through onPlayComplete.
                onPlayComplete(voiceId);
            }
        }
    }

    /**
     * Language comes from the SDK engine service and is sent when an uploaded voice is registered.
     */
    public String getLanguage() {
        return SdkEngine.getInstance().getComponent(ISdkEngineService.class).getLanguage();
    }
    /**
     * Region is the saved location's country code, or the default locale's country when no
     * location is stored.
     */
    public String getRegionCode(Context context) {
        Location location = LocationCommon.getLocationInfoFromSp(context);
        if (location == null) {
            Timber.tag("Gsdk_Voice").e("LocationCommon.getLocationInfoFromSp(context) == null");
            return Locale.getDefault().getCountry();
        } else {
            return location.getCountryCode();
        }
    }
}
