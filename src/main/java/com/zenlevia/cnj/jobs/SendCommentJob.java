/*
 * Posts a new comment and reports the outcome on the default EventBus. onRun form-posts the
 * comment, its ids and the token to postCommentUrl, then parses the JSON reply. It posts a
 * CommentResultEvent carrying true, the server's cmnt_id and position on success, or false, "-1"
 * and -1 otherwise. onCancel posts the same failure event, so a subscriber also hears about a job
 * the queue dropped.
 */
package com.zenlevia.cnj.jobs;

import static com.zenlevia.cnj.app.ApiUrls.postCommentUrl;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.zenlevia.cnj.events.CommentResultEvent;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SendCommentJob extends Job {

    public static final int priority = JobPriority.LOW;

    /**
     * Never sent to the server; it is only echoed back in the success event, and the failure
     * events use -1 instead.
     */
    private int position;
    private String postId;
    private String visitingPostUserId;
    private String commentUuid;
    private String newComment;
    private String userId;
    private String secToken;

    public SendCommentJob(int position, String postId, String visitingPostUserId, String commentUuid, String newComment, String userId, String secToken) {
        // groupBy("send_cmnt") keeps these jobs from running side by side, and persist() stores
        // every field, including position.
        super(new Params(priority).requireNetwork()
                .groupBy("send_cmnt")
                .persist()
        );
        this.position = position;
        this.postId = postId;
        this.visitingPostUserId = visitingPostUserId;
        this.commentUuid = commentUuid;
        this.newComment = newComment;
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
        EventBus.getDefault().post(new CommentResultEvent((false), "-1", -1));
    }

    @Override
    public void onRun() throws IOException, JSONException {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("post_id", postId);
        builder.add("visiting_post_user_id", visitingPostUserId);
        // Fixed at construction, so every retry of this job sends the same cmnt_uuid value.
        builder.add("cmnt_uuid", commentUuid);
        builder.add("new_comment", newComment);
        builder.add("user_id", userId);
        builder.add("sec_token", secToken);

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(postCommentUrl)
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(request).execute();

        String resultStr = response.body().string();
        JSONObject jsonObject = new JSONObject(resultStr);

        // {"status":"success","cmnt_id":"42"} gives CommentResultEvent(true, "42", position), and
        // any other status, such as "error", gives the -1 failure event. A missing key throws
        // JSONException and the run is retried.
        if (jsonObject.getString("status").equals("success")) {
            String commentId = jsonObject.getString("cmnt_id");
            EventBus.getDefault().post(new CommentResultEvent((true), commentId, position));
        } else {
            EventBus.getDefault().post(new CommentResultEvent((false), "-1", -1));
        }
        response.body().close();
    }
}
