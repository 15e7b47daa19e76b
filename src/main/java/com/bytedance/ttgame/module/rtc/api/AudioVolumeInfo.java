/*
 * Per-speaker volume entry passed in the array of AudioCallback.onAudioVolumeIndication; toString
 * renders it as {uid:<uid>,volume:<volume>} with no quoting.
 */
package com.bytedance.ttgame.module.rtc.api;

public class AudioVolumeInfo {

    private String uid; // 音量回调信息
    private int volume;

    public AudioVolumeInfo(String uid, int volume) {
        this.uid = uid;
        this.volume = volume;
    }

    public String getUid() {
        return uid;
    }

    public int getVolume() {
        return volume;
    }

    @Override
    public String toString() {
        return "{" + "uid:" + uid +
                ",volume:" + volume +
                "}";
    }
}
