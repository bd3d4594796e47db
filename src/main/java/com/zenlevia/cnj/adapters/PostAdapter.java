/*
 * Binds each Venue to a recycled item_post row, resetting every text, picture and listener on each
 * call so nothing carries over from the row's previous post. Taps are only forwarded to the host,
 * except a like, which the adapter handles itself: it queues a PostActionJob, updates the Venue in
 * place, reports the new count through onAction and redraws. The list is held by reference, not
 * copied, so changes the host makes to it show after the next notify.
 */
package com.zenlevia.cnj.adapters;

import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cocosw.bottomsheet.BottomSheet;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.callback.PostActionListener;
import com.zenlevia.cnj.jobs.PostActionJob;
import com.zenlevia.cnj.model.Venue;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.volley.CircularNetworkImageView;

import java.util.ArrayList;

/**
 * Rows of posts (the home feed and a user's posts), each held in a Venue. Taps go to the host
 * through PostActionListener: onPostSelected(post, position) for the post,
 * onCommentsSelected(post) for its comments, onPictureSelected(...) for its picture and
 * onAction(position, likeCount) after a like.
 */
public class PostAdapter extends BaseAdapter {

    /**
     * Both fields hold the same host object; the constructor's generic bound requires an activity
     * that also implements PostActionListener.
     */
    private final AppCompatActivity activity;
    private final PostActionListener listener;
    private ArrayList<Venue> items;
    /**
     * Quality string put into the post picture URL and passed on when a picture is tapped. It is
     * "50" until setImageQuality changes it, and a change affects only rows bound afterwards.
     */
    private String imageQuality = "50";

    /**
     * @param bottomSheet the host's share sheet, still null when the hosts build the adapter; rows
     *                    don't use it
     */
    public <H extends AppCompatActivity & PostActionListener> PostAdapter(H host, ArrayList<Venue> items, BottomSheet bottomSheet) {
        this.activity = host;
        this.listener = host;
        this.items = items;
    }

    public void setImageQuality(String imageQuality) {
        this.imageQuality = imageQuality;
    }

    /**
     * Swaps in the new list and redraws all rows at once.
     */
    public void setItems(ArrayList<Venue> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Venue getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the post id, so they stay tied to the post rather than its position.
        return items.get(position).getPostId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when the list has none to recycle; otherwise the old row's views
        // are reused and overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_post, parent, false);
        }
        final Venue post = items.get(position);
        ImageLoader imageLoader = AppController.getInstance().getImageLoader();

        CircularNetworkImageView creatorPic = (CircularNetworkImageView) convertView.findViewById(R.id.cniv_post_creator_pic);
        creatorPic.setDefaultImageResId(R.drawable.views_placeholder);
        creatorPic.setErrorImageResId(R.drawable.views_placeholder);
        // The profile picture URL asks for a 40 dp square, converted to pixels for this screen.
        creatorPic.setImageUrl(String.format(ApiUrls.profPicUrl, post.getCreatorPicId(), AppUtils.dpToPx(40), AppUtils.dpToPx(40)), imageLoader);
        ((TextView) convertView.findViewById(R.id.tv_post_creator_name)).setText(post.getCreatorName());
        ((TextView) convertView.findViewById(R.id.tv_post_time)).setText(post.getTime());
        ((TextView) convertView.findViewById(R.id.tv_post_title)).setText(post.getTitle());

        final TextView commentsView = (TextView) convertView.findViewById(R.id.tv_post_comments);
        final TextView viewsView = (TextView) convertView.findViewById(R.id.tv_post_views);
        commentsView.setText(activity.getString(R.string.views_post_comments, post.getCommentCount()));
        viewsView.setText(activity.getString(R.string.views_post_views, post.getViewCount()));
        ((TextView) convertView.findViewById(R.id.tv_post_likes)).setText(activity.getString(R.string.views_post_likes, post.getLikeCount()));

        NetworkImageView picView = (NetworkImageView) convertView.findViewById(R.id.niv_post_pic);
        if (post.getPicId() == 0) {
            // Picture id 0: the post has no picture.
            picView.setVisibility(View.GONE);
            // Clearing the URL drops any picture a recycled row still shows from its earlier post.
            picView.setImageUrl(null, imageLoader);
        } else {
            picView.setVisibility(View.VISIBLE);
            // The picture is as wide as the screen and keeps the post's aspect ratio.
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            // Any fraction is rounded up; for example, a 1080-pixel-wide screen and a ratio of 2
            // give a height of 540.
            picView.getLayoutParams().height = (int) Math.ceil(width / post.getPicAspectRatio());
            picView.setImageUrl(String.format(ApiUrls.postPicUrl, post.getPicId() + "", imageQuality), imageLoader);
        }
        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the formatted comment and view texts as shown in this row, not the raw
                // counts.
                listener.onPictureSelected(post, position, commentsView.getText() + "", viewsView.getText() + "", imageQuality);
            }
        });

        TextView likeButton = (TextView) convertView.findViewById(R.id.tv_post_like);
        // A like can't be taken back: the button is off once the post is liked.
        likeButton.setEnabled(!post.isLiked());
        likeButton.setText(post.isLiked() ? R.string.views_liked : R.string.views_like);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = AppController.getDefaultPreferences(activity);
                // The job gets the post and creator ids as strings, plus the saved user id and
                // token, which are empty when not stored.
                AppController.getInstance().getJobManager().addJobInBackground(new PostActionJob(post.getPostId() + "", post.getCreatorId() + "",
                        prefs.getString("logged_in_user_id", ""), prefs.getString("logged_in_user_sec_token", "")));
                // The Venue is changed in place, so the liked state survives rebinding and
                // scrolling.
                post.setLiked(true);
                post.setLikeCount(post.getLikeCount() + 1);
                // The host receives the row's position and the raised count; for example, 4
                // becomes 5.
                listener.onAction(position, post.getLikeCount());
                // Redraws the rows, which puts this button in its disabled, liked state.
                notifyDataSetChanged();
            }
        });

        commentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommentsSelected(post);
            }
        });
        // A tap on the row itself goes to onPostSelected; the picture, like and comment views have
        // their own listeners instead.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPostSelected(post, position);
            }
        });
        return convertView;
    }
}
