package com.zenlevia.cnj.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import com.google.android.gms.gcm.GcmListenerService;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.activities.MessageChatActivity;
import com.zenlevia.cnj.activities.NotificationActivity;
import com.zenlevia.cnj.activities.XHomeActivity;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.util.DiskCache;
import com.zenlevia.cnj.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Receives GCM messages and turns them into notifications, local broadcasts and unread counters.
 * Messages from the posts topic and direct messages are handled on separate branches, and every
 * branch is gated by the cached notification switches.
 */
public class XGcmListenerService extends GcmListenerService {

    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * These four switches are cached copies of the preferences. They are refreshed by the listener
     * registered in onCreate, so each message does not have to read preferences.
     */
    private boolean mainNotifiEnabled = true;
    private boolean newPostNotifiEnabled = true;
    private boolean postNotifiEnabled = true;
    private boolean chatNotifiEnabled = true;

    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    /**
     * Returns null when the file does not exist. Callers treat null as a cache miss.
     */
    private Bitmap decodeFile(File f){
        Bitmap b = null;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the image bounds, and its result is not used afterwards.
            // The stream has been consumed, so the second decode opens a new stream on the same
            // file.
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            // The scale stays at 1, so the image is decoded at full size.
            int scale = 1;

            //Decode with inSampleSize
            final BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (IOException e) {}

        return b;
    }

    /**
     * Uses the disk cache first and downloads only on a miss. Any failure falls back to the
     * bundled default avatar, so this never returns a null from the download path.
     */
    private Bitmap loadAvatar(String url, Context context) {
        Bitmap bitmap;
        DiskCache fileCache = new DiskCache(context);

        File f = fileCache.getFileForKey(url);
        bitmap = decodeFile(f);

        if (bitmap == null) {
            try {
                URL imageUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream inputStream = conn.getInputStream();
                // The response is written over the cache file for this URL. A decode on the next
                // call will therefore hit the cache.
                OutputStream os = new FileOutputStream(f);
                try {
                    StreamUtils.copyStream(inputStream, os);
                } finally {
                    os.close();
                    inputStream.close();
                    conn.disconnect();
                }
                bitmap = decodeFile(f);
                // The downloaded bytes may not be an image. In that case the default avatar is
                // shown, and the bad file stays cached.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_thumb);
                }
            } catch (Throwable ex){
                ex.printStackTrace();
                // A download that broke off leaves no partial file behind as if it were complete.
                f.delete();
                // On out-of-memory the whole disk cache is cleared before falling back.
                if(ex instanceof OutOfMemoryError)
                    fileCache.clear();
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_thumb);
            }
        }

        return bitmap;
    }

    /**
     * Shows a promo with a big picture. The picture is downloaded synchronously here, and it is
     * null if the download fails.
     */
    private void showPromoNotification(String title, String message, String promoImageId) {

        Intent intent = new Intent(this, XHomeActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 combined with FLAG_ONE_SHOT means every promo shares one pending-intent
        // slot.
        PendingIntent pendingIntent= PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.x_status_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setStyle(new NotificationCompat.BigPictureStyle().setSummaryText(message)
                        .bigPicture(XGcmListenerService.downloadBitmap(promoImageId)))
                .setColor(getResources().getColor(R.color.colorPrimaryDark));
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        notificationBuilder.setAutoCancel(true);
        Notification n = notificationBuilder.build();
        n.icon = R.drawable.x_status_icon;
        // Id 10001 is shared with the activity and new-post notifications, so each of these
        // replaces whichever of them is showing.
        notificationManager.notify(10001, n);
    }


    /**
     * popUp is passed to the chat screen as "start_new_chat". The caller sets it to true when that
     * conversation is not already open.
     */
    private void showChatNotification(final String chatWithUserId, final String chatWithUserName, final String chatWithUserAvatar, final String chatMessageBody, boolean popUp) {
        String avatarUrl = String.format(ApiUrls.profPicUrl, chatWithUserAvatar, 100, 100);

        /**
         * Open Activity on Click Notification
         */
        Intent startChatIntent = new Intent(this, MessageChatActivity.class);
        if (popUp) {
            startChatIntent.putExtra("start_new_chat", true);
        } else {
            startChatIntent.putExtra("start_new_chat", false);
        }
        startChatIntent.putExtra("EXTRA_LAUNCHED_BY_NOTIFICATION", true);
        startChatIntent.putExtra("r_user_id", chatWithUserId);
        startChatIntent.putExtra("r_user_prof_pic_id", chatWithUserAvatar);
        startChatIntent.putExtra("r_user_name", chatWithUserName);
        startChatIntent.putExtra("launched_from_search", false);
        startChatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startChatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The current time is masked to 28 bits so it stays a non-negative int. Using it as the
        // request code gives each notification its own PendingIntent, so extras are not reused
        // from an earlier one.
        int requestID = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, startChatIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // "z#z" marks line breaks in the chat body
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(Html.fromHtml(chatWithUserName))
                .setContentText(Html.fromHtml(chatMessageBody.replaceAll("z#z", "<br>")))
                .setTicker(chatWithUserName)
                .setSmallIcon(R.drawable.x_status_chat)
                .setLargeIcon(loadAvatar(avatarUrl, context))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(chatMessageBody.replaceAll("z#z", "<br>"))))
                .setColor(getResources().getColor(R.color.colorPrimary));
        notificationBuilder.setContentIntent(pendingIntent);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // DEFAULT_SOUND is left out so that the explicit notification sound set below is the one
        // used.
        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(alarmSound);
        Notification n = notificationBuilder.build();
        n.icon = R.drawable.x_status_chat;
        n.tickerText = chatWithUserName;
        // All chat messages share id 10002, so a newer chat replaces the previous one.
        notificationManager.notify(10002, n);
    }

    /**
     * chatActivity does not change the intent; both branches build the same one.
     */
    private void showActivityNotification(String title, String message, boolean chatActivity) {

        Intent intent;

        if (!chatActivity) {
            intent =  new Intent(this, NotificationActivity.class);
            intent.putExtra("EXTRA_LAUNCHED_BY_NOTIFICATION", true);
        } else {
            intent =  new Intent(this, NotificationActivity.class);
            intent.putExtra("EXTRA_LAUNCHED_BY_NOTIFICATION", true);
        }

        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        int requestID = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pendingIntent= PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.x_status_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setColor(getResources().getColor(R.color.colorPrimaryDark));
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        notificationBuilder.setAutoCancel(true);
        Notification n = notificationBuilder.build();
        n.icon = R.drawable.x_status_icon;
        notificationManager.notify(10001, n);

    }

    /**
     * Sends the broadcast only when the home screen has recorded itself as active in preferences.
     */
    private void broadcastHomeEvent(boolean chatActivity) {
        if (prefs.getBoolean("is_home_active", false)) {
            Intent intent = new Intent("home_event");
            intent.putExtra("is_chat", chatActivity);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Fetches the post image with the width argument "50". It returns null on an IO error or if
     * the data cannot be decoded. The 120 s timeouts block the caller.
     */
    public static Bitmap downloadBitmap(String imageId) {

        Bitmap bitmap = null;

        String photoUrl = String.format(ApiUrls.postPicUrl, "" + imageId, "50");

        try{

            URL url = new URL(photoUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput(true);
            connection.connect();

            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

        } catch (IOException e){

        }
        return bitmap;
    }

    private void showNewPostNotification(String message) {

        Intent intent = new Intent(this, XHomeActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The time-based request code together with FLAG_ONE_SHOT gives each tap its own
        // single-use intent.
        int requestID = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pendingIntent= PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.notifi_new_post_title))
                .setContentText(message)
                .setSmallIcon(R.drawable.x_status_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setColor(getResources().getColor(R.color.colorPrimaryDark));
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        notificationBuilder.setAutoCancel(true);
        Notification n = notificationBuilder.build();
        n.icon = R.drawable.x_status_icon;
        notificationManager.notify(10001, n);

    }

    /**
     * Holds the last handled msg_id, and it is used to drop immediate duplicate deliveries. It
     * lives only as long as this service instance.
     */
    private String lastMsgId = "";
    @Override
    public void onMessageReceived(String from, Bundle data) {

        if (mainNotifiEnabled) {
            // Topic messages are new-post or promo messages. Every other source is treated as a
            // direct message carrying msg_type.
            if (from.contains("/topics/xprposts")) {

                // Post notifications are shown only while a user id and a security token are
                // stored.
                if (prefs.getString("logged_in_user_id", null) != null &&
                        prefs.getString("logged_in_user_sec_token", null) != null) {
                    if ("true".equalsIgnoreCase(data.getString("promo_post"))) {
                        // Promos are skipped if they repeat the last msg_id, but they do not
                        // update lastMsgId.
                        if (newPostNotifiEnabled && !lastMsgId.equals(data.getString("msg_id"))) {
                            String postImageId = data.getString("post_pic_id");
                            String postTitle = data.getString("post_title");
                            String postDesc = data.getString("post_desc");

                            showPromoNotification(postTitle, postDesc, postImageId);

                        }

                    } else {

                        if (newPostNotifiEnabled && !lastMsgId.equals(data.getString("msg_id"))) {
                            lastMsgId = data.getString("msg_id");
                            String postID = data.getString("post_id");
                            String lastRecentPostID = prefs.getString("last_created_post_id", "");

                            // No notification is shown for the post this user created last.
                            // Example: if the stored count is 2, the count becomes 3 and is
                            // formatted into the message.
                            if (!lastRecentPostID.equals(postID)) {
                                int unreadNewPostCount = prefs.getInt("gcm_unread_new_post", 0) + 1;
                                String unreadNewPostStr = String.format(Locale.getDefault(), getString(R.string.notifi_new_post), "" + AppUtils.formatBadgeCount(unreadNewPostCount));

                                prefsEditor.putInt("gcm_unread_new_post", unreadNewPostCount);
                                prefsEditor.putString("gcm_unread_new_post_msg", unreadNewPostStr);
                                prefsEditor.apply();

                                showNewPostNotification(unreadNewPostStr);
                            }
                        }
                    }
                }
            } else {
                String chatRUserId = "";
                String chatRUserName = "";
                String chatRUserPic = "";
                String chatMsgBody = "";
                String chatMsgTym = "";
                String chatMsgIsRead = "";
                String chatMsgBy = "";
                String msgType = data.getString("msg_type");
                // Chat messages with a repeated msg_id are ignored. A new msg_id is stored first,
                // before any display.
                if ("CH".equals(msgType) && !lastMsgId.equals(data.getString("msg_id"))) { /* Chat Message */
                    lastMsgId = data.getString("msg_id");
                    chatRUserId = data.getString("r_user_id");

                    prefsEditor.putString("last_chat_r_user_id", chatRUserId);
                    prefsEditor.apply();

                    chatRUserName = data.getString("r_user_name");
                    chatRUserName = AppUtils.decodeMessageHtml(chatRUserName);
                    chatRUserPic = data.getString("r_user_pic_id");
                    chatMsgBody = data.getString("chat_body");
                    chatMsgBody = AppUtils.decodeMessageHtml(chatMsgBody);
                    chatMsgTym = data.getString("chat_time_stamp");
                    chatMsgIsRead = data.getString("chat_is_read");
                    chatMsgBy = data.getString("chat_by");
                    chatMsgBy = AppUtils.decodeMessageHtml(chatMsgBy);

                    // When the chat with this sender is open, the message is delivered by
                    // broadcast, and should_clear_notifi tells the screen to clear the
                    // notification.
                    if (prefs.getBoolean("is_chat_active", false) &&
                            prefs.getString("active_chat_r_user_id", "").equalsIgnoreCase("" + chatRUserId)) {
                        Intent intent = new Intent("chat_event");
                        intent.putExtra("intent_chat_id", lastMsgId);
                        intent.putExtra("intent_chat_r_id", chatRUserId);
                        intent.putExtra("intent_chat_body_id", chatMsgBody);
                        intent.putExtra("intent_chat_tym_stamp", chatMsgTym);
                        intent.putExtra("intent_chat_is_read", chatMsgIsRead);
                        intent.putExtra("intent_chat_by", chatMsgBy);
                        prefsEditor.putBoolean("should_clear_notifi", true);
                        prefsEditor.apply();
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        // With the chat open, a notification is still shown when
                        // is_chat_soft_active is set, and in that case it does not start a new
                        // chat.
                        if (prefs.getBoolean("is_chat_soft_active", false) &&
                                chatNotifiEnabled) {
                            showChatNotification(chatRUserId + "", chatRUserName, chatRUserPic, chatMsgBody, false);
                        }

                    } else {
                        prefsEditor.putBoolean("should_clear_notifi", false);
                        prefsEditor.apply();

                        if (chatNotifiEnabled) {
                            showChatNotification(chatRUserId + "", chatRUserName, chatRUserPic, chatMsgBody, true);
                        }
                    }
                    // The inbox refreshes only when the inbox screen is active and no chat screen
                    // is.
                    if (!prefs.getBoolean("is_chat_active", false) && prefs.getBoolean("is_msg_active", false)) {
					/* Send Inbox Event */
                        Intent intent = new Intent("inbox_event");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                    broadcastHomeEvent(true);

                } else if ("CM".equals(msgType) && !lastMsgId.equals(data.getString("msg_id"))) { /* New Comment */

                    // mainNotifiEnabled is already true on this path, so only postNotifiEnabled
                    // actually gates this.
                    if (mainNotifiEnabled && postNotifiEnabled) {

                        lastMsgId = data.getString("msg_id");

                        int unreadCommentCount = prefs.getInt("gcm_unread_new_cm", 0) + 1;
                        prefsEditor.putInt("gcm_unread_new_cm", unreadCommentCount);
                        prefsEditor.apply();

                        showActivityNotification(AppController.getInstance().getString(R.string.notifi_cm_title),
                                String.format(Locale.getDefault(), getString(R.string.notifi_cm_desc), "" + AppUtils.formatBadgeCount(unreadCommentCount)),
                                false);

                    }
                    broadcastHomeEvent(false);

                } else if ("CL".equals(msgType)) { /* Replied to Comment */

                    if (mainNotifiEnabled && postNotifiEnabled) {

                        lastMsgId = data.getString("msg_id");

                        int unreadCommentReplyCount = prefs.getInt("gcm_unread_new_cl", 0) + 1;
                        prefsEditor.putInt("gcm_unread_new_cl", unreadCommentReplyCount);
                        prefsEditor.apply();

                        showActivityNotification(AppController.getInstance().getString(R.string.notifi_pl_title),
                                String.format(Locale.getDefault(), getString(R.string.notifi_cl_label), "" + AppUtils.formatBadgeCount(unreadCommentReplyCount)),
                                false);
                    }
                    broadcastHomeEvent(false);

                } else if ("LK".equals(msgType)) { /* Liked Post */

                    if (mainNotifiEnabled && postNotifiEnabled) {

                        lastMsgId = data.getString("msg_id");

                        int unreadPostLikeCount = prefs.getInt("gcm_unread_new_pl", 0) + 1;
                        prefsEditor.putInt("gcm_unread_new_pl", unreadPostLikeCount);
                        prefsEditor.apply();

                        showActivityNotification(AppController.getInstance().getString(R.string.notifi_pl_title),
                                String.format(Locale.getDefault(), getString(R.string.notifi_pl_desc), "" + AppUtils.formatBadgeCount(unreadPostLikeCount)),
                                false);
                    }
                    broadcastHomeEvent(false);

                } else if ("TW".equals(msgType)) { /* Tagged Winner */

                    if (mainNotifiEnabled) {
                        lastMsgId = data.getString("msg_id");
                        showActivityNotification(AppController.getInstance().getString(R.string.notifi_tw_title), getString(R.string.notifi_tw_desc), false);
                    }
                    broadcastHomeEvent(false);

                } else if ("TM".equals(msgType)) {

                    if (mainNotifiEnabled) {
                        lastMsgId = data.getString("msg_id");
                        showActivityNotification(AppController.getInstance().getString(R.string.notifi_tm_title), getString(R.string.notifi_tm_desc), false);
                    }
                    broadcastHomeEvent(false);

                } else if ("FL".equals(msgType) && !lastMsgId.equals(data.getString("msg_id"))) { /* New Follower Notifi */

                    if (mainNotifiEnabled) {
                        lastMsgId = data.getString("msg_id");
                        int unreadNewFollowerCount = prefs.getInt("gcm_unread_new_fl", 0) + 1;
                        prefsEditor.putInt("gcm_unread_new_fl", unreadNewFollowerCount);
                        prefsEditor.apply();

                        showActivityNotification(AppController.getInstance().getString(R.string.notifi_fl_title),
                                String.format(Locale.getDefault(), getString(R.string.notifi_fl_desc), "" + AppUtils.formatBadgeCount(unreadNewFollowerCount)),
                                true);
                    }
                    broadcastHomeEvent(false);
                }
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = AppController.getDefaultPreferences(context).edit();

        mainNotifiEnabled = prefs.getBoolean("pref_key_main_notifi_enabled", true);
        // A new post defaults to off, while the other switches default to on. The listener below
        // must use the same defaults.
        newPostNotifiEnabled = prefs.getBoolean("pref_key_new_post_notifi_enabled", false);
        postNotifiEnabled = prefs.getBoolean("pref_key_post_notifi_enabled", true);
        chatNotifiEnabled = prefs.getBoolean("pref_key_chat_notifi_enabled", true);

        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("pref_key_main_notifi_enabled".equals(key)) {
                    mainNotifiEnabled = sharedPreferences.getBoolean("pref_key_main_notifi_enabled", true);
                } else if ("pref_key_new_post_notifi_enabled".equals(key)) {
                    newPostNotifiEnabled = prefs.getBoolean("pref_key_new_post_notifi_enabled", false);
                } else if ("pref_key_post_notifi_enabled".equals(key)) {
                    postNotifiEnabled = prefs.getBoolean("pref_key_post_notifi_enabled", true);
                } else if ("pref_key_chat_notifi_enabled".equals(key)) {
                    chatNotifiEnabled = prefs.getBoolean("pref_key_chat_notifi_enabled", true);
                }
            }
        };

        // The listener keeps the cached switches in step with settings changes while the service
        // lives.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }
}
