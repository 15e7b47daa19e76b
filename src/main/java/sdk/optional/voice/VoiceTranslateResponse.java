package sdk.optional.voice;

import com.bytedance.ttgame.module.vtranslate.api.VTranslateResponseCode;

/**
 * The server's answer to a translation: the text, or a VTranslateResponseCode reason.
 */
public class VoiceTranslateResponse {
    public int code;
    public String message;
    public String result;

    /**
     * The reason the server gave; a code that names no reason counts as a server error.
     */
    public int getErrorCode() {
        // Only codes above SUCCESS up to REASON_SHARK_ERROR pass through, so SUCCESS itself maps
        // to REASON_SERVER_ERROR.
        return code > VTranslateResponseCode.SUCCESS && code <= VTranslateResponseCode.REASON_SHARK_ERROR
                ? code : VTranslateResponseCode.REASON_SERVER_ERROR;
    }
}
