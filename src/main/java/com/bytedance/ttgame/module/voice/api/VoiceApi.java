/*
 * HTTP endpoints for voice messages: get upload parameters, stream-download a voice file, post
 * voice info, and look up a voice URL by id.
 */
package com.bytedance.ttgame.module.voice.api;

import android.arch.lifecycle.LiveData;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.http.FieldMap;
import com.bytedance.retrofit2.http.FormUrlEncoded;
import com.bytedance.retrofit2.http.GET;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.Query;
import com.bytedance.retrofit2.http.Streaming;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.ttgame.framework.module.network.ApiResponse;

import sdk.main.DownloadBody;
import sdk.optional.voice.VoiceUrlResponse;
import sdk.optional.voice.VoiceUploadParamsResponse;
import sdk.optional.voice.VoiceUploadInfoResponse;

import java.util.Map;

public interface VoiceApi {
    @GET("/gsdk/media/voice_msg_token")
    Call<VoiceUploadParamsResponse> fetchVoiceUploadParams();

    @GET
    @Streaming
    Call<DownloadBody> downloadVoice(@Url String url);

    @FormUrlEncoded
    @POST("/gsdk/media/voice_msg_info")
    Call<VoiceUploadInfoResponse> uploadVoiceInfo(@FieldMap Map<String, String> queryParams);

    /**
     * Returns LiveData instead of a Call, so callers observe the result rather than enqueue it.
     */
    @GET("gsdk/media/voice_msg_url")
    LiveData<ApiResponse<VoiceUrlResponse>> fetchVoiceUrl(@Query("voice_id") String voiceId);
}
