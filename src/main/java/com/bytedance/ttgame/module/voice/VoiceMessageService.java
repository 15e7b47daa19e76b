/*
 * Voice-message front end that plays, records and uploads clips through one VoiceMessageController
 * and routes missing Android permissions through ProxyPermissionActivity. initWithConfig must come
 * first: it resolves the storage path, creates the controller with this object as its callback,
 * and decides once whether storage permission matters. The playing and recording calls made before
 * init log an error and do nothing. When a permission is missing, play and beginRecord launch the
 * proxy activity with a ResultReceiver. On the main thread, that receiver either resumes the
 * pending play or recording, or reports the denial through the config's listener. release tears
 * the state down, so permission results that arrive later are dropped.
 */
package com.bytedance.ttgame.module.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.util.PermissionUtil;
import com.bytedance.ttgame.module.ProxyPermissionActivity;
import com.bytedance.ttgame.module.voice.api.IPlayVoiceListener;
import com.bytedance.ttgame.module.voice.api.IRecordVoiceListener;
import com.bytedance.ttgame.module.voice.api.IUploadVoiceListener;
import com.bytedance.ttgame.module.voice.api.IVoiceMessageService;
import com.bytedance.ttgame.module.voice.api.VoiceErrorConstants;
import com.bytedance.ttgame.module.voice.api.VoiceInfo;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

import sdk.optional.voice.VoiceLogger;
import sdk.optional.voice.VoiceManagerCallback;
import sdk.optional.voice.VoiceMessageController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Also serves as the controller's callback, since initWithConfig passes this to the
 * VoiceMessageController it creates.
 */
public class VoiceMessageService implements IVoiceMessageService, VoiceManagerCallback {

    /**
     * Config in use, with the store path already resolved; it is null before the first init and
     * after release.
     */
    private VoiceMessageConfig mVoiceConfig;
    /**
     * Created once per init-to-release cycle; every playing, recording and uploading call goes
     * through it.
     */
    private VoiceMessageController mVoiceMessageController;

    /**
     * Activity from the init call that took effect, used for permission checks and to launch the
     * proxy; cleared on release.
     */
    private Activity mActivity;
    /**
     * Decided once at init; when false, play skips the storage check and beginRecord asks only for
     * RECORD_AUDIO.
     */
    private boolean mIsNeedWriteExternalStoragePermission;
    /**
     * compareAndSet makes init and release each take effect once per cycle, and both permission
     * receivers read this flag to drop results after release.
     */
    private AtomicBoolean mInited = new AtomicBoolean(false);

    @Override
    public void initWithConfig(Activity activity, VoiceMessageConfig voiceConfig) {
        // When both arguments are null, the message names the activity.
        if (activity == null || voiceConfig == null) {
            throw new IllegalArgumentException(activity == null ? "activity = null." : "config = null.");
        }

        // An empty store path falls back to the app's external "voice" folder, or to the app's own
        // "voice" folder when external storage is unavailable and getExternalFilesDir gives null.
        if (TextUtils.isEmpty(voiceConfig.getVoiceStorePath())) {
            File voiceDir = activity.getExternalFilesDir("voice");
            mVoiceConfig = new VoiceMessageConfig.Builder(voiceConfig).setVoiceStorePath(
                    (voiceDir != null ? voiceDir : new File(activity.getFilesDir(), "voice")).getPath()).build();
        } else {
            mVoiceConfig = voiceConfig;
        }

        // The config above is replaced on every call, but only the call that flips false to true
        // stores the activity, creates the controller and computes the permission flag; a repeat
        // call while initialised keeps the first activity and controller.
        if (mInited.compareAndSet(false, true)) {
            logMethod("initWithConfig");

            mActivity = activity;
            mVoiceMessageController = new VoiceMessageController(activity, this);
            // Must run after mVoiceConfig is assigned, because it reads the resolved store path.
            mIsNeedWriteExternalStoragePermission = isNeedWriteExternalStoragePermission(activity);
        }
    }

    @Override
    public void play(@NonNull String voiceId) {
        // This check comes before the init check, so an empty id throws even on an uninitialised
        // service.
        if (TextUtils.isEmpty(voiceId)) {
            throw new IllegalArgumentException("voiceId = null.");
        }
        // checkInited only logs; the mInited test below is what makes an uninitialised call do
        // nothing.
        checkInited("play");

        String[] PERMISSIONS = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (mInited.get()) {
            // The permission is asked for only when the init-time flag is set and storage access
            // is still missing; the receiver replays this id once the proxy reports back.
            if (mIsNeedWriteExternalStoragePermission &&
                !PermissionUtil.hasPermissions(mActivity, PERMISSIONS)) {
                Timber.tag("{VoiceMessage}").i("perfrom request permissions: WRITE_EXTERNAL_STORAGE");

                Intent intent = new Intent(mActivity, ProxyPermissionActivity.class);
                intent.putExtra(ProxyPermissionActivity.EXTRA_PERMISSIONS, PERMISSIONS);
                intent.putExtra(ProxyPermissionActivity.EXTRA_RESULT_RECEIVER,
                        new PlayPermissionReceiver(voiceId));

                // The call returns without playing, and playback waits for PlayPermissionReceiver.
                mActivity.startActivity(intent);
            } else {
                // Current playback is stopped first so the new clip replaces it.
                mVoiceMessageController.stopPlaying();
                mVoiceMessageController.playVoice(voiceId);
            }
        }
    }

    @Override
    public void play(List<String> voiceIds) {
        // Null and empty lists both throw, with the same message.
        if (voiceIds == null || voiceIds.isEmpty()) {
            throw new IllegalArgumentException("voiceIds = null.");
        }
        checkInited("playList");

        if (mInited.get()) {
            String[] PERMISSIONS = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
            if (mIsNeedWriteExternalStoragePermission &&
                !PermissionUtil.hasPermissions(mActivity, PERMISSIONS)) {
                Timber.tag("{VoiceMessage}").i("perfrom request permissions: WRITE_EXTERNAL_STORAGE");

                Intent intent = new Intent(mActivity, ProxyPermissionActivity.class);
                intent.putExtra(ProxyPermissionActivity.EXTRA_PERMISSIONS, PERMISSIONS);
                // The receiver keeps the caller's list itself rather than a copy, so changes made
                // to that list before the grant affect what plays.
                intent.putExtra(ProxyPermissionActivity.EXTRA_RESULT_RECEIVER,
                        new PlayPermissionReceiver(voiceIds));

                mActivity.startActivity(intent);
            } else {
                mVoiceMessageController.stopPlaying();
                // The controller gets a copy, so later changes to the caller's list do not reach
                // it.
                ArrayList<String> tmpVoiceIds = new ArrayList<>(voiceIds);
                mVoiceMessageController.playVoiceList(tmpVoiceIds);
            }
        }
    }

    @Override
    public void stop() {
        checkInited("stop");
        if (mInited.get()) {
            logMethod("stop");
            mVoiceMessageController.stopPlaying();
        }
    }

    @Override
    public void beginRecord() {
        checkInited("beginRecord");
        if (mInited.get()) {
            logMethod("beginRecord");

            // For example, with the flag false the array is just {RECORD_AUDIO}, and the storage
            // permission is neither checked nor requested.
            String[] PERMISSIONS = mIsNeedWriteExternalStoragePermission ?
                    new String[]{ Manifest.permission.RECORD_AUDIO,
                                  Manifest.permission.WRITE_EXTERNAL_STORAGE } :
                    new String[]{ Manifest.permission.RECORD_AUDIO };

            // RECORD_AUDIO is checked on every call; if anything is missing, recording starts
            // later from RecordPermissionReceiver instead.
            if (PermissionUtil.hasPermissions(mActivity, PERMISSIONS)) {
                VoiceLogger.info("{VoiceMessage}", "VoiceMessage: beginRecord.");
                mVoiceMessageController.startRecording();
            } else {
                VoiceLogger.debug("{VoiceMessage}", "VoiceMessage: perpare to request permission.");
                Intent intent = new Intent(mActivity, ProxyPermissionActivity.class);
                // The receiver gets the same array, so it checks exactly the permissions that were
                // requested.
                RecordPermissionReceiver receiver = new RecordPermissionReceiver(PERMISSIONS);

                intent.putExtra(ProxyPermissionActivity.EXTRA_PERMISSIONS, PERMISSIONS);
                intent.putExtra(ProxyPermissionActivity.EXTRA_RESULT_RECEIVER, receiver);
                mActivity.startActivity(intent);
            }
        }
    }

    @Override
    public void endRecordAndUpload() {
        checkInited("endRecordAndUpload");
        if (mInited.get()) {
            logMethod("endRecordAndUpload");
            mVoiceMessageController.pauseRecording();
        }
    }

    @Override
    public void cancelRecord() {
        checkInited("cancelRecord");
        if (mInited.get()) {
            logMethod("cancelRecord");
            mVoiceMessageController.resumeRecording();
        }
    }

    @Override
    public void release() {
        // Only a call that finds the service initialised does anything, so repeated release calls
        // do nothing, and a later initWithConfig starts a fresh cycle.
        if (mInited.compareAndSet(true, false)) {
            logMethod("release");

            mActivity = null;
            // The controller is released before its reference is dropped; after this, getConfig
            // returns null.
            mVoiceMessageController.release();
            mVoiceMessageController = null;
            mVoiceConfig = null;
        }
    }

    @Override
    public boolean isActive() {
        // True from the init call that took effect until release.
        return mInited.get();
    }

    @Override
    public VoiceMessageConfig getConfig() {
        return mVoiceConfig;
    }

    /**
     * Only logs an error; the play, stop and record methods still test mInited themselves before
     * acting.
     */
    private void checkInited(String src) {
        if (!mInited.get()) {
            Timber.tag("{VoiceMessage}").e("you must call initWithConfig() before " + src);
        }
    }

    private void logMethod(String method) {
        Timber.tag("{VoiceMessage}").v(String.format("====== %s ======", method));
    }

    /**
     * 语音存储路径位于应用的外部文件目录或外部缓存目录下时，不需要申请存储权限；
     * 否则在尚未获得存储权限时需要申请；
     * 若外部文件目录或外部缓存目录获取不到，则视为需要申请权限
     *
     * @param activity 当前页面支持的Activity
     * @return 是否需要申请存储权限
     */
    private boolean isNeedWriteExternalStoragePermission(Activity activity) {
        String voiceDirPath = mVoiceConfig.getVoiceStorePath();

        File externalFileDir = activity.getExternalFilesDir(null);
        File externalCacheDir = activity.getExternalCacheDir();

        if (externalFileDir == null || externalCacheDir == null) {
            return true;
        }

        // This is a substring test: for example, the default path <externalFilesDir>/voice
        // contains the external files dir path, so no permission is needed.
        boolean isVoiceDirInternal = voiceDirPath.contains(externalFileDir.getPath()) ||
                voiceDirPath.contains(externalCacheDir.getPath());
        if (isVoiceDirInternal) {
            return false;
        } else {
            // For other paths, the answer reflects whether the permission was held at init time,
            // and it is not recomputed later.
            return !PermissionUtil.hasPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    /**
     * Carries a pending play request across the permission prompt; only the field of whichever
     * constructor was used is set, and the main-looper handler delivers the result on the main
     * thread.
     */
    class PlayPermissionReceiver extends ResultReceiver {

        private List<String> mVoiceIds;

        private String mVoiceId;

        public PlayPermissionReceiver(String voiceId) {
            super(new Handler(Looper.getMainLooper()));
            mVoiceId = voiceId;
        }

        public PlayPermissionReceiver(List<String> voiceIds) {
            super(new Handler(Looper.getMainLooper()));
            mVoiceIds = voiceIds;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only result code 10011 is handled, and only while the service is initialised; any
            // other code, or a result after release, is ignored.
            if (resultCode == ProxyPermissionActivity.REQUEST_CODE_PERMISSIONS && mInited.get()) {
                // Only the storage result is read, since that is the only permission play
                // requests.
                int result = resultData.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // A denial goes to the config's play listener, if there is one, as
                    // ERROR_PLAYING, and nothing is played.
                    IPlayVoiceListener listener = mVoiceConfig.getPlayVoiceListener();
                    VoiceLogger.error("{VoiceMessage}", "VoiceMessage: doesn't grant WRITE_EXTERNAL_STORAGE permission.");
                    if (listener != null) {
                        listener.onError(VoiceErrorConstants.ERROR_PLAYING,
                                "doesn't grant WRITE_EXTERNAL_STORAGE permission.");
                    }
                } else {
                    mVoiceMessageController.stopPlaying();
                    // A non-null list means the list constructor was used; otherwise the single id
                    // is played.
                    if (mVoiceIds != null) {
                        mVoiceMessageController.playVoiceList(mVoiceIds);
                    } else {
                        mVoiceMessageController.playVoice(mVoiceId);
                    }
                }
            }
        }
    }

    public void uploadVoice(String voiceFilePath,IUploadVoiceListener listener)
    {
        VoiceInfo info=new VoiceInfo(0L,voiceFilePath);
        mVoiceMessageController.uploadVoice(info,listener);
    }

    /**
     * Carries a pending recording start across the permission prompt, remembering exactly which
     * permissions were asked for.
     */
    class RecordPermissionReceiver extends ResultReceiver {

        private String[] mPermissions;

        public RecordPermissionReceiver(String[] permissions) {
            super(new Handler(Looper.getMainLooper()));
            mPermissions = permissions;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A result that comes back after release is ignored.
            if (resultCode == ProxyPermissionActivity.REQUEST_CODE_PERMISSIONS && mInited.get()) {
                // Permissions are checked in request order and the loop stops at the first denial;
                // for example, {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE} with audio denied reports
                // only RECORD_AUDIO and never starts recording.
                for (int i = 0; i < mPermissions.length; i++) {
                    String permission = mPermissions[i];
                    // Bundle.getInt gives 0 for an absent key, and PERMISSION_GRANTED is 0, so a
                    // permission the proxy does not report counts as granted.
                    int result = resultData.getInt(permission);
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        VoiceLogger.error("{VoiceMessage}", "VoiceMessage: doesn't grant %s permission", permission);
                        IRecordVoiceListener listener = mVoiceConfig.getRecordVoiceListener();
                        if (listener != null) {
                            listener.onError(VoiceErrorConstants.ERROR_RECORDING,
                                    String.format("doesn't grant %s permission", permission));
                        }
                        return;
                    }
                }
                // Reached only when every requested permission came back granted.
                mVoiceMessageController.startRecording();
            }
        }
    }
}
