package com.yy.platform.base;

import android.util.Log;

/**
 * Stand-in for the base package com.yy.platform.base that the HTTP channel plugs into (not part of this project).
 * Forwards to the app's log, or to android.util.Log when there is none.
 */
public class LogProxy {
    private IBaseLog log;

    public LogProxy(IBaseLog log) {
        this.log = log;
    }

    public void i(String tag, String msg) {
        if (log != null) {
            log.i(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public void e(String tag, String msg) {
        if (log != null) {
            log.e(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }
}
