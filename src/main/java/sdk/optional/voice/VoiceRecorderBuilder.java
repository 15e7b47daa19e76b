/*
 * Gathers an output directory, a file name and a callback through chained setters. build() joins
 * the directory and name into the File the recorder writes, and throws IllegalStateException
 * unless all three are set.
 */
package sdk.optional.voice;

import java.io.File;

/**
 * Builds a {@link VoiceRecorder} that records into outputDir/fileName.
 */
public class VoiceRecorderBuilder {
    private String outputDir;
    private String fileName;
    private VoiceRecorderCallback callback;

    public VoiceRecorderBuilder setOutputDir(String outputDir) {
        this.outputDir = outputDir;
        return this;
    }

    public VoiceRecorderBuilder setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public VoiceRecorderBuilder setCallback(VoiceRecorderCallback callback) {
        this.callback = callback;
        return this;
    }

    public VoiceRecorder build() {
        if (outputDir == null || fileName == null || callback == null) {
            throw new IllegalStateException("output dir, file name and callback are required.");
        }
        // The recorder's constructor is package-private, so code outside this package obtains one
        // through this builder.
        return new VoiceRecorder(new File(outputDir, fileName), callback);
    }
}
