package com.yy.platform.base;

/**
 * Stand-in for the base package com.yy.platform.base that the HTTP channel plugs into (not part of this project).
 * The app's log, handed in to InitHttp.init.
 */
public interface IBaseLog {
    void i(String tag, String msg);

    void e(String tag, String msg);
}
