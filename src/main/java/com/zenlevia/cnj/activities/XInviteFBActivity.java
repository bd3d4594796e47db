/*
 * Opens the platform's link share dialog with a title and description taken from string resources
 * and fixed image and target links, then finishes at once, so the activity shows nothing of its
 * own.
 */
package com.zenlevia.cnj.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.zenlevia.cnj.R;

public class XInviteFBActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The share's title and description come from string resources.
        String title = getResources().getString(R.string.invite_fb_frnds_title);
        String description = getResources().getString(R.string.invite_fb_frnds_desc);

        ShareDialog shareDialog = new ShareDialog(this);
        // When the share dialog cannot show link content, nothing is shown and the activity simply
        // finishes.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setImageUrl(Uri.parse("http://share.example/api/v2/banner_fb.png"))
                    .setContentDescription(description)
                    .setContentUrl(Uri.parse("http://share.example/api/v2/doPlayRedirect.html"))
                    .build();
            shareDialog.show(content);
        }
        // Runs right after show whether or not a dialog opened.
        finish();
    }
}
