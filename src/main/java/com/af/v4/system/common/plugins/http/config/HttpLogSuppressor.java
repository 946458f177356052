/*
 * A process-wide on/off flag. The volatile field makes a value set on one thread visible to later
 * reads on other threads.
 */
package com.af.v4.system.common.plugins.http.config;

/**
 * HTTP请求日志开关：开启后不再打印请求日志
 */
public class HttpLogSuppressor {

    private static volatile boolean enabled = false;

    /**
     * @return 是否已关闭请求日志
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled true 关闭请求日志，false 恢复打印
     */
    public static void setEnabled(boolean enabled) {
        HttpLogSuppressor.enabled = enabled;
    }
}
