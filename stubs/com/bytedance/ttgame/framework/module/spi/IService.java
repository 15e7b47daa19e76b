/*
 * Stand-in for the host SDK framework's service marker: every service that ServiceManager hands
 * out is one.
 */
package com.bytedance.ttgame.framework.module.spi;

public interface IService {
}
