/*
 * Blocking counterpart of the async pool: one classic Apache HttpClient per key is built lazily
 * and cached in a static map. The request overloads send an HttpUriRequestBase through it and
 * return the result as a string. Each request applies the per-call response timeout, JSON headers
 * and body through the base helpers and runs the call inside a StopWatch. It converts the response
 * with getResponseData, or an IOException with buildErrorResult, and logs the exchange in a
 * finally block. The form overloads set a URL-encoded entity first, so the later setBody step is
 * skipped.
 */
package com.af.v4.system.common.plugins.http.core;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.HostnameVerificationPolicy;
import org.apache.hc.client5.http.ssl.HttpsSupport;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.HeaderElement;
import org.apache.hc.core5.http.message.BasicHeaderElementIterator;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class HttpConnectionPoolUtil extends BaseHttpPoolUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpConnectionPoolUtil.class);
    private static final String HTTP_CLIENT_KEY = "http";
    /**
     * Keyed by TLS name or "http"; each entry holds a client and its connection manager together
     * and stays for the life of the class.
     */
    private static final Map<String, HttpClientHolder> CLIENT_MAP = new ConcurrentHashMap<>(3);

    private static CloseableHttpClient createHttpClient(String clientKey, TlsSocketStrategy strategy) {
        // computeIfAbsent creates each keyed client once, even under concurrent first calls; later
        // calls with the same key ignore their strategy argument.
        HttpClientHolder holder = CLIENT_MAP.computeIfAbsent(clientKey, (key) -> {
            HttpClientConfig config = new HttpClientConfig.Builder().build();
            TlsSocketStrategy sslStrategy;
            if (strategy == null) {
                try {
                    // Default TLS uses the default SSL context with standard hostname
                    // verification; its checked setup exceptions are rethrown unchecked.
                    sslStrategy = new DefaultClientTlsStrategy(SSLContexts.custom().build(), HostnameVerificationPolicy.CLIENT, HttpsSupport.getDefaultHostnameVerifier());
                } catch (NoSuchAlgorithmException | KeyManagementException e) {
                    throw new RuntimeException(e);
                }
            } else {
                sslStrategy = strategy;
            }

            // Connect timeout and pool limits are fixed per client here; per-request config can
            // only change the response timeout.
            PoolingHttpClientConnectionManager manager = PoolingHttpClientConnectionManagerBuilder.create().setTlsSocketStrategy(sslStrategy).setMaxConnTotal(HttpClientConfig.HTTP_MAX_POOL_SIZE).setMaxConnPerRoute(HttpClientConfig.HTTP_MAX_ROUTE_SIZE).setDefaultConnectionConfig(ConnectionConfig.custom().setConnectTimeout(Timeout.ofMilliseconds(config.getConnectTimeout())).build()).build();
            // keep-alive follows the server's "Keep-Alive: timeout=N" header, otherwise 5 seconds
            CloseableHttpClient client = HttpClients.custom().setKeepAliveStrategy((response, context) -> {
                BasicHeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator("Keep-Alive"));

                while(it.hasNext()) {
                    HeaderElement he = it.next();
                    String param = he.getName();
                    String value = he.getValue();
                    // Keep-Alive: timeout=10 keeps a pooled connection for 10 seconds; a missing
                    // or unparsable value falls back to 5 seconds.
                    if (value != null && "timeout".equalsIgnoreCase(param)) {
                        try {
                            return TimeValue.ofSeconds(Long.parseLong(value));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

                return TimeValue.ofSeconds(5L);
            }).setConnectionManager(manager).setRetryStrategy(new DefaultHttpRequestRetryStrategy(0, TimeValue.ZERO_MILLISECONDS)).evictExpiredConnections().evictIdleConnections(TimeValue.ofMilliseconds(HttpClientConfig.HTTP_IDEL_TIME_OUT)).setDefaultRequestConfig(RequestConfig.custom().setResponseTimeout(Timeout.ofMilliseconds(config.getSocketTimeout())).build()).build();
            // Retries are off with a zero count, and the pool evicts expired and long-idle
            // connections in the background.
            return new HttpClientHolder(client, manager);
        });
        // Unlike the async client, no start call is needed before use.
        return holder.client;
    }

    public static CloseableHttpClient getHttpClient(String tlsName, TlsSocketStrategy strategy) {
        // A null strategy always selects the shared "http" client, while a custom one is cached
        // under tlsName.
        return createHttpClient(strategy == null ? HTTP_CLIENT_KEY : tlsName, strategy);
    }

    public static CloseableHttpClient getHttpClient() {
        return getHttpClient(null, null);
    }

    /**
     * These overloads pass a null client, so the shared default is used; the shorter forms set
     * isStandardResponse to false, which returns just the body.
     */
    public static String request(String value, String headersStr, HttpClientConfig config, Boolean isStandardResponse, HttpUriRequestBase base) {
        return request(value, headersStr, config, base, isStandardResponse, null);
    }

    public static String request(String value, String headersStr, HttpClientConfig config, HttpUriRequestBase base) {
        return request(value, headersStr, config, false, base);
    }

    public static String requestFormUrlEncoded(String value, String headersStr, HttpClientConfig config, Boolean isStandardResponse, HttpUriRequestBase base) {
        // The form entity is set before request runs, so request sees a non-null entity and does
        // not overwrite it with the raw JSON text; value is still logged as the body.
        setUrlEncodedBody(base, value);
        return request(value, headersStr, config, base, isStandardResponse, null);
    }

    public static String requestFormUrlEncoded(String value, String headersStr, HttpClientConfig config, HttpUriRequestBase base) {
        return requestFormUrlEncoded(value, headersStr, config, false, base);
    }

    public static String request(String value, String headersStr, HttpClientConfig config, HttpUriRequestBase base, Boolean isStandardResponse, CloseableHttpClient httpClient) {
        // Computed before sending so the log shows scheme, host and path without the query.
        String url = base.getScheme() + "://" + base.getAuthority() + base.getPath();
        if (httpClient == null) {
            httpClient = getHttpClient();
        }

        setRequestConfig(config, base);
        setHeaders(base, headersStr);
        if (base.getEntity() == null) {
            setBody(base, value);
        }

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // The response handler is a lambda run inside execute, so its string is passed out through
        // this holder.
        AtomicReference<String> result = new AtomicReference<>();

        try {
            // With a handler, execute reads the response inside the handler and then releases the
            // connection back to the pool; the returned response object is not used.
            httpClient.execute(base, HttpClientContext.create(), (response) -> {
                String responseContext = getResponseData(response, isStandardResponse);
                result.set(responseContext);
                return response;
            });
        } catch (IOException e) {
            // Connection and I/O failures become a 503 or 504 JSON string rather than an
            // exception.
            result.set(BaseHttpPoolUtil.buildErrorResult(e));
        } finally {
            // Runs on success and failure alike; printLog stops the watch so costTime covers the
            // whole call.
            BaseHttpPoolUtil.printLog(LOGGER, "sync", stopWatch, url, headersStr, value, result.get());
        }

        // Null when a 2xx response without an entity is read in non-standard mode.
        return result.get();
    }
}
