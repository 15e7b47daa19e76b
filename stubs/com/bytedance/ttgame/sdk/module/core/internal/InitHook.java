/*
 * Stand-in for the host SDK's start-up hook: the SDK calls onInit of each module at start-up.
 */
package com.bytedance.ttgame.sdk.module.core.internal;

import android.content.Context;
import android.support.annotation.Nullable;

import com.bytedance.ttgame.core.SdkConfig;

public interface InitHook {
    void onInit(Context context, @Nullable SdkConfig sdkConfig);
}
