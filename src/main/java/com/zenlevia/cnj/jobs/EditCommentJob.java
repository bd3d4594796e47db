/*
 * Persists a comment's new text and sends it later: onRun form-posts the comment id, the new
 * description, the user id and the token to editCommentUrl, then drops the reply.
 */
package com.zenlevia.cnj.jobs;

import static com.zenlevia.cnj.app.ApiUrls.editCommentUrl;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class EditCommentJob extends Job {

    public static final int priority = JobPriority.LOW;

    private String commentId;
    /**
     * Sent as comment_desc exactly as given. The job does no trimming and no length check.
     */
    private String commentDesc;
    private String userId;
    private String secToken;

    public EditCommentJob(String commentId, String commentDesc, String userId, String secToken) {
        // persist() stores the text with the job, so an edit made offline is sent once a network
        // is back, even after a restart.
        super(new Params(priority).requireNetwork()
                .persist()
        );
        this.commentId = commentId;
        this.commentDesc = commentDesc;
        this.userId = userId;
        this.secToken = secToken;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // If run 1 fails, the next try waits 1000 ms. After run 2 it waits 2000 ms, and after run
        // 3 it waits 4000 ms.
        return RetryConstraint.createExponentialBackoff(runCount, 1000L);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() throws IOException {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("comment_id", commentId);
        builder.add("comment_desc", commentDesc);
        builder.add("user_id", userId);
        builder.add("sec_token", secToken);

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(editCommentUrl)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();
        // Blocks the job thread until the reply arrives. Connection errors throw and are retried,
        // but error statuses are not.
        Response response = client.newCall(request).execute();

        response.body().close();

    }


}
