/*
 * Holds one queued, disk-persisted form POST of the post id, the comment id, the user id and the
 * token to postCommentDeleteUrl, and runs it only when a network is available. The URL, not the
 * class name, decides which server action runs.
 */
package com.zenlevia.cnj.jobs;

import static com.zenlevia.cnj.app.ApiUrls.postCommentDeleteUrl;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends post and comment ids to postCommentDeleteUrl. The reply is ignored. Despite its name,
 * this is the delete that CommentAdapter queues once the user confirms; likes go through
 * CommentActionJob.
 */
public class CommentLikeJob extends Job {

    /**
     * LOW priority, so when several jobs are waiting this one is picked after the MEDIUM and HIGH
     * ones.
     */
    public static final int priority = JobPriority.LOW;

    private String postId;
    private String commentId;
    private String userId;
    private String secToken;

    public CommentLikeJob(String postId, String commentId, String userId, String secToken) {
        // There is no groupBy, so several of these jobs may run side by side.
        super(new Params(priority).requireNetwork()
                .persist()
        );
        this.postId = postId;
        this.commentId = commentId;
        this.userId = userId;
        this.secToken = secToken;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.createExponentialBackoff(runCount, 1000L);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    public void onRun() throws IOException {

        FormBody.Builder builder = new FormBody.Builder();
        // Each value must be non-null, because FormBody.Builder.add throws on null and the same
        // failure would repeat on every retry.
        builder.add("post_id", postId);
        builder.add("comment_id", commentId);
        builder.add("user_id", userId);
        builder.add("sec_token", secToken);

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(postCommentDeleteUrl)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();
        // A fresh OkHttpClient is built for each run. The reply is closed without being read, so a
        // server error status still counts as done.
        Response response = client.newCall(request).execute();

        response.body().close();

    }


}
