/*
 * Stand-in for the host SDK framework's service registry. The framework's own services (network
 * and engine) are there from the start; modules register theirs through their installers.
 */
package com.bytedance.ttgame.framework.module.spi;

import com.bytedance.retrofit2.Retrofit;
import com.bytedance.ttgame.core.ISdkEngineService;
import com.bytedance.ttgame.core.SdkEngine;
import com.bytedance.ttgame.framework.module.network.IRetrofitService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private ServiceManager() {
        registerService(IRetrofitService.class, Retrofit::new);
        registerService(ISdkEngineService.class, SdkEngine.getInstance().getComponent(ISdkEngineService.class));
    }

    public static ServiceManager get() {
        return INSTANCE;
    }

    public <T> void registerService(Class<T> type, T service) {
        services.put(type, service);
    }

    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
