/*
 * Declares the translate request: a GET with the voice id and a language as query parameters,
 * whose body is parsed into a VoiceTranslateResponse.
 */
package com.bytedance.ttgame.module.vtranslate.api;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.http.GET;
import com.bytedance.retrofit2.http.Query;
import com.bytedance.ttnet.http.RequestContext;

import sdk.optional.voice.VoiceTranslateResponse;

/**
 * Retrofit interface of the translate endpoint; the RequestContext sets the request's timeouts.
 */
public interface VoiceTranslateApi {
    /**
     * Both values go into the URL query; the RequestContext is not part of the URL.
     */
    @GET("/gsdk/media/voice_translate")
    Call<VoiceTranslateResponse> translate(@Query("voice_id") String voiceId,
                                           @Query("language") String language,
                                           RequestContext requestContext);
}
