/*
 * Stand-in for the host SDK engine. Its one component, ISdkEngineService, gives the device's
 * language as the game's language.
 */
package com.bytedance.ttgame.core;

import java.util.Locale;

public class SdkEngine {
    private static final SdkEngine INSTANCE = new SdkEngine();

    private final ISdkEngineService engineService = () -> Locale.getDefault().getLanguage();

    public static SdkEngine getInstance() {
        return INSTANCE;
    }

    public <T> T getComponent(Class<T> type) {
        return type.isInstance(engineService) ? type.cast(engineService) : null;
    }
}
