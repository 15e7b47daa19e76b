package sdk.optional.voice;

// SKELETON: to be written
public class VoicePlayerBuilder {
    public VoicePlayerBuilder setPlayMode(int playMode) { throw new UnsupportedOperationException(); }
    public VoicePlayerBuilder setCallback(VoicePlayerCallback callback) { throw new UnsupportedOperationException(); }
    public VoicePlayer build() { throw new UnsupportedOperationException(); }
}
