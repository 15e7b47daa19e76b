package sdk.optional.voice;

/**
 * The server's answer to voice_msg_token: the key, authorization and domain of one upload.
 */
public class VoiceUploadParamsResponse {
    public int code;
    public String message;
    public Params params;

    /**
     * Any nonzero code counts as failure, whatever params holds.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public static class Params {
        public String userKey;
        public String authorization;
        public String domain;
    }
}
