/*
 * Stand-in for the host SDK's channel constants. The server URL is a setting: the host points it
 * at its backend (the system property gsdk.server.url, or an assignment at start-up).
 */
package com.bytedance.ttgame.sdk.module.core.internal;

public class ChannelConstants {
    public static String GSDK_SERVER_URL = System.getProperty("gsdk.server.url");
}
