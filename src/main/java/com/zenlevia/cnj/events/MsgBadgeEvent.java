/*
 * Immutable carrier of one count, set in the constructor and read back unchanged.
 */
package com.zenlevia.cnj.events;

public class MsgBadgeEvent {

    private final int count;

    public MsgBadgeEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
