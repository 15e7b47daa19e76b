/*
 * Stand-in for the host SDK framework's network service: makes a Retrofit for a base URL.
 */
package com.bytedance.ttgame.framework.module.network;

import com.bytedance.retrofit2.Retrofit;
import com.bytedance.ttgame.framework.module.spi.IService;

public interface IRetrofitService extends IService {
    Retrofit createNewRetrofit(String baseUrl);
}
