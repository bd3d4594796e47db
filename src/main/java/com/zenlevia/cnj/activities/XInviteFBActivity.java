package com.zenlevia.cnj.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.f.b.d;
import com.facebook.f.c.b_2;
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

        b_2 shareDialog = new b_2(this);
        if (b_2.a(d.class)) {
            d content = new d.a_2()
                    .b(appLinkUrl)
                    .b(Uri.parse("http://share.example/api/v2/banner_fb.png"))
                    .a(previewImageUrl)
                    .a(Uri.parse("http://share.example/api/v2/doPlayRedirect.html"))
                    .a();
            shareDialog.a(content);
        }
        finish();
    }
}
