package com.yy.platform.base.request;

/**
 * Stand-in for the base package com.yy.platform.base that the HTTP channel plugs into (not part of this project).
 */
public class Request {
    private byte[] data;
    private HttpRequest httpRequest;
    private Retry retry;

    public Request(byte[] data, HttpRequest httpRequest, Retry retry) {
        this.data = data;
        this.httpRequest = httpRequest;
        this.retry = retry;
    }

    public byte[] getData() {
        return data;
    }

    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    public Retry getRetry() {
        return retry;
    }
}
