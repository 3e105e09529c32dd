package com.loopj.android.http;

import android.content.Context;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 *  Client that runs every request synchronously on the calling thread.
 */

public class SyncHttpClient extends AsyncHttpClient {

    /**
     * Creates a new SyncHttpClient.
     */
    public SyncHttpClient() {
        // Uses the plain HTTP and HTTPS ports, 80 and 443, and leaves the NoHttpResponseException
        // workaround off.
        super(false, 80, 443);
    }

    /**
     * Creates a new SyncHttpClient with given params, scheme and port.
     *
     * @param httpPort            non-standard http-port
     * @param fixNoHttpResponseException
     *                            It's a work around for NoHttpResponseException which fails randomly and more often when posting data
     * @param httpsPort           non-standard https-port
     */

    public SyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        super(fixNoHttpResponseException, httpPort, httpsPort);
    }

    /**
     * This method creates net request and forces that to run synchronously. This is called in the underlying code.
     * @param client client
     * @param httpContext http context
     * @param  uriRequest request
     * @param contentType contentType
     * @param responseHandler handler - it has to be synchronized
     * @param context context
     * @return a RequestHandle without an underlying request
     */
    @Override
    public RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
        // Post, Put or Patch method must define content-type
        if (contentType != null) {
            uriRequest.addHeader("Content-Type", contentType);
        }

        // The handler is switched to synchronous mode before run(), so its callbacks fire on this
        // thread during run() and not later.
        responseHandler.setUseSynchronousMode(true);

        // Return synchronously created AsyncHttpRequest run method
        newAsyncHttpRequest(client, httpContext, uriRequest, contentType, responseHandler, context).run();

        // The request has already completed, so the handle wraps null and there is nothing to
        // cancel.
        return new RequestHandle(null);
    }
}
