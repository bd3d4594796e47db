// Stand-in for the Facebook SDK's FacebookActivity, the host of its dialogs: shows what a share or
// invite dialog carries and answers RESULT_OK when confirmed, RESULT_CANCELED otherwise.
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    public static final String EXTRA_TITLE = "com.facebook.stand_in.TITLE";
    public static final String EXTRA_TEXT = "com.facebook.stand_in.TEXT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, getIntent());
        // Unlike the SDK's activity, which shows its own log-in and share screens, this one only
        // shows the title and text extras in an alert. Either answer sends back the request's own
        // intent.
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra(EXTRA_TITLE))
                .setMessage(getIntent().getStringExtra(EXTRA_TEXT))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK, getIntent());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
