/*
 * Callback for an asynchronous HTTP call's SimpleHttpResponse, which setContext can also give the
 * request URL, headers, body and a standard-response flag.
 */
package com.af.v4.system.common.plugins.http.core.response;

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.core5.concurrent.FutureCallback;

public interface AsyncResponse extends FutureCallback<SimpleHttpResponse> {

    void setContext(String url,String headers,String body,Boolean isStandardResponse);

}
