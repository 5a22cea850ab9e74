package com.yy.platform.base;

/**
 * Stand-in for the base package com.yy.platform.base that the HTTP channel plugs into (not part of this project).
 * The status of one attempt.
 */
public class YYLoginStatus {
    public ChannelType channel;
    public boolean isSuccess;
    public String message;
    public int code;
    public long startTime;
    public long endTime;

    public static YYLoginStatus success(ChannelType channel, long startTime, long endTime) {
        YYLoginStatus status = new YYLoginStatus();
        status.channel = channel;
        status.isSuccess = true;
        status.startTime = startTime;
        status.endTime = endTime;
        return status;
    }
}
