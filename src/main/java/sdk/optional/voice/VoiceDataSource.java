/*
 * Downloads and uploads voice files, and reports each outcome through a new MediatorLiveData made
 * for that request. A download first asks the game server for the voice's URL. It then fetches
 * that URL through a Retrofit instance built on the URL's scheme and host, and writes the body
 * into the local store on the disk executor. An upload runs on the network executor: it fetches
 * upload credentials and hands the recorded file to a TTImageUploader. When the uploader reports
 * success, the stored key is registered with the server, and the URL the server returns becomes
 * the result. release() clears the context and store path, and later callbacks check the store
 * path before they write or upload.
 */
package sdk.optional.voice;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.bytedance.retrofit2.Call;
import com.bytedance.ttgame.framework.module.network.ApiResponse;
import com.bytedance.ttgame.framework.module.network.AppExecutors;
import com.bytedance.ttgame.framework.module.network.IRetrofitService;
import com.bytedance.ttgame.framework.module.network.Resource;
import com.bytedance.ttgame.framework.module.network.livedata.NetworkOnlyBoundResource;
import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.voice.api.VoiceApi;
import com.bytedance.ttgame.module.voice.api.VoiceErrorConstants;
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants;
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData;
import com.ss.ttuploader.TTImageInfo;
import com.ss.ttuploader.TTImageUploader;
import com.ss.ttuploader.TTImageUploaderListener;
import com.ss.ttuploader.UploadEventManager;

import sdk.main.ApiCallback;
import sdk.main.DownloadBody;
import sdk.main.RetrofitResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import timber.log.Timber;

/**
 * 语音数据源，下载声音、上传声音，在这里提供功能接口。
 */
public class VoiceDataSource implements VoiceFetcher {

    /**
     * Same tag string as the controller uses, so both classes log under one tag.
     */
    private static final String TAG = "{VoiceMessage}";
    /**
     * Application context rather than the caller's, so an Activity passed in is not retained;
     * release() sets it to null.
     */
    private Context appContext;
    /**
     * Root folder for downloaded and recorded voice files. It is null after release(), and
     * saveVoiceFile and startUpload check for that before touching any file.
     */
    private String storePath;
    private AppExecutors executors;
    /**
     * Holds at most one uploader: startUpload stops the previous one before replacing it, and
     * release() stops the current one.
     */
    private TTImageUploader uploader;

    /**
     * Used only to read the language and region sent when an uploaded voice is registered.
     */
    private VoiceMessageController controller;

    public VoiceDataSource(VoiceMessageController controller, Context context, String storePath, AppExecutors executors) {
        this.appContext = context.getApplicationContext();
        this.storePath = storePath;
        this.executors = executors;
        this.controller = controller;
    }

    @Override
    public boolean canFetch(String id) {
        return false;
    }

    /**
     * 下载语音，异步方式提供调用结果。先根据一个语音 id 调用服务器获取语音下载地址，然后另起线程
     * 下载该地址，然后保存到本地。
     * <p>
     * 1.根据 id 获取下载地址
     * 2.根据地址下载资源
     * 3.保存资源到本地
     *
     * @param voiceId 语音 id
     * @return 下载的结果
     */
    public LiveData<VoiceDownloadResult> fetchVoice(final String voiceId) {
        // A new LiveData per call, so each caller observes only its own download; every later step
        // posts its result into this object.
        MediatorLiveData<VoiceDownloadResult> downloadResult = new MediatorLiveData<>();

        //step 1.get download url form server.
        fetchDownloadUrl(voiceId, downloadResult);

        return downloadResult;
    }

    /**
     * With appContext null, isNetworkAvailable fails its lookup and reports no network, so any
     * request after release posts a "network is off" error at once.
     */
    public void release() {
        appContext = null;
        storePath = null;
        if (uploader != null)
            uploader.stop();
    }

    private void fetchDownloadUrl(final String voiceId, MediatorLiveData<VoiceDownloadResult> downloadResult) {
        // Checked before any request, so an offline device gets an error result at once instead of
        // waiting for a network failure.
        if (!isNetworkAvailable(appContext)) {
            downloadResult.postValue(VoiceDownloadResult.error(VoiceErrorConstants.ERROR_DOWNLOAD_FAIL, "current network is off."));
            return;
        }
        // Network-only resource: createCall builds the URL request against the game server, and
        // asLiveData exposes its Resource updates.
        NetworkOnlyBoundResource<VoiceUrlResponse> resource = new NetworkOnlyBoundResource<VoiceUrlResponse>() {
            @NonNull
            @Override
            protected LiveData<ApiResponse<VoiceUrlResponse>> createCall() {
                String host = ChannelConstants.GSDK_SERVER_URL;
                return ServiceManager.get()
                        .getService(IRetrofitService.class)
                        .createNewRetrofit(host)
                        .create(VoiceApi.class)
                        .fetchVoiceUrl(voiceId);
            }
        };
        LiveData<Resource<VoiceUrlResponse>> liveData = resource.asLiveData();
        // The mediator relays Resource updates; any status other than SUCCESS or ERROR matches
        // neither branch and is ignored, so only a final status moves the download on.
        downloadResult.addSource(liveData, response -> {
            if (response.status == Resource.Status.SUCCESS) {
                // An HTTP success is not enough: the body's own isSuccess flag must also hold
                // before its URL is used.
                if (response.data != null && response.data.isSuccess()) {
                    String url;
                    // The main URL wins. The backup is used when the main URL is null or empty:
                    // for example, an empty mainUrl and a set backupUrl yield the backup.
                    if (!TextUtils.isEmpty(response.data.urls.mainUrl)) {
                        url = response.data.urls.mainUrl;
                    } else {
                        url = response.data.urls.backupUrl; // We hope that one of the two is there.
                    }
                    Timber.tag(TAG).d("fetch voice download url success.");
                    downloadVoiceFile(url, voiceId, downloadResult);
                } else {
                    // A missing body maps to code -1 and an empty message.
                    int code = response.data == null ? -1 : response.data.code;
                    String msg = response.data == null ? "" : response.data.message;
                    Timber.tag(TAG).d("response data has error, {code:%d, message:%s}", code, msg);
                    downloadResult.postValue(VoiceDownloadResult.error(code, msg));
                }
            } else if (response.status == Resource.Status.ERROR) {
                int code = response.data == null ? -1 : response.data.code;
                // Without a body, the Resource's own message carries the reason for the failure.
                String msg = response.data == null ? response.message : response.data.message;
                Timber.tag(TAG).d("service has error, {code:%d, message:%s}", code, msg);
                downloadResult.postValue(VoiceDownloadResult.error(code, msg));
            }
        });
    }

    private void downloadVoiceFile(String url, String voiceId, MediatorLiveData<VoiceDownloadResult> downloadResult) {
        // Retrofit needs a base URL, so one is cut from the download URL itself; the full URL is
        // still what downloadVoice requests.
        VoiceApi api = ServiceManager.get()
                .getService(IRetrofitService.class)
                .createNewRetrofit(buildBaseUrl(url))
                .create(VoiceApi.class);
        api.downloadVoice(url).enqueue(new ApiCallback<DownloadBody>() {
            @Override
            public void onResponse(Call<DownloadBody> call, RetrofitResponse<DownloadBody> response) {
                // A non-2xx response posts ERROR_DOWNLOAD_FAIL with the error body's reason and
                // never reaches the disk step.
                if (!response.isSuccessful()) {
                    String msg = "download voice has error:" + response.errorBody().getReason();
                    Timber.tag(TAG).w(msg);
                    downloadResult.postValue(VoiceDownloadResult.error(VoiceErrorConstants.ERROR_DOWNLOAD_FAIL, msg));
                    return;
                }
                // Reading the body stream and writing the file happen on the disk executor, so the
                // network callback thread does no file I/O.
                executors.diskIO().execute(() -> saveVoiceFile(voiceId, response, downloadResult));
            }

            @Override
            public void onFailure(Call<DownloadBody> call, Throwable throwable) {
                String msg = "download voice doesn't response. error:" + throwable.getLocalizedMessage();
                Timber.tag(TAG).w(msg);
                downloadResult.postValue(VoiceDownloadResult.error(VoiceErrorConstants.ERROR_DOWNLOAD_FAIL, msg));
            }
        });
    }

    @WorkerThread
    private void saveVoiceFile(String voiceId, RetrofitResponse<DownloadBody> response,
                               MediatorLiveData<VoiceDownloadResult> downloadResult) {
        if (storePath == null) {
            return; // released meanwhile: there is no store and nobody waits for this voice
        }
        try {
            InputStream in = response.body().in();
            // The target path is derived from the store folder and the voice id by VoiceFiles.
            File voiceFile = VoiceFiles.getDownloadFile(storePath, voiceId);
            // saveToFile's boolean chooses the result: true posts success with the file, false
            // posts code -1.
            VoiceDownloadResult result = VoiceFiles.saveToFile(in, voiceFile)
                    ? VoiceDownloadResult.success(voiceFile)
                    : VoiceDownloadResult.error(-1, "save voice file error.");
            downloadResult.postValue(result);
            Timber.tag(TAG).d("download and save save voice file success.");
        } catch (IOException e) {
            Timber.tag(TAG).e("save voice file error: %s", e.getLocalizedMessage());
            downloadResult.postValue(VoiceDownloadResult.error(-1, "down voice response voice has error: " + e.getMessage()));
        }
    }

    private String buildBaseUrl(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getHost();
    }

    /**
     * 上传语音
     *
     * @param voiceId 语音 id
     * @return 上传的结果
     */
    public LiveData<VoiceUploadResult> uploadVoice(String voiceId) {
        MediatorLiveData<VoiceUploadResult> uploadResult = new MediatorLiveData<>();
        // The whole upload chain starts on the network executor; every step reports through
        // postValue, so the returned LiveData can be observed on the main thread.
        executors.networkIO().execute(() -> fetchUploadParams(voiceId, uploadResult));
        return uploadResult;
    }

    private void fetchUploadParams(String voiceId, MediatorLiveData<VoiceUploadResult> uploadResult) {
        // The same offline check as for downloads, but it reports ERROR_UPLOAD_FAIL.
        if (!isNetworkAvailable(appContext)) {
            uploadResult.postValue(VoiceUploadResult.error(VoiceErrorConstants.ERROR_UPLOAD_FAIL, "current network is off."));
            return;
        }
        VoiceApi api = ServiceManager.get()
                .getService(IRetrofitService.class)
                .createNewRetrofit(ChannelConstants.GSDK_SERVER_URL)
                .create(VoiceApi.class);
        api.fetchVoiceUploadParams().enqueue(new ApiCallback<VoiceUploadParamsResponse>() {
            @Override
            public void onResponse(Call<VoiceUploadParamsResponse> call, RetrofitResponse<VoiceUploadParamsResponse> response) {
                // Three outcomes: a successful body starts the upload; a body with a failure flag
                // posts the server's message; an HTTP failure posts the error body's reason.
                if (response.isSuccessful()) {
                    if (response.body().isSuccess()) {
                        // get upload params success!
                        VoiceUploadParamsResponse.Params infos = response.body().params;
                        Timber.tag(TAG).i("fetch voice upload params service response success.");
                        // The server-issued user key, authorization and domain configure the
                        // uploader for this one upload.
                        startUpload(infos.userKey, infos.authorization, infos.domain, voiceId, uploadResult);
                    } else {
                        // get upload params server response error
                        String msg = "fetch voice upload params service response error, msg:" + response.body().message;
                        Timber.tag(TAG).i(msg);
                        uploadResult.postValue(VoiceUploadResult.error(VoiceErrorConstants.ERROR_UPLOAD_FAIL, response.body().message));
                    }
                } else {
                    // get upload params http errors
                    String msg = "upload voice infos service has error:" + response.errorBody().getReason();
                    Timber.tag(TAG).i(msg);
                    uploadResult.postValue(VoiceUploadResult.error(VoiceErrorConstants.ERROR_UPLOAD_FAIL, msg));
                }
            }

            @Override
            public void onFailure(Call<VoiceUploadParamsResponse> call, Throwable throwable) {
                String msg = "fetch voice upload params onFailed, errorMsg:" + throwable.getLocalizedMessage();
                Timber.tag(TAG).i(msg);
                uploadResult.postValue(VoiceUploadResult.error(VoiceErrorConstants.ERROR_UPLOAD_FAIL, msg));
            }
        });
    }

    private void startUpload(String userKey, String authorization, String domain, String voiceId,
                             MediatorLiveData<VoiceUploadResult> uploadResult) {
        if (storePath == null) {
            return; // released meanwhile: there is no store and nobody waits for this upload
        }
        // A running uploader is stopped before the field is replaced, so release() only ever has
        // one uploader to stop.
        if (uploader != null) {
            uploader.stop();
        }
        // Create and init image uploader, which is used to upload the voice file.
        try {
            uploader = new TTImageUploader();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (uploader != null) {
            // Uploads the record file for this id, not the download file, which lives at a
            // different path under the same store.
            File voiceFile = VoiceFiles.getRecordFile(storePath, voiceId);
            uploader.setFilePath(1, new String[]{voiceFile.getAbsolutePath()});
            uploader.setUserKey(userKey);
            uploader.setAuthorization(authorization);
            uploader.setImageUploadDomain(domain);
            // The listener holds this request's LiveData, so events from this uploader post to the
            // caller of this upload.
            uploader.setListener(new VoiceUploadListener(uploadResult));
            uploader.setObjectType("audio");
            // The uploader's BOE mode follows the core SDK config flag mIsBoe.
            if (SdkCoreData.getInstance().getConfig().mIsBoe) {
                uploader.setOpenBoe(true);
            }
            Timber.tag(TAG).i("begin to upload voice by ttuploader.");
            uploader.start();
        }
    }

    /**
     * Maps uploader notify states to results: state 3 starts the server registration, state 4
     * posts a failure carrying the uploader's error code, and states 0 and 2 only log.
     */
    class VoiceUploadListener implements TTImageUploaderListener {

        private final MediatorLiveData<VoiceUploadResult> uploadResult;

        private VoiceUploadListener(MediatorLiveData<VoiceUploadResult> uploadResult) {
            this.uploadResult = uploadResult;
        }

        @Override
        public void onNotify(int notifyState, long value, TTImageInfo info) {
            switch (notifyState) {
                case 0: {
                    // handle upload event
                    JSONArray imageEvents = UploadEventManager.instance.popAllImageEvents();
                    VoiceLogger.log(TAG, "upload voice complete, events: %s", imageEvents);
                }

                break;
                case 2: {
                    // upload failure callback
                    Timber.tag(TAG).v("upload voice fail. info :" + info);
                }
                break;
                case 3: {
                    // upload success callback
                    Timber.tag(TAG).i("upload single voice complete. info :" + info);
                    // The stored key becomes the voice_id sent to the server; the final result is
                    // posted only after that call returns.
                    reportUploadedVoice(info.mImageToskey, uploadResult);
                }
                break;
                case 4: {
                    long errorCode = info.mErrcode;
                    // A fixed locale keeps the message formatting independent of the device
                    // settings.
                    String errorMsg = String.format(Locale.CHINA, "upload single voice fail. errorCode: %d", errorCode);
                    Timber.tag(TAG).i(errorMsg);
                    uploadResult.postValue(VoiceUploadResult.error(VoiceErrorConstants.ERROR_UPLOAD_FAIL, errorMsg));
                }
                break;
            }
        }
    }

    /**
     * Registers an uploaded key with the server, tagged with the engine language and a region
     * taken from the stored location or the device locale. The server's resultUrl becomes the
     * upload's success value.
     */
    private void reportUploadedVoice(String key, MediatorLiveData<VoiceUploadResult> uploadResult) {
        VoiceApi api = ServiceManager.get()
                .getService(IRetrofitService.class)
                .createNewRetrofit(ChannelConstants.GSDK_SERVER_URL)
                .create(VoiceApi.class);
        HashMap<String, String> params = new HashMap<>();
        params.put("voice_id", key);
        params.put("language_code", controller.getLanguage());
        params.put("region_code", controller.getRegionCode(appContext));
        api.uploadVoiceInfo(params).enqueue(new ApiCallback<VoiceUploadInfoResponse>() {
            @Override
            public void onResponse(Call<VoiceUploadInfoResponse> call, RetrofitResponse<VoiceUploadInfoResponse> response) {
                if (response.isSuccessful()) {
                    // Only a body that flags success yields a result URL; otherwise the server's
                    // code and message are posted as the failure.
                    if (response.body().isSuccess()) {
                        Timber.tag(TAG).i("upload voice info success.");
                        String resultUrl = response.body().data.resultUrl;
                        uploadResult.postValue(VoiceUploadResult.success(resultUrl));
                    } else {
                        int code = response.body() == null ? -1 : response.body().code;
                        String message = response.body() == null ? "" : response.body().message;
                        Timber.tag(TAG).i("upload voice infos service response error, msg:%s" + message);
                        uploadResult.postValue(VoiceUploadResult.error(code, message));
                    }
                } else {
                    // An HTTP failure posts ERROR_UPLOAD_FAIL with the error body's reason.
                    String msg = "upload voice infos service has error:" + response.errorBody().getReason();
                    Timber.tag(TAG).i(msg);
                    uploadResult.postValue(VoiceUploadResult.error(VoiceErrorConstants.ERROR_UPLOAD_FAIL, msg));
                }
            }

            @Override
            public void onFailure(Call<VoiceUploadInfoResponse> call, Throwable throwable) {
                String msg = "upload voice infos onFailed, errorMsg:" + throwable.getLocalizedMessage();
                Timber.tag(TAG).i(msg);
                uploadResult.postValue(VoiceUploadResult.error(VoiceErrorConstants.ERROR_UPLOAD_FAIL, msg));
            }
        });
    }

    /**
     * Returns true only when an active network exists and is connected. A missing
     * ConnectivityManager, or any exception such as a null context after release(), gives false.
     */
    private static boolean isNetworkAvailable(Context context) {
        try {

            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {

                NetworkInfo info = connectivity.getActiveNetworkInfo();
                return info != null && info.isConnected();
            }
        } catch (Exception e) {
            // handle NullPointerException if it occurs
            return false;
        }

        return false;
    }

    @Override
    public Object fetch(String id) {
        return fetchVoice(id);
    }
}
