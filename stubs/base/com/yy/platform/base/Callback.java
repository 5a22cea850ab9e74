package com.yy.platform.base;

import com.yy.platform.base.error.HttpError;

import java.util.List;

/**
 * Stand-in for the base package com.yy.platform.base that the HTTP channel plugs into (not part of this project).
 * A send's result, called on the main thread.
 */
public interface Callback {
    void onSuccess(Response response, List<YYLoginStatus> statuses);

    void onFail(ChannelType channel, Object extra, HttpError error, List<YYLoginStatus> statuses);
}
