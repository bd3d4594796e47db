/*
 * Robolectric tests run InvitenFeedbckActivity against the ApiServer replacement. They cover
 * feedback and e-mail invitations sent to the server, local refusal of empty or malformed input,
 * the referral card built from stored preferences, the share sheet ordering, and the Facebook and
 * Google invite flows. setUp seeds one user on the server and writes matching log-in preferences,
 * including the referral flag, code and count, then builds a fresh activity for each test.
 * Outcomes are read from the snackbar through ForgetPwdActivityTest.snackbar and from server lists
 * under the server's lock.
 */
package com.zenlevia.cnj.activities;

import static com.zenlevia.cnj.activities.ForgetPwdActivityTest.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.FacebookActivity;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.TestServer;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.server.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InvitenFeedbckActivityTest {

    private ApiServer server;
    private InvitenFeedbckActivity activity;

    @Before
    public void setUp() {
        server = TestServer.get();
        synchronized (server) {
            server.reset();
            ApiServer.User me = new ApiServer.User();
            me.id = 961;
            me.name = "Ann Lee";
            me.email = "ann@example.com";
            me.token = "tok961";
            me.referralCode = "ANN1961";
            server.users.put(me.id, me);
        }
        // These preferences are written before the activity is built, and the referral card test
        // reads the card straight after setup without waiting for anything.
        AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("logged_in_user_id", "961").putString("logged_in_user_sec_token", "tok961")
                .putString("logged_in_user_name", "Ann Lee").putString("logged_in_user_referral_visible", "Y")
                .putString("logged_in_user_referral_code", "ANN1961").putInt("logged_in_user_referral_count", 3)
                .commit();
        activity = Robolectric.buildActivity(InvitenFeedbckActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InvitenFeedbckActivity.class)).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void typedFeedbackReachesTheServer() throws Exception {
        type(R.id.et_feedback, "Lovely app");
        activity.findViewById(R.id.btn_feedback_submit).performClick();
        assertEquals("Thank you for your feedback, Ann Lee.", snackbar(activity));
        synchronized (server) {
            // Each stored feedback is an array with the sender's id at index 0 and the text at
            // index 1.
            assertEquals("961", server.feedbacks.get(0)[0]);
            assertEquals("Lovely app", server.feedbacks.get(0)[1]);
        }
    }

    @Test
    public void typedAddressGetsAnInvitation() throws Exception {
        type(R.id.et_email_invite, "bob@example.com");
        activity.findViewById(R.id.btn_email_invite_submit).performClick();
        assertEquals("Invitation sent to bob@example.com.", snackbar(activity));
        synchronized (server) {
            // The invitation mail must carry the sender's referral code.
            assertTrue(server.lastMailTo("bob@example.com").body.contains("ANN1961"));
        }
    }

    @Test
    public void emptyFeedbackAndMalformedAddressAreRefused() throws Exception {
        // Empty feedback is refused with its own message, and the malformed address "bob@" must
        // never show the loading overlay; neither input may reach the server.
        activity.findViewById(R.id.btn_feedback_submit).performClick();
        assertEquals(activity.getString(R.string.label_empty_feedback), snackbar(activity));
        type(R.id.et_email_invite, "bob@");
        activity.findViewById(R.id.btn_email_invite_submit).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_loading_invite_feedbck).getVisibility());
        synchronized (server) {
            assertTrue(server.feedbacks.isEmpty() && server.mails.isEmpty());
        }
    }

    @Test
    public void referralCardShowsTheStoredCodeAndCountAndOpensTheTerms() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crd_referral).getVisibility());
        assertEquals("ANN1961", ((TextView) activity.findViewById(R.id.tv_referral_code)).getText().toString());
        // The count line is label_referral_count formatted with the stored count of 3.
        assertEquals(String.format(activity.getString(R.string.label_referral_count), 3),
                ((TextView) activity.findViewById(R.id.tv_referral_count)).getText().toString());
        TextView tnc = activity.findViewById(R.id.tv_referral_tnc);
        ((Spanned) tnc.getText()).getSpans(15, 31, ClickableSpan.class)[0].onClick(tnc);
        // The intent the span started is built into a real web screen to check its title and the
        // page it loads.
        XWebViewActivity web = Robolectric.buildActivity(XWebViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(activity.getString(R.string.label_referral_tnc_title),
                ((TextView) web.findViewById(R.id.toolbar_wev_view_title)).getText().toString());
        assertEquals("http://app.example/api/v2/static/referral_tnc.html",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    private void addShareApp(String packageName, String label) {
        // Builds a minimal ResolveInfo, with its label set through nonLocalizedLabel, so the
        // shadow package manager reports this app for a text/plain ACTION_SEND.
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    @Test
    public void shareSheetListsTheAppsWithMessengersFirst() {
        addShareApp("org.example.notes", "Notes");
        addShareApp("com.android.mms", "Messages");
        addShareApp("com.whatsapp", "WhatsApp");
        activity.findViewById(R.id.btn_tv_referral_share).performClick();
        BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < sheet.getMenu().size(); i++) {
            titles.append(sheet.getMenu().getItem(i).getTitle()).append(';');
        }
        // com.android.* apps are left out, messengers come first, then the rest (this app takes text too).
        assertEquals("WhatsApp;Notes;Cnj;", titles.toString());
        GridView grid = sheet.findViewById(R.id.bottom_sheet_gridview);
        // Grid position 0 is WhatsApp, so the click must send the share straight to its Share
        // component, with the referral code in the text.
        grid.performItemClick(null, 0, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.Share"), sent.getComponent());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("ANN1961"));
    }

    @Test
    public void facebookAndGoogleInvitesGoThroughTheirHosts() throws Exception {
        activity.findViewById(R.id.btn_fb_invite_submit).performClick();
        // The Facebook invite starts FacebookActivity for a result, and feeding RESULT_OK back
        // must show the success message.
        ShadowActivity.IntentForResult fb = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), fb.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(fb.intent, Activity.RESULT_OK, new Intent());
        assertEquals(activity.getString(R.string.label_fb_invite_success), snackbar(activity));

        activity.findViewById(R.id.btn_gp_invite_submit).performClick();
        ShadowActivity.IntentForResult gp = shadowOf(activity).getNextStartedActivityForResult();
        // The Google invite is started for result with request code 200 and the app-invite action,
        // and its extras carry the inviter's name.
        assertEquals(200, gp.requestCode);
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", gp.intent.getAction());
        assertTrue(gp.intent.getExtras().toString().contains("Ann Lee invites you"));

        activity.findViewById(R.id.btn_fb_share_submit).performClick();
        // The share button opens XInviteFBActivity, which must start FacebookActivity during setup
        // and finish itself.
        Activity share = Robolectric.buildActivity(XInviteFBActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        assertTrue(share.isFinishing());
    }
}
