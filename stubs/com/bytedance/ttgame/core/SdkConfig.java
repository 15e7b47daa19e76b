/*
 * Stand-in for the host SDK's start-up configuration.
 */
package com.bytedance.ttgame.core;

public class SdkConfig {
    // true on the SDK's staging environment
    public boolean mIsBoe;
}
