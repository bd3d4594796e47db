package com.zenlevia.cnj.events;

import com.zenlevia.cnj.model.Badge;

import java.util.List;

/**
 * Immutable search result; the request id is kept so a receiver can match it to the search that
 * produced it.
 */
public class SearchResultEvent {

    private final boolean restart;
    private final String requestId;
    private final List<Badge> badges;

    public SearchResultEvent(boolean restart, String requestId, List<Badge> badges) {
        this.restart = restart;
        this.requestId = requestId;
        this.badges = badges;
    }

    public boolean isRestart() {
        return restart;
    }

    public String getRequestId() {
        return requestId;
    }

    public List<Badge> getBadges() {
        return badges;
    }

}
