package com.zenlevia.cnj.jobs;

import static com.zenlevia.cnj.app.AppConfig.unreadMsgCountUrl;

import com.c.a.a.i_2;
import com.c.a.a.o;
import com.c.a.a.q;
import com.zenlevia.cnj.events.MsgBadgeEvent;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.c_2;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the unread message count and posts it as MsgBadgeEvent.
 */
public class FetchCountJob extends i_2 {

    public static final int priority = JobPriority.HIGH;

    private String userId;
    private String secToken;

    public FetchCountJob(String userId, String secToken) {
        // Unlike most jobs here, the builder has no trailing .b() call.
        super(new o(priority).a());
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
    public void g() throws IOException, JSONException {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", userId);
        builder.add("sec_token", secToken);

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(unreadMsgCountUrl)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(request).execute();
        String resultStr = response.body().string();
        JSONObject jsonObject = new JSONObject(resultStr);

        int count = jsonObject.getInt("count");
        // The event is posted before the body is closed. An exception above leaves the body
        // unclosed.
        c_2.a().c(new MsgBadgeEvent((count)));
        response.body().close();

    }
}
