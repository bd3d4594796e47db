/*
 * Drives the push token services directly under Robolectric against the test server, with one
 * logged-in user, 901, whose stored push token the tests check. Token refresh is expected to start
 * the registration service, which is then run by hand and must store the app's token on the
 * server. Unregistration is run with clear_gcm_id and must broadcast a success or failure flag.
 * Server results are polled with waitFor, since they may land after the service call returns.
 */
package com.zenlevia.cnj.gcm;

import static com.zenlevia.cnj.TestServer.serverDown;
import static com.zenlevia.cnj.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.TestServer;
import com.zenlevia.cnj.server.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Token refresh, registration and unregistration of the push token on the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private ApiServer server;
    private ApiServer.User me;
    private Application app;

    @Before
    public void setUp() {
        server = TestServer.get();
        synchronized (server) {
            server.reset();
            // The user starts with no push token, so registration has to set one.
            me = new ApiServer.User();
            me.id = 901;
            me.name = "Mia Stone";
            me.email = "mia@example.com";
            me.token = "token901";
            me.referralCode = "MIA901";
            server.users.put(me.id, me);
        }
        app = RuntimeEnvironment.getApplication();
        // The same user id and token as the server record, so the server accepts the services'
        // requests.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("logged_in_user_id", "901").putString("logged_in_user_sec_token", "token901").commit();
    }

    @Test
    public void tokenRefreshRegistersTheTokenOnTheServer() throws Exception {
        Robolectric.buildService(XInstanceIDListenerService.class).create().get().onTokenRefresh();
        // Robolectric records started services instead of running them, so the intent is taken
        // from the shadow and run by hand below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(XRegistrationIntentService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildIntentService(XRegistrationIntentService.class, started).create().get().onHandleIntent(started);
        // The same InstanceID call returns the token the service registered, for comparison with
        // the server record.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        waitFor(() -> token.equals(me.gcmRegId));
    }

    /** Starts an unregistration that clears the token on the server; returns the results it broadcasts. */
    private List<Boolean> unregister() {
        // A copy-on-write list, because the receiver may add to it while waitFor reads it.
        List<Boolean> results = new CopyOnWriteArrayList<>();
        // The receiver is registered before the service runs so its broadcast is not missed; a
        // missing flag reads as false.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra("unregistration_success_flag", false));
            }
        }, new IntentFilter("unregistration_complete"));

        Intent intent = new Intent(app, XUnregistrationIntentService.class).putExtra("clear_gcm_id", true);
        Robolectric.buildIntentService(XUnregistrationIntentService.class, intent).create().get().onHandleIntent(intent);
        return results;
    }

    @Test
    public void unregistrationWithClearGcmIdClearsTheTokenAndBroadcasts() throws Exception {
        synchronized (server) {
            // A non-empty token, so clearing it to an empty string can be observed.
            me.gcmRegId = "old-token";
        }
        List<Boolean> results = unregister();
        waitFor(() -> me.gcmRegId.isEmpty() && !results.isEmpty());
        assertTrue(results.get(0));
    }

    @Test
    public void unregistrationThatCannotReachTheServerBroadcastsAFailure() throws Throwable {
        // serverDown runs the block while the server cannot be reached, so the request fails and
        // false is expected.
        serverDown(() -> {
            List<Boolean> results = unregister();
            waitFor(() -> !results.isEmpty());
            assertFalse(results.get(0));
        });
    }
}
