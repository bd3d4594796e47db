/*
 * Drives the real settings screen and the push listener service together. Both read the
 * application's default shared preferences, which setUp seeds with a logged-in user. Tests tap
 * preference rows by key, feed push payloads to onMessageReceived, and read the shadow
 * NotificationManager by id: 10001 for new posts and 10002 for chat, as the assertions use them.
 * The assertions imply a starting state of new-post notifications off and chat and main on, since
 * one tap turns new posts on and one tap turns chat off.
 */
package com.zenlevia.cnj.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenlevia.cnj.R;
import com.zenlevia.cnj.gcm.XGcmListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings switches decide what the push handling shows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Context app;
    private XGcmListenerService push;
    private XSettingsActivity settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The user id and token are committed before the service and activity are built, so both
        // start with a logged-in session.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("logged_in_user_id", "801").putString("logged_in_user_sec_token", "tok801").commit();
        push = Robolectric.buildService(XGcmListenerService.class).create().get();
        // Home's drawer item opens the screen with this Intent.
        settings = Robolectric.buildActivity(XSettingsActivity.class, new Intent(app, XSettingsActivity.class)).setup().get();
        // Runs the queued main-looper work so the preference fragment has attached its list before
        // any tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the switch with this key in the settings list. */
    private void tap(String key) {
        // The settings live in a PreferenceFragment placed in the activity's content container,
        // and its rows are in the standard android.R.id.list view.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // performItemClick goes through the list's item-click handling as a user tap
                // would, so the preference toggles and its value is stored.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // A key missing from the adapter fails the test instead of silently doing nothing.
        throw new AssertionError("no switch " + key);
    }

    /**
     * Consecutive pairs become string entries, for example ("msg_id", "41") becomes msg_id=41. An
     * odd count makes keyValues[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static Bundle data(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            b.putString(keyValues[i], keyValues[i + 1]);
        }
        return b;
    }

    /**
     * Returns the notification posted under this id on the shadow manager, or null if none was
     * posted.
     */
    private Notification shown(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Sends a chat push of type CH from sender "1234" for user 802. The callers pass a different
     * msg_id on each call.
     */
    private void chat(String msgId) {
        push.onMessageReceived("1234", data("msg_type", "CH", "msg_id", msgId, "r_user_id", "802", "r_user_name", "Max Ode",
                "r_user_pic_id", "0", "chat_body", "Hello", "chat_time_stamp", "now", "chat_is_read", "false", "chat_by", "Max Ode"));
    }

    @Test
    public void switchesTurnNewPostAndChatNotificationsOnAndOff() {
        Bundle newPost = data("msg_id", "41", "promo_post", "false", "post_id", "55", "post_pic_id", "0");
        // Sent while the new-post switch is still off, so nothing may appear under 10001.
        push.onMessageReceived("/topics/xprposts", newPost);
        assertNull(shown(10001));
        tap("pref_key_new_post_notifi_enabled");
        push.onMessageReceived("/topics/xprposts", newPost);
        assertEquals("1 new posts", shown(10001).extras.getString(Notification.EXTRA_TEXT));

        // The first tap on the chat switch turns chat off, and the second turns it back on.
        tap("pref_key_chat_notifi_enabled");
        chat("42");
        assertNull(shown(10002));
        tap("pref_key_chat_notifi_enabled");
        chat("43");
        assertEquals("Max Ode", shown(10002).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void theMainSwitchSilencesEverything() {
        tap("pref_key_main_notifi_enabled");
        chat("44");
        // An FL push also comes from sender "1234". With the main switch off, neither 10001 nor
        // 10002 may receive a notification.
        push.onMessageReceived("1234", data("msg_type", "FL", "msg_id", "45"));
        assertNull(shown(10002));
        assertNull(shown(10001));
    }
}
