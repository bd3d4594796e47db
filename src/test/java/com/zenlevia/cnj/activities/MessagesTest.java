/*
 * Robolectric tests that drive the inbox, chat, notification and home screens against the shared
 * ApiServer from TestServer, which setUp resets and seeds with users 801–803, with user 801 logged
 * in through the default preferences. Each test changes server data inside synchronized (server)
 * blocks, builds activities, waits with waitFor until their asynchronous loads show in the views,
 * then checks list rows, started intents and the server's stored flags. Server failures come from
 * TestServer.serverDown, which runs a block while requests fail, and offline runs come from
 * online(false). The connectivity switch changes a static object, so tearDown turns it back on
 * after every test.
 */
package com.zenlevia.cnj.activities;

import static com.zenlevia.cnj.TestServer.serverDown;
import static com.zenlevia.cnj.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevia.cnj.R;
import com.zenlevia.cnj.TestServer;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.gcm.XGcmListenerService;
import com.zenlevia.cnj.server.ApiServer;
import com.zenlevia.cnj.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;


/** Inbox, chat and notification list against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Shared ApiServer instance; its data is only changed inside synchronized (server) blocks so
     * the writes happen under its monitor.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // reset() runs before the users are added, so data left by an earlier test does not change
        // list counts here.
        server = TestServer.get();
        synchronized (server) {
            server.reset();
            user(801, "Mia Stone");
            user(802, "Leo Park");
            user(803, "Ana Cruz");
        }
        // clear() drops keys from earlier tests; the id and token match user 801's "token801" as
        // user() builds it, so every request goes out as Mia Stone.
        AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).edit().clear()
                .putString("logged_in_user_id", "801").putString("logged_in_user_sec_token", "token801")
                .putString("logged_in_user_name", "Mia Stone").commit();
    }

    @After
    public void tearDown() {
        // online() edits AppUtils' static ConnectivityManager, which outlives the test, so it is
        // switched back here even when a test fails while offline.
        online(true);
    }

    /** Switches the connection AppUtils.isNetworkConnected() reads. */
    private static void online(boolean on) {
        // Reads the private static field by reflection so the shadowed connection is the same one
        // the app checks.
        ConnectivityManager cm = ReflectionHelpers.getStaticField(AppUtils.class, "connectivityManager");
        for (NetworkInfo n : cm.getAllNetworkInfo()) {
            // Only mobile entries change state; any other network type keeps its status.
            if (n.getType() == ConnectivityManager.TYPE_MOBILE) {
                shadowOf(n).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            }
        }
    }

    /**
     * Stores a user whose token is "token" plus the id, e.g. 802 gets "token802", matching the
     * scheme of the logged-in preferences.
     */
    private void user(int id, String name) {
        ApiServer.User u = new ApiServer.User();
        u.id = id;
        u.name = name;
        u.token = "token" + id;
        server.users.put(id, u);
    }

    /**
     * Message ids are 1000 plus the list size before the add, so the first message gets 1000 and
     * the fourth 1003; the index in server.messages is therefore the id minus 1000, which the
     * tests rely on when they read server.messages.get(n).
     */
    private ApiServer.Message message(int from, int to, String body, boolean read) {
        ApiServer.Message m = new ApiServer.Message();
        m.id = 1000 + server.messages.size();
        m.from = from;
        m.to = to;
        m.body = body;
        m.read = read;
        // Taken from the clock at insertion, so a message added later never has an earlier time
        // than one added before it.
        m.time = System.currentTimeMillis();
        server.messages.add(m);
        return m;
    }

    private static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    /**
     * Measures and lays out the list before asking the adapter for a fresh view with no view to
     * reuse, so the row is built from the adapter's current data.
     */
    private static View row(ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void inboxListsConversationsWithUnreadMarksRefreshesAndOpensSearch() throws Exception {
        synchronized (server) {
            // Two partners: Ana with one read message, Leo with one read outgoing and two unread
            // incoming messages, so the inbox shows two conversations.
            message(803, 801, "Old news", true);
            message(801, 802, "Hi Leo", true);
            message(802, 801, "Hello Mia", false);
            message(802, 801, "Are you there?", false);
        }
        MessageInboxActivity inbox = Robolectric.buildActivity(MessageInboxActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageInboxActivity.class)).setup().get();
        ListView list = inbox.findViewById(R.id.msg_listview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Leo's conversation is at position 0; its preview is his latest message, the badge counts
        // his two unread ones, and unread previews are bold.
        View leo = row(list, 0);
        assertEquals("Leo Park", text(leo, R.id.tv_user_name_msg).getText().toString());
        assertEquals("Are you there?", text(leo, R.id.tv_user_msg_dsc).getText().toString());
        assertEquals("2", text(leo, R.id.tv_unread_msg_badger).getText().toString());
        assertEquals(View.VISIBLE, text(leo, R.id.tv_unread_msg_badger).getVisibility());
        assertEquals(Typeface.BOLD, text(leo, R.id.tv_user_msg_dsc).getTypeface().getStyle());
        // Ana's only message is read, so her row has no badge.
        assertEquals(View.GONE, text(row(list, 1), R.id.tv_unread_msg_badger).getVisibility());

        synchronized (server) {
            user(804, "Tom Wu");
            message(804, 801, "New here", false);
        }
        // A third partner with an unread message appears after a refresh, and the test expects
        // that conversation at the top.
        inbox.onRefresh();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Tom Wu", text(row(list, 0), R.id.tv_user_name_msg).getText().toString());

        ShadowActivity shadow = shadowOf(inbox);
        shadow.clickMenuItem(R.id.action_search);
        Intent search = shadow.getNextStartedActivity();
        assertEquals(SearchUserActivity.class.getName(), search.getComponent().getClassName());
        // The default passed is true, so the assertion fails if the extra is missing rather than
        // only if it is true.
        assertEquals(false, search.getBooleanExtra("is_global_search", true));

        row(list, 0).findViewById(R.id.ll_msg_click).performClick();
        Intent chat = shadow.getNextStartedActivity();
        assertEquals(MessageChatActivity.class.getName(), chat.getComponent().getClassName());
        // The partner id travels as a String extra, here "804".
        assertEquals("804", chat.getStringExtra("r_user_id"));
    }

    /**
     * Opens the chat with Leo (802) the way a caller that did not come from search would, with
     * picture id "0".
     */
    private ActivityController<MessageChatActivity> openChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageChatActivity.class);
        intent.putExtra("r_user_id", "802");
        intent.putExtra("r_user_prof_pic_id", "0");
        intent.putExtra("r_user_name", "Leo Park");
        intent.putExtra("launched_from_search", false);
        return Robolectric.buildActivity(MessageChatActivity.class, intent).setup();
    }

    @Test
    public void chatPagesOlderMessagesMarksReadSendsAndShowsPushes() throws Exception {
        synchronized (server) {
            // Odd i goes from Leo to Mia and even i from Mia to Leo, so Message 25 is incoming and
            // Message 6 is Mia's own.
            for (int i = 1; i <= 25; i++) {
                message(i % 2 == 0 ? 801 : 802, i % 2 == 0 ? 802 : 801, "Message " + i, false);
            }
        }
        ActivityController<MessageChatActivity> screen = openChat();
        MessageChatActivity chat = screen.get();
        ListView list = chat.findViewById(R.id.list_view_chat_messages);
        // The header row sits above the messages.
        waitFor(() -> list.getAdapter().getCount() == 21 && server.messages.get(24).read);
        assertEquals("Message 25", text(row(list, 20), R.id.chat_from_body).getText().toString());
        // Reaching the top fetches the five older messages, giving 26 rows with Message 1 right
        // under the header at position 1.
        chat.onReachedTop();
        waitFor(() -> list.getAdapter().getCount() == 26);
        assertEquals("Message 1", text(row(list, 1), R.id.chat_from_body).getText().toString());
        assertEquals("Message 6", text(row(list, 6), R.id.chat_you_body).getText().toString());

        EditText input = chat.findViewById(R.id.et_write_comment);
        input.setText("See you at eight");
        // The sent row is checked before any wait, so it has to be added to the list at once, with
        // its status icon visible, before the server has stored it.
        chat.findViewById(R.id.liv_comment).performClick();
        View sent = row(list, 26);
        assertEquals("See you at eight", text(sent, R.id.chat_you_body).getText().toString());
        assertEquals(View.VISIBLE, sent.findViewById(R.id.iv_msg_status).getVisibility());
        // The server then stores it as the 26th message, at index 25, from 801 to 802.
        waitFor(() -> server.messages.size() == 26);
        synchronized (server) {
            ApiServer.Message last = server.messages.get(25);
            assertEquals("See you at eight", last.body);
            assertEquals(801, last.from);
            assertEquals(802, last.to);
        }

        synchronized (server) {
            message(802, 801, "On my way", false);
        }
        // A chat push for the open conversation, shaped like a GCM data bundle, delivered straight
        // to the listener service.
        Bundle push = new Bundle();
        push.putString("msg_type", "CH");
        push.putString("msg_id", "5001");
        push.putString("r_user_id", "802");
        push.putString("r_user_name", "Leo Park");
        push.putString("r_user_pic_id", "0");
        push.putString("chat_body", "On my way");
        push.putString("chat_time_stamp", "just now");
        push.putString("chat_is_read", "false");
        push.putString("chat_by", "FRIEND");
        XGcmListenerService service = Robolectric.setupService(XGcmListenerService.class);
        service.onMessageReceived("1234", push);
        // Runs the main looper so the service's hand-off to the screen is processed before the
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // 26 rows plus the pushed message gives 28, and the server's copy at index 26 must then be
        // marked read.
        assertEquals(28, list.getAdapter().getCount());
        assertEquals("On my way", text(row(list, 27), R.id.chat_from_body).getText().toString());
        waitFor(() -> server.messages.get(26).read);

        // A push from someone else shows a notification; tapping it turns the open chat to them.
        synchronized (server) {
            message(803, 801, "Hello from Ana", false);
        }
        push.putString("msg_id", "5002");
        push.putString("r_user_id", "803");
        push.putString("r_user_name", "Ana Cruz");
        push.putString("chat_body", "Hello from Ana");
        service.onMessageReceived("1234", push);
        NotificationManager manager = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat is reopened with the intent saved inside the content PendingIntent of the
        // notification posted under id 10002, the way tapping it would.
        screen.newIntent(shadowOf(shadowOf(manager).getNotification(10002).contentIntent).getSavedIntent());
        // The chat now shows Ana: the header plus her one message makes 2 rows, and her message at
        // index 27 is marked read.
        waitFor(() -> list.getAdapter().getCount() == 2 && server.messages.get(27).read);
        assertEquals("Hello from Ana", text(row(list, 1), R.id.chat_from_body).getText().toString());
        assertEquals("Ana Cruz", text(chat.findViewById(R.id.toolbar_msg_chat), R.id.toolbar_msg_title).getText().toString());
    }

    @Test
    public void notificationOpensPostMarksReadAndLowersTheBadge() throws Exception {
        // The like is unchecked with a count of 3 and the follow is already checked, so the home
        // badge must read 1.
        ApiServer.Notification like = new ApiServer.Notification();
        ApiServer.Notification follow = new ApiServer.Notification();
        synchronized (server) {
            like.id = 71;
            like.userId = 801;
            like.postId = 61;
            like.type = "LK";
            like.count = 3;
            follow.id = 72;
            follow.userId = 801;
            follow.type = "FL";
            follow.count = 1;
            follow.checked = true;
            server.notifications.add(like);
            server.notifications.add(follow);
        }
        // Left by the last visit to the list: Home fetches the count again once it is shown.
        AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("refresh_notifi_badge", true).commit();
        XHomeActivity home = Robolectric.buildActivity(XHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), XHomeActivity.class)).setup().get();
        TextView badge = home.findViewById(R.id.tv_notification_count);
        waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        home.findViewById(R.id.toolbar_notif).performClick();
        // The notification list is started for a result, which the test later feeds back to home
        // to update the badge.
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, opened.intent).setup().get();
        ListView list = screen.findViewById(R.id.listview_notifi);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The like notification is expected at position 1, the follow at position 0.
        View likeRow = row(list, 1);
        // The row text is the like label formatted with the notification's count, "3".
        assertEquals(String.format(screen.getString(R.string.notifi_lk_label), "3"),
                text(likeRow, R.id.tv_notifi_desc).getText().toString());

        likeRow.findViewById(R.id.ll_notifi_parent).performClick();
        Intent post = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewPostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(61, post.getIntExtra("post_id", 0));
        assertTrue(post.getBooleanExtra("from_notifi", false));
        // Opening the post also marks the like notification checked on the server.
        waitFor(() -> like.checked);

        row(list, 0).findViewById(R.id.ll_notifi_parent).performClick();
        Intent followers = shadowOf(screen).getNextStartedActivity();
        assertEquals(XFollowerActivity.class.getName(), followers.getComponent().getClassName());
        // The follow notification opens the follower list of the logged-in user, "801".
        assertEquals("801", followers.getStringExtra("user_id"));

        screen.onBackPressed();
        // Hands home the result the notification screen set when going back; with nothing
        // unchecked the badge is hidden.
        shadowOf(home).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(View.GONE, badge.getVisibility());
        synchronized (server) {
            assertTrue(like.checked && follow.checked);
        }
    }

    @Test
    public void aFailedNextPageStopsTheSpinnerAndRetryAndANewIntentStartAtPageOne() throws Throwable {
        // 25 follow notifications with counts 1 to 25, so the first page holds 20 and the second
        // the remaining 5.
        synchronized (server) {
            for (int i = 1; i <= 25; i++) {
                ApiServer.Notification n = new ApiServer.Notification();
                n.id = 700 + i;
                n.userId = 801;
                n.type = "FL";
                n.count = i;
                server.notifications.add(n);
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class);
        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class, intent).setup();
        NotificationActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.listview_notifi);
        View retry = screen.findViewById(R.id.ll_notifi_no_conn);
        View loading = screen.findViewById(R.id.ll_notifi_loading);
        // The newest notification's text, expected at position 0 both after the retry and after a
        // new intent.
        String newest = String.format(screen.getString(R.string.notifi_fl_label), "25");
        waitFor(() -> list.getAdapter().getCount() == 20);
        // A next page requested while the server is down must end with the retry panel shown and
        // no refresh spinner.
        serverDown(() -> {
            screen.loadNextPage();
            waitFor(() -> retry.isShown());
        });
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.ptr_notifi)).isRefreshing());
        // The retry starts again at page one, so the list keeps 20 rows rather than growing to 25.
        retry.performClick();
        waitFor(() -> !loading.isShown());
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(newest, text(row(list, 0), R.id.tv_notifi_desc).getText().toString());
        screen.loadNextPage();
        waitFor(() -> list.getAdapter().getCount() == 25);
        // A new intent also reloads from page one, dropping the 5 rows of page two.
        controller.newIntent(intent);
        waitFor(() -> list.getAdapter().getCount() == 20);
        assertEquals(newest, text(row(list, 0), R.id.tv_notifi_desc).getText().toString());
    }

    @Test
    public void oneBackKeyPressFromANotificationBringsHomeOnce() {
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                        .putExtra("EXTRA_LAUNCHED_BY_NOTIFICATION", true)).setup().get();
        // One press is the down and up pair; the screen must finish and start home exactly once,
        // which the null check on a second started activity confirms.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertEquals(XHomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void emptyListsAndTheOldestPageShowTheirMessages() throws Exception {
        // With no messages or notifications seeded, all three screens end on their empty-state
        // labels.
        MessageInboxActivity inbox = Robolectric.buildActivity(MessageInboxActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageInboxActivity.class)).setup().get();
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)).setup().get();
        MessageChatActivity chat = openChat().get();
        TextView noInbox = inbox.findViewById(R.id.ll_message_no_conn_msg);
        TextView noNotifications = list.findViewById(R.id.ll_notifi_no_conn_msg);
        TextView noChat = chat.findViewById(R.id.fl_message_chat_no_conn_msg);
        waitFor(() -> noInbox.isShown() && noNotifications.isShown() && noChat.isShown());
        assertEquals(inbox.getString(R.string.label_no_msg_found), noInbox.getText().toString());
        assertEquals(list.getString(R.string.label_empty_notifi), noNotifications.getText().toString());
        assertEquals(chat.getString(R.string.label_no_msg_yet), noChat.getText().toString());

        synchronized (server) {
            message(802, 801, "First", false);
        }
        // A second chat is opened after one message exists; the header plus that message makes 2
        // rows.
        chat = openChat().get();
        ListView messages = chat.findViewById(R.id.list_view_chat_messages);
        waitFor(() -> messages.getAdapter().getCount() == 2);
        // There is nothing older, so reaching the top shows the no-more-messages text and adds no
        // rows.
        chat.onReachedTop();
        TextView noOlder = chat.findViewById(R.id.tv_err_load_msg);
        waitFor(() -> noOlder.isShown());
        assertEquals(chat.getString(R.string.no_more_chat_msg), noOlder.getText().toString());
        assertEquals(2, messages.getAdapter().getCount());
    }

    @Test
    public void olderChatPagesLoadAfterAnOfflineTryAndAFailedOne() throws Throwable {
        synchronized (server) {
            // 45 messages make three pages: 20, 20 and 5.
            for (int i = 1; i <= 45; i++) {
                message(802, 801, "Message " + i, false);
            }
        }
        MessageChatActivity chat = openChat().get();
        ListView list = chat.findViewById(R.id.list_view_chat_messages);
        waitFor(() -> list.getAdapter().getCount() == 21);
        online(false);
        // The try made while offline must not block the next one; once back online, the second
        // page loads, 21 plus 20 giving 41 rows.
        chat.onReachedTop();
        online(true);
        chat.onReachedTop();
        waitFor(() -> list.getAdapter().getCount() == 41);

        TextView failed = chat.findViewById(R.id.tv_err_load_msg);
        serverDown(() -> {
            chat.onReachedTop();
            // The failed third page must set the load-error text to the failed-to-load string.
            waitFor(() -> chat.getString(R.string.failed_to_load_chat).equals(failed.getText().toString()));
        });
        // Tapping the error row asks for the same page again, adding the last 5 messages for 46
        // rows, with Message 1 at position 1.
        chat.findViewById(R.id.ll_err_load_msg).performClick();
        waitFor(() -> list.getAdapter().getCount() == 46);
        assertEquals("Message 1", text(row(list, 1), R.id.chat_from_body).getText().toString());
    }

    @Test
    public void backKeyFirstOnlyClosesTheEmojiPanel() throws Exception {
        MessageChatActivity chat = openChat().get();
        View panel = chat.findViewById(R.id.holder_emojicons);
        chat.findViewById(R.id.liv_show_emg).performClick();
        // Waits with TestServer.waitForTicking until the emoji panel is visible.
        TestServer.waitForTicking(() -> panel.getVisibility() == View.VISIBLE);
        chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first back press only hides the panel and leaves the screen open.
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(chat.isFinishing());
    }

    @Test
    public void inboxReloadsAndRetriesStartFromTheFirstPageAndAFailedPageIsAskedAgain() throws Throwable {
        synchronized (server) {
            // 25 users, 810 to 834, each send one message, giving 25 conversations: a page of 20
            // and a page of 5.
            for (int id = 810; id < 835; id++) {
                user(id, "User " + id);
                message(id, 801, "Hi from " + id, false);
            }
        }
        MessageInboxActivity inbox = Robolectric.buildActivity(MessageInboxActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageInboxActivity.class)).setup().get();
        ListView list = inbox.findViewById(R.id.msg_listview);
        SwipeRefreshLayout spinner = inbox.findViewById(R.id.ptr_msg_layout);
        waitFor(() -> list.getAdapter().getCount() == 20);
        inbox.loadNextPage();
        waitFor(() -> list.getAdapter().getCount() == 25);
        // The "inbox_event" local broadcast reloads from page one, dropping back to 20 rows.
        LocalBroadcastManager.getInstance(inbox).sendBroadcast(new Intent("inbox_event"));
        waitFor(() -> list.getAdapter().getCount() == 20);

        inbox.loadNextPage();
        waitFor(() -> list.getAdapter().getCount() == 25);
        inbox.openChat(new Intent().putExtra("r_user_id", "834"));
        Intent chat = shadowOf(inbox).getNextStartedActivityForResult().intent;
        // Coming back from a chat with RESULT_OK also reloads page one and must stop the refresh
        // spinner.
        shadowOf(inbox).receiveResult(chat, android.app.Activity.RESULT_OK, new Intent());
        waitFor(() -> list.getAdapter().getCount() == 20 && !spinner.isRefreshing());

        View retry = inbox.findViewById(R.id.ll_message_no_conn);
        // While the server is down, the reload after a chat ends with the spinner stopped, and the
        // next page fails with the retry panel shown.
        serverDown(() -> {
            inbox.openChat(new Intent().putExtra("r_user_id", "834"));
            shadowOf(inbox).receiveResult(chat, android.app.Activity.RESULT_OK, new Intent());
            waitFor(() -> !spinner.isRefreshing());
            inbox.loadNextPage();
            waitFor(() -> retry.getVisibility() == View.VISIBLE);
        });
        // After the server is back, the next page is asked again and the list reaches 25 rows.
        inbox.loadNextPage();
        waitFor(() -> list.getAdapter().getCount() == 25);
        serverDown(() -> {
            inbox.loadNextPage();
            waitFor(() -> retry.getVisibility() == View.VISIBLE);
        });
        // After one more failure, the retry panel reloads from page one: 20 rows headed by User
        // 834, whose message was added last.
        retry.performClick();
        waitFor(() -> list.getAdapter().getCount() == 20);
        assertEquals("User 834", text(row(list, 0), R.id.tv_user_name_msg).getText().toString());
    }
}
