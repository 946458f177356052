/*
 * Pairs an asynchronous Apache HttpClient with its pooling connection manager, so both are kept
 * together as one unchangeable value.
 */
package com.af.v4.system.common.plugins.http.core;

import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;

public class HttpAsyncClientHolder {
    final CloseableHttpAsyncClient client;
    final PoolingAsyncClientConnectionManager manager;

    /**
     * Package-private, so only code in this package can create holders.
     */
    HttpAsyncClientHolder(final CloseableHttpAsyncClient client, final PoolingAsyncClientConnectionManager manager) {
        this.client = client;
        this.manager = manager;
    }

}
