/*
 * Sends a like for a post as a persisted, network-gated job: onRun form-posts the post id, the
 * visitingPostUserId value, the current user id and the token to postLikeUrl, then closes the
 * reply without reading it.
 */
package com.zenlevia.cnj.jobs;

import static com.zenlevia.cnj.app.ApiUrls.postLikeUrl;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PostActionJob extends Job {

    public static final int priority = JobPriority.LOW;

    private String postId;
    private String visitingPostUserId;
    private String userId;
    private String secToken;

    public PostActionJob(String postId, String visitingPostUserId, String userId, String secToken) {
        // There is no groupBy, so two of these jobs queued for the same post are not forced to run
        // one after the other.
        super(new Params(priority).requireNetwork()
                .persist()
        );
        this.postId = postId;
        this.visitingPostUserId = visitingPostUserId;
        this.userId = userId;
        this.secToken = secToken;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // A connection failure in run 2 waits 1000 × 2 = 2000 ms before run 3 starts.
        return RetryConstraint.createExponentialBackoff(runCount, 1000L);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() throws IOException {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("post_id", postId);
        builder.add("visiting_post_user_id", visitingPostUserId);
        builder.add("user_id", userId);
        builder.add("sec_token", secToken);

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(postLikeUrl)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();
        // execute() blocks the job's worker thread. A timeout or lost connection throws
        // IOException, which comes back through shouldReRunOnThrowable.
        Response response = client.newCall(request).execute();

        response.body().close();

    }


}
