/*
 * Uploads an edit of a post as one multipart request, optionally with a new picture, and shows the
 * progress and the outcome in a single system notification. onRun first creates the notification
 * and its manager, then sends the form, deletes the local picture and switches the notification to
 * success or failure. While the bytes stream, ProgressRequestBody's callback pushes the upload
 * percentage. Any exception from onRun cancels the job at once, and onCancel deletes the picture
 * and reuses the same notification id to show the failure.
 */
package com.zenlevia.cnj.jobs;

import static com.zenlevia.cnj.app.ApiUrls.editPostUrl;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.events.EditPostEvent;
import com.zenlevia.cnj.upload.BufferedSocketFactory;
import com.zenlevia.cnj.upload.ProgressRequestBody;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class EditPostJob extends Job {

    private static final int priority = JobPriority.HIGH;

    /**
     * Transient fields are only set in showUploadNotification(), and both handlers assume onRun()
     * already ran. After persistence and restore they are null until onRun() runs again.
     */
    private transient NotificationManager notificationManager;
    private transient NotificationCompat.Builder notificationBuilder;

    /**
     * May be null, in which case deleteImageFile skips it. persist() serializes it along with the
     * Strings.
     */
    private File imageFile = null;

    /**
     * Used as the file name of the post_image_file part. The constructor always overwrites this
     * initializer.
     */
    private String imageName = "";
    private String imageFlag, imageId;
    /** The caller's picture flag: "Y" when imageFile holds a new picture to send. */
    private String categoryChanged;
    private String newCategory;
    private String newTitle;
    private String newDescription;
    private String visitingPostId;
    private String userId;
    private String secToken;

    public EditPostJob(File imageFile, String imageName, String categoryChanged, String imageFlag, String imageId, String newCategory, String newTitle, String newDescription, String visitingPostId, String userId, String secToken) {
        // groupBy("upload_post") runs this job one at a time with the other jobs in that group,
        // and singleInstanceBy keeps at most one EditPostJob waiting in the queue. persist() saves
        // the File and the Strings but not the transient notification fields.
        super(new Params(priority).requireNetwork()
                .groupBy("upload_post")
                .singleInstanceBy("edit_post_ins")
                .persist()
        );

        this.imageFile = imageFile;
        this.imageName = imageName;
        this.imageFlag = imageFlag;
        this.imageId = imageId;
        this.categoryChanged = categoryChanged;
        this.newCategory = newCategory;
        this.newTitle = newTitle;
        this.newDescription = newDescription;
        this.visitingPostId = visitingPostId;
        this.userId = userId;
        this.secToken = secToken;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returns the fixed CANCEL value instead of the createExponentialBackoff(runCount, 1000L)
        // used by every other job here.
        return RetryConstraint.CANCEL;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

        // The delete comes first, so the picture is removed before any of the notification steps
        // below run.
        deleteImageFile();

        // Reuses the builder from showUploadNotification, so the ongoing upload notification turns
        // into the failure notice instead of a second one being added.
        notificationBuilder.setContentTitle(AppController.getInstance().getString(R.string.label_failed));
        notificationBuilder.setContentText(AppController.getInstance().getString(R.string.label_post_edit_failed)).setProgress(0, 0, false);
        notificationBuilder.setSmallIcon(R.drawable.ic_action_remove_light);

        // Wraps an Intent with no target, which becomes the content intent of the failure notice.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
        notificationBuilder.setContentIntent(pIntent);
        notificationManager.notify(80002, notificationBuilder.build());

    }

    @Override
    public void onAdded() {
    }

    /**
     * Best-effort removal: the boolean that delete() returns is ignored and any exception is only
     * printed, so a leftover file never fails the job.
     */
    private void deleteImageFile() {
        try {
            if (imageFile != null) {
                imageFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUploadNotification() {
        // Creates both transient fields. Every later notification step in onRun and onCancel reads
        // them, so this must run before any of those steps.
        notificationManager = (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(AppController.getInstance());

        notificationBuilder.setSmallIcon(R.drawable.ic_file_upload_white);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(AppController.getInstance().getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setColor(AppController.getInstance().getResources().getColor(R.color.colorPrimary));
        notificationBuilder.setContentTitle(AppController.getInstance().getString(R.string.label_editing_post)).setContentText("");
        // (0, 0, true) shows an indeterminate bar. With a picture, the first upload callback
        // replaces it with a real percentage; without one, it stays indeterminate until the reply
        // arrives.
        notificationBuilder.setProgress(0, 0, true);

        notificationManager.notify(80002, notificationBuilder.build());
        // This is set after notify, so it only affects notifications built later from this
        // builder.
        notificationBuilder.setAutoCancel(false);
    }

    @Override
    public void onRun() throws IOException {

        showUploadNotification();

        // Both branches send the same eight text fields. The "Y" branch adds the picture part
        // between image_id and visiting_post_id.
        MultipartBody requestData;

        // The image file is only sent along when the flag is "Y"
        if ("Y".equals(categoryChanged)) {
            requestData = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("new_category", newCategory)
                    .addFormDataPart("new_title", newTitle)
                    .addFormDataPart("new_description", newDescription)
                    .addFormDataPart("image_flag", imageFlag)
                    .addFormDataPart("image_id", imageId)
                    .addFormDataPart("post_image_file", imageName, new ProgressRequestBody(imageFile, "image/jpeg", new ProgressRequestBody.ProgressListener() {
                        @Override
                        public void onProgress(long progress, long max) {
                            // The share of bytes sent as a percentage: a progress of 4096 out of a
                            // max of 16384 gives 0.25 × 100 = 25, shown as 25%. The int cast
                            // truncates, so 99.9 shows as 99.
                            float progressValue = (float) progress / max * 100;
                            notificationBuilder.setContentText(AppController.getInstance().getString(R.string.label_uploading) + " " + (int) progressValue + "%");
                            notificationBuilder.setProgress(100, (int) progressValue, false);
                            notificationBuilder.setAutoCancel(false);
                            // Reposts under id 80002 on each callback, so the bar advances in
                            // place instead of stacking notifications.
                            notificationManager.notify(80002, notificationBuilder.build());

                        }
                    }))
                    .addFormDataPart("visiting_post_id", visitingPostId)
                    .addFormDataPart("user_id", userId)
                    .addFormDataPart("sec_token", secToken)
                    .build();
        } else {
            // There is no picture part here, yet deleteImageFile still removes imageFile after the
            // reply.
            requestData = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("new_category", newCategory)
                    .addFormDataPart("new_title", newTitle)
                    .addFormDataPart("new_description", newDescription)
                    .addFormDataPart("image_flag", imageFlag)
                    .addFormDataPart("image_id", imageId)
                    .addFormDataPart("visiting_post_id", visitingPostId)
                    .addFormDataPart("user_id", userId)
                    .addFormDataPart("sec_token", secToken)
                    .build();
        }

        Request request = new Request.Builder()
                .url(editPostUrl)
                .post(requestData)
                .build();

        // A client built for this run, with 60 s connect, write and read timeouts and a socket
        // factory from BufferedSocketFactory built with 16384. retryOnConnectionFailure(false)
        // stops OkHttp from resending on its own, so a dropped connection throws and, through
        // CANCEL, reaches onCancel.
        Response response = new OkHttpClient.Builder()
                .socketFactory(new BufferedSocketFactory(16384))
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false).build().newCall(request).execute();

        String resultStr = response.body().string();
        response.body().close();

        // The picture is removed whatever the reply says. If the IOException below is thrown,
        // onCancel calls this again, and the second delete finds no file.
        deleteImageFile();

        // A non-2xx status is thrown, so the job is cancelled and onCancel shows the failure.
        if (response.isSuccessful()) {
            // A plain substring test on the raw body, not a JSON parse. A 2xx reply without
            // "success" in it takes the failure branch but does not throw.
            if (resultStr.contains("success")) {
                notificationBuilder.setContentTitle(AppController.getInstance().getString(R.string.label_post_edit_success));
                notificationBuilder.setContentText(AppController.getInstance().getString(R.string.label_upload_complete)).setProgress(0, 0, false);
                notificationBuilder.setSmallIcon(R.drawable.ic_msg_gcm_white);
                notificationBuilder.setAutoCancel(true);
                notificationManager.notify(80002, notificationBuilder.build());
                // Posting the finished state and then cancelling the same id takes the
                // notification out of the tray right away.
                notificationManager.cancel(80002);
            } else {
                notificationBuilder.setContentTitle(AppController.getInstance().getString(R.string.label_failed));
                notificationBuilder.setContentText(AppController.getInstance().getString(R.string.label_post_edit_failed)).setProgress(0, 0, false);
                notificationBuilder.setSmallIcon(R.drawable.ic_action_remove_light);
                notificationBuilder.setAutoCancel(true);
                // The failure notice stays visible after onRun returns, and auto-cancel lets a tap
                // dismiss it.
                PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
                notificationBuilder.setContentIntent(pIntent);
                notificationManager.notify(80002, notificationBuilder.build());
            }
        } else {
            // The throw goes through shouldReRunOnThrowable, whose CANCEL makes the queue call
            // onCancel. For example, a 500 reply shows the failure notice once and is never
            // retried.
            throw new IOException("edit answered HTTP " + response.code());
        }

        // Reports the HTTP status, not the "success" text check above. Exceptions earlier in onRun()
        // skip this event.
        EventBus.getDefault().post(new EditPostEvent(response.isSuccessful()));
    }
}
