/*
 * Read-only room result for AudioCallback.onSuccess, carrying a room id, a user id and an elapsed
 * count; the private constructor means instances come only from success.
 */
package com.bytedance.ttgame.module.rtc.api;

/**
 * 房间的回调数据
 */
public class AudioResult {

    private String uid;
    private String roomId;
    private int elapsed; // 累计使用

    /**
     * Takes roomId before uid, in the same order as the constructor.
     */
    public static AudioResult success(String roomId, String uid, int elapsed) {
        return new AudioResult(roomId, uid, elapsed);
    }
    private AudioResult(String roomId, String uid, int elapsed) {
        this.roomId = roomId;
        this.uid = uid;
        this.elapsed = elapsed;
    }

    public String getUid() {
        return uid;
    }

    public String getRoomId() {
        return roomId;
    }

    public int getElapsed() {
        return elapsed;
    }
}
