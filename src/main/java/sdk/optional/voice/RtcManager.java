/*
 * Wraps one RoomEngine built from the RtcService's config. joinRoom registers an Events handler
 * for that join and then applies the config's role, volume indication and mute defaults. Most
 * other methods pass one argument on to the engine and return its code unchanged. The config is
 * shared with Events, which uses it to decide whether network quality reaches the callback.
 */
package sdk.optional.voice;

import android.app.Activity;

import com.bytedance.ttgame.module.rtc.RtcService;
import com.bytedance.ttgame.module.rtc.api.AudioCallback;
import com.bytedance.ttgame.module.rtc.api.AudioPerfProfile;
import com.bytedance.ttgame.module.rtc.api.AudioResult;
import com.bytedance.ttgame.module.rtc.api.AudioVolumeInfo;
import com.bytedance.ttgame.module.rtc.api.RangeAudioMode;
import com.bytedance.ttgame.module.rtc.api.RtcConfig;

import java.util.Map;

import roomengine.RoomEngine;
import roomengine.RoomEventHandler;

/**
 * Hands each RtcService call on to the real-time engine and returns the engine's code: 0 when
 * done, negative when it cannot apply (not in a room, a value out of range). A join applies the
 * RtcConfig, and the engine's events, which come on the main thread, go to that join's
 * AudioCallback.
 */
public class RtcManager {
    private static final String TAG = "{gsdk_voice}";

    /**
     * Read once at construction; later changes made through the service's getter are not seen
     * here.
     */
    private final RtcConfig config;
    private final RoomEngine engine;

    public RtcManager(RtcService service) {
        config = service.getRtcConfig();
        // One engine per manager, keyed by the config's app id; every join and setting uses it.
        engine = new RoomEngine(config.getRtcAppId());
    }

    public void joinRoom(Activity activity, String roomId, String uid, String token, AudioCallback callback) {
        // A new Events per join binds that join's callback, so events of a later join go to the
        // later callback.
        int code = engine.joinRoom(token, roomId, uid, new Events(callback));
        // On failure the callback hears of it at once, and none of the config settings are
        // applied.
        if (code != RoomEngine.OK) {
            VoiceLogger.error(TAG, "joinRoom failed, code: %d", code);
            callback.onError(code, "joinRoom failed, code: " + code);
            return;
        }
        // Failures of these post-join settings are only logged by applied() and never reach the
        // callback, so the join still counts as done.
        applied("setClientRole", engine.setClientRole(config.getClientRole()));
        applied("enableAudioVolumeIndication", engine.enableAudioVolumeIndication(
                config.getVolumeIndicationInternal(), config.getVolumeIndicationSmooth()));
        if (config.isDefaultMuteAllRemote()) {
            applied("muteAllRemoteAudio", engine.muteAllRemoteAudio(true));
        }
    }

    /**
     * The engine's return code is discarded; the leave is confirmed through Events.onLeaveRoom.
     */
    public void leaveRoom() {
        engine.leaveRoom();
    }

    public int setClientRole(int role) {
        return engine.setClientRole(role);
    }

    public int disableMicrophone(boolean disable) {
        return engine.muteLocalAudio(disable);
    }

    public int enableRangeAudio(boolean enable) {
        return engine.enableRangeAudio(enable);
    }

    public int muteAllUsers(boolean mute) {
        return engine.muteAllRemoteAudio(mute);
    }

    public int muteUserByUid(String uid, boolean mute) {
        return engine.muteRemoteAudio(uid, mute);
    }

    public int adjustRemoteAudioVolume(String uid, int volume) {
        return engine.adjustRemoteAudioVolume(uid, volume);
    }

    public int adjustRecordingSignalVolume(int volume) {
        return engine.adjustRecordingSignalVolume(volume);
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return engine.adjustPlaybackSignalVolume(volume);
    }

    public int configTeamId(String teamId) {
        return engine.setTeamId(teamId);
    }

    public int setAudioSendMode(RangeAudioMode mode) {
        return engine.setAudioSendMode(rangeMode(mode));
    }

    public int setAudioReceiveMode(RangeAudioMode mode) {
        return engine.setAudioReceiveMode(rangeMode(mode));
    }

    public int updateAudioReceiveRange(int minRange, int maxRange) {
        return engine.updateAudioReceiveRange(minRange, maxRange);
    }

    public int updateSelfPosition(int x, int y, int z) {
        return engine.updateSelfPosition(x, y, z);
    }

    /**
     * Example: a null profile passes -1, while the enum's first constant passes 0.
     */
    public int setAudioPerfProfile(AudioPerfProfile profile) {
        // the engine numbers its profiles in the enum's order, AUTO to HIGH
        return engine.setAudioPerfProfile(profile == null ? -1 : profile.ordinal());
    }

    /**
     * Any mode other than TEAM or WORLD, null included, maps to the engine's undefined mode.
     */
    private static int rangeMode(RangeAudioMode mode) {
        if (mode == RangeAudioMode.RANGE_AUDIO_MODE_TEAM) {
            return RoomEngine.RANGE_MODE_TEAM;
        }
        return mode == RangeAudioMode.RANGE_AUDIO_MODE_WORLD
                ? RoomEngine.RANGE_MODE_WORLD : RoomEngine.RANGE_MODE_UNDEFINED;
    }

    /**
     * Logs a setting the engine refused, naming it with its code; an OK code is silent.
     */
    private static void applied(String setting, int code) {
        if (code != RoomEngine.OK) {
            VoiceLogger.error(TAG, "config not applied: %s, code: %d", setting, code);
        }
    }

    /**
     * The engine's events of one join, told to the AudioCallback given with it.
     */
    private class Events implements RoomEventHandler {
        /**
         * Final, so every event of one join goes to the same callback.
         */
        private final AudioCallback callback;

        Events(AudioCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onJoinRoomSuccess(String roomId, String uid, int elapsed) {
            callback.onSuccess(AudioResult.success(roomId, uid, elapsed));
        }

        @Override
        public void onLeaveRoom() {
            callback.onLeaveChannel();
        }

        @Override
        public void onUserJoined(String uid, int elapsed) {
            callback.onUserJoined(uid, elapsed);
        }

        @Override
        public void onUserOffline(String uid, int reason) {
            callback.onUserOffline(uid, reason);
        }

        @Override
        public void onUserMuteAudio(String uid, boolean muted) {
            callback.onUserMuteAudio(uid, muted);
        }

        @Override
        public void onMuteAllRemoteAudio(String uid, boolean muted) {
            callback.onMuteAllRemoteAudio(uid, muted);
        }

        @Override
        public void onAudioVolumeIndication(Map<String, Integer> speakers, int totalVolume) {
            // The array has one slot per speaker and follows the map's iteration order; an empty
            // map yields an empty array.
            AudioVolumeInfo[] infos = new AudioVolumeInfo[speakers.size()];
            int i = 0;
            for (Map.Entry<String, Integer> speaker : speakers.entrySet()) {
                infos[i++] = new AudioVolumeInfo(speaker.getKey(), speaker.getValue());
            }
            callback.onAudioVolumeIndication(infos, totalVolume);
        }

        @Override
        public void onNetworkQuality(String uid, int txQuality, int rxQuality) {
            // Quality events are dropped unless the config enables them, so a callback may never
            // see onNetworkQuality.
            if (config.isQualityIndication()) {
                callback.onNetworkQuality(uid, txQuality, rxQuality);
            }
        }

        @Override
        public void onConnectionLost() {
            callback.onConnectionLost();
        }
    }
}
