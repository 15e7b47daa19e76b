package sdk.optional.voice;

/**
 * The server's answer to voice_msg_info: the voice id that an uploaded voice is played by.
 */
public class VoiceUploadInfoResponse {
    public int code;
    public String message;
    public Data data;

    public boolean isSuccess() {
        // Any nonzero code, positive or negative, counts as failure.
        return code == 0;
    }

    public static class Data {
        public String resultUrl;
    }
}
