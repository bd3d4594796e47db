/*
 * Builds the full-size view from the caller's extras and keeps a local like count that the like
 * button raises. The button state and the count text are set only through showLiked, which
 * onCreate and the click handler both call, so the two always change together. The like itself
 * goes to a background PostActionJob, and the activity result tells the caller about it.
 */
package com.zenlevia.cnj.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.jobs.PostActionJob;

/**
 * Shows a post's picture full size with its like, comment and view counts, and lets the user like
 * the post. A like returns RESULT_OK with "is_user_liked_post" true, so the caller counts it.
 */
public class PostPicFullViewActivity extends AppCompatActivity {

    private TextView likeButton;
    private TextView likesView;
    /**
     * Starts at the "post_like_count" extra, or 0 if absent, and only ever rises by one per like.
     * The caller gets back the liked flag, not this number.
     */
    private int likeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_pic_full_view);
        final Intent intent = getIntent();
        likeCount = intent.getIntExtra("post_like_count", 0);

        NetworkImageView picView = (NetworkImageView) findViewById(R.id.niv_post_pic_full);
        picView.setDefaultImageResId(R.drawable.views_placeholder);
        picView.setErrorImageResId(R.drawable.views_placeholder);
        // The URL template takes the picture id and then the quality string, in that order, both
        // as the caller sent them.
        picView.setImageUrl(String.format(ApiUrls.postPicUrl, intent.getStringExtra("post_pic_id"), intent.getStringExtra("image_qlty")),
                AppController.getInstance().getImageLoader());
        ((TextView) findViewById(R.id.tv_post_pic_comments)).setText(intent.getStringExtra("post_cmnt_txt"));
        ((TextView) findViewById(R.id.tv_post_pic_views)).setText(intent.getStringExtra("post_view_txt"));
        likesView = (TextView) findViewById(R.id.tv_post_pic_likes);
        likeButton = (TextView) findViewById(R.id.tv_post_pic_like);
        // Must run after both text views are found, since showLiked writes to each.
        showLiked(intent.getBooleanExtra("is_post_liked", false));

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = AppController.getDefaultPreferences(PostPicFullViewActivity.this);
                // The job gets the post id, the creator's profile id and the saved user id and
                // token; a missing preference is sent as an empty string.
                AppController.getInstance().getJobManager().addJobInBackground(new PostActionJob(intent.getStringExtra("post_id"),
                        intent.getStringExtra("post_creator_pf_id"), prefs.getString("logged_in_user_id", ""),
                        prefs.getString("logged_in_user_sec_token", "")));
                // Raised before showLiked so the count text shows the new value; for example, 7
                // becomes 8.
                likeCount++;
                showLiked(true);
                // Without a click the result stays at its default, so the caller sees no like.
                setResult(RESULT_OK, new Intent().putExtra("is_user_liked_post", true));
            }
        });
    }

    private void showLiked(boolean liked) {
        // A like can't be taken back: the button is off once the post is liked.
        likeButton.setEnabled(!liked);
        likeButton.setText(liked ? R.string.views_liked : R.string.views_like);
        likesView.setText(getString(R.string.views_post_likes, likeCount));
    }
}
