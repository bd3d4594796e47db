package com.zenlevia.cnj.callback;

import com.zenlevia.cnj.model.Venue;

/**
 * callback to get venue actions
 */
public interface PostActionListener {

    /**
     * Callback for post actions and venue changes; position refers to the item the action came
     * from.
     */
    void onAction(int position, int postAction);

    void onVenueUpdated(Venue venue, int position, String lat, String lng, String label);

    void onVenueSelected(Venue venue, int position);

    void onVenueSelected(Venue venue);
}
