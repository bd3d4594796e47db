/*
 * Runs a user-name search as a high-priority network job and reports the outcome on the default
 * EventBus as a SearchResultEvent. onRun posts the query fields as a form, parses
 * user_feeds.user_feeds into Badge objects, and posts them with the restart flag and the reply's
 * req_no. Any throwable that escapes onRun cancels the job, and onCancel then posts an empty list
 * under the request's own reqNo, so a failed run still produces an event.
 */
package com.zenlevia.cnj.jobs;

import com.birbit.android.jobqueue.Job;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.model.Badge;
import com.zenlevia.cnj.events.SearchResultEvent;
import com.zenlevia.cnj.util.AppUtils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserJob extends Job {

    public static final int priority = JobPriority.HIGH;
    private boolean restart;
    private String reqNo, typedName, page, userId, secToken;

    public SearchUserJob(boolean restart, String typedName, String page, String reqNo, String userId, String secToken){
        // Not persisted; groupBy makes search_user jobs run one at a time, and singleInstanceBy
        // gives them a shared single-instance id.
        super(new com.birbit.android.jobqueue.Params(priority)
                .requireNetwork()
                .groupBy("search_user")
                .singleInstanceBy("search_user_ins"));
        this.restart = restart;
        this.typedName = typedName;
        this.page = page;
        this.reqNo = reqNo;
        this.userId = userId;
        this.secToken = secToken;
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // No retry: any network or JSON failure goes straight to onCancel.
        return com.birbit.android.jobqueue.RetryConstraint.CANCEL;
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {
        // report an empty result for this request
        List<Badge> l = new ArrayList<>();
        // Uses the constructor's reqNo, since no reply was parsed.
        EventBus.getDefault().post(new SearchResultEvent(restart, reqNo, l));
    }

    @Override
    public void onAdded() {
        //nothing
    }

    @Override
    public void onRun() throws IOException, JSONException {

        FormBody.Builder fb = new FormBody.Builder();

        fb.add("typed_name", typedName);
        fb.add("page", page);
        fb.add("req_no", reqNo);
        fb.add("user_id", userId);
        fb.add("sec_token", secToken);

        RequestBody formBody = fb.build();

        Request r = new Request.Builder()
                .url(ApiUrls.userSearchListUrl)
                .post(formBody)
                .build();

        // Ten-second connect, write and read timeouts with connection retries off, so a slow or
        // failed call throws soon and cancels the job.
        OkHttpClient c = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        Response resp = c.newCall(r).execute();
        String rs = resp.body().string();
        // A non-JSON body or a missing req_no throws JSONException here, before the try below, and
        // cancels the job.
        org.json.JSONObject respObj = new org.json.JSONObject(rs);
        // The event carries this req_no from the reply, not the reqNo field that was sent.
        String rNo = respObj.getString("req_no");
        List<Badge> l = new ArrayList<>();
        // Parse errors in the feed list are caught, so badges built before the failing entry are
        // still posted; a missing user_feeds object yields an empty list.
        try {
            JSONArray jarr = respObj.getJSONObject("user_feeds").getJSONArray("user_feeds");
            if (jarr.length() > 0) {
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject feed = (JSONObject) jarr.get(i);
                    Badge b = new Badge();
                    b.setUserId(feed.getInt("user_id"));
                    // The display name is passed through AppUtils.decodeHtml, while
                    // followers_count stays a string.
                    b.setName(AppUtils.decodeHtml(feed.getString("fullname")));
                    b.setProfileImageId(feed.getInt("profile_image_id"));
                    b.setFollowersCount(feed.getString("followers_count"));
                    l.add(b);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        resp.body().close();
        EventBus.getDefault().post(new SearchResultEvent(restart, rNo, l));
    }
}
