/*
 * Holds a post id, the user id and the token on disk until a network is available, then sends them
 * as post_id, user_id and sec_token to deletePostUrl.
 */
package com.zenlevia.cnj.jobs;

import static com.zenlevia.cnj.app.ApiUrls.deletePostUrl;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts the post id to deletePostUrl, and the reply is read but discarded. Despite its name, this
 * deletes the post; a view is counted by PostActionJob2.
 */
public class ViewPostJob extends Job {

    public static final int priority = JobPriority.LOW;

    private String postId;
    private String userId;
    private String secToken;

    public ViewPostJob(String postId, String userId, String secToken) {
        // Because of persist(), a request made offline is still sent after the app restarts.
        super(new Params(priority).requireNetwork()
                .persist()
        );
        this.postId = postId;
        this.userId = userId;
        this.secToken = secToken;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // An IOException from execute() is retried after 1 s, 2 s, 4 s and so on, one step per
        // run.
        return RetryConstraint.createExponentialBackoff(runCount, 1000L);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() throws IOException {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("post_id", postId);
        builder.add("user_id", userId);
        builder.add("sec_token", secToken);

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(deletePostUrl)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();
        // A new client is built for each run, with OkHttp's default timeouts.
        Response response = client.newCall(request).execute();

        // Reads the whole body but keeps nothing and checks no status, so any reply finishes the
        // job.
        response.body().string();
        response.body().close();

    }


}
