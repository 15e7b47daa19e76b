/*
 * Stand-in for the host SDK engine's service: the game's language.
 */
package com.bytedance.ttgame.core;

import com.bytedance.ttgame.framework.module.spi.IService;

public interface ISdkEngineService extends IService {
    String getLanguage();
}
