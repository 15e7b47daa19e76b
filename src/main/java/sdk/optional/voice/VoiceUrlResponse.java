package sdk.optional.voice;

/**
 * The server's answer to voice_msg_url: where a voice can be downloaded.
 */
public class VoiceUrlResponse {
    public int code;
    public String message;
    public Urls urls;

    /**
     * Any nonzero code counts as failure, whatever urls holds.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public static class Urls {
        public String mainUrl;
        public String backupUrl;
    }
}
