/*
 * Sends one form POST with the post id, user id and security token to the post-report endpoint as
 * a background job on the birbit job queue. The constructor keeps the three values until the queue
 * calls onRun. The reply is never read, only closed, so success and failure look the same to the
 * caller.
 */
package com.zenlevia.cnj.jobs;

import com.birbit.android.jobqueue.Job;

import java.io.IOException;

import com.zenlevia.cnj.app.ApiUrls;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PostAltActionJob extends Job {

    public static final int jobType = JobPriority.LOW;
    private String postId, userId, secToken;

    public PostAltActionJob(String postId, String userId, String secToken) {
        // Waits for network and is persisted, so a report queued offline is still sent later.
        super(new com.birbit.android.jobqueue.Params(jobType)
                .requireNetwork()
                .persist());
        this.postId = postId;
        this.userId = userId;
        this.secToken = secToken;
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Failures are retried, each time after a delay that grows exponentially with runCount
        // from 1000 ms.
        return com.birbit.android.jobqueue.RetryConstraint.createExponentialBackoff(runCount, 1000);
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {
        //Nothing
    }

    @Override
    public void onAdded() {
        //nothing
    }

    @Override
    public void onRun() throws IOException {

        FormBody.Builder fb = new FormBody.Builder();

        fb.add("post_id", postId);
        fb.add("user_id", userId);
        fb.add("sec_token", secToken);

        RequestBody formBody = fb.build();

        Request request = new Request.Builder()
                .url(ApiUrls.postReportUrl)
                .post(formBody)
                .build();

        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(request).execute();
        response.body().close();
    }
}
