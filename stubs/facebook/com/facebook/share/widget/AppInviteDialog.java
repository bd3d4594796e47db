// Stand-in for the Facebook SDK's AppInviteDialog: opens the SDK's host activity (the FacebookActivity
// stand-in) with the invite; its answer comes back through the callback registered on the CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    static final int REQUEST_CODE = 0xface + 7;

    private final Activity activity;

    public AppInviteDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Always true in this stub; the SDK checks whether the dialog can be shown.
     */
    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_TITLE, content.getApplinkUrl());
        intent.putExtra(FacebookActivity.EXTRA_TEXT, content.getPreviewImageUrl());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                // Every result but RESULT_OK counts as a cancel here, and onError is never called.
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Result(data == null ? new Bundle() : data.getExtras()));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public static final class Result {
        private final Bundle data;

        public Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }
}
