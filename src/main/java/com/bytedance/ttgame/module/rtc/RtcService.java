/*
 * Front end for real-time voice: it checks arguments, logs each call and forwards it to an
 * RtcManager. At SDK start-up onInit only registers a module installer with SdkModuleRegistry.
 * init then stores the config and builds the manager, and later calls reach the manager only while
 * the volatile mInited flag is true; otherwise int-returning calls give -1 and the others do
 * nothing. Some calls need the microphone: joining a room, unmuting through the Activity overload,
 * and team or world send mode. They first check RECORD_AUDIO, and if it is missing they launch
 * ProxyPermissionActivity with a ResultReceiver that repeats the manager call when the result
 * comes back.
 */
package com.bytedance.ttgame.module.rtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bytedance.ttgame.core.SdkConfig;
import com.bytedance.ttgame.framework.module.util.PermissionUtil;
import com.bytedance.ttgame.module.ProxyPermissionActivity;
import com.bytedance.ttgame.module.rtc.api.AudioCallback;
import com.bytedance.ttgame.module.rtc.api.AudioPerfProfile;
import com.bytedance.ttgame.module.rtc.api.IRtcService;
import com.bytedance.ttgame.module.rtc.api.RangeAudioMode;
import com.bytedance.ttgame.module.rtc.api.RtcConfig;
import com.bytedance.ttgame.sdk.module.core.internal.InitHook;

import g.main.SdkModuleRegistry;
import sdk.optional.voice.RtcManager;
import sdk.optional.voice.VoiceLogger;
import sdk.optional.voice.VoiceModuleInstaller;

public class RtcService implements IRtcService, InitHook {
    // Rtc模块的初始化状态
    private volatile boolean mInited = false;
    /**
     * Set by init and returned by getRtcConfig; null until init succeeds.
     */
    private RtcConfig mRtcConfig;

    /**
     * Created in init and null before it, which is why every forwarding call tests mInited before
     * using it.
     */
    private RtcManager mRtcManager;

    @Override
    public void onInit(Context context, @Nullable SdkConfig sdkConfig) {
        // Runs through InitHook at SDK start-up and does not set mInited, so the module rejects
        // calls until init is called separately.
        SdkModuleRegistry.register(context, new VoiceModuleInstaller());
    }

    @Override
    public void init(RtcConfig rtcConfig) {
        // An empty app id is rejected just like a null config. A later valid call replaces both
        // the stored config and the manager.
        if (rtcConfig == null || TextUtils.isEmpty(rtcConfig.getRtcAppId())) {
            throw new IllegalArgumentException("rtcConfig = null || rtcConfig.getRtcAppId() = null.");
        }

        VoiceLogger.info("{gsdk_voice}", "init Rtc module.");

        mRtcConfig = rtcConfig;
        // The manager is handed this service after mRtcConfig is assigned, so the config is
        // already in place when the manager is built.
        mRtcManager = new RtcManager(this);

        // The flag is volatile and set last, so calls from other threads that see the module as
        // ready also see its manager.
        mInited = true;
    }

    @Override
    public void joinRoom(Activity activity, String roomId, String uid, String token, AudioCallback audioCallback) {
        // These argument errors reach the callback as -11 for an empty room id and -12 for an
        // empty uid. They are checked before the init test, so they are reported even when the
        // module is not initialised.
        if (TextUtils.isEmpty(roomId)) {
            audioCallback.onError(-11, "roomId is empty.");
            return;
        }
        if (TextUtils.isEmpty(uid)) {
            audioCallback.onError(-12, "uid is empty.");
            return;
        }

        // checkInited only logs. The mInited test below is what stops the call, and in that case
        // audioCallback receives nothing.
        checkInited("joinRoom");
        if (mInited) {
            String[] permissions = new String[]{"android.permission.RECORD_AUDIO"};
            if (PermissionUtil.hasPermissions(activity, permissions)) {
                VoiceLogger.info("{gsdk_voice}", "RtcVoice: joinRoom, roomId:" + roomId + ", uid:" + uid);
                mRtcManager.joinRoom(activity, roomId, uid, token, audioCallback);
            } else {
                // Without RECORD_AUDIO the join is deferred: the receiver keeps every argument and
                // calls the manager's joinRoom once ProxyPermissionActivity reports back. This
                // method returns before that happens.
                doRequestPermission(activity, permissions, new PermissionReceiver(activity, roomId, uid, token, audioCallback));
            }
        }
    }

    @Override
    public void leaveRoom() {
        checkInited("leaveRoom");
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: leaveRoom.");
            mRtcManager.leaveRoom();
        }
    }

    @Override
    public int setClientRole(int role) {
        checkInited("setClientRole");
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: setClientRole, role : %d", role);
            return mRtcManager.setClientRole(role);
        }
        // -1 is the shared result of every int-returning method when the module is not
        // initialised; any other value comes from the manager.
        return -1;
    }

    @Override
    public int disableMicrophone(boolean disable) {
        checkInited("disableMicrophone");
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: disableMicrophone, disable : " + disable);
            // This overload has no permission check; the overload that takes an Activity adds one
            // for unmuting.
            return mRtcManager.disableMicrophone(disable);
        }

        return -1;
    }

    @Override
    public int enableRangeAudio(boolean enable) {
        checkInited("enableRangeAudio");
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: enableRangeAudio, enable : " + enable);
            return mRtcManager.enableRangeAudio(enable);
        }
        return -1;
    }

    @Override
    public int disableMicrophone(Activity activity, boolean disable) {
        checkInited("disableMicrophone");
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: disableMicrophone, disable : " + disable);
            // Muting needs no permission, so only disable=false goes through the RECORD_AUDIO
            // check.
            if (disable) {
                return mRtcManager.disableMicrophone(true);
            } else {
                String[] permissions = new String[]{"android.permission.RECORD_AUDIO"};
                if (PermissionUtil.hasPermissions(activity, permissions)) {
                    return mRtcManager.disableMicrophone(false);
                } else {
                    doRequestPermission(activity, permissions, new MicPermissionReceiver());
                    // 0 means the permission request was started, not that the microphone is on.
                    // The manager call runs later in MicPermissionReceiver, and its return value
                    // is not passed back to this caller.
                    return 0;
                }
            }
        }
        return -1;
    }

    @Override
    public int muteAllUsers(boolean mute) {
        checkInited("muteAllUsers");

        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: muteAllUsers , mute : " + mute);
            return mRtcManager.muteAllUsers(mute);
        }
        return -1;
    }

    @Override
    public int muteUserByUid(@NonNull String uid, boolean isMute) {
        // An empty or null uid throws here instead of being forwarded; adjustRemoteAudioVolume has
        // no such check.
        if (TextUtils.isEmpty(uid)) {
            throw new IllegalArgumentException("uid can not be null!");
        }
        checkInited("muteUserByUid");
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: muteUserByUid, uid ；" + uid
                    + ", mute : " + isMute);
            return mRtcManager.muteUserByUid(uid, isMute);
        }
        return -1;
    }

    @Override
    public void adjustRemoteAudioVolume(@NonNull String uid, int volume) {
        checkInited("adjustRemoteAudioVolume");

        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: adjustRemoteAudioVolume, uid : "
                    + uid + ",volume:" + volume);
            mRtcManager.adjustRemoteAudioVolume(uid, volume);
        }
    }

    @Override
    public int adjustRecordingSignalVolume(int volume) {
        checkInited("adjustRecordingSignalVolume");
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: adjustRecordingSignalVolume, volume: "
                    + volume);
            return mRtcManager.adjustRecordingSignalVolume(volume);
        }
        return -1;
    }

    @Override
    public int adjustPlaybackSignalVolume(int volume) {
        checkInited("adjustPlaybackSignalVolume");
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: adjustPlaybackSignalVolume, volume: "
                    + volume);
            return mRtcManager.adjustPlaybackSignalVolume(volume);
        }
        return -1;
    }

    @Override
    public int configTeamId(String teamId) {
        checkInited("configTeamId");
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: configTeamId, teamId: "
                    + teamId);
            return mRtcManager.configTeamId(teamId);
        }
        return -1;
    }

    @Override
    public int setAudioSendMode(RangeAudioMode mode) {
        checkInited("setAudioSendMode");
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: setAudioSendMode, mode: "
                    + mode);
            return mRtcManager.setAudioSendMode(mode);
        }
        return -1;
    }

    @Override
    public int setAudioSendMode(Activity activity, RangeAudioMode mode) {
        checkInited("setAudioSendMode");
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: setAudioSendMode, mode: "
                    + mode);
            // UNDEFINED is forwarded without a permission check, while TEAM and WORLD need
            // RECORD_AUDIO. Any other constant leaves the switch and returns -1.
            switch (mode) {
                case RANGE_AUDIO_MODE_UNDEFINED:
                    return mRtcManager.setAudioSendMode(mode);

                case RANGE_AUDIO_MODE_TEAM:
                case RANGE_AUDIO_MODE_WORLD:
                    String[] permissions = new String[]{"android.permission.RECORD_AUDIO"};
                    if (PermissionUtil.hasPermissions(activity, permissions)) {
                        return mRtcManager.setAudioSendMode(mode);
                    } else {
                        // 0 is returned at once. The receiver applies the same mode after the
                        // permission result, and its return value goes nowhere.
                        doRequestPermission(activity, permissions, new AudioSendModePermissionReceiver(mode));
                        return 0;
                    }
            }
        }
        return -1;
    }

    private void doRequestPermission(Activity activity, String[] permissions, ResultReceiver resultReceiver) {
        VoiceLogger.debug("{gsdk_voice}", "RtcVoice: prepare to request permission.");

        // The permission list and the receiver travel as Intent extras. ResultReceiver is
        // Parcelable, which also lets the proxy activity save it across recreation.
        Intent intent = new Intent(activity, ProxyPermissionActivity.class);
        intent.putExtra(ProxyPermissionActivity.EXTRA_PERMISSIONS, permissions);
        intent.putExtra(ProxyPermissionActivity.EXTRA_RESULT_RECEIVER, resultReceiver);

        activity.startActivity(intent);
    }

    @Override
    public int setAudioReceiveMode(RangeAudioMode mode) {
        checkInited("setAudioReceiveMode");
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: setAudioReceiveMode, mode: "
                    + mode);
            // Receive mode also toggles muting of all remote users: UNDEFINED mutes everyone and
            // TEAM or WORLD unmutes everyone, before the mode is applied. The muteAllUsers result
            // is ignored, and only the result of setAudioReceiveMode is returned.
            switch (mode) {
                case RANGE_AUDIO_MODE_UNDEFINED: {
                    mRtcManager.muteAllUsers(true);
                    return mRtcManager.setAudioReceiveMode(mode);
                }
                case RANGE_AUDIO_MODE_TEAM:
                case RANGE_AUDIO_MODE_WORLD: {
                    mRtcManager.muteAllUsers(false);
                    return mRtcManager.setAudioReceiveMode(mode);
                }
            }
        }

        return -1;
    }

    @Override
    public int updateAudioReceiveRange(int minRange, int maxRange) {
        checkInited("updateAudioReceiveRange");
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: updateAudioReceiveRange, minRange: %d, maxRange: %d.", minRange, maxRange);
            return mRtcManager.updateAudioReceiveRange(minRange, maxRange);
        }
        return -1;
    }

    @Override
    public int updateSelfPosition(int x, int y, int z) {
        checkInited("updateSelfPosition");
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: updateSelfPosition, x:%d, y:%d, z:%d.", x, y, z);
            return mRtcManager.updateSelfPosition(x, y, z);
        }
        return -1;
    }

    public RtcConfig getRtcConfig() {
        return mRtcConfig;
    }

    /**
     * Only logs an error; it neither throws nor returns a value, so each caller has to test
     * mInited itself.
     */
    private void checkInited(String methodName) {
        if (!mInited) {
            VoiceLogger.error("{gsdk_voice}", String.format("you must call init() before %s.", methodName));
        }
    }

    /**
     * Holds every joinRoom argument so the join can be replayed after the permission round trip.
     * It keeps a reference to the calling Activity until the result arrives.
     */
    class PermissionReceiver extends ResultReceiver {
        private Activity mActivity;
        private String mRoomId;
        private String mUid;
        private String mToken;
        private AudioCallback mAudioCallback;

        public PermissionReceiver(Activity activity, String roomId, String uid, String token, AudioCallback audioCallback) {
            // A Handler on the main looper makes onReceiveResult run on the main thread, whichever
            // thread calls send.
            super(new Handler(Looper.getMainLooper()));
            this.mActivity = activity;
            this.mRoomId = roomId;
            this.mUid = uid;
            this.mToken = token;
            this.mAudioCallback = audioCallback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only the code forwarded by ProxyPermissionActivity is compared here. The
            // per-permission grant values in resultData are not read, so the join runs whenever
            // the proxy reports with that code.
            if (resultCode == ProxyPermissionActivity.REQUEST_CODE_PERMISSIONS) {
                mRtcManager.joinRoom(mActivity, mRoomId, mUid, mToken, mAudioCallback);
            }
        }
    }

    class MicPermissionReceiver extends ResultReceiver {

        public MicPermissionReceiver() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Same rule as PermissionReceiver: a matching code is enough to unmute, and resultData
            // is not read.
            if (resultCode == ProxyPermissionActivity.REQUEST_CODE_PERMISSIONS) {
                mRtcManager.disableMicrophone(false);
            }
        }
    }

    class AudioSendModePermissionReceiver extends ResultReceiver {
        RangeAudioMode mode;

        public AudioSendModePermissionReceiver(RangeAudioMode mode) {
            super(new Handler(Looper.getMainLooper()));
            this.mode = mode;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Applies the mode captured when the request was made; the grant values in resultData
            // are not read.
            if (resultCode == ProxyPermissionActivity.REQUEST_CODE_PERMISSIONS) {
                mRtcManager.setAudioSendMode(mode);
            }
        }
    }

    @Override
    public void setAudioPerfProfile(AudioPerfProfile audioPerfProfile) {
        // This call skips checkInited, so on an uninitialised module it is ignored without any
        // error log.
        if (mInited) {
            VoiceLogger.info("{gsdk_voice}", "RtcVoice: SetAudioPerfProfile, SetAudioPerfProfile:" + audioPerfProfile);
            mRtcManager.setAudioPerfProfile(audioPerfProfile);
        }
    }
}
