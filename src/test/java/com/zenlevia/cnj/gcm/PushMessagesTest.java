/*
 * Feeds push payloads recorded by the test server to XGcmListenerService and checks the
 * notifications, local broadcasts and preference values that result. setUp seeds users 801 and 802
 * and post 61, logs the app in as 801 through the default preferences, and captures home, inbox
 * and chat broadcasts into a list. actAsLeo makes a real HTTP request as 802 and turns the single
 * push the server recorded into a Bundle. deliver passes that Bundle to the service as the host
 * would, then runs the main looper so posted work completes. Server state is read and changed
 * inside synchronized (server) blocks, since HTTP requests reach it outside the test's own calls.
 */
package com.zenlevia.cnj.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlevia.cnj.R;
import com.zenlevia.cnj.TestServer;
import com.zenlevia.cnj.activities.MessageChatActivity;
import com.zenlevia.cnj.activities.NotificationActivity;
import com.zenlevia.cnj.activities.XHomeActivity;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.server.ApiServer;
import com.zenlevia.cnj.util.DiskCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Push messages the backend replacement would send, delivered to the app's listener as the host does. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private ApiServer server;
    private Application app;
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;
    /**
     * Filled by the receiver registered in setUp, in arrival order; tests index into it, so index
     * 0 is the first broadcast after setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        // The server comes from TestServer.get() and is reset before seeding, so each test starts
        // from the same two users and one post.
        synchronized (server) {
            server.reset();
            for (int id = 801; id <= 802; id++) {
                ApiServer.User u = new ApiServer.User();
                u.id = id;
                u.name = id == 801 ? "Mia Stone" : "Leo Park";
                // Tokens follow the pattern token plus id; actAsLeo sends token802 and setUp logs
                // in with token801, so these values must stay in step.
                u.token = "token" + id;
                u.gcmRegId = "reg" + id;
                server.users.put(id, u);
            }
            ApiServer.Post post = new ApiServer.Post();
            post.id = 61;
            post.userId = 801;
            post.title = "Sunset";
            post.desc = "At the beach";
            server.posts.put(post.id, post);
        }
        app = RuntimeEnvironment.getApplication();
        prefs = AppController.getDefaultPreferences(app);
        // clear() drops preferences a previous test left, such as switched-off notification
        // settings, before logging in as 801.
        prefs.edit().clear().putString("logged_in_user_id", "801").putString("logged_in_user_sec_token", "token801")
                .putBoolean("is_home_active", true).commit();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // Only these three actions are captured; a broadcast with any other action never reaches
        // the list.
        IntentFilter filter = new IntentFilter("home_event");
        filter.addAction("inbox_event");
        filter.addAction("chat_event");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Sends a request to the replacement as Leo (802) and returns the push it recorded for it. */
    private Bundle actAsLeo(String script, String... fields) throws Exception {
        // The push count is taken before the request, so the new push can be found by index
        // afterwards.
        int before;
        synchronized (server) {
            before = server.pushes.size();
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + script).openConnection();
        c.setDoOutput(true);
        StringBuilder body = new StringBuilder("user_id=802&sec_token=token802");
        // fields holds name/value pairs in order; for example, "post_id", "61" appends
        // &post_id=61. Only values are URL-encoded, so names must already be form-safe, and an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Reading the response makes the connection send the body and wait for the server's
        // answer; it is closed at once because only the recorded push matters.
        c.getInputStream().close();
        Bundle data = new Bundle();
        synchronized (server) {
            // Exactly one push must have been recorded by this request; taking the entry at the
            // old size picks that push even when earlier ones exist.
            assertEquals(before + 1, server.pushes.size());
            for (Map.Entry<String, String> e : server.pushes.get(before).entrySet()) {
                // Every payload value is stored as a String, which is the form push data takes
                // when it reaches the listener.
                data.putString(e.getKey(), e.getValue());
            }
        }
        return data;
    }

    private XGcmListenerService service() {
        // setupService creates the service and runs onCreate, so onMessageReceived can be called
        // on it directly.
        return Robolectric.setupService(XGcmListenerService.class);
    }

    private void deliver(XGcmListenerService service, Bundle data) {
        // A push without a "to" key throws a NullPointerException here.
        String to = data.getString("to");
        // A topic push passes its topic as the sender. A push addressed to a registration id such
        // as reg801 is passed with the app's sender id string instead.
        service.onMessageReceived(to.startsWith("/topics/") ? to : app.getString(R.string.gcm_defaultSenderId), data);
        // Idling the main looper runs work the service posted to the main thread, such as local
        // broadcast delivery, before the test inspects results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Notification n) {
        // Throws a NullPointerException if the notification has no title extra.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent opens(Notification n) {
        // The shadow returns the Intent the PendingIntent was built from, without launching
        // anything.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** The files of dir that this process holds open (Linux). */
    private static List<String> openFilesIn(File dir) throws IOException {
        List<String> open = new ArrayList<>();
        // Each entry of /proc/self/fd is a symbolic link to what that descriptor refers to; this
        // path exists only on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // A descriptor can close between listing and reading its link; that IOException is
            // caught and the entry is skipped.
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                // The canonical path plus a separator matches only files inside dir, not a sibling
                // directory whose name starts with the same text.
                if (target.startsWith(dir.getCanonicalPath() + File.separator)) {
                    open.add(target);
                }
            } catch (IOException closedMeanwhile) {
            }
        }
        return open;
    }

    @Test
    public void chatActivityNewPostAndPromoPushesShowTheirNotifications() throws Exception {
        // One service instance receives every push in this test, so any state it keeps between
        // messages carries over.
        XGcmListenerService service = service();
        deliver(service, actAsLeo("doSendChatMsg.php", "r_user_id", "801", "new_message", "Dinner at 8?"));
        // Chat pushes are read back from notification 10002, while likes, comments, follows, new
        // posts and promos all share 10001 and replace one another.
        Notification chat = notifications.getNotification(10002);
        assertEquals("Leo Park", title(chat));
        assertEquals("Dinner at 8?", text(chat));
        assertNotNull(chat.getLargeIcon());
        // The avatar was downloaded into the cache and read back with no file left open.
        assertEquals(new ArrayList<String>(), openFilesIn(new DiskCache(app).getFileForKey("x").getParentFile()));
        Intent open = opens(chat);
        assertEquals(MessageChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("802", open.getStringExtra("r_user_id"));
        assertTrue(open.getBooleanExtra("start_new_chat", false));
        // The first captured broadcast comes from the chat push and carries the is_chat flag.
        assertTrue(broadcasts.get(0).getBooleanExtra("is_chat", false));

        deliver(service, actAsLeo("doPostLike.php", "post_id", "61", "visiting_post_user_id", "801"));
        Notification like = notifications.getNotification(10001);
        assertEquals(app.getString(R.string.notifi_pl_title), title(like));
        // The text reports the number of unread likes, here 1 after a single like.
        assertEquals("1 new likes on your posts", text(like));
        assertEquals(NotificationActivity.class.getName(), opens(like).getComponent().getClassName());

        deliver(service, actAsLeo("doPostComment.php", "post_id", "61", "visiting_post_user_id", "801",
                "cmnt_uuid", "u1", "new_comment", "Lovely"));
        assertEquals("1 new comments on your posts", text(notifications.getNotification(10001)));
        deliver(service, actAsLeo("doFollowProfile.php", "profile_id", "801"));
        assertEquals("1 new followers", text(notifications.getNotification(10001)));
        assertEquals(1, prefs.getInt("gcm_unread_new_fl", 0));
        // The four pushes so far have produced four captured broadcasts.
        assertEquals(4, broadcasts.size());

        prefs.edit().putBoolean("pref_key_new_post_notifi_enabled", true).commit();
        synchronized (server) {
            // Leo becomes the owner of post 61 so that the new-post push he triggers concerns his
            // post, not the logged-in user's.
            server.posts.get(61).userId = 802;
        }
        // The push is kept so it can be delivered again below as a promo.
        Bundle newPost = actAsLeo("doPostGcm.php", "post_id", "61");
        deliver(service, newPost);
        Notification posts = notifications.getNotification(10001);
        assertEquals("1 new posts", text(posts));
        assertEquals(XHomeActivity.class.getName(), opens(posts).getComponent().getClassName());

        // The same recorded push, redelivered with promo_post and msg_id added, is expected to
        // show the post's title and description with a picture instead of a count.
        newPost.putString("promo_post", "true");
        newPost.putString("msg_id", "9001");
        deliver(service, newPost);
        Notification promo = notifications.getNotification(10001);
        assertEquals("Sunset", title(promo));
        assertEquals("At the beach", text(promo));
        assertNotNull(promo.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void settingsSwitchesOwnPostsAndRepeatsHoldBackNotifications() throws Exception {
        // Both pushes are recorded before the service exists, so the same payloads can be
        // delivered again under different settings.
        Bundle chat = actAsLeo("doSendChatMsg.php", "r_user_id", "801", "new_message", "Hi");
        Bundle like = actAsLeo("doPostLike.php", "post_id", "61", "visiting_post_user_id", "801");
        XGcmListenerService service = service();
        // With the main switch off, neither push may show a notification or send any broadcast.
        prefs.edit().putBoolean("pref_key_main_notifi_enabled", false).commit();
        deliver(service, chat);
        deliver(service, like);
        assertEquals(0, notifications.size());
        assertTrue(broadcasts.isEmpty());

        prefs.edit().putBoolean("pref_key_main_notifi_enabled", true).putBoolean("pref_key_chat_notifi_enabled", false)
                .putBoolean("pref_key_post_notifi_enabled", false).commit();
        deliver(service, chat);
        deliver(service, like);
        assertEquals(0, notifications.size());
        // With chat and post notifications off, the chat push still records its sender and two
        // broadcasts are still sent, but the unread like counter stays 0.
        assertEquals("802", prefs.getString("last_chat_r_user_id", ""));
        assertEquals(0, prefs.getInt("gcm_unread_new_pl", 0));
        assertEquals(2, broadcasts.size());

        // A repeated chat delivery shows nothing new.
        prefs.edit().putBoolean("pref_key_chat_notifi_enabled", true).commit();
        deliver(service, chat);
        assertNull(notifications.getNotification(10002));
        // A new request produces a new payload, which does show its text.
        deliver(service, actAsLeo("doSendChatMsg.php", "r_user_id", "801", "new_message", "Still there?"));
        assertEquals("Still there?", text(notifications.getNotification(10002)));

        // New posts are off until the user switches them on; the user's own last post never notifies.
        synchronized (server) {
            server.posts.get(61).userId = 802;
        }
        Bundle newPost = actAsLeo("doPostGcm.php", "post_id", "61");
        deliver(service, newPost);
        assertNull(notifications.getNotification(10001));
        prefs.edit().putBoolean("pref_key_new_post_notifi_enabled", true).putString("last_created_post_id", "61").commit();
        deliver(service, newPost);
        assertNull(notifications.getNotification(10001));
    }

    @Test
    public void openChatGetsTheMessageAndAPausedOneAlsoNotifiesWhileTheInboxReloads() throws Exception {
        // The chat with 802 is marked open and soft active before the message arrives.
        prefs.edit().putBoolean("is_chat_active", true).putString("active_chat_r_user_id", "802")
                .putBoolean("is_chat_soft_active", true).commit();
        XGcmListenerService service = service();
        deliver(service, actAsLeo("doSendChatMsg.php", "r_user_id", "801", "new_message", "Ping"));
        // The open chat receives the message body as a chat_event broadcast.
        assertEquals("chat_event", broadcasts.get(0).getAction());
        assertEquals("Ping", broadcasts.get(0).getStringExtra("intent_chat_body_id"));
        // A notification is still posted, but its intent does not ask to start a new chat; the
        // default of true makes a missing extra fail.
        assertFalse(opens(notifications.getNotification(10002)).getBooleanExtra("start_new_chat", true));
        // should_clear_notifi is expected to be set after this delivery.
        assertTrue(prefs.getBoolean("should_clear_notifi", false));

        // Closing the chat and opening the inbox changes where the next message is broadcast.
        prefs.edit().putBoolean("is_chat_active", false).putBoolean("is_msg_active", true).commit();
        broadcasts.clear();
        deliver(service, actAsLeo("doSendChatMsg.php", "r_user_id", "801", "new_message", "Pong"));
        // The inbox broadcast must arrive before the home broadcast.
        assertEquals("inbox_event", broadcasts.get(0).getAction());
        assertEquals("home_event", broadcasts.get(1).getAction());
    }
}
