package sdk.optional.voice;

/**
 * The server's voice id of an uploaded voice, or the message of why the upload failed.
 */
public class VoiceUploadResult {
    private final String result;
    private final String message;

    private VoiceUploadResult(String result, String message) {
        this.result = result;
        this.message = message;
    }

    public static VoiceUploadResult success(String result) {
        return new VoiceUploadResult(result, "success");
    }

    public static VoiceUploadResult error(int code, String message) {
        return new VoiceUploadResult(null, message);
    }

    public boolean isSuccess() {
        // Success is told by a non-null result alone, so success(null) reads as a failure whose
        // message is "success".
        return result != null;
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
