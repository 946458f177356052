/*
 * Shared helpers for the pooled HTTP clients. Subclasses build an Apache HttpClient 5 request,
 * then call setRequestConfig, setHeaders and either setBody or setUrlEncodedBody to fill it before
 * sending. Headers and form fields arrive as JSON object strings and become header calls or
 * name/value pairs. After the call, getResponseData turns the status, body and headers into one
 * JSON or plain string, and buildErrorResult handles transport exceptions. printLog stops the
 * caller's StopWatch and logs the exchange unless HttpLogSuppressor is enabled.
 */
package com.af.v4.system.common.plugins.http.core;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;
import com.af.v4.system.common.plugins.http.config.HttpLogSuppressor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.HttpHostConnectException;
import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public abstract class BaseHttpPoolUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseHttpPoolUtil.class);

    /**
     * Takes Object so one method serves both the classic HttpUriRequestBase and the async
     * SimpleHttpRequest; any other type gets no config. A null config falls back to the builder
     * defaults, and only the response timeout is set per request, while the connect timeout stays
     * with the pool.
     */
    protected static void setRequestConfig(HttpClientConfig config, Object httpRequestBase) {
        if (config == null) {
            config = new HttpClientConfig.Builder().build();
        }
        RequestConfig requestConfig = RequestConfig.custom().setResponseTimeout(Timeout.ofMilliseconds(config.getSocketTimeout())).build();
        if (httpRequestBase instanceof HttpUriRequestBase requestBase) {
            requestBase.setConfig(requestConfig);
        } else if (httpRequestBase instanceof SimpleHttpRequest request) {
            request.setConfig(requestConfig);
        }

    }

    /**
     * Each top-level key of the JSON string becomes one header, and setHeader replaces any header
     * of the same name. Non-string values go through String.valueOf, so {"X-Id":7} sends X-Id: 7.
     * A null or empty string adds nothing, and malformed JSON throws from the JSONObject
     * constructor.
     */
    protected static void setHeaders(HttpRequest base, String headersStr) {
        if (headersStr != null && !headersStr.isEmpty()) {
            JSONObject headers = new JSONObject(headersStr);
            Iterator<String> keys = headers.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                String val = String.valueOf(headers.get(key));
                base.setHeader(key, val);
            }

        }
    }

    /**
     * Flattens one JSON level into form pairs in keySet order; nested values become their JSON
     * text, so {"a":1,"b":[2]} gives a=1 and b=[2].
     */
    protected static List<NameValuePair> paramsConverter(JSONObject params) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        for (String key : params.keySet()) {
            nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
        }

        return nameValuePairs;
    }

    /**
     * Both request kinds send the text as UTF-8. Requests of other types, and null or empty
     * bodies, are left unchanged.
     */
    protected static void setBody(HttpRequest base, String body) {
        if (body != null && !body.isEmpty()) {
            if (base instanceof SimpleHttpRequest request) {
                request.setBody(body, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
            } else if (base instanceof BasicClassicHttpRequest request) {
                request.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
            }

        }
    }

    /**
     * The body must be a JSON object string; its pairs are form-encoded in UTF-8, so {"q":"a b"}
     * is sent as q=a+b.
     */
    protected static void setUrlEncodedBody(ClassicHttpRequest base, String body) {
        if (!body.isEmpty()) {
            base.setEntity(new UrlEncodedFormEntity(paramsConverter(new JSONObject(body)), StandardCharsets.UTF_8));
        }

    }

    /**
     * Reads the whole body as UTF-8, either from a classic entity or from async body bytes; a
     * missing body stays null.
     */
    public static String getResponseData(HttpResponse response, boolean isStandardResponse) throws IOException, ParseException {
        String body = null;
        // The status is kept as text so the 2xx test below is a prefix check.
        String code = String.valueOf(response.getCode());
        if (response instanceof ClassicHttpResponse classicHttpResponse) {
            HttpEntity entity = classicHttpResponse.getEntity();
            if (entity != null) {
                body = EntityUtils.toString(entity, StandardCharsets.UTF_8);
            }
        } else if (response instanceof SimpleHttpResponse simpleHttpResponse) {
            byte[] bodyBytes = simpleHttpResponse.getBodyBytes();
            if (bodyBytes != null) {
                body = new String(bodyBytes, StandardCharsets.UTF_8);
            }
        }

        // anything outside the 2xx range is wrapped into an error object
        if (!code.startsWith("2")) {
            // A 404 with body "missing" and reason phrase Not Found becomes
            // {"code":"404","data":"missing","msg":"Not Found"}. Here the code is a string, unlike
            // in buildErrorResult, and a null body leaves out the data key.
            String reasonPhrase = response.getReasonPhrase();
            JSONObject errorResult = new JSONObject();
            errorResult.put("code", code).put("data", body).put("msg", reasonPhrase);
            body = errorResult.toString();
        }

        String result;
        // The standard form wraps the body, already wrapped if it was an error, with the response
        // headers as {"body":...,"header":{...}}. A repeated header name keeps only its last value
        // because put overwrites.
        if (isStandardResponse) {
            JSONObject headerObject = new JSONObject();
            Header[] headerArray = response.getHeaders();

            for (Header header : headerArray) {
                headerObject.put(header.getName(), header.getValue());
            }

            result = new JSONObject().put("body", body).put("header", headerObject).toString();
        } else {
            result = body;
        }

        return result;
    }

    /**
     * Used when no HTTP response arrived. Connection refusal and connect timeouts map to 504, and
     * every other IOException maps to 503. The hasError flag sets this apart from the non-2xx
     * wrapper in getResponseData.
     */
    public static String buildErrorResult(IOException ex) {
        int code;
        if (ex instanceof HttpHostConnectException || ex instanceof ConnectTimeoutException) {
            code = 504;
        } else {
            code = 503;
        }

        JSONObject errorResult = new JSONObject();
        errorResult.put("hasError", true);
        errorResult.put("code", code);
        errorResult.put("msg", ex.getMessage());
        return errorResult.toString();
    }

    /**
     * Stopping the watch first makes getTotalTimeMillis cover the request; the time is measured
     * even when logging is suppressed.
     */
    public static void printLog(Logger logger, String type, StopWatch stopWatch, String url, String headers, String body, String responseData) {
        if (stopWatch.isRunning()) {
            stopWatch.stop();
        }

        long costTime = stopWatch.getTotalTimeMillis();
        if (!HttpLogSuppressor.isEnabled()) {
            logger.info("api: {}，header: {}，body: {}，response: {}，costTime: {}ms，type: {}", url, headers, body, responseData, costTime, type);
        }

    }

    /**
     * StopWatch.stop throws IllegalStateException when the watch is not running, hence the check.
     */
    public static void stop(StopWatch stopWatch) {
        if (stopWatch.isRunning()) {
            stopWatch.stop();
        }

    }

    /**
     * Parses the caller's headers or starts empty, then defaults Content-Type to application/json.
     * The has check is case-sensitive, so only the exact key Content-Type stops the default.
     */
    public static JSONObject buildHeader(String headers) {
        JSONObject headerJson;
        if (headers != null && !headers.isEmpty()) {
            headerJson = new JSONObject(headers);
        } else {
            headerJson = new JSONObject();
        }

        if (!headerJson.has("Content-Type")) {
            headerJson.put("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
        }

        return headerJson;
    }

}
