package com.zenlevia.cnj.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.zenlevia.cnj.R;

/**
 * Opens a share dialog when the device supports this content type, then finishes at once either
 * way.
 */
public class XInviteFBActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values come from string resources. The one named as the description is passed to
        // the builder as the preview image argument.
        String appLinkUrl = getResources().getString(R.string.invite_fb_frnds_title);
        String previewImageUrl = getResources().getString(R.string.invite_fb_frnds_desc);

        ShareDialog shareDialog = new ShareDialog(this);
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle(appLinkUrl)
                    .setImageUrl(Uri.parse("http://share.example/api/v2/banner_fb.png"))
                    .setContentDescription(previewImageUrl)
                    .setContentUrl(Uri.parse("http://share.example/api/v2/doPlayRedirect.html"))
                    .build();
            shareDialog.show(content);
        }
        finish();
    }
}
