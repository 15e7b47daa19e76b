package sdk.optional.voice;

import android.content.Context;

import java.io.File;

// SKELETON: to be written
public class VoiceHelper {
    public VoiceHelper(Context context) { }
    public void setPlayer(VoicePlayer player) { throw new UnsupportedOperationException(); }
    public void play(File file) { throw new UnsupportedOperationException(); }
    public void stopPlay() { throw new UnsupportedOperationException(); }
    public void setRecorder(VoiceRecorder recorder) { throw new UnsupportedOperationException(); }
    public void startRecord() { throw new UnsupportedOperationException(); }
    public boolean isRecording() { throw new UnsupportedOperationException(); }
    public void setRecordActive(boolean active) { throw new UnsupportedOperationException(); }
    public void release() { throw new UnsupportedOperationException(); }
}
