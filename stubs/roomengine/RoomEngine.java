/*
 * Stand-in for a real-time voice engine and its server. Rooms live in memory, one registry per
 * process shared by every engine, so users who join one room see and hear each other. There is
 * no real audio: a member "speaks" at its recording volume, and what a listener "hears" of it is
 * worked out from both members' settings (see heard()). One engine is one user; every call
 * returns OK or a negative code, and events reach the RoomEventHandler on the main thread.
 */
package roomengine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class RoomEngine {
    public static final int OK = 0;
    public static final int ERR_INVALID_ARGUMENT = -2;
    public static final int ERR_NOT_IN_ROOM = -3;
    public static final int ERR_ALREADY_IN_ROOM = -4;
    public static final int ERR_UID_TAKEN = -5;

    public static final int ROLE_BROADCASTER = 1;
    public static final int ROLE_AUDIENCE = 2;
    public static final int ROLE_SILENT_AUDIENCE = 3;

    // range audio modes, for sending and for receiving
    public static final int RANGE_MODE_UNDEFINED = 0;
    public static final int RANGE_MODE_TEAM = 1;
    public static final int RANGE_MODE_WORLD = 2;

    // performance profiles run from 0 (auto) to 3 (high end)
    public static final int PERF_PROFILE_HIGH = 3;

    // every volume runs 0..400; 100 leaves the signal as it is
    public static final int MAX_VOLUME = 400;
    public static final int MAX_SMOOTH = 10;

    public static final int OFFLINE_QUIT = 0;
    public static final int QUALITY_EXCELLENT = 1;
    private static final long QUALITY_INTERVAL_MS = 2000;

    // "appId/roomId" -> uid -> member, in join order
    private static final Map<String, Map<String, Member>> ROOMS = new HashMap<>();

    private final String appId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Member self;

    public RoomEngine(String appId) {
        this.appId = appId;
    }

    /**
     * Joins as uid; OK, then onJoinRoomSuccess. There is no token server here: any token does.
     */
    public int joinRoom(String token, String roomId, String uid, RoomEventHandler events) {
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(uid) || events == null) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (ROOMS) {
            if (self != null) {
                return ERR_ALREADY_IN_ROOM;
            }
            String key = appId + "/" + roomId;
            Map<String, Member> room = ROOMS.get(key);
            if (room == null) {
                room = new LinkedHashMap<>();
                ROOMS.put(key, room);
            } else if (room.containsKey(uid)) {
                return ERR_UID_TAKEN;
            }
            Member me = new Member(key, uid, events);
            long start = SystemClock.elapsedRealtime();
            me.post(h -> h.onJoinRoomSuccess(roomId, uid, (int) (SystemClock.elapsedRealtime() - start)));
            for (Member other : room.values()) {
                me.post(h -> h.onUserJoined(other.uid, 0));
                other.post(h -> h.onUserJoined(uid, (int) (start - other.joinedAt)));
            }
            room.put(uid, me);
            self = me;
            handler.postDelayed(me.qualityTicker, QUALITY_INTERVAL_MS);
            return OK;
        }
    }

    public int leaveRoom() {
        synchronized (ROOMS) {
            Member me = self;
            if (me == null) {
                return ERR_NOT_IN_ROOM;
            }
            Map<String, Member> room = ROOMS.get(me.roomKey);
            room.remove(me.uid);
            if (room.isEmpty()) {
                ROOMS.remove(me.roomKey);
            }
            me.close();
            me.post(RoomEventHandler::onLeaveRoom);
            for (Member other : room.values()) {
                other.post(h -> h.onUserOffline(me.uid, OFFLINE_QUIT));
            }
            return OK;
        }
    }

    /**
     * The server losing a room: each member gets onConnectionLost and is out of the room.
     */
    public static void dropRoom(String appId, String roomId) {
        synchronized (ROOMS) {
            Map<String, Member> room = ROOMS.remove(appId + "/" + roomId);
            for (Member member : room == null ? Collections.<Member>emptyList() : room.values()) {
                member.close();
                member.post(RoomEventHandler::onConnectionLost);
            }
        }
    }

    public int setClientRole(int role) {
        return set(role >= ROLE_BROADCASTER && role <= ROLE_SILENT_AUDIENCE, () -> self.role = role);
    }

    public int muteLocalAudio(boolean mute) {
        return set(true, () -> {
            self.micOff = mute;
            self.tellOthers(h -> h.onUserMuteAudio(self.uid, mute));
        });
    }

    public int muteAllRemoteAudio(boolean mute) {
        return set(true, () -> {
            self.muteAll = mute;
            self.tellOthers(h -> h.onMuteAllRemoteAudio(self.uid, mute));
        });
    }

    public int muteRemoteAudio(String uid, boolean mute) {
        return set(!TextUtils.isEmpty(uid), () -> {
            if (mute) {
                self.muted.add(uid);
            } else {
                self.muted.remove(uid);
            }
        });
    }

    public int adjustRemoteAudioVolume(String uid, int volume) {
        return set(!TextUtils.isEmpty(uid) && isVolume(volume), () -> self.remoteVolumes.put(uid, volume));
    }

    public int adjustRecordingSignalVolume(int volume) {
        return set(isVolume(volume), () -> self.recordingVolume = volume);
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return set(isVolume(volume), () -> self.playbackVolume = volume);
    }

    /**
     * Volume indications every intervalMs (none when it is 0 or less). Without real audio there
     * is nothing to smooth, so smooth is only checked.
     */
    public int enableAudioVolumeIndication(int intervalMs, int smooth) {
        return set(smooth >= 0 && smooth <= MAX_SMOOTH, () -> {
            handler.removeCallbacks(self.volumeTicker);
            self.volumeInterval = intervalMs;
            if (intervalMs > 0) {
                handler.postDelayed(self.volumeTicker, intervalMs);
            }
        });
    }

    // no real audio path to tune: the profile is only checked
    public int setAudioPerfProfile(int profile) {
        return set(profile >= 0 && profile <= PERF_PROFILE_HIGH, () -> { });
    }

    public int enableRangeAudio(boolean enable) {
        return set(true, () -> self.rangeAudio = enable);
    }

    public int setTeamId(String teamId) {
        return set(!TextUtils.isEmpty(teamId), () -> self.teamId = teamId);
    }

    public int setAudioSendMode(int mode) {
        return set(isRangeMode(mode), () -> self.sendMode = mode);
    }

    public int setAudioReceiveMode(int mode) {
        return set(isRangeMode(mode), () -> self.receiveMode = mode);
    }

    public int updateAudioReceiveRange(int minRange, int maxRange) {
        return set(minRange >= 0 && minRange <= maxRange, () -> {
            self.minRange = minRange;
            self.maxRange = maxRange;
        });
    }

    public int updateSelfPosition(int x, int y, int z) {
        return set(true, () -> self.position = new int[]{x, y, z});
    }

    private int set(boolean valid, Runnable change) {
        synchronized (ROOMS) {
            if (self == null) {
                return ERR_NOT_IN_ROOM;
            }
            if (!valid) {
                return ERR_INVALID_ARGUMENT;
            }
            change.run();
            return OK;
        }
    }

    private static boolean isVolume(int volume) {
        return volume >= 0 && volume <= MAX_VOLUME;
    }

    private static boolean isRangeMode(int mode) {
        return mode >= RANGE_MODE_UNDEFINED && mode <= RANGE_MODE_WORLD;
    }

    /**
     * What listener hears of speaker: the speaker's recording volume, scaled by the listener's
     * volume for it and playback volume; nothing from an audience member, a microphone that is off,
     * a speaker the listener muted (one by one or all), or one that range audio leaves out.
     */
    private static int heard(Member listener, Member speaker) {
        if (speaker.role != ROLE_BROADCASTER || speaker.micOff || listener.muteAll
                || listener.muted.contains(speaker.uid)) {
            return 0;
        }
        Integer remote = listener.remoteVolumes.get(speaker.uid);
        double volume = speaker.recordingVolume * (remote == null ? 100 : remote) / 100.0
                * listener.playbackVolume / 100.0;
        return (int) Math.round(volume * range(listener, speaker));
    }

    /**
     * Range audio: a speaker with it on sends only in TEAM or WORLD mode. A listener with it on
     * hears in TEAM mode its team only, in WORLD mode also WORLD speakers within its maxRange:
     * at full volume up to minRange, then fading linearly to nothing at maxRange.
     */
    private static double range(Member listener, Member speaker) {
        if (speaker.rangeAudio && speaker.sendMode == RANGE_MODE_UNDEFINED) {
            return 0;
        }
        if (!listener.rangeAudio) {
            return 1;
        }
        if (listener.receiveMode == RANGE_MODE_UNDEFINED) {
            return 0;
        }
        if (listener.teamId != null && listener.teamId.equals(speaker.teamId)) {
            return 1;
        }
        if (listener.receiveMode != RANGE_MODE_WORLD || speaker.sendMode != RANGE_MODE_WORLD) {
            return 0;
        }
        double squares = 0;
        for (int i = 0; i < 3; i++) {
            squares += Math.pow((double) listener.position[i] - speaker.position[i], 2);
        }
        double distance = Math.sqrt(squares);
        if (distance <= listener.minRange) {
            return 1;
        }
        return distance >= listener.maxRange ? 0
                : (listener.maxRange - distance) / (listener.maxRange - listener.minRange);
    }

    /**
     * One user in one room, with its settings; a new member starts from the defaults.
     */
    private class Member {
        final String roomKey;
        final String uid;
        final RoomEventHandler events;
        final long joinedAt = SystemClock.elapsedRealtime();
        final Set<String> muted = new HashSet<>();
        final Map<String, Integer> remoteVolumes = new HashMap<>();
        int role = ROLE_BROADCASTER;
        boolean micOff;
        boolean muteAll;
        int recordingVolume = 100;
        int playbackVolume = 100;
        int volumeInterval;
        boolean rangeAudio;
        String teamId;
        int sendMode = RANGE_MODE_UNDEFINED;
        int receiveMode = RANGE_MODE_UNDEFINED;
        int minRange;
        int maxRange;
        int[] position = {0, 0, 0};

        final Runnable volumeTicker = new Runnable() {
            @Override
            public void run() {
                Map<String, Integer> speakers = new LinkedHashMap<>();
                int total = 0;
                synchronized (ROOMS) {
                    for (Member speaker : others()) {
                        int volume = heard(Member.this, speaker);
                        if (volume > 0) {
                            speakers.put(speaker.uid, volume);
                            total += volume;
                        }
                    }
                }
                events.onAudioVolumeIndication(speakers, total);
                handler.postDelayed(this, volumeInterval);
            }
        };

        // nothing is lost in memory: every member's link is excellent both ways
        final Runnable qualityTicker = new Runnable() {
            @Override
            public void run() {
                synchronized (ROOMS) {
                    for (Member member : ROOMS.get(roomKey).values()) {
                        events.onNetworkQuality(member.uid, QUALITY_EXCELLENT, QUALITY_EXCELLENT);
                    }
                }
                handler.postDelayed(this, QUALITY_INTERVAL_MS);
            }
        };

        Member(String roomKey, String uid, RoomEventHandler events) {
            this.roomKey = roomKey;
            this.uid = uid;
            this.events = events;
        }

        Iterable<Member> others() {
            Map<String, Member> room = new LinkedHashMap<>(ROOMS.get(roomKey));
            room.remove(uid);
            return room.values();
        }

        void post(Consumer<RoomEventHandler> event) {
            handler.post(() -> event.accept(events));
        }

        void tellOthers(Consumer<RoomEventHandler> event) {
            for (Member other : others()) {
                other.post(event);
            }
        }

        void close() {
            handler.removeCallbacks(volumeTicker);
            handler.removeCallbacks(qualityTicker);
            self = null;
        }
    }
}
