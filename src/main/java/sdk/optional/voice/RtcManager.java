package sdk.optional.voice;

import android.app.Activity;

import com.bytedance.ttgame.module.rtc.RtcService;
import com.bytedance.ttgame.module.rtc.api.AudioCallback;
import com.bytedance.ttgame.module.rtc.api.AudioPerfProfile;
import com.bytedance.ttgame.module.rtc.api.RangeAudioMode;

// SKELETON: to be written
public class RtcManager {
    public RtcManager(RtcService service) { }
    public void joinRoom(Activity activity, String roomId, String uid, String token, AudioCallback callback) { throw new UnsupportedOperationException(); }
    public void leaveRoom() { throw new UnsupportedOperationException(); }
    public int setClientRole(int role) { throw new UnsupportedOperationException(); }
    public int disableMicrophone(boolean disable) { throw new UnsupportedOperationException(); }
    public int enableRangeAudio(boolean enable) { throw new UnsupportedOperationException(); }
    public int muteAllUsers(boolean mute) { throw new UnsupportedOperationException(); }
    public int muteUserByUid(String uid, boolean mute) { throw new UnsupportedOperationException(); }
    public int adjustRemoteAudioVolume(String uid, int volume) { throw new UnsupportedOperationException(); }
    public int adjustRecordingSignalVolume(int volume) { throw new UnsupportedOperationException(); }
    public int adjustPlaybackSignalVolume(int volume) { throw new UnsupportedOperationException(); }
    public int configTeamId(String teamId) { throw new UnsupportedOperationException(); }
    public int setAudioSendMode(RangeAudioMode mode) { throw new UnsupportedOperationException(); }
    public int setAudioReceiveMode(RangeAudioMode mode) { throw new UnsupportedOperationException(); }
    public int updateAudioReceiveRange(int minRange, int maxRange) { throw new UnsupportedOperationException(); }
    public int updateSelfPosition(int x, int y, int z) { throw new UnsupportedOperationException(); }
    public int setAudioPerfProfile(AudioPerfProfile profile) { throw new UnsupportedOperationException(); }
}
