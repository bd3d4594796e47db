/*
 * Has no layout of its own. onCreate rebuilds an UploadPostJob from nine intent extras, hands it
 * to the shared job manager and finishes in the same call, so no screen is shown.
 */
package com.zenlevia.cnj.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.jobs.UploadPostJob;

import java.io.File;

/**
 * Opened from UploadPostJob's failure notification: queues the same upload again with the extras
 * the notification carries, then closes.
 */
public class RetryPostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Extras missing from the intent reach the job as null; the file comes back through
        // getSerializableExtra and is cast to File.
        AppController.getInstance().getJobManager().addJobInBackground(new UploadPostJob(
                (File) intent.getSerializableExtra("mUploadFile"), intent.getStringExtra("mUploadFileName"),
                intent.getStringExtra("isImageUploaded"), intent.getStringExtra("postCat"),
                intent.getStringExtra("postTitle"), intent.getStringExtra("postDesc"),
                intent.getStringExtra("mPostUuid"), intent.getStringExtra("userId"),
                intent.getStringExtra("secToken")));
        finish();
    }
}
