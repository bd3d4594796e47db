/*
 * Robolectric tests drive ForgetPwdActivity against the shared ApiServer replacement from
 * TestServer. setUp resets the server and seeds one user, and the tests later read that user's
 * password and the server's mail list. The open helper builds the screen with the address passed
 * as the "email" extra. The snackbar helper waits for the screen's response. Server fields are
 * both seeded and read inside synchronized (server) blocks, so tests and request handling use the
 * same lock.
 */
package com.zenlevia.cnj.activities;

import static com.zenlevia.cnj.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zenlevia.cnj.R;
import com.zenlevia.cnj.TestServer;
import com.zenlevia.cnj.server.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest {

    private ApiServer server;
    private ApiServer.User user;

    @Before
    public void setUp() {
        server = TestServer.get();
        // The reset and the seeding happen under the server's monitor, the same lock every test
        // takes before it reads server fields.
        synchronized (server) {
            server.reset();
            user = new ApiServer.User();
            user.id = 951;
            user.name = "Ann Lee";
            user.email = "ann@example.com";
            user.password = "secret1";
            user.token = "tok951";
            // The user is keyed by its id, and the tests keep the same object so they can watch
            // its password field change.
            server.users.put(user.id, user);
        }
    }

    private ForgetPwdActivity open(String email) {
        // Passing null as the email still builds the screen; the empty-input test relies on this.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgetPwdActivity.class).putExtra("email", email);
        return Robolectric.buildActivity(ForgetPwdActivity.class, intent).setup().get();
    }

    /**
     * Up to 100 rounds, each idling the main looper and then sleeping 100 ms, so a response posted
     * late has about 10 seconds to show before the method returns null. HomeActivityTest and
     * InvitenFeedbckActivityTest reuse it, which is why it is package-visible and static.
     */
    static String snackbar(android.app.Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView text = activity.findViewById(R.id.snackbar_text);
            if (text != null) {
                return text.getText().toString();
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void theEmailReachesTheServerAndItsMessageShows() throws Exception {
        ForgetPwdActivity activity = open("ann@example.com");
        activity.findViewById(R.id.btn_forget_pwd).performClick();
        assertEquals("A new password has been sent to ann@example.com.", snackbar(activity));
        synchronized (server) {
            // A successful reset must both replace the seeded password and mail the new one, so
            // the body is checked against the updated field.
            assertNotEquals("secret1", user.password);
            assertTrue(server.lastMailTo("ann@example.com").body.contains(user.password));
        }
    }

    @Test
    public void offlineTheButtonStaysUsableForAnotherTry() throws Exception {
        ForgetPwdActivity activity = open("ann@example.com");
        // Only the first click is made offline, and the finally block restores the connection even
        // if the assertion fails, so later steps and tests run online.
        HomeActivityTest.online(false);
        try {
            activity.findViewById(R.id.btn_forget_pwd).performClick();
            assertEquals(activity.getString(R.string.no_connection), snackbar(activity));
        } finally {
            HomeActivityTest.online(true);
        }
        // After a refusal the button must be usable again; the second click, now online, must
        // change the password, and waitFor polls until it does.
        assertTrue(activity.findViewById(R.id.btn_forget_pwd).isEnabled());
        activity.findViewById(R.id.btn_forget_pwd).performClick();
        waitFor(() -> !"secret1".equals(user.password));
    }

    @Test
    public void anEmptyOrMalformedEmailIsRefusedOnTheScreen() throws Exception {
        // A missing extra must hit the empty-input message, while "ann@example" has no dot after
        // the @ and must hit the format message instead.
        ForgetPwdActivity activity = open(null);
        activity.findViewById(R.id.btn_forget_pwd).performClick();
        assertEquals(activity.getString(R.string.user_id_valid), snackbar(activity));
        activity = open("ann@example");
        activity.findViewById(R.id.btn_forget_pwd).performClick();
        assertEquals(activity.getString(R.string.sign_up_email_err_wrong), snackbar(activity));
        // Neither refusal may reach the server: the seeded password is unchanged and no mail was
        // queued.
        synchronized (server) {
            assertEquals("secret1", user.password);
            assertTrue(server.mails.isEmpty());
        }
    }
}
