package com.yy.platform.base.request;

/**
 * Stand-in for the base package com.yy.platform.base that the HTTP channel plugs into (not part of this project).
 */
public class Retry {
    private int count;

    public Retry(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
