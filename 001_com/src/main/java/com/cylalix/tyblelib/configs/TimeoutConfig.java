/*
 * Holds process-wide settings as public static fields with plain getters and setters, so a change
 * made either way is seen by every later reader in the process. Nothing here checks the values.
 * The defaults are 12000 for connecting and 5000 for waiting on a reply.
 */
package com.cylalix.tyblelib.configs;

public class TimeoutConfig {

    /**
     * 连接超时时间
     */
    public static long connectTimeout = 12000;
    /**
     * 发送数据之后等待设备返回数据的超时时间
     */
    public static long readTimeout = 5000;

    /**
     * 连接的时候是否自动查找服务
     */
    public static boolean autoDiscover = true;

    public static long getReadTimeout() {
        return readTimeout;
    }

    public static void setReadTimeout(long readTimeout) {
        TimeoutConfig.readTimeout = readTimeout;
    }

    public static boolean isAutoDiscover() {
        return autoDiscover;
    }

    public static void setAutoDiscover(boolean autoDiscover) {
        TimeoutConfig.autoDiscover = autoDiscover;
    }

    public static long getConnectTimeout() {
        return connectTimeout;
    }

    public static void setConnectTimeout(long connectTimeout) {
        TimeoutConfig.connectTimeout = connectTimeout;
    }
}
