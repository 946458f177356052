/*
 * Pairs a classic blocking Apache HttpClient with its pooling connection manager, so both stay
 * reachable as one unchangeable value.
 */
package com.af.v4.system.common.plugins.http.core;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;

public class HttpClientHolder {
    final CloseableHttpClient client;
    final PoolingHttpClientConnectionManager manager;

    /**
     * Package-private, so holders are created only within this package.
     */
    HttpClientHolder(final CloseableHttpClient client, final PoolingHttpClientConnectionManager manager) {
        this.client = client;
        this.manager = manager;
    }

}
