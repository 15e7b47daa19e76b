/*
 * Stand-in for the network library's per-request context: the timeouts, in milliseconds, of the
 * request that it is passed with (0 keeps the default).
 */
package com.bytedance.ttnet.http;

public class RequestContext {
    public long timeout_connect;
    public long timeout_read;
    public long timeout_write;
}
