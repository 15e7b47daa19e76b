/*
 * Callback contract for real-time voice events: implementers must supply onSuccess and onError,
 * while the room, user, network, volume, mute and connection notifications have empty default
 * bodies, so only the ones of interest need overriding.
 */
package com.bytedance.ttgame.module.rtc.api;

import android.support.annotation.Nullable;

/**
 * 实时语音业务回调
 */
public abstract class AudioCallback {

    /**
     * The result is nullable, so a handler must cope with a success that carries no room data.
     */
    public abstract void onSuccess(@Nullable AudioResult result);
    public abstract void onError(int errorCode, String errorMessage);

    /**
     * 离开房间回调事件
     */
    public void onLeaveChannel(){ }

    /**
     * 其它用户加入房间回调的事件
     * @param uid
     * @param elapsed
     */
    public void onUserJoined(String uid, int elapsed){ }

    /**
     * 其他用户退出房间回调的事件
     * @param uid
     * @param reason
     */
    public void onUserOffline(String uid, int reason){ }

    public void onNetworkQuality(String uid, int txQuality, int rxQuality) {  }

    /**
     * 别人讲话回调的事件
     * @param speakers
     * @param totalVolume
     */
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) { }

    public void onMuteAllRemoteAudio(String uid, boolean muted) { }

    public void onUserMuteAudio(String uid, boolean muted) { }

    public void onConnectionLost(){ }
}
