package com.zenlevia.cnj.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.toolbox.NetworkImageView;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.AppController;

/**
 * Shows a profile picture full screen: extra "image_url" is the picture, "play_exit_anim" says the
 * caller opened it with the "prof_image_shared" shared element, which then plays back on close.
 */
public class ProfilePicActivity extends AppCompatActivity {

    private boolean playExitAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_pic);
        playExitAnim = getIntent().getBooleanExtra("play_exit_anim", false);
        NetworkImageView picView = (NetworkImageView) findViewById(R.id.niv_prof_pic);
        picView.setDefaultImageResId(R.drawable.views_placeholder);
        picView.setErrorImageResId(R.drawable.views_placeholder);
        picView.setImageUrl(getIntent().getStringExtra("image_url"), AppController.getInstance().getImageLoader());
    }

    @Override
    public void onBackPressed() {
        if (playExitAnim) {
            supportFinishAfterTransition();
        } else {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
