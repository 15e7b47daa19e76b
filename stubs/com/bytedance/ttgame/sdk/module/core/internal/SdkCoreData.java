/*
 * Stand-in for the host SDK's core data: the SDK configuration in force.
 */
package com.bytedance.ttgame.sdk.module.core.internal;

import com.bytedance.ttgame.core.SdkConfig;

public class SdkCoreData {
    private static final SdkCoreData INSTANCE = new SdkCoreData();

    private final SdkConfig config = new SdkConfig();

    public static SdkCoreData getInstance() {
        return INSTANCE;
    }

    public SdkConfig getConfig() {
        return config;
    }
}
