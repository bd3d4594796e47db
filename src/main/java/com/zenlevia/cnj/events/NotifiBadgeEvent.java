/*
 * Immutable carrier of one count, set in the constructor and read back unchanged.
 */
package com.zenlevia.cnj.events;

public class NotifiBadgeEvent {
    private final int count;

    public NotifiBadgeEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
