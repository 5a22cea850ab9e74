package com.yy.platform.base;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the base package com.yy.platform.base that the HTTP channel plugs into (not part of this project).
 * Holds one channel of each type.
 */
public class YYLoginLiteManager {
    private static final Map<ChannelType, IYYLoginLiteChannel> channels =
            new EnumMap<ChannelType, IYYLoginLiteChannel>(ChannelType.class);

    public static synchronized void addChannel(IYYLoginLiteChannel channel) {
        channels.put(channel.getChannelType(), channel);
    }

    public static synchronized IYYLoginLiteChannel getChannel(ChannelType type) {
        return channels.get(type);
    }
}
