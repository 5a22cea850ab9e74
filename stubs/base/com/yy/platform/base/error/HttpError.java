package com.yy.platform.base.error;

/**
 * Stand-in for the base package com.yy.platform.base that the HTTP channel plugs into (not part of this project).
 */
public class HttpError {
    public int requestId;
    public String traceId;
    public int mErrCode;
    public String mErrDesc;
}
