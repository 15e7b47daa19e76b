package com.bytedance.ttgame.module.rtc.api;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.bytedance.ttgame.framework.module.spi.IService;

/**
 * 实时语音服务接口
 */
public interface IRtcService extends IService {

    /**
     * Shared log tag for voice implementations.
     */
    static final String TAG = "{gsdk_voice}";

    /**
     * Must be called before joinRoom; the config supplies the app id, indication settings and
     * default role.
     */
    public void init(RtcConfig config);

    /**
     * 创建加入channel，频道加入
     *
     * @param token 业务服务生成的token
     */
    public void joinRoom(Activity activity, @NonNull String roomId, @NonNull String uid, @NonNull String token, @NonNull AudioCallback callback);

    /**
     * 离开channel
     */
    public void leaveRoom();


    /**
     * 设置客户端角色
     * @param role CLIENT_ROLE_BROADCASTER = 1, 发言模式
     *             CLIENT_ROLE_AUDIENCE = 2； 收听模式
     */
    public int setClientRole(int role);

    /**
     * 开启/关闭麦克风
     *
     * 已废弃，请使用 disableMicrophone(Activity, boolean)
     *
     * @param mute  true 关闭麦克风，false 开启麦克风
     */
    @Deprecated
    public int disableMicrophone(boolean mute);

    /**
     * 开启/关闭范围语音
     *
     * @param enable  true 开启范围语音，false 关闭范围语音
     */
    public int enableRangeAudio(boolean enable);

    /**
     * 开启/关闭麦克风上行
     *
     * @param mute  true 关闭麦克风上行(别人听不到我说话)，false 开启麦克风上行(别人能听到我说话)
     */
    public int disableMicrophone(Activity activity, boolean mute);

    /**
     * 静音/取消静音所有远端音频流
     * @param mute  false 取消静音 (接收远端音频流)， true 静音(不接收所有远端音频流)
     */
    public int muteAllUsers(boolean mute);

    /**
     * 停止/恢复订阅指定远端音频流
     */
    public int muteUserByUid(@NonNull String uid, boolean mute);

    /**
     * 设置指定远端用户的音量
     */
    public void adjustRemoteAudioVolume(@NonNull String uid, int volume);

    /**
     * Adjusts the local microphone signal volume; the return value is an implementation status
     * code.
     */
    public int adjustRecordingSignalVolume(int volume);
    /**
     * 调整用户听到的远程音频混音信号音量大小
     */
    public int adjustPlaybackSignalVolume(int volume);

    /**
     * 设置小队的id
     *
     */
    public int configTeamId(String teamId);

    /**
     * 设置音频发送模式，选择是否为范围语音
     *
     * 已废弃，请使用 setAudioSendMode(Activity, RangeAudioMode)
     *
     */
    @Deprecated
    public int setAudioSendMode(RangeAudioMode mode);

    /**
     * 设置音频发送模式，选择是否为范围语音
     */
    public int setAudioSendMode(Activity activity, RangeAudioMode mode);

    /**
     * 设置音频接收模式
     *
     */
    public int setAudioReceiveMode(RangeAudioMode mode);

    /**
     * 设置音频接收范围
     *
     */
    public int updateAudioReceiveRange(int width, int length);

    /**
     * 设置自身位置
     *
     */
    public int updateSelfPosition(int x, int length, int height);

    /**
     * 设置音频性能模式
     */
    public void setAudioPerfProfile(AudioPerfProfile profile);
}
