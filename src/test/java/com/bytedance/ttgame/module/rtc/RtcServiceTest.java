/*
 * Drives the RTC service with several users in one process. Each user has its own RtcService
 * instance and joins rooms. Every AudioCallback event is recorded as a short string, and the
 * latest volume indication is kept as "uid=volume" pairs. The paused main looper is advanced by
 * hand: idle() delivers posted callbacks and tick() produces one 2 s volume indication. So after
 * each change of mute, role, volume, range or permission, the test can check what each user heard.
 * RoomEngine's error codes and dropRoom are used to check refusals and lost connections.
 */
package com.bytedance.ttgame.module.rtc;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.os.Looper.getMainLooper;
import static com.bytedance.ttgame.module.rtc.api.RangeAudioMode.RANGE_AUDIO_MODE_TEAM;
import static com.bytedance.ttgame.module.rtc.api.RangeAudioMode.RANGE_AUDIO_MODE_UNDEFINED;
import static com.bytedance.ttgame.module.rtc.api.RangeAudioMode.RANGE_AUDIO_MODE_WORLD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bytedance.ttgame.module.ProxyPermissionActivity;
import com.bytedance.ttgame.module.rtc.api.AudioCallback;
import com.bytedance.ttgame.module.rtc.api.AudioResult;
import com.bytedance.ttgame.module.rtc.api.AudioVolumeInfo;
import com.bytedance.ttgame.module.rtc.api.IRtcService;
import com.bytedance.ttgame.module.rtc.api.RtcConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roomengine.RoomEngine;

@RunWith(RobolectricTestRunner.class)
public class RtcServiceTest {
    private Activity activity;

    // a game's user: its service, what it was told, whom it heard last
    static class User extends AudioCallback {
        /**
         * Each user owns a separate service, so several members of one room can act independently
         * in one test.
         */
        final IRtcService service = new RtcService();
        final List<String> events = new ArrayList<>();
        /**
         * Replaced at every volume indication, so it shows only the latest speakers. An indication
         * with no speakers leaves an empty string.
         */
        String heard;
        int total;

        @Override public void onSuccess(AudioResult r) { events.add("joined " + r.getRoomId() + " as " + r.getUid()); }
        @Override public void onError(int code, String message) { events.add("error " + code); }
        @Override public void onLeaveChannel() { events.add("left"); }
        @Override public void onUserJoined(String uid, int elapsed) { events.add("+" + uid); }
        @Override public void onUserOffline(String uid, int reason) { events.add("-" + uid); }
        @Override public void onUserMuteAudio(String uid, boolean muted) { events.add("mic off " + uid + " " + muted); }
        @Override public void onMuteAllRemoteAudio(String uid, boolean muted) { events.add("mute all " + uid + " " + muted); }
        @Override public void onNetworkQuality(String uid, int tx, int rx) { events.add("quality " + uid); }
        @Override public void onConnectionLost() { events.add("lost"); }

        @Override public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            heard = Stream.of(speakers).map(s -> s.getUid() + "=" + s.getVolume()).collect(Collectors.joining(" "));
            total = totalVolume;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
    }

    /**
     * init comes before joinRoom. The idle afterwards delivers the join result and the other
     * members' join events before the test looks.
     */
    private User join(RtcConfig config, String roomId, String uid) {
        User user = new User();
        user.service.init(config);
        user.service.joinRoom(activity, roomId, uid, "token", user);
        idle();
        return user;
    }

    private User join(String roomId, String uid) {
        return join(new RtcConfig("app"), roomId, uid);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    // one volume indication at the default interval
    private static void tick() {
        // 2000 ms advances the looper by one default indication interval.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /**
     * Without RECORD_AUDIO the service starts ProxyPermissionActivity instead of acting. This
     * checks that intent, builds the activity from it, feeds it a granted result, and idles so the
     * deferred action runs.
     */
    private void grantThroughProxy() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProxyPermissionActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(ProxyPermissionActivity.class, intent).setup().get().onRequestPermissionsResult(
                ProxyPermissionActivity.REQUEST_CODE_PERMISSIONS, new String[]{RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    @Test
    public void twoUsersJoinOneRoomAndHearEachOther() {
        // Each user sees its own join first and then the other member's arrival.
        User a = join("two", "a");
        User b = join("two", "b");
        tick();
        assertEquals(List.of("joined two as a", "+b"), a.events);
        assertEquals(List.of("joined two as b", "+a"), b.events);
        // 100 is a speaker's volume when nothing is adjusted; with one speaker the total equals
        // that speaker's volume.
        assertEquals("b=100", a.heard);
        assertEquals(100, a.total);
        assertEquals("a=100", b.heard);
    }

    @Test
    public void initAndJoinRoomCheckTheirArguments() {
        User user = new User();
        // Both failed inits throw. The user can still call joinRoom afterwards, but it gets no
        // event, and setClientRole returns -1.
        assertThrows(IllegalArgumentException.class, () -> user.service.init(null));
        assertThrows(IllegalArgumentException.class, () -> user.service.init(new RtcConfig("")));
        user.service.joinRoom(activity, "args", "u", "token", user);
        idle();
        assertEquals(-1, user.service.setClientRole(RtcConfig.CLIENT_ROLE_BROADCASTER));
        assertTrue(user.events.isEmpty());

        user.service.init(new RtcConfig("app"));
        // After a valid init, an empty room id or uid is reported through onError as -11 or -12
        // rather than thrown. muteUserByUid with an empty uid throws instead.
        user.service.joinRoom(activity, "", "u", "token", user);
        user.service.joinRoom(activity, "args", "", "token", user);
        assertThrows(IllegalArgumentException.class, () -> user.service.muteUserByUid("", true));
        assertEquals(List.of("error -11", "error -12"), user.events);
    }

    @Test
    public void callsOutsideARoomAndValuesOutOfRangeAreRefused() {
        // After leaveRoom, each of the twelve room calls below must return ERR_NOT_IN_ROOM.
        IRtcService s = join("codes", "a").service;
        s.leaveRoom();
        int[] outside = {s.setClientRole(1), s.disableMicrophone(true), s.muteAllUsers(true),
                s.muteUserByUid("b", true), s.adjustRecordingSignalVolume(100), s.adjustPlaybackSignalVolume(100),
                s.enableRangeAudio(true), s.configTeamId("red"), s.setAudioSendMode(RANGE_AUDIO_MODE_TEAM),
                s.setAudioReceiveMode(RANGE_AUDIO_MODE_WORLD), s.updateAudioReceiveRange(0, 10), s.updateSelfPosition(1, 2, 3)};
        for (int code : outside) {
            assertEquals(RoomEngine.ERR_NOT_IN_ROOM, code);
        }

        // Joining again as "a" works once the first "a" has left. Role 4, recording volume 401,
        // playback volume -1, an empty team and a receive range whose minimum exceeds its maximum
        // each return ERR_INVALID_ARGUMENT.
        IRtcService t = join("codes", "a").service;
        int[] invalid = {t.setClientRole(4), t.adjustRecordingSignalVolume(401), t.adjustPlaybackSignalVolume(-1),
                t.configTeamId(""), t.updateAudioReceiveRange(5, 1)};
        for (int code : invalid) {
            assertEquals(RoomEngine.ERR_INVALID_ARGUMENT, code);
        }
        // A third join as "a", while the second is still in the room, gets ERR_UID_TAKEN as its
        // only event.
        assertEquals(List.of("error " + RoomEngine.ERR_UID_TAKEN), join("codes", "a").events);
    }

    @Test
    public void mutesMicrophonesRolesAndVolumesChangeWhatMembersHear() {
        User a = join("hear", "a");
        User b = join("hear", "b");
        User c = join("hear", "c");
        // The mute changes only what a hears: b drops out of a's indication and c stays.
        assertEquals(0, a.service.muteUserByUid("b", true));
        tick();
        assertEquals("c=100", a.heard);

        a.service.muteUserByUid("b", false);
        // The percentages multiply. b's recording at 150 with a's playback at 200 gives 100 × 1.5
        // × 2 = 300. c's remote volume of 50 with playback at 200 gives 100 × 0.5 × 2 = 100.
        a.service.adjustRemoteAudioVolume("c", 50);
        assertEquals(0, a.service.adjustPlaybackSignalVolume(200));
        assertEquals(0, b.service.adjustRecordingSignalVolume(150));
        tick();
        assertEquals("b=300 c=100", a.heard);

        // A disabled microphone and the audience role both take a member out of what others hear.
        // b's change also reaches a as "mic off b true".
        assertEquals(0, b.service.disableMicrophone(true));
        assertEquals(0, c.service.setClientRole(RtcConfig.CLIENT_ROLE_AUDIENCE));
        tick();
        assertEquals("", a.heard);
        assertTrue(a.events.contains("mic off b true"));

        b.service.disableMicrophone(false);
        // muteAllUsers silences what a hears but not what a sends. c still hears a at 100, and b
        // at 150 from b's earlier recording volume. b is told that a muted all.
        assertEquals(0, a.service.muteAllUsers(true));
        tick();
        assertEquals("", a.heard);
        assertEquals("a=100 b=150", c.heard);
        assertTrue(b.events.contains("mute all a true"));
    }

    @Test
    public void membersAreToldOfLeavingAndOfALostConnection() {
        User a = join("leave", "a");
        User b = join("leave", "b");
        // The leaver gets "left" and the remaining member gets "-b".
        b.service.leaveRoom();
        idle();
        assertEquals(List.of("joined leave as b", "+a", "left"), b.events);
        assertTrue(a.events.contains("-b"));

        // dropRoom ends the room from the engine side. The member is told "lost", and room calls
        // then fail as outside a room.
        RoomEngine.dropRoom("app", "leave");
        idle();
        assertEquals("lost", a.events.get(a.events.size() - 1));
        assertEquals(RoomEngine.ERR_NOT_IN_ROOM, a.service.disableMicrophone(true));
    }

    @Test
    public void theConfigIsAppliedOnJoin() {
        User b = join("config", "b");
        // The role, default mute, quality indication and 500 ms interval all take effect on join.
        // After 500 ms, a already has an indication, and it is empty because a mutes all remote
        // audio.
        User a = join(new RtcConfig("app").setClientRole(RtcConfig.CLIENT_ROLE_AUDIENCE).setDefaultMuteAllRemote(true)
                .setQualityIndication(true).setVolumeIndicationInternal(500), "config", "a");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("", a.heard);
        tick();
        assertEquals("", b.heard);
        assertTrue(b.events.contains("mute all a true"));
        assertTrue(a.events.containsAll(List.of("quality a", "quality b")));
        assertTrue(b.events.stream().noneMatch(e -> e.startsWith("quality")));
    }

    @Test
    public void rangeAudioHearsTheTeamOrTheWorldWithinRange() {
        User a = join("range", "a");
        User[] others = {join("range", "b"), join("range", "c"), join("range", "d")};
        String[] teams = {"red", "blue", "blue"};
        // b is red like a, while c and d are blue. The expected volumes fit a linear falloff
        // measured from the origin. c at distance 50 in range 0..100 gives 50. d at 200 in range
        // 60..300 gives 100 × (300 − 200) / 240 ≈ 42.
        int[][] positions = {{1000, 0, 0}, {30, 40, 0}, {0, 200, 0}};
        a.service.enableRangeAudio(true);
        a.service.configTeamId("red");
        for (int i = 0; i < others.length; i++) {
            others[i].service.enableRangeAudio(true);
            others[i].service.configTeamId(teams[i]);
            // The overload taking an Activity can ask for the permission; it is already granted
            // here, so no proxy is started.
            others[i].service.setAudioSendMode(activity, RANGE_AUDIO_MODE_WORLD);
            others[i].service.updateSelfPosition(positions[i][0], positions[i][1], positions[i][2]);
        }
        assertEquals(0, a.service.setAudioReceiveMode(RANGE_AUDIO_MODE_TEAM));
        tick();
        // In team mode a hears only its teammate b, even though b is 1000 away.
        assertEquals("b=100", a.heard);

        a.service.setAudioReceiveMode(RANGE_AUDIO_MODE_WORLD);
        assertEquals(0, a.service.updateAudioReceiveRange(0, 100));
        tick();
        // In world mode the teammate b stays at 100 outside the range, and c is added with its
        // distance-based volume.
        assertEquals("b=100 c=50", a.heard);

        a.service.updateAudioReceiveRange(60, 300);
        // c now sends to its team only, so a, on another team, stops hearing it.
        others[1].service.setAudioSendMode(RANGE_AUDIO_MODE_TEAM);
        tick();
        assertEquals("b=100 d=42", a.heard);

        // An undefined receive mode hears nobody, the teammate included.
        a.service.setAudioReceiveMode(RANGE_AUDIO_MODE_UNDEFINED);
        tick();
        assertEquals("", a.heard);
    }

    @Test
    public void withoutRecordAudioJoinMicrophoneAndSendModeAskFirst() {
        User b = join("ask", "b");
        // b joined with the permission; from here on it is denied, so a's join waits for the proxy
        // and sends no events until the grant.
        shadowOf(activity.getApplication()).denyPermissions(RECORD_AUDIO);
        User a = join("ask", "a");
        assertTrue(a.events.isEmpty());
        grantThroughProxy();
        assertEquals(List.of("joined ask as a", "+b"), a.events);

        // Both calls return 0 at once, but turning the microphone on takes effect only after the
        // grant, so b hears nothing before it.
        assertEquals(0, a.service.disableMicrophone(activity, true));
        assertEquals(0, a.service.disableMicrophone(activity, false));
        tick();
        assertEquals("", b.heard);
        grantThroughProxy();
        tick();
        assertEquals("a=100", b.heard);

        a.service.enableRangeAudio(true);
        // The send mode change likewise waits for the grant before b hears a again.
        a.service.setAudioSendMode(activity, RANGE_AUDIO_MODE_TEAM);
        tick();
        assertEquals("", b.heard);
        grantThroughProxy();
        tick();
        assertEquals("a=100", b.heard);
    }
}
