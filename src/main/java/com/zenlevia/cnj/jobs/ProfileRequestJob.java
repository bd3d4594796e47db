package com.zenlevia.cnj.jobs;

import com.c.a.a.i_2;
import com.c.a.a.o;
import com.c.a.a.q;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a profile id to a URL the caller supplies, unlike the AppConfig URLs used elsewhere.
 */
public class ProfileRequestJob extends i_2 {

    public static final int priority = JobPriority.LOW;

    private String profileId;
    private String url;
    private String userId;
    private String secToken;

    /**
     * url comes before profileId in the parameter list, so check the argument order at call sites.
     */
    public ProfileRequestJob(String url, String profileId, String userId, String secToken) {
        super(new o(priority).a()
                .b()
        );
        this.profileId = profileId;
        this.url = url;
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
        builder.add("profile_id", profileId);
        builder.add("user_id", userId);
        builder.add("sec_token", secToken);

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(request).execute();

        // The body is closed unread, and the server's reply is ignored.
        response.body().close();

    }


}
