/*
 * Walks the sign-in flows end to end against the shared test ApiServer: launch routing from a
 * stored session, email log in, email sign-up, Facebook and Google sign-up, email validation and
 * password change. setUp resets the server to one validated user and clears the app's preferences,
 * so each test starts logged out; server state is read and written under its lock. Each screen is
 * built from the Intent the previous screen started. next polls the main looper for that start,
 * because server replies arrive on other threads. Results are checked through the next screen's
 * class, the snackbar text, the stored preferences and the server's user records.
 */
package com.zenlevia.cnj.activities;

import static com.zenlevia.cnj.activities.ForgetPwdActivityTest.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.sun.net.httpserver.HttpServer;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.TestServer;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.gcm.XRegistrationIntentService;
import com.zenlevia.cnj.server.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private ApiServer server;
    private ApiServer.User ann;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        server = TestServer.get();
        synchronized (server) {
            // Runs before Ann is added, so the users map holds only her; the sign-up test that
            // expects one user relies on this.
            server.reset();
            ann = new ApiServer.User();
            ann.id = 961;
            ann.name = "Ann Lee";
            ann.email = "ann@example.com";
            ann.password = "secret1";
            ann.token = "tok961";
            ann.referralCode = "ANN1961";
            // Eight digits, the same length the sign-up test expects for generated codes.
            ann.validationCode = "12345678";
            ann.validated = true;
            server.users.put(ann.id, ann);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        prefs = AppController.getDefaultPreferences(RuntimeEnvironment.getApplication());
        // commit writes the cleared preferences synchronously, so no screen built afterwards can
        // see a leftover session.
        prefs.edit().clear().commit();
    }

    /** The next screen the activity starts, waiting for the server's answer (at most ~10 s). */
    private static Intent next(Activity activity) throws InterruptedException {
        // 100 rounds of an idle plus a 100 ms sleep give the ~10 s ceiling. Each round first runs
        // pending main-looper work, where a reply callback can start the next screen.
        // getNextStartedActivity removes the Intent it returns, so a later call sees only later
        // starts.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Robolectric's setup() takes the activity through create, start, postCreate, resume and
        // visible, so its views are ready for findViewById.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // The main looper is drained after the click so work the click posted runs before the
        // caller asserts.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tour as the launcher starts it. */
    private static AppTourActivity launch() {
        // ACTION_MAIN with CATEGORY_LAUNCHER gives the tour the same Intent shape as a start from
        // the launcher.
        return open(AppTourActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), AppTourActivity.class));
    }

    private static Intent tourButton(int id) throws InterruptedException {
        // Each call builds a fresh tour, taps the given button and returns the Intent it started,
        // or null after the wait.
        AppTourActivity tour = launch();
        click(tour, id);
        return next(tour);
    }

    private XLoginActivity login(String email, String password) throws InterruptedException {
        return login(tourButton(R.id.log_in_btn), email, password);
    }

    private static XLoginActivity login(Intent intent, String email, String password) {
        // Fails early if the Intent does not lead to the login screen. The click posts the
        // request, and callers wait with next for the result.
        assertEquals(XLoginActivity.class.getName(), screen(intent));
        XLoginActivity activity = open(XLoginActivity.class, intent);
        type(activity, R.id.eact_login_email, email);
        type(activity, R.id.et_login_password, password);
        click(activity, R.id.btn_login);
        return activity;
    }

    private XSignUpActivity signUpScreen() throws InterruptedException {
        return open(XSignUpActivity.class, tourButton(R.id.sign_up_btn));
    }

    private void storeSession(boolean validated) {
        // Writes the session keys the app reads, using Ann's id, token and email, without going
        // through the login screen.
        prefs.edit().putString("logged_in_user_id", "961").putString("logged_in_user_sec_token", "tok961")
                .putString("logged_in_user_email", "ann@example.com")
                .putBoolean("logged_in_user_validated", validated).commit();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    // Launch routing

    @Test
    public void aStoredValidatedSessionOpensHomeAtLaunch() throws Exception {
        storeSession(true);
        AppTourActivity tour = launch();
        assertEquals(XHomeActivity.class.getName(), screen(next(tour)));
        // The tour must also finish itself, not only start Home.
        assertTrue(tour.isFinishing());
    }

    @Test
    public void aStoredUnvalidatedSessionOpensEmailValidationAtLaunch() throws Exception {
        storeSession(false);
        AppTourActivity tour = launch();
        assertEquals(EmailValidationActivity.class.getName(), screen(next(tour)));
    }

    // Log in

    @Test
    public void theRightPasswordLogsInAndOpensHome() throws Exception {
        // The capital A checks that the login succeeds even though the stored email is lower case.
        XLoginActivity activity = login("Ann@example.com", "secret1");
        assertEquals(XHomeActivity.class.getName(), screen(next(activity)));
        // The token is server state, so it is read under the lock; the empty-password test checks
        // that the same value stays unchanged.
        synchronized (server) {
            assertEquals(ann.token, prefs.getString("logged_in_user_sec_token", null));
        }
        assertEquals("961", prefs.getString("logged_in_user_id", null));
        assertEquals("Ann Lee", prefs.getString("logged_in_user_name", null));
        assertTrue(prefs.getBoolean("logged_in_user_validated", false));
    }

    @Test
    public void aLogInRegistersThePushIdWithTheBackend() throws Exception {
        // Home is built from the Intent the login started, and it is expected to start the
        // registration service.
        open(XHomeActivity.class, next(login("ann@example.com", "secret1")));
        Application app = RuntimeEnvironment.getApplication();
        // peek leaves the Intent in place so that the get on the next line can take it.
        TestServer.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(XRegistrationIntentService.class.getName(), screen(register));
        // Robolectric only records started services, so the IntentService is built and its start
        // command is run here by hand.
        Robolectric.buildIntentService(XRegistrationIntentService.class, register).create().startCommand(0, 1);
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        // The token read here with the same sender id and scope must reach both Ann's server
        // record and the gcm_reg_id preference. The check is polled because the upload happens off
        // the test thread.
        TestServer.waitFor(() -> token.equals(ann.gcmRegId) && token.equals(prefs.getString("gcm_reg_id", null)));
    }

    @Test
    public void aWrongPasswordShowsTheServersError() throws Exception {
        XLoginActivity activity = login("ann@example.com", "secret2");
        // A literal rather than a string resource, because this text comes from the server's
        // reply.
        assertEquals("Wrong email or password.", snackbar(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(prefs.getString("logged_in_user_id", null));
    }

    @Test
    public void anUnvalidatedAccountLogsInToEmailValidation() throws Exception {
        // Set before the login so the server reports the account as unvalidated.
        ann.validated = false;
        XLoginActivity activity = login("ann@example.com", "secret1");
        assertEquals(EmailValidationActivity.class.getName(), screen(next(activity)));
        assertFalse(prefs.getBoolean("logged_in_user_validated", true));
    }

    @Test
    public void anEmptyFieldIsRefusedOnTheLogInScreen() throws Exception {
        XLoginActivity activity = login("ann@example.com", "");
        // An empty password is refused with a local string. The unchanged token is the test's sign
        // that the server handled no login for Ann.
        assertEquals(activity.getString(R.string.sign_up_pwd_err_empty), snackbar(activity));
        synchronized (server) {
            assertEquals("tok961", ann.token);
        }
    }

    // Email sign-up

    @Test
    public void emailSignUpReachesTheServerAndOpensEmailValidation() throws Exception {
        XSignUpActivity activity = signUpScreen();
        type(activity, R.id.et_sign_up_name, "Bo Ray");
        // Mixed-case email: the mail, the validation code and the stored preference are all looked
        // up by the lower-case form.
        type(activity, R.id.eact_sign_up_email, "Bo@Example.com");
        type(activity, R.id.et_sign_up_password, "pass123");
        click(activity, R.id.btn_sign_up_email);
        assertEquals(EmailValidationActivity.class.getName(), screen(next(activity)));
        String code = server.getValidationCode("bo@example.com");
        assertEquals(8, code.length());
        synchronized (server) {
            // The code the server holds must also appear in the mail body it recorded for that
            // address.
            assertTrue(server.lastMailTo("bo@example.com").body.contains(code));
        }
        assertEquals("bo@example.com", prefs.getString("logged_in_user_email", null));
        assertFalse(prefs.getBoolean("logged_in_user_validated", true));
    }

    @Test
    public void anAlreadyRegisteredEmailOffersLogIn() throws Exception {
        XSignUpActivity activity = signUpScreen();
        type(activity, R.id.et_sign_up_name, "Ann Lee");
        type(activity, R.id.eact_sign_up_email, "ann@example.com");
        type(activity, R.id.et_sign_up_password, "pass123");
        click(activity, R.id.btn_sign_up_email);
        assertEquals(activity.getString(R.string.existing_user_msg), snackbar(activity));
        // The snackbar's action button leads to the login screen.
        click(activity, R.id.snackbar_action);
        assertEquals(XLoginActivity.class.getName(), screen(next(activity)));
        synchronized (server) {
            // Still only Ann, so no second account was created.
            assertEquals(1, server.users.size());
        }
    }

    @Test
    public void aSignUpReplyWithoutTheAccountHidesTheLoadingAndSaysSo() throws Exception {
        XSignUpActivity activity = signUpScreen();
        type(activity, R.id.et_sign_up_name, "Bo Ray");
        type(activity, R.id.eact_sign_up_email, "bo@example.com");
        type(activity, R.id.et_sign_up_password, "pass123");
        // The shared server is stopped, and a bare HttpServer on the same port answers every path
        // with 200 and only a success status. The finally block restores the shared server on that
        // port so later tests still reach it.
        int port = server.getPort();
        server.stop();
        // A backend that answers success without the account's fields.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        other.createContext("/", ex -> {
            byte[] body = "{\"status\":\"success\"}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        try {
            click(activity, R.id.btn_sign_up_email);
            assertEquals(activity.getString(R.string.some_wrong_later), snackbar(activity));
        } finally {
            other.stop(0);
            server.start(port);
        }
        // Even after this failed reply, the loading overlay must be hidden and no session stored.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_loading_sign_up).getVisibility());
        assertNull(prefs.getString("logged_in_user_id", null));
    }

    @Test
    public void aNameWithDigitsIsRefusedOnTheSignUpScreen() throws Exception {
        XSignUpActivity activity = signUpScreen();
        type(activity, R.id.et_sign_up_name, "Bo2");
        type(activity, R.id.eact_sign_up_email, "bo@example.com");
        type(activity, R.id.et_sign_up_password, "pass123");
        click(activity, R.id.btn_sign_up_email);
        // A digit in the name is refused before any request, so the server holds no validation
        // code for the address.
        assertEquals(activity.getString(R.string.sign_up_username_err_wrong), snackbar(activity));
        assertNull(server.getValidationCode("bo@example.com"));
    }

    // Facebook and Google sign-up

    private static void helperSignsUp(Intent intent) throws InterruptedException {
        FbGpSignUpHelperActivity helper = open(FbGpSignUpHelperActivity.class, intent);
        // The helper screen must arrive prefilled with the provider's name and email, so only a
        // password is typed.
        assertEquals("Bo Ray", ((TextView) helper.findViewById(R.id.et_fbgp_sign_up_name)).getText().toString());
        assertEquals("bo@example.com", ((TextView) helper.findViewById(R.id.et_sign_up_email)).getText().toString());
        type(helper, R.id.et_fbgp_sign_up_password, "pass123");
        click(helper, R.id.btn_sign_up_email);
        assertEquals(XHomeActivity.class.getName(), screen(next(helper)));
    }

    @Test
    public void facebookSignUpGoesThroughTheHelperToHome() throws Exception {
        XSignUpActivity activity = signUpScreen();
        click(activity, R.id.btn_sign_up_fb);
        // The Facebook step's result is injected by answering the Intent it started with RESULT_OK
        // and extras holding an access token, a user id and a JSON profile.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "fbtok").putExtra("user_id", "77")
                .putExtra("me", "{\"name\":\"Bo Ray\",\"email\":\"bo@example.com\",\"gender\":\"male\","
                        + "\"birthday\":\"07/15/1990\",\"location\":{\"name\":\"Oslo\"}}"));
        Intent intent = next(activity);
        assertEquals(FbGpSignUpHelperActivity.class.getName(), screen(intent));
        assertEquals("fb", intent.getStringExtra("fbgp_type"));
        helperSignsUp(intent);
        synchronized (server) {
            // The id comes from the stored session. The MM/DD/YYYY birthday 07/15/1990 must be
            // stored as 1990-07-15, and the location name as the country.
            ApiServer.User bo = server.users.get(Integer.parseInt(prefs.getString("logged_in_user_id", "")));
            assertEquals("fb", bo.type);
            assertEquals("1990-07-15", bo.dob);
            assertEquals("Oslo", bo.country);
            assertTrue(bo.validated);
            assertEquals(bo.token, prefs.getString("logged_in_user_sec_token", null));
        }
        assertTrue(prefs.getBoolean("logged_in_user_validated", false));
    }

    @Test
    public void theHelperSendsTheNameAndEmailAsEdited() throws Exception {
        XSignUpActivity activity = signUpScreen();
        ((ViewGroup) activity.findViewById(R.id.btn_sign_up_g)).getChildAt(0).performClick();
        // The Google button is a ViewGroup whose first child takes the click. Its result carries
        // email and displayName extras.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("email", "bo@example.com").putExtra("displayName", "Bo Ray"));
        FbGpSignUpHelperActivity helper = open(FbGpSignUpHelperActivity.class, next(activity));
        // Typed values replace the prefilled ones, and the server record must show the edited name
        // and email.
        type(helper, R.id.et_fbgp_sign_up_name, "Bo Rayner");
        type(helper, R.id.et_sign_up_email, "bo.rayner@example.com");
        type(helper, R.id.et_fbgp_sign_up_password, "pass123");
        click(helper, R.id.btn_sign_up_email);
        assertEquals(XHomeActivity.class.getName(), screen(next(helper)));
        synchronized (server) {
            ApiServer.User bo = server.users.get(Integer.parseInt(prefs.getString("logged_in_user_id", "")));
            assertEquals("Bo Rayner", bo.name);
            assertEquals("bo.rayner@example.com", bo.email);
        }
    }

    @Test
    public void googleSignUpGoesThroughTheHelperToHome() throws Exception {
        XSignUpActivity activity = signUpScreen();
        ((ViewGroup) activity.findViewById(R.id.btn_sign_up_g)).getChildAt(0).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("email", "bo@example.com").putExtra("displayName", "Bo Ray"));
        Intent intent = next(activity);
        assertEquals("gp", intent.getStringExtra("fbgp_type"));
        helperSignsUp(intent);
        synchronized (server) {
            ApiServer.User bo = server.users.get(Integer.parseInt(prefs.getString("logged_in_user_id", "")));
            assertEquals("gp", bo.type);
            // With no picture in the Google result, the stored picture URL is expected to be
            // empty.
            assertEquals("", bo.fbGpPicUrl);
        }
    }

    @Test
    public void aGoogleSignInWithoutAnAccountStaysOnSignUp() throws Exception {
        XSignUpActivity activity = signUpScreen();
        ((ViewGroup) activity.findViewById(R.id.btn_sign_up_g)).getChildAt(0).performClick();
        // A cancelled result with null data must show the generic error, start nothing and leave
        // the sign-up screen open.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.some_wrong_later), snackbar(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    // Email validation

    private EmailValidationActivity validation() {
        // Both the server record and the stored session are marked unvalidated before the screen
        // opens.
        ann.validated = false;
        storeSession(false);
        return open(EmailValidationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EmailValidationActivity.class));
    }

    @Test
    public void theRightCodeValidatesAndOpensHome() throws Exception {
        EmailValidationActivity activity = validation();
        assertTrue(((TextView) activity.findViewById(R.id.tv_top_msg)).getText().toString().contains("ann@example.com"));
        // Only the code is typed and no button is clicked, so entering the text alone must trigger
        // the check.
        type(activity, R.id.et_validate_email, server.getValidationCode("ann@example.com"));
        assertEquals(XHomeActivity.class.getName(), screen(next(activity)));
        synchronized (server) {
            assertTrue(ann.validated);
        }
        assertTrue(prefs.getBoolean("logged_in_user_validated", false));
    }

    @Test
    public void aWrongCodeSaysSo() throws Exception {
        EmailValidationActivity activity = validation();
        // An eight-digit code that differs from Ann's. The validate button must stay enabled for
        // another try.
        type(activity, R.id.et_validate_email, "87654321");
        assertEquals(activity.getString(R.string.label_wrng_verifi_code), snackbar(activity));
        assertTrue(activity.findViewById(R.id.btn_validate_email).isEnabled());
        synchronized (server) {
            assertFalse(ann.validated);
        }
    }

    // Change password

    private ChangePwdActivity changePwd(String current, String next, String again) {
        // Opens the screen with a validated session for Ann, fills the current, new and repeated
        // password fields, then submits.
        storeSession(true);
        ChangePwdActivity activity = open(ChangePwdActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePwdActivity.class));
        type(activity, R.id.et_currnt_pwd, current);
        type(activity, R.id.et_new_pwd, next);
        type(activity, R.id.et_re_new_pwd, again);
        click(activity, R.id.btn_chnge_pwd);
        return activity;
    }

    @Test
    public void aChangedPasswordLogsOutAndWorksAtTheNextLogIn() throws Exception {
        ChangePwdActivity activity = changePwd("secret1", "newpass1", "newpass1");
        assertEquals("Your password has been changed.", snackbar(activity));
        // A success shows a dialog. Pressing its confirm button clears the session and starts the
        // login screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm_button).performClick();
        Intent intent = next(activity);
        assertNull(prefs.getString("logged_in_user_id", null));
        // The logout also starts a service whose clear_gcm_id extra is false.
        assertEquals(Boolean.FALSE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getExtras().get("clear_gcm_id"));
        // The Intent started after the logout must open the login screen, and the new password
        // must work there.
        XLoginActivity login = login(intent, "ann@example.com", "newpass1");
        assertEquals(XHomeActivity.class.getName(), screen(next(login)));
    }

    @Test
    public void aWrongCurrentPasswordKeepsTheOldOne() throws Exception {
        ChangePwdActivity activity = changePwd("secret9", "newpass1", "newpass1");
        assertEquals(activity.getString(R.string.some_wrong_later), snackbar(activity));
        // A wrong current password shows no dialog, keeps the session and leaves the server's
        // password as it was.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("961", prefs.getString("logged_in_user_id", null));
        synchronized (server) {
            assertEquals("secret1", ann.password);
        }
    }

    @Test
    public void aMismatchedNewPasswordIsRefused() throws Exception {
        ChangePwdActivity activity = changePwd("secret1", "newpass1", "newpass2");
        // The mismatch is refused with a local message, and the server's password stays secret1.
        assertEquals(activity.getString(R.string.label_pwd_reenter_mismatch), snackbar(activity));
        synchronized (server) {
            assertEquals("secret1", ann.password);
        }
    }
}
