/*
 * Uploads a new post in a persistent background job and shows its state in a single system
 * notification. onRun first calls showUploadNotification, which creates the manager and builder
 * that the progress listener, the result branches and onCancel all reuse. A 2xx reply containing
 * "success" leads to storing the returned post id, two follow-up form posts and deletion of the
 * upload file. A non-2xx reply throws, the job is cancelled, and onCancel turns the notification
 * into a retry prompt that carries every field needed to resend.
 */
package com.zenlevia.cnj.jobs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.birbit.android.jobqueue.Job;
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

public class UploadPostJob extends Job {

    /**
     * These are transient because the queue may serialise the job; after a restore they are
     * rebuilt in onRun() or reacquired on use.
     */
    private transient NotificationManager notificationManager;
    private transient NotificationCompat.Builder notificationBuilder;
    private transient SharedPreferences.Editor prefsEditor;
    /**
     * Kept as a File so it stays with the persisted job and can go into the retry and dismiss
     * intents as a Serializable extra; when it is null, deleteUploadFile does nothing.
     */
    private File uploadFile = null;
    private String uploadFileName = "", isImageUploaded, postCat, postTitle, postDesc, postUuid, userId, secToken;

    private static final int priority = JobPriority.HIGH;

    public UploadPostJob(File uploadFile, String uploadFileName, String isImageUploaded, String postCat, String postTitle, String postDesc, String postUuid, String userId, String secToken) {
        // requireNetwork and persist keep the job waiting for a connection and stored across
        // restarts; groupBy runs upload_post jobs one at a time, and singleInstanceBy gives them a
        // single-instance id.
        super(new com.birbit.android.jobqueue.Params(priority)
                .requireNetwork()
                .groupBy("upload_post")
                .singleInstanceBy("upload_post_ins")
                .persist());
        this.uploadFile = uploadFile;
        this.uploadFileName = uploadFileName;
        this.isImageUploaded = isImageUploaded;
        this.postCat = postCat;
        this.postTitle = postTitle;
        this.postDesc = postDesc;
        this.postUuid = postUuid;

        this.userId = userId;
        this.secToken = secToken;
        // Taken here for convenience; it is null after a restore, which is why onRun() checks for null
        // before use.
        this.prefsEditor = AppController.getDefaultPreferences(AppController.appContext).edit();

    }

    /**
     * Best-effort removal: the delete result is ignored and any exception is only printed, so a
     * file that cannot be removed never fails the job.
     */
    private void deleteUploadFile() {
        try {
            if (null != uploadFile) {
                uploadFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUploadNotification() {
        // Stores the manager and builder in fields because the progress listener, onRun's result
        // branches and onCancel all update the same notification through them, so this must run
        // before any of those.
        notificationManager = (NotificationManager) AppController.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(AppController.appContext);
        notificationBuilder.setSmallIcon(R.drawable.ic_file_upload_white);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(AppController.appContext.getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setColor(AppController.appContext.getResources().getColor(R.color.colorPrimary));

        notificationBuilder.setContentTitle(AppController.appContext.getString(R.string.label_uploading_post)).setContentText("");
        notificationBuilder.setProgress(0, 0, true);
        // Every notify call in this class uses id 80001, so each update replaces this one
        // notification instead of adding another.
        notificationManager.notify(80001, notificationBuilder.build());
        notificationBuilder.setAutoCancel(false);
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Any throwable from onRun, including the IOException thrown for a non-2xx reply, cancels
        // the job instead of retrying it, which hands control to onCancel.
        return com.birbit.android.jobqueue.RetryConstraint.CANCEL;
    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {
        // failure notification: tapping retries the post, dismissing removes the pending file
        notificationBuilder.setContentTitle(AppController.appContext.getString(R.string.label_post_upload_failed));
        // Reuses the builder and manager that showUploadNotification set up in onRun, and stops
        // the progress bar.
        notificationBuilder.setContentText(AppController.appContext.getString(R.string.label_post_upload_failed_retry)).setProgress(0, 0, false);

        notificationBuilder.setAutoCancel(true);

        Intent notificationIntent = new Intent(AppController.appContext, RetryPostActivity.class);
        // A fresh action on each call makes this Intent differ from earlier ones under
        // Intent.filterEquals, so a new PendingIntent is made rather than an older one being
        // matched.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        // Every constructor value goes into the extras, so the retry target receives the full
        // upload state.
        notificationIntent.putExtra("mUploadFile", uploadFile);
        notificationIntent.putExtra("mUploadFileName", uploadFileName);
        notificationIntent.putExtra("isImageUploaded", isImageUploaded);
        notificationIntent.putExtra("postCat", postCat);
        notificationIntent.putExtra("postTitle", postTitle);
        notificationIntent.putExtra("postDesc", postDesc);
        notificationIntent.putExtra("mPostUuid", postUuid);

        notificationIntent.putExtra("userId", userId);
        notificationIntent.putExtra("secToken", secToken);

        // Masking keeps the low 28 bits of the clock, so the request code is always non-negative,
        // from 0 to 268435455; the dismiss intent uses requestCode + 1.
        int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pI = PendingIntent.getActivity(AppController.appContext, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pI);

        Intent dismissIntent = new Intent(AppController.appContext, PostNotifiRemoveReceiver.class);
        // For a clock reading of 5000 this gives "50011", which differs from the plain "5000" form
        // of the retry action.
        dismissIntent.setAction(Long.toString(System.currentTimeMillis() + 1) + "1");
        dismissIntent.putExtra("mUploadFile", uploadFile);

        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(AppController.appContext, requestCode + 1, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setDeleteIntent(dismissPendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.ic_action_remove_light);
        notificationManager.notify(80001, notificationBuilder.build());
    }

    @Override
    public void onAdded() {
        //nothing
    }

    @Override
    public void onRun() throws IOException {
        // Must come first, since every later notification update, including the upload progress
        // callbacks, uses the fields it assigns.
        showUploadNotification();

        RequestBody rb;
        MultipartBody.Builder mb;

        // Only the exact string "Y" adds the image part; both branches send the same text fields
        // in the same order, and the image branch inserts post_image_file before post_uuid.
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

        // Uses 60-second connect, write and read timeouts; with retryOnConnectionFailure(false), a
        // failed connection throws from execute and the job is then cancelled.
        OkHttpClient client = new OkHttpClient.Builder()
                .socketFactory(new BufferedSocketFactory(16384))
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        Response response = client.newCall(request).execute();
        // The body is read fully into a string before it is closed, and every later decision uses
        // resultStr and the status code.
        String resultStr = response.body().string();
        response.body().close();

        // There are three outcomes: a 2xx reply with "success" in the text counts as created; a
        // 2xx reply without it shows a failure notification but ends the job normally; any other
        // status throws.
        if (response.isSuccessful()) {
            // A plain substring test on the raw text; the JSON is only parsed inside the try
            // below.
            if (resultStr.contains("success")) {
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    String postId = jsonObject.getString("post_id");

                    if (null == prefsEditor) {
                        prefsEditor = AppController.getDefaultPreferences(AppController.appContext).edit();
                    }
                    prefsEditor.putString("last_created_post_id", postId);
                    prefsEditor.apply();

                    FormBody.Builder fb = new FormBody.Builder();

                    fb.add("post_id", postId);
                    fb.add("user_id", userId);
                    fb.add("sec_token", secToken);

                    RequestBody formBody = fb.build();

                    // Two follow-up posts, to postGcmUrl and postShortenUrl, send the same three
                    // fields; their responses are closed unread, and a throw from either skips the
                    // rest of this try block.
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
                    // Any failure here, such as a missing post_id or a failed follow-up call, is
                    // only printed, and the upload still counts as successful below.
                    e.printStackTrace();
                }

                // Runs whether or not the try block finished, so the local file is removed once
                // the server has accepted the post.
                deleteUploadFile();
                notificationBuilder.setContentTitle(AppController.appContext.getString(R.string.label_post_upload_success));
                notificationBuilder.setContentText(AppController.appContext.getString(R.string.label_upload_complete)).setProgress(0, 0, false);
                notificationBuilder.setSmallIcon(R.drawable.ic_msg_gcm_white);
                notificationBuilder.setAutoCancel(true);
                PendingIntent pI = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
                notificationBuilder.setContentIntent(pI);
                notificationManager.notify(80001, notificationBuilder.build());
            } else {
                // The server answered 2xx without "success": the notification reports failure, no
                // retry intent is attached, and the job still finishes normally.
                notificationBuilder.setContentTitle(AppController.appContext.getString(R.string.label_failed));
                notificationBuilder.setContentText(AppController.appContext.getString(R.string.label_post_upload_failed)).setProgress(0, 0, false);
                notificationBuilder.setSmallIcon(R.drawable.ic_action_remove_light);
                notificationBuilder.setAutoCancel(true);
                PendingIntent pI = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
                notificationBuilder.setContentIntent(pI);
                notificationManager.notify(80001, notificationBuilder.build());
            }
        } else {
            // Like a failed connection, this cancels the job, and onCancel offers the retry.
            throw new IOException("upload answered HTTP " + response.code());
        }

        // Reached only with a 2xx status, since the other branch throws, so the event always
        // carries true, even when the body lacked "success".
        EventBus.getDefault().post(new UploadPostEvent(response.isSuccessful()));
    }

    /**
     * Called by ProgressRequestBody with byte counts; turns them into a percentage and redraws
     * notification 80001 with a determinate bar.
     */
    private class ProgressRequestListener implements ProgressRequestBody.ProgressListener {
        @Override
        public void onProgress(long bytesRead, long contentLength) {
            // Float division: 512 of 2048 bytes gives 25.0, shown as "25%" and as progress 25 of
            // 100; a zero contentLength does not throw but yields a non-finite value.
            float progress = ((float) bytesRead / ((float) contentLength)) * 100;
            notificationBuilder.setContentText(AppController.appContext.getString(R.string.label_uploading) + " " + (int) progress + '%');
            notificationBuilder.setProgress(100, (int) progress, false);
            notificationBuilder.setAutoCancel(false);
            notificationManager.notify(80001, notificationBuilder.build());
        }
    }
}
