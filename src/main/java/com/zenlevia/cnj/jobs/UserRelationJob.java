/*
 * A persisted, network-gated job that form-posts a recipient id, the user id and the token to
 * readChatUrl, then closes the reply without reading it.
 */
package com.zenlevia.cnj.jobs;

import static com.zenlevia.cnj.app.ApiUrls.readChatUrl;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UserRelationJob extends Job {

    /**
     * MEDIUM priority, so it is taken after waiting HIGH jobs such as chat sends and before LOW
     * ones.
     */
    public static final int priority = JobPriority.MEDIUM;

    private String recipientUserId;
    private String userId;
    private String secToken;

    public UserRelationJob(String recipientUserId, String userId, String secToken) {
        super(new Params(priority).requireNetwork()
                .persist()
        );
        this.recipientUserId = recipientUserId;
        this.userId = userId;
        this.secToken = secToken;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // A failed run waits 1000 ms, doubled for each run, before the next try.
        return RetryConstraint.createExponentialBackoff(runCount, 1000L);
    }

    @Override
    protected void onCancel(int runCount, Throwable throwable) {
    }

    @Override
    public void onRun() throws IOException {

        FormBody.Builder builder = new FormBody.Builder();
        // Sent as r_user_id, the same field name SendChatJob uses for its recipient.
        builder.add("r_user_id", recipientUserId);
        builder.add("user_id", userId);
        builder.add("sec_token", secToken);

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(readChatUrl)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(request).execute();

        // Only exceptions from execute() cause a retry. The status code is never looked at.
        response.body().close();

    }


}
