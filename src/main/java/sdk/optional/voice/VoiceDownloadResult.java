/*
 * Holds either a downloaded file or an error code with a message. The two factories are the only
 * way to build one.
 */
package sdk.optional.voice;

import java.io.File;

/**
 * A downloaded voice file, or the code and message of why there is none.
 */
public class VoiceDownloadResult {
    private final File file;
    private final int code;
    private final String message;

    /**
     * Private, so success always carries code 0 and error always carries a null file.
     */
    private VoiceDownloadResult(File file, int code, String message) {
        this.file = file;
        this.code = code;
        this.message = message;
    }

    public static VoiceDownloadResult success(File file) {
        return new VoiceDownloadResult(file, 0, "success");
    }

    public static VoiceDownloadResult error(int code, String message) {
        return new VoiceDownloadResult(null, code, message);
    }

    /**
     * Success is judged by the file alone, so success(null) reads as a failure with code 0.
     */
    public boolean isSuccess() {
        return file != null;
    }

    public File getFile() {
        return file;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
