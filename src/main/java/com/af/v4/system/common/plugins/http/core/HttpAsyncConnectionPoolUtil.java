/*
 * Keeps one shared, started async Apache HttpClient per key in a static map and sends
 * SimpleHttpRequests through it. getHttpClient picks the key, and createHttpClient builds the
 * pool, TLS, keep-alive, eviction and timeout settings once for that key. request fills the
 * request using the base helpers, then hands it to execute with an AsyncResponse callback.
 * setContext gives that callback the URL, headers and body beforehand; request itself returns at
 * once, and the result arrives on the callback.
 */
package com.af.v4.system.common.plugins.http.core;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;
import com.af.v4.system.common.plugins.http.core.response.AsyncResponse;
import com.af.v4.system.common.plugins.http.core.response.DefaultAsyncResponse;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.HostnameVerificationPolicy;
import org.apache.hc.client5.http.ssl.HttpsSupport;
import org.apache.hc.core5.http.HeaderElement;
import org.apache.hc.core5.http.message.BasicHeaderElementIterator;
import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.reactor.IOReactorConfig;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpAsyncConnectionPoolUtil extends BaseHttpPoolUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpAsyncConnectionPoolUtil.class);
    private static final String HTTP_CLIENT_KEY = "http";
    /**
     * Keyed by TLS name, or "http" for the default TLS setup; entries are only added here, so each
     * client lives as long as the class.
     */
    private static final Map<String, HttpAsyncClientHolder> CLIENT_MAP = new ConcurrentHashMap<>(3);

    private static CloseableHttpAsyncClient createHttpClient(String clientKey, TlsStrategy strategy) {
        // computeIfAbsent builds at most one holder per key, even under concurrent calls. A
        // strategy passed with a key that already exists is ignored, and the earlier client is
        // returned.
        HttpAsyncClientHolder holder = CLIENT_MAP.computeIfAbsent(clientKey, (key) -> {
            // Pool-wide timeouts come from the builder defaults, not from any per-call config.
            HttpClientConfig config = new HttpClientConfig.Builder().build();
            TlsStrategy sslStrategy;
            if (strategy == null) {
                try {
                    // Without a caller strategy, the default SSL context is used with standard
                    // hostname checking; setup failures surface as unchecked exceptions from
                    // computeIfAbsent.
                    sslStrategy = new DefaultClientTlsStrategy(SSLContexts.custom().build(), HostnameVerificationPolicy.CLIENT, HttpsSupport.getDefaultHostnameVerifier());
                } catch (NoSuchAlgorithmException | KeyManagementException e) {
                    throw new RuntimeException(e);
                }
            } else {
                sslStrategy = strategy;
            }

            // Total and per-route connection limits come from HttpClientConfig constants. The
            // connect timeout is set here once, since setRequestConfig only changes the response
            // timeout.
            PoolingAsyncClientConnectionManager manager = PoolingAsyncClientConnectionManagerBuilder.create().setTlsStrategy(sslStrategy).setMaxConnTotal(HttpClientConfig.HTTP_MAX_POOL_SIZE).setMaxConnPerRoute(HttpClientConfig.HTTP_MAX_ROUTE_SIZE).setDefaultConnectionConfig(ConnectionConfig.custom().setConnectTimeout(Timeout.ofMilliseconds(config.getConnectTimeout())).build()).build();
            // keep-alive follows the server's "Keep-Alive: timeout=N" header, otherwise 5 seconds
            CloseableHttpAsyncClient client = HttpAsyncClients.custom().setKeepAliveStrategy((response, context) -> {
                BasicHeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator("Keep-Alive"));

                while(it.hasNext()) {
                    HeaderElement he = it.next();
                    String param = he.getName();
                    String value = he.getValue();
                    // For Keep-Alive: timeout=30, max=100 this returns 30 seconds; a non-numeric
                    // timeout is skipped and the loop moves on.
                    if (value != null && "timeout".equalsIgnoreCase(param)) {
                        try {
                            return TimeValue.ofSeconds(Long.parseLong(value));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

                return TimeValue.ofSeconds(5L);
            }).setConnectionManager(manager).setIOReactorConfig(IOReactorConfig.custom().setIoThreadCount(Math.max(2, Runtime.getRuntime().availableProcessors())).setSoKeepAlive(true).build()).setRetryStrategy(new DefaultHttpRequestRetryStrategy(0, TimeValue.ZERO_MILLISECONDS)).evictExpiredConnections().evictIdleConnections(TimeValue.ofMilliseconds(HttpClientConfig.HTTP_IDEL_TIME_OUT)).setDefaultRequestConfig(RequestConfig.custom().setResponseTimeout(Timeout.ofMilliseconds(config.getSocketTimeout())).build()).build();
            // The client built above uses at least two I/O threads and a zero retry count. It
            // evicts expired connections and those idle past the configured limit, and applies the
            // default response timeout unless a request sets its own.
            return new HttpAsyncClientHolder(client, manager);
        });
        // start is called on every lookup, not just on creation, so callers always receive a
        // running client.
        holder.client.start();
        return holder.client;
    }

    public static CloseableHttpAsyncClient getHttpClient(String tlsName, TlsStrategy strategy) {
        // A null strategy always maps to the shared "http" client, whatever tlsName says. A custom
        // strategy is cached under tlsName, so each distinct strategy needs its own name.
        return createHttpClient(strategy == null ? HTTP_CLIENT_KEY : tlsName, strategy);
    }

    public static CloseableHttpAsyncClient getHttpClient() {
        return getHttpClient(null, null);
    }

    /**
     * A null client falls back to the shared default client, and a null callback falls back to a
     * DefaultAsyncResponse.
     */
    public static void request(String value, String headersStr, HttpClientConfig config, SimpleHttpRequest base, Boolean isStandardResponse, CloseableHttpAsyncClient httpClient, AsyncResponse futureCallback) {
        if (httpClient == null) {
            httpClient = getHttpClient();
        }

        if (futureCallback == null) {
            futureCallback = new DefaultAsyncResponse();
        }

        setRequestConfig(config, base);
        setHeaders(base, headersStr);
        // A body already set on the request wins over value, which is then only passed to the
        // callback context.
        if (base.getBody() == null) {
            setBody(base, value);
        }

        String url = base.getScheme() + "://" + base.getAuthority() + base.getPath();
        futureCallback.setContext(url, headersStr, value, isStandardResponse);
        // Non-blocking: the response or failure is delivered to the callback, so config and
        // headers must be set before this point.
        httpClient.execute(base, futureCallback);
    }
}
