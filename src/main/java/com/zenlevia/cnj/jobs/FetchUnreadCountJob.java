/*
 * Fetches the unread notification count and broadcasts it: onRun posts the user id and the token
 * to unreadNotifiCountUrl, parses the reply as a JSON object and sends a NotifiBadgeEvent with its
 * count through the default EventBus.
 */
package com.zenlevia.cnj.jobs;

import static com.zenlevia.cnj.app.ApiUrls.unreadNotifiCountUrl;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.zenlevia.cnj.events.NotifiBadgeEvent;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchUnreadCountJob extends Job {

    /**
     * HIGH priority, so a badge refresh is taken before any waiting LOW and MEDIUM jobs.
     */
    public static final int priority = JobPriority.HIGH;

    private String userId;
    private String secToken;

    public FetchUnreadCountJob(String userId, String secToken) {
        // This has the same builder chain as FetchCountJob, without the trailing .persist() call.
        super(new Params(priority).requireNetwork());
        this.userId = userId;
        this.secToken = secToken;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // JSON errors and network errors both land here. The delay starts at 1000 ms and doubles
        // per run, so the wait after run 4 is 8 s.
        return RetryConstraint.createExponentialBackoff(runCount, 1000L);
    }

    @Override
    protected void onCancel(int runCount, Throwable throwable) {
    }

    @Override
    public void onRun() throws IOException, JSONException {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", userId);
        builder.add("sec_token", secToken);

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(unreadNotifiCountUrl)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(request).execute();
        // string() reads the whole body, so the close() after the event has nothing left to read.
        String resultStr = response.body().string();
        JSONObject jsonObject = new JSONObject(resultStr);

        // {"count":5} posts NotifiBadgeEvent(5). A missing or non-numeric count throws, and no
        // event is sent for that run.
        int count = jsonObject.getInt("count");
        EventBus.getDefault().post(new NotifiBadgeEvent(count));
        response.body().close();

    }


}
