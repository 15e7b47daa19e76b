/*
 * Stand-in for the event handler of a real-time voice engine: what a member of a room is told.
 * Every event arrives on the main thread.
 */
package roomengine;

import java.util.Map;

public interface RoomEventHandler {
    void onJoinRoomSuccess(String roomId, String uid, int elapsed);

    void onLeaveRoom();

    void onUserJoined(String uid, int elapsed);

    void onUserOffline(String uid, int reason);

    // a remote member turned its microphone off (true) or on
    void onUserMuteAudio(String uid, boolean muted);

    // a remote member stopped (true) or resumed hearing all the others
    void onMuteAllRemoteAudio(String uid, boolean muted);

    // the members this one hears, uid -> volume, in join order; and their sum
    void onAudioVolumeIndication(Map<String, Integer> speakers, int totalVolume);

    void onNetworkQuality(String uid, int txQuality, int rxQuality);

    // the room was dropped: this member is no longer in it
    void onConnectionLost();
}
