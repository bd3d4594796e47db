package com.zenlevia.cnj.events;

import com.zenlevia.cnj.model.Badge;

import java.util.List;

/**
 * Immutable search result; the query is kept so a receiver can match the result to the search that
 * produced it.
 */
public class SearchResultEvent {

    private final boolean success;
    private final String query;
    private final List<Badge> badges;

    public SearchResultEvent(boolean success, String query, List<Badge> badges) {
        this.success = success;
        this.query = query;
        this.badges = badges;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getQuery() {
        return query;
    }

    public List<Badge> getBadges() {
        return badges;
    }

}
