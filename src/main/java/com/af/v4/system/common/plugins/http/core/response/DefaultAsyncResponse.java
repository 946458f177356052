/*
 * Callback for one asynchronous HTTP request that times it and logs its outcome through
 * BaseHttpPoolUtil. setContext must be called before the request runs: it stores the request
 * details and starts the stopwatch. completed, failed and cancelled each read that stopwatch.
 */
package com.af.v4.system.common.plugins.http.core.response;

import com.af.v4.system.common.plugins.http.core.BaseHttpPoolUtil;

import java.io.IOException;

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.core5.http.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

/**
 * 默认异步响应：只记录请求结果日志
 */
public class DefaultAsyncResponse implements AsyncResponse {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultAsyncResponse.class);

    private final StopWatch stopWatch = new StopWatch();
    private String url;
    private String headers;
    private String body;
    private Boolean isStandardResponse;

    @Override
    public void setContext(String url, String headers, String body, Boolean isStandardResponse) {
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.isStandardResponse = isStandardResponse;
        // StopWatch.start throws IllegalStateException if the watch is already running, so
        // setContext must not be called again before the watch has been stopped.
        stopWatch.start();
    }

    @Override
    public void completed(SimpleHttpResponse response) {
        try {
            String result = BaseHttpPoolUtil.getResponseData(response, isStandardResponse);
            BaseHttpPoolUtil.printLog(LOGGER, "async", stopWatch, url, headers, body, result);
        } catch (IOException | ParseException e) {
            // Errors while reading or parsing the body are treated like a failed request, so a
            // completed request still ends in a log entry.
            failed(e);
        }
    }

    @Override
    public void failed(Exception ex) {
        // An IOException is logged in the same format as a normal result, with buildErrorResult as
        // the body. Any other exception only stops the timer and logs an error with its stack
        // trace.
        if (ex instanceof IOException ioException) {
            BaseHttpPoolUtil.printLog(LOGGER, "async", stopWatch, url, headers, body, BaseHttpPoolUtil.buildErrorResult(ioException));
        } else {
            BaseHttpPoolUtil.stop(stopWatch);
            LOGGER.error("api: {}，异步请求失败", url, ex);
        }
    }

    @Override
    public void cancelled() {
        BaseHttpPoolUtil.stop(stopWatch);
        LOGGER.warn("api: {}，异步请求已取消", url);
    }
}
