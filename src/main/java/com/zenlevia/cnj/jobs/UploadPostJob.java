package com.zenlevia.cnj.jobs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.c.a.a.i_2;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.activities.RetryPostActivity;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.events.UploadPostEvent;
import com.zenlevia.cnj.gcm.PostNotifiRemoveReceiver;
import com.zenlevia.cnj.upload.BufferedSocketFactory;
import com.zenlevia.cnj.upload.ProgressRequestBody;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Uploads a new post, with an optional JPEG, while showing progress in notification 80001, then
 * registers the post for push and shortening.
 */
public class UploadPostJob extends i_2 {

    /**
     * These are transient because the queue may serialise the job; after a restore they are
     * rebuilt in g() or reacquired on use.
     */
    private transient NotificationManager notificationManager;
    private transient NotificationCompat.Builder notificationBuilder;
    private transient SharedPreferences.Editor prefsEditor;
    /**
     * The upload file belongs to this job; it is deleted after a successful post and otherwise
     * handed on to the retry and dismiss intents.
     */
    private File uploadFile = null;
    private String uploadFileName = "", isImageUploaded, postCat, postTitle, postDesc, postUuid, userId, secToken;

    private static final int jobType = JobPriority.HIGH;

    public UploadPostJob(File uploadFile, String uploadFileName, String isImageUploaded, String postCat, String postTitle, String postDesc, String postUuid, String userId, String secToken) {
        super(new com.c.a.a.o(jobType)
                .a()
                .a("upload_post")
                .b("upload_post_ins")
                .b());
        this.uploadFile = uploadFile;
        this.uploadFileName = uploadFileName;
        this.isImageUploaded = isImageUploaded;
        this.postCat = postCat;
        this.postTitle = postTitle;
        this.postDesc = postDesc;
        this.postUuid = postUuid;

        this.userId = userId;
        this.secToken = secToken;
        // Taken here for convenience; it is null after a restore, which is why g() checks for null
        // before use.
        this.prefsEditor = AppController.getPrefs(AppController.getAppContext()).edit();

    }

    private void deleteUploadFile() {
        try {
            if (null != uploadFile) {
                // The result of delete is ignored; a file that is left behind only wastes space.
                uploadFile.delete();
            }
        } catch (Exception e) {
            com.google.a.a.a.a.a.a_2.a(e);
        }
    }

    private void showUploadNotification() {
        notificationManager = (NotificationManager) AppController.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(AppController.getAppContext());
        notificationBuilder.a(R.drawable.ic_file_upload_white);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(AppController.getAppContext().getResources(), R.mipmap.ic_launcher));
        notificationBuilder.c(AppController.getAppContext().getResources().getColor(R.color.colorPrimary));

        notificationBuilder.a(AppController.getAppContext().getString(R.string.label_uploading_post)).b("");
        notificationBuilder.setProgress(0, 0, true);
        // One fixed id, 80001, is reused so progress, success and failure all replace the same
        // notification.
        notificationManager.notify(80001, notificationBuilder.a());
        // Cleared after the first notify so the later progress updates keep the notification in
        // place until it finishes.
        notificationBuilder.a(false);
    }

    @Override
    protected com.c.a.a.q a(Throwable throwable, int runCount, int maxRunCount) {
        // A failed upload is not retried automatically; the user can retry from the failure
        // notification.
        return com.c.a.a.q.b;
    }

    @Override
    protected void a(int reason, Throwable throwable) {
        // failure notification: tapping retries the post, dismissing removes the pending file
        notificationBuilder.a(AppController.getAppContext().getString(R.string.label_post_upload_failed));
        notificationBuilder.b(AppController.getAppContext().getString(R.string.label_post_upload_failed_retry)).setProgress(0, 0, false);

        notificationBuilder.a(true);

        Intent notificationIntent = new Intent(AppController.getAppContext(), RetryPostActivity.class);
        // A unique action keeps each failure intent distinct, so one job's extras do not overwrite
        // another's.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.putExtra("mUploadFile", uploadFile);
        notificationIntent.putExtra("mUploadFileName", uploadFileName);
        notificationIntent.putExtra("isImageUploaded", isImageUploaded);
        notificationIntent.putExtra("postCat", postCat);
        notificationIntent.putExtra("postTitle", postTitle);
        notificationIntent.putExtra("postDesc", postDesc);
        notificationIntent.putExtra("mPostUuid", postUuid);

        notificationIntent.putExtra("userId", userId);
        notificationIntent.putExtra("secToken", secToken);

        // The request code is the low 28 bits of the time, so it stays positive; requestCode + 1
        // is used for the dismiss intent.
        int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pI = PendingIntent.getActivity(AppController.getAppContext(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.a(pI);

        Intent notificationIntent3 = new Intent(AppController.getAppContext(), PostNotifiRemoveReceiver.class);
        // A different unique action from the retry intent, so the two PendingIntents never match
        // each other.
        notificationIntent3.setAction(Long.toString(System.currentTimeMillis() + 1) + "1");
        notificationIntent3.putExtra("mUploadFile", uploadFile);

        PendingIntent pI3 = PendingIntent.getBroadcast(AppController.getAppContext(), requestCode + 1, notificationIntent3, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.b(pI3);
        notificationBuilder.a(R.drawable.ic_action_remove_light);
        notificationManager.notify(80001, notificationBuilder.a());
    }

    @Override
    public void f() {
        //nothing
    }

    @Override
    public void g() throws IOException {
        showUploadNotification();

        RequestBody rb;
        MultipartBody.Builder mb;

        // The image part is sent only when the flag is exactly "Y"; any other value posts text
        // only.
        if ("Y".equals(isImageUploaded)) {
            mb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("post_cat", postCat)
                    .addFormDataPart("post_title", postTitle)
                    .addFormDataPart("post_desc", postDesc)
                    .addFormDataPart("is_image_uploaded", isImageUploaded)
                    .addFormDataPart("post_image_file", uploadFileName, new ProgressRequestBody(uploadFile, "image/jpeg", new ProgressRequestListener()))
                    .addFormDataPart("post_uuid", postUuid)
                    .addFormDataPart("user_id", userId)
                    .addFormDataPart("sec_token", secToken);
        } else {
            mb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("post_cat", postCat)
                    .addFormDataPart("post_title", postTitle)
                    .addFormDataPart("post_desc", postDesc)
                    .addFormDataPart("is_image_uploaded", isImageUploaded)
                    .addFormDataPart("post_uuid", postUuid)
                    .addFormDataPart("user_id", userId)
                    .addFormDataPart("sec_token", secToken);
        }
        rb = mb.build();
        Request request = new Request.Builder()
                .url(ApiUrls.createPostUrl)
                .post(rb)
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .socketFactory(new BufferedSocketFactory(16384))
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        Response resps = client.newCall(request).execute();
        String resposta = resps.body().string();
        // The body is read in full before closing, so the string stays usable afterwards.
        resps.body().close();

        if (resps.isSuccessful()) {
            // Only a substring check is made; the JSON is then parsed, and a missing post_id skips
            // both follow-up calls.
            if (resposta.contains("success")) {
                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    String postId = jsonObject.getString("post_id");

                    if (null == prefsEditor) {
                        prefsEditor = AppController.getPrefs(AppController.getAppContext()).edit();
                    }
                    // Saved before the follow-up calls so the new post id is kept even if those
                    // calls fail.
                    prefsEditor.putString("last_created_post_id", postId);
                    prefsEditor.apply();

                    FormBody.Builder fb = new FormBody.Builder();

                    fb.add("post_id", postId);
                    fb.add("user_id", userId);
                    fb.add("sec_token", secToken);

                    RequestBody formBody = fb.build();

                    Request request2 = new Request.Builder()
                            .url(ApiUrls.postGcmUrl)
                            .post(formBody)
                            .build();

                    OkHttpClient client2 = new OkHttpClient();
                    client2.newCall(request2).execute().body().close();

                    FormBody.Builder fb2 = new FormBody.Builder();

                    fb2.add("post_id", postId);
                    fb2.add("user_id", userId);
                    fb2.add("sec_token", secToken);

                    RequestBody formBody2 = fb2.build();

                    Request request3 = new Request.Builder()
                            .url(ApiUrls.postShortenUrl)
                            .post(formBody2)
                            .build();

                    OkHttpClient client3 = new OkHttpClient();
                    client3.newCall(request3).execute().body().close();

                } catch (Exception e) {
                    // Errors in the follow-up calls are only logged; the upload still counts as a
                    // success.
                    com.google.a.a.a.a.a.a_2.a(e);
                }

                deleteUploadFile();
                notificationBuilder.a(AppController.getAppContext().getString(R.string.label_post_upload_success));
                notificationBuilder.b(AppController.getAppContext().getString(R.string.label_upload_complete)).setProgress(0, 0, false);
                notificationBuilder.a(R.drawable.ic_msg_gcm_white);
                notificationBuilder.a(true);
                // An empty intent means that tapping the success notification opens nothing and
                // simply dismisses it.
                PendingIntent pI = PendingIntent.getActivity(k(), 0, new Intent(), 0);
                notificationBuilder.a(pI);
                notificationManager.notify(80001, notificationBuilder.a());
            } else {
                notificationBuilder.a(AppController.getAppContext().getString(R.string.label_failed));
                notificationBuilder.b(AppController.getAppContext().getString(R.string.label_post_upload_failed)).setProgress(0, 0, false);
                notificationBuilder.a(R.drawable.ic_action_remove_light);
                notificationBuilder.a(true);
                PendingIntent pI = PendingIntent.getActivity(k(), 0, new Intent(), 0);
                notificationBuilder.a(pI);
                notificationManager.notify(80001, notificationBuilder.a());
            }
        }

        // The event is sent only on a 2xx status and reports that status, not whether the body
        // said success; an IOException skips it.
        EventBus.getDefault().c(new UploadPostEvent(resps.isSuccessful()));
    }

    private class ProgressRequestListener implements ProgressRequestBody.ProgressListener {
        @Override
        public void onProgress(long bytesRead, long contentLength) {
            // Progress runs from 0 to 100; with a content length of 0 this divides by zero and
            // becomes NaN, which the int cast turns into 0.
            float progress = ((float) bytesRead / ((float) contentLength)) * 100;
            notificationBuilder.b(AppController.getAppContext().getString(R.string.label_uploading) + " " + (int) progress + '%');
            notificationBuilder.setProgress(100, (int) progress, false);
            notificationBuilder.a(false);
            // Every progress callback sends a notification update, without any rate limiting.
            notificationManager.notify(80001, notificationBuilder.a());
        }
    }
}
