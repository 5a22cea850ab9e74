package com.yy.platform.base.request;

import java.util.Map;

/**
 * Stand-in for the base package com.yy.platform.base that the HTTP channel plugs into (not part of this project).
 */
public class HttpRequest {
    public enum Method {
        GET, POST;

        public String getName() {
            return name();
        }
    }

    private String query;
    private Method method;
    private long timeout;
    private Map<String, String> headers;

    public HttpRequest(String query, Method method, long timeout, Map<String, String> headers) {
        this.query = query;
        this.method = method;
        this.timeout = timeout;
        this.headers = headers;
    }

    public String getQuery() {
        return query;
    }

    public Method getMethod() {
        return method;
    }

    public long getTimeout() {
        return timeout;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
