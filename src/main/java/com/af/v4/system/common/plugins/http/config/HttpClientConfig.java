/*
 * Holds connect and read timeouts that cannot change after construction, plus static pool limits
 * that do not depend on any instance. The only way to get a config is Builder.build(), which
 * copies the builder's values at that moment.
 */
package com.af.v4.system.common.plugins.http.config;

/**
 * HTTP客户端配置
 */
public class HttpClientConfig {

    /**
     * 连接池最大连接数
     */
    public static final int HTTP_MAX_POOL_SIZE = 500;

    /**
     * 每个路由的最大连接数
     */
    public static final int HTTP_MAX_ROUTE_SIZE = 100;

    /**
     * 空闲连接回收时间（毫秒）
     */
    public static final int HTTP_IDEL_TIME_OUT = 60000;

    private final int connectTimeout;

    private final int socketTimeout;

    /**
     * Copying at build time means later changes to the builder do not affect configs already
     * built.
     */
    private HttpClientConfig(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.socketTimeout = builder.socketTimeout;
    }

    /**
     * @return 连接超时时间（毫秒）
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * @return 读取超时时间（毫秒）
     */
    public int getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * HTTP客户端配置构建器，未设置的超时取默认值
     */
    public static class Builder {

        /**
         * A timeout that is never set keeps its default: 10 s to connect, 60 s to read. Values are
         * not checked, so zero or negative numbers pass through unchanged.
         */
        private int connectTimeout = 10000;

        private int socketTimeout = 60000;

        /**
         * @param connectTimeout 连接超时时间（毫秒）
         * @return 构建器
         */
        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * @param socketTimeout 读取超时时间（毫秒）
         * @return 构建器
         */
        public Builder socketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public HttpClientConfig build() {
            return new HttpClientConfig(this);
        }
    }
}
