// Stand-in for the Facebook SDK's ShareDialog: opens the SDK's host activity (the FacebookActivity stand-in)
// with the link to share.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    static final int REQUEST_CODE = 0xface + 1;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_TITLE, content.getContentTitle());
        intent.putExtra(FacebookActivity.EXTRA_TEXT, content.getContentDescription() + "\n" + content.getContentUrl());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
