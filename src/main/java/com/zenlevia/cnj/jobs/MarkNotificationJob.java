/*
 * Queued with persist() and requireNetwork(), so a change made offline is sent later, even after a
 * restart. The form carries notification_id, is_checked, user_id and sec_token.
 */
package com.zenlevia.cnj.jobs;

import static com.zenlevia.cnj.app.ApiUrls.readNotificationUrl;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a notification's checked state to readNotificationUrl. The reply is ignored.
 */
public class MarkNotificationJob extends Job {

    public static final int priority = JobPriority.LOW;

    private String notificationId;
    /**
     * Kept as a String and sent unchanged as is_checked. The job never interprets it.
     */
    private String isChecked;
    private String userId;
    private String secToken;

    public MarkNotificationJob(String notificationId, String isChecked, String userId, String secToken) {
        super(new Params(priority).requireNetwork()
                .persist()
        );
        this.notificationId = notificationId;
        this.isChecked = isChecked;
        this.userId = userId;
        this.secToken = secToken;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // The backoff starts at 1000 ms and doubles with each failed run: 1 s, 2 s, 4 s and so on.
        return RetryConstraint.createExponentialBackoff(runCount, 1000L);
    }

    @Override
    protected void onCancel(int runCount, Throwable throwable) {
    }

    @Override
    public void onRun() throws IOException {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("notification_id", notificationId);
        // Every value here must be non-null: FormBody.Builder.add throws on null, and that failure
        // would recur on each retry.
        builder.add("is_checked", isChecked);
        builder.add("user_id", userId);
        builder.add("sec_token", secToken);

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(readNotificationUrl)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();
        // Only exceptions reach the retry path. A reply with an error status still finishes the
        // job.
        Response response = client.newCall(request).execute();

        response.body().close();

    }


}
