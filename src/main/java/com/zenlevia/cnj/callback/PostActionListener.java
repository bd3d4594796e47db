package com.zenlevia.cnj.callback;

import com.zenlevia.cnj.model.Venue;

/**
 * callback to get venue actions
 */
public interface PostActionListener {

    /**
     * Callback for post actions; position refers to the item the action came
     * from.
     */
    void onAction(int position, int likeCount);

    void onPictureSelected(Venue post, int position, String commentsText, String viewsText, String imageQuality);

    void onPostSelected(Venue post, int position);

    void onCommentsSelected(Venue post);
}
