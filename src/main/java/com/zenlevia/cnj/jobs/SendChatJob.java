/*
 * Delivers a chat message through a persisted, HIGH-priority job that form-posts the message text,
 * the recipient id, the user id and the token to sendChatMsgUrl, then closes the reply without
 * reading it.
 */
package com.zenlevia.cnj.jobs;

import static com.zenlevia.cnj.app.ApiUrls.sendChatMsgUrl;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SendChatJob extends Job {

    public static final int priority = JobPriority.HIGH;

    private String newMessage;
    private String recipientUserId;
    private String userId;
    private String secToken;

    public SendChatJob(String newMessage, String recipientUserId, String userId, String secToken) {
        // groupBy("send_chat") runs these jobs one at a time instead of side by side.
        super(new Params(priority).requireNetwork()
                .groupBy("send_chat")
                .persist()
        );
        this.newMessage = newMessage;
        this.recipientUserId = recipientUserId;
        this.userId = userId;
        this.secToken = secToken;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // A failed send is retried after 1 s, then 2 s, 4 s and so on, and the same message text
        // is sent each time.
        return RetryConstraint.createExponentialBackoff(runCount, 1000L);
    }

    @Override
    protected void onCancel(int runCount, Throwable throwable) {
    }

    @Override
    public void onRun() throws IOException {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("new_message", newMessage);
        builder.add("r_user_id", recipientUserId);
        builder.add("user_id", userId);
        builder.add("sec_token", secToken);

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(sendChatMsgUrl)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(request).execute();

        // The reply is not checked, so a rejection from the server still ends the job as done.
        response.body().close();
    }
}
