/*
 * Translates an uploaded voice clip by id into text in the SDK's current language. Each call
 * builds a new Retrofit client for the GSDK server, sends the id and language with 60-second
 * timeouts, and enqueues the request. The answer comes back asynchronously to the listener:
 * onSuccess with the text, or onFail with a code and reason.
 */
package com.bytedance.ttgame.module.vtranslate;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.Retrofit;
import com.bytedance.ttgame.core.ISdkEngineService;
import com.bytedance.ttgame.framework.module.network.IRetrofitService;
import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.vtranslate.api.IVoiceTranslateListener;
import com.bytedance.ttgame.module.vtranslate.api.IVoiceTranslateService;
import com.bytedance.ttgame.module.vtranslate.api.VTranslateResponseCode;
import com.bytedance.ttgame.module.vtranslate.api.VoiceTranslateApi;
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants;
import com.bytedance.ttnet.http.RequestContext;

import sdk.main.ApiCallback;
import sdk.main.RetrofitResponse;
import sdk.optional.voice.VoiceTranslateResponse;

public class VoiceTranslateService implements IVoiceTranslateService {

    @Override
    public void translate(String voiceId, final IVoiceTranslateListener listener) {
        // Every outcome is reported only through the listener, so without one the call does
        // nothing and sends no request.
        if (listener == null) return;
        // A new Retrofit instance is made on each call rather than kept in a field.
        Retrofit retrofit = ServiceManager
                .get().getService(IRetrofitService.class)
                .createNewRetrofit(ChannelConstants.GSDK_SERVER_URL);
        VoiceTranslateApi api = retrofit.create(VoiceTranslateApi.class);
        String lang = ServiceManager.get()
                .getService(ISdkEngineService.class).getLanguage();

        // Connect, read and write timeouts are each 60000 ms, that is 60 seconds.
        RequestContext requestContext = new RequestContext();
        requestContext.timeout_connect = 60000;
        requestContext.timeout_read = 60000;
        requestContext.timeout_write = 60000;

        api.translate(voiceId, lang, requestContext)
                .enqueue(new ApiCallback<VoiceTranslateResponse>() {
                    @Override
                    public void onResponse(Call<VoiceTranslateResponse> call,
                                           RetrofitResponse<VoiceTranslateResponse> response) {
                        // When response is null, neither onSuccess nor onFail is called.
                        if (response != null) {
                            VoiceTranslateResponse vTranslateInfo =
                                    response.body();
                            // An empty body is reported as REASON_ERROR with the reason "no
                            // value".
                            if (vTranslateInfo == null) {
                                listener.onFail(VTranslateResponseCode.REASON_ERROR,
                                        "no value");
                                return;
                            }
                            // Success needs both code 0 and the message exactly "success"; for
                            // example code 0 with message "ok" goes to onFail with getErrorCode().
                            if (vTranslateInfo.code == 0 && "success".equals(vTranslateInfo.message)) {
                                listener.onSuccess(vTranslateInfo.result);
                            } else {
                                listener.onFail(vTranslateInfo.getErrorCode(), vTranslateInfo.message);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<VoiceTranslateResponse> call, Throwable t) {
                        // A transport failure also uses REASON_ERROR; only the reason text tells
                        // it apart from an empty body.
                        listener.onFail(VTranslateResponseCode.REASON_ERROR, "network error");
                    }
                });
    }
}
