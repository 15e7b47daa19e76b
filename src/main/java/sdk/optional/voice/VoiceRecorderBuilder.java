package sdk.optional.voice;

// SKELETON: to be written
public class VoiceRecorderBuilder {
    public VoiceRecorderBuilder setOutputDir(String outputDir) { throw new UnsupportedOperationException(); }
    public VoiceRecorderBuilder setFileName(String fileName) { throw new UnsupportedOperationException(); }
    public VoiceRecorderBuilder setCallback(VoiceRecorderCallback callback) { throw new UnsupportedOperationException(); }
    public VoiceRecorder build() { throw new UnsupportedOperationException(); }
}
