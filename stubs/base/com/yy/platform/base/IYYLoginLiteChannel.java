package com.yy.platform.base;

import com.yy.platform.base.request.Request;

/**
 * Stand-in for the base package com.yy.platform.base that the HTTP channel plugs into (not part of this project).
 * A channel that the login manager holds and sends through.
 */
public interface IYYLoginLiteChannel {
    void init();

    int send(Request request, Callback callback);

    void destroy();

    ChannelType getChannelType();

    long getServerTimeStampDiff();

    int getNetOptimizeSwitch();

    boolean isChangeChannel(int code);
}
