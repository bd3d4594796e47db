/*
 * Sends a profile id, the user id and the token as a form POST to a URL the caller chooses, so one
 * job class serves whatever endpoint it is given. The reply is closed without being read.
 */
package com.zenlevia.cnj.jobs;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ProfileRequestJob extends Job {

    public static final int priority = JobPriority.LOW;

    private String profileId;
    /**
     * Stored with the job and passed to Request.Builder.url in onRun. A malformed URL throws there
     * on every run, not in the constructor.
     */
    private String url;
    private String userId;
    private String secToken;

    /**
     * The arguments take url first and then profileId, unlike the field order above.
     */
    public ProfileRequestJob(String url, String profileId, String userId, String secToken) {
        super(new Params(priority).requireNetwork()
                .persist()
        );
        this.profileId = profileId;
        this.url = url;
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
    protected void onCancel(int runCount, Throwable throwable) {
    }

    @Override
    public void onRun() throws IOException {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("profile_id", profileId);
        builder.add("user_id", userId);
        builder.add("sec_token", secToken);

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();
        // Failures from execute() are retried with a delay that starts at 1000 ms and doubles each
        // time.
        Response response = client.newCall(request).execute();

        response.body().close();

    }


}
