package com.yy.platform.base;

/**
 * Stand-in for the base package com.yy.platform.base that the HTTP channel plugs into (not part of this project).
 */
public enum ChannelType {
    HTTP
}
