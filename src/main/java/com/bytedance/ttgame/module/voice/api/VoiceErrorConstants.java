/*
 * Integer error codes for the voice module: recording and upload in the -1xx range, playback and
 * download in -2xx, and a positive risk-control code.
 */
package com.bytedance.ttgame.module.voice.api;

public class VoiceErrorConstants {

    public final static int ERROR_RECORD_TOO_SHORT = -101;    //录音时间太短
    public final static int ERROR_RECORDING = -102;           //录音器正在录音中

    public final static int ERROR_UPLOAD_FAIL = -103;            //上传失败
    public final static int ERROR_PLAYING = -201;            //音频播放器正在播放中
    public final static int ERROR_DOWNLOAD_FAIL = -202;              //下载失败

    /**
     * 风控，被屏蔽时，无法使用该功能
     */
    public final static int ERROR_DOWNLOAD_RISK_CONTROL = 6;
}
