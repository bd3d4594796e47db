package com.zenlevia.cnj.jobs;

import static com.zenlevia.cnj.app.AppConfig.sendChatMsgUrl;

import com.c.a.a.i_2;
import com.c.a.a.o;
import com.c.a.a.q;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts one chat message to sendChatMsgUrl. The response body is closed unread, so the server's
 * reply and status code are ignored.
 */
public class SendChatJob extends i_2 {

    public static final int priority = JobPriority.HIGH;

    private String newMessage;
    private String recipientUserId;
    private String userId;
    private String secToken;

    public SendChatJob(String newMessage, String recipientUserId, String userId, String secToken) {
        // Among these jobs, only chat sends add the "send_chat" string to this builder chain.
        super(new o(priority).a()
                .a("send_chat")
                .b()
        );
        this.newMessage = newMessage;
        this.recipientUserId = recipientUserId;
        this.userId = userId;
        this.secToken = secToken;
    }

    @Override
    public void f() {
    }

    @Override
    protected q a(Throwable throwable, int runCount, int maxRunCount) {
        return q.a(runCount, 1000L);
    }

    @Override
    protected void a(int runCount, Throwable throwable) {
    }

    @Override
    public void g() throws IOException {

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

        // Closing the body releases the connection. Nothing is read from it.
        response.body().close();
    }
}
