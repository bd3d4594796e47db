/*
 * Builds a screen where a signed-in user can send feedback, invite friends by email, Facebook or
 * Google Play invitations, and share a referral code. onCreate wires every button. Feedback and
 * email invites are checked, then posted through the app's request queue with the user id and
 * token read from SharedPreferences, while a loading overlay shows until the success or error
 * listener runs. The referral card appears only when preferences flag it visible and hold a
 * non-empty code, and its share button builds a custom bottom sheet of share targets. Invite
 * results return through onActivityResult, and swipe-back, the toolbar arrow and the back key all
 * end in the same fade-out finish.
 */
package com.zenlevia.cnj.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitenFeedbckActivity extends AppCompatActivity {

    /**
     * Tag used by the Log.e calls in the two request error listeners.
     */
    private String logTag = "AppTag";

    /**
     * Parent view passed to every Snackbar on this screen; it is assigned in onCreate before any
     * listener that uses it can run.
     */
    private FrameLayout anchorLayout;
    /**
     * Overlay made visible when a request is queued and hidden again in that request's listeners.
     */
    private RelativeLayout loadingLayout;
    private Button feedbackSubmitButton;
    private AppCompatEditText feedbackInput;
    private Button emailInviteButton;
    private AppCompatEditText emailInput;
    private Button fbInviteButton;
    private Button fbShareButton;
    private Button gpInviteButton;
    private CardView referralCard;
    private TextView referralCodeText;
    private Button referralEmailButton;
    private Button referralShareButton;
    private TextView referralCountText;
    private TextView referralTncText;
    /**
     * Default preferences that supply the user id, security token, name and referral fields; they
     * must be loaded before setupReferralSection runs.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    //Facebook Callback
    private CallbackManager callbackManager;

    //Facebook Invite Callback
    private FacebookCallback<AppInviteDialog.Result> shareCallback;

    //Share Sheet
    private BottomSheet shareSheet;

    //FB Invite Variables
    private String fbAppLinkUrl = "https://fb.me/YOUR_APP_LINK_ID", fbBannerPngUrl = "http://app.example/api/v2/banner_fb.png";

    //GP Invite Banner Variable
    private String inviteBannerUrl = "http://app.example/api/v2/banner_fb.jpg";

    /**
     * Shows the referral card only when the stored visibility flag equals "Y" (case ignored) and
     * the stored code is non-empty. Otherwise the card is set GONE and none of its child views or
     * listeners are set up. For example, flag "y" with code "" still hides the card.
     */
    private void setupReferralSection(){

        referralCard = (CardView) findViewById(R.id.crd_referral);

        String isReferralVisible = prefs.getString("logged_in_user_referral_visible", "");

        if( isReferralVisible.equalsIgnoreCase("Y") ){

            String userReferralCode = prefs.getString("logged_in_user_referral_code", "");

            if( ! userReferralCode.equals("")) {

                referralCard.setVisibility(View.VISIBLE);

                referralCodeText = (TextView) findViewById(R.id.tv_referral_code);

                referralCodeText.setText(userReferralCode);

                // A missing count defaults to 0, which hides the count label below; a count of 3
                // shows the label with 3 formatted in through the default locale.
                int userReferralCount = prefs.getInt("logged_in_user_referral_count", 0);

                referralCountText = (TextView) findViewById(R.id.tv_referral_count);

                if( userReferralCount > 0 ){

                    referralCountText.setVisibility(View.VISIBLE);
                    referralCountText.setText(
                            String.format(Locale.getDefault(),
                                    AppController.getInstance().getString(R.string.label_referral_count),
                                    userReferralCount)
                    );

                }else{

                    referralCountText.setVisibility(View.GONE);

                }

                referralTncText = (TextView) findViewById(R.id.tv_referral_tnc);

                String referralTnc = AppController.getInstance().getString(R.string.label_referral_tnc);

                // The spans are attached to a SpannableString built from the localized label, and
                // the LinkMovementMethod set below is what routes taps to the ClickableSpan
                // onClick methods.
                SpannableString ss = new SpannableString(referralTnc);

                // Each clickable span opens XWebViewActivity with a fixed page URL and a title
                // string, using the same fade transition this screen uses when it closes.
                ClickableSpan clickableTermsSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {

                        Intent webViewIntent = new Intent(InvitenFeedbckActivity.this, XWebViewActivity.class);
                        webViewIntent.putExtra("passed_url", "http://app.example/api/v2/static/referral_tnc.html");
                        webViewIntent.putExtra("passed_title", getString(R.string.label_referral_tnc_title));
                        startActivity(webViewIntent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    }
                };

                ClickableSpan clickableHelpSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {

                        Intent webViewIntent = new Intent(InvitenFeedbckActivity.this, XWebViewActivity.class);
                        webViewIntent.putExtra("passed_url", "http://app.example/api/v2/static/referral_help.html");
                        webViewIntent.putExtra("passed_title", getString(R.string.label_referral_hiw_title));
                        startActivity(webViewIntent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    }
                };

                // The ranges are character offsets into the localized label, with exclusive ends:
                // characters 15 to 30 get the terms colour and link, and characters 0 to 11 get
                // the help link. The text must be at least 31 characters long or setSpan throws. A
                // translation with different wording needs these offsets changed to match.
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#8b9dc3")), 15, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(clickableTermsSpan, 15, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#8b9dc3")), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(clickableHelpSpan, 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                referralTncText.setText(ss);
                // Without this movement method the spans are drawn in colour but tapping them does
                // nothing.
                referralTncText.setMovementMethod(LinkMovementMethod.getInstance());

                referralEmailButton = (Button) findViewById(R.id.btn_tv_referral_email);
                referralEmailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The store link is built from the running package name, so it always
                        // points at this build's application id.
                        String playStoreLinkStr = "http://play.google.com/store/apps/details?id=" + getPackageName();

                        // The code is read from preferences again at click time instead of from
                        // the text view.
                        String referralMsgShare = String.format(Locale.getDefault(),
                                AppController.getInstance().getString(R.string.referral_share_desc),
                                prefs.getString("logged_in_user_referral_code", ""));

                        // ACTION_SENDTO with a bare mailto: URI limits the matches to email apps.
                        // The body is the formatted referral message followed directly by the
                        // store link, with no separator between them.
                        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                        mailIntent.setData(Uri.parse("mailto:"));
                        mailIntent.putExtra(Intent.EXTRA_SUBJECT, AppController.getInstance().getString(R.string.invite_fb_frnds_desc));
                        mailIntent.putExtra(Intent.EXTRA_TEXT, referralMsgShare + playStoreLinkStr);

                        try {

                            startActivity(Intent.createChooser(mailIntent, AppController.getInstance().getString(R.string.label_share_via_mail)));

                        } catch (ActivityNotFoundException e) {

                            // Reached when no activity can take the chooser intent; the user is
                            // told that no email app is available.
                            Snackbar.make(anchorLayout, R.string.no_email_app, Snackbar.LENGTH_LONG).show();

                        }

                    }
                });

                referralShareButton = (Button) findViewById(R.id.btn_tv_referral_share);
                referralShareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showShareSheet();

                    }
                });

            }else{

                referralCard.setVisibility(View.GONE);

            }

        }else{

            referralCard.setVisibility(View.GONE);

        }

    }

    //Build & Show Share Sheet
    private void showShareSheet(){

        // Builds a plain-text share intent, lists the activities that can handle it, and shows
        // them in a bottom sheet grid with chosen social and messaging apps first. If anything
        // while building the sheet throws, the catch block starts the bare intent instead and lets
        // the system resolve it.
        String playStoreLinkStr = "http://play.google.com/store/apps/details?id=" + getPackageName();

        Intent intentShareSheet = new Intent(Intent.ACTION_SEND);

        // The intent is created before the try so the fallback in the catch block can still send
        // it, carrying whatever extras were set before the failure.
        try {

            String referralMsgShare = String.format(Locale.getDefault(),
                    AppController.getInstance().getString(R.string.referral_share_desc),
                    prefs.getString("logged_in_user_referral_code", ""));

            Uri uri = Uri.parse(playStoreLinkStr);
            intentShareSheet.setType("text/plain");
            intentShareSheet.putExtra(Intent.EXTRA_TEXT, referralMsgShare + playStoreLinkStr);
            // The store URI is attached as EXTRA_STREAM as well as appearing in the text.
            intentShareSheet.putExtra(Intent.EXTRA_STREAM, uri);

            BottomSheet.Builder sheetBuilder = new BottomSheet.Builder(InvitenFeedbckActivity.this).grid();
            sheetBuilder.limit(R.integer.bs_initial_grid_row);

            String xShareSheetLabel = AppController.getInstance().getString(R.string.label_refer_frnds);
            sheetBuilder.title(xShareSheetLabel).build();

            PackageManager packageManager = AppController.getInstance().getPackageManager();
            // The code below edits this list in place. The sheet listener captures the same list,
            // so its final order is what the item ids index into.
            final List<ResolveInfo> apps = packageManager.queryIntentActivities(intentShareSheet, 0);

            // Drops packages whose name starts with "com.android". After each removal i is
            // decremented so that the element shifted into slot i is checked next. For example,
            // with [com.android.a, com.android.b, x] both removals happen at index 0 and x is
            // kept.
            for (int i = 0; i < apps.size(); i++) {

                if( apps.get(i).activityInfo.packageName.startsWith("com.android") ){

                    apps.remove(apps.get(i));
                    i--;

                }

            }

            List<ResolveInfo> appsWithHighPriority = new ArrayList<>();

            // Moves any package whose name contains one of the listed substrings from apps into
            // the priority list, stepping the index back after each removal in the same way. This
            // is substring matching, so any package containing "twitter" or "facebook" anywhere in
            // its name qualifies.
            for( int i = 0; i < apps.size(); i++ ){

                String packageName = apps.get(i).activityInfo.packageName;

                if( packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("com.google.android.apps.plus") || packageName.contains("com.google.android.talk") || packageName.contains("com.whatsapp") || packageName.contains("com.skype") || packageName.contains("com.bsb.hike")){

                    appsWithHighPriority.add(apps.get(i));
                    apps.remove(apps.get(i));
                    i--;

                }

            }

            // The apps left in the other list keep the order returned by the package manager.
            Collections.sort(appsWithHighPriority, new ResolveInfo.DisplayNameComparator(packageManager));    // sort only app with high priority

            // Inserting at index 0 places the sorted priority apps ahead of all the others; sorted
            // [A, B] and remaining [C, D] give [A, B, C, D].
            apps.addAll(0,appsWithHighPriority);

            for (int i = 0; i < apps.size(); i++) {

                // Each item id is its list index, so the listener can pass which straight to
                // apps.get. Concatenating with "" turns the label into a String.
                sheetBuilder.sheet(i, apps.get(i).loadIcon(packageManager), "" + apps.get(i).loadLabel(packageManager));

            }

            sheetBuilder.listener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // which holds the tapped item's id, which equals its index in apps.
                    ActivityInfo activity = apps.get(which).activityInfo;
                    ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                    // The same intent object is reused, and setting an explicit component makes
                    // only the tapped app receive it.
                    intentShareSheet.addCategory(Intent.CATEGORY_LAUNCHER);
                    intentShareSheet.setComponent(name);
                    startActivity(intentShareSheet);

                }

            });

            // The shown sheet is kept so that onDestroy can dismiss it.
            shareSheet = sheetBuilder.show();

        } catch (Exception e) {

            startActivity(intentShareSheet);

        }

    }

    //Validate Feedback Input
    private boolean isFeedbackValid(){

        // Only zero-length text fails; text made only of spaces passes and is sent as typed.
        boolean validPass = true;

        if (TextUtils.isEmpty(feedbackInput.getText() + "")) {

            Snackbar.make(anchorLayout, R.string.label_empty_feedback, Snackbar.LENGTH_LONG).show();

            validPass = false;

        }

        return validPass;

    }

    //Validate Invite Email Address
    private boolean isEmailValid(){

        boolean validPass = true;

        // Appending "" turns the Editable into a String before it is checked.
        String emailInputStr = emailInput.getText() + "";

        if (TextUtils.isEmpty(emailInputStr)) {

            Snackbar.make(anchorLayout, R.string.sign_up_email_err_empty, Snackbar.LENGTH_LONG).show();

            validPass = false;

        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailInputStr).matches()) {

            // This check runs only when the text is non-empty, so empty input gets the empty-field
            // message and never the format message. Matching uses the platform EMAIL_ADDRESS
            // pattern.
            Snackbar.make(anchorLayout, R.string.sign_up_email_err_wrong, Snackbar.LENGTH_LONG).show();

            validPass = false;

        }

        return validPass;

    }

    //Send Google Play Invite
    private void sendAppInvite() {

        // The stored user name fills the message's format argument, and "" is used when no name is
        // stored.
        String invitationMessage = String.format(getResources().getString(R.string.invitation_message),prefs.getString("logged_in_user_name", ""));

        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage(invitationMessage)
                .setCustomImage(Uri.parse(inviteBannerUrl))
                .setCallToActionText(getString(R.string.invitation_cta))
                .build();

        // The result returns through onActivityResult with request code 200, and that method hands
        // it to the Facebook callback manager.
        startActivityForResult(intent, 200);

    }

    //Make API Call To Submit Feedback
    public void submitFeedback(final String feedbackMsg){

        // Shown before the request is queued; the error listener and a success response containing
        // "msg" both hide it again.
        loadingLayout.setVisibility(View.VISIBLE);

        // POST is passed as the request method; the parameters come from getParams() below.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.submitFeedbackUrl, null,

                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if(response != null) {

                            try {

                                // The field is cleared and the overlay hidden before "msg" is
                                // read. A response without that key therefore still clears the
                                // field and hides the overlay, and only the snackbar is skipped
                                // once the JSONException is caught.
                                feedbackInput.setText("");
                                loadingLayout.setVisibility(View.GONE);
                                String apiResponseMsg = response.getString("msg");
                                Snackbar.make(anchorLayout, apiResponseMsg + "", Snackbar.LENGTH_LONG).show();

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }

                        }

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Concatenation logs the text "null" when the error carries no message.
                Log.e(logTag, "Error Feedback Submit: " + error.getMessage());
                loadingLayout.setVisibility(View.GONE);
                // The user sees a generic try-later message, not any text from the server.
                Snackbar.make(anchorLayout, getResources().getString(R.string.some_wrong_later), Snackbar.LENGTH_LONG).show();

            }

        }) {

            @Override
            protected Map<String, String> getParams() {

                // Values are read when getParams is called, not when submitFeedback runs. If a
                // preference is missing, user_id or sec_token is sent as an empty string.
                HashMap<String, String> params = new HashMap<String, String>();

                params.put("feedback", feedbackMsg + "");
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));

                return params;

            }

        };

        // Queuing returns at once, and the listeners above run later when the request completes.
        AppController.getInstance().addToRequestQueue(jsonRequest);

    }

    //Make API Call To Send Email Invite
    public void sendEmailInvite(final String emailStr){

        // Follows the same flow as submitFeedback but posts the address as email_id. Success
        // clears the email field, and failure shows an invite-failed message instead of the
        // generic one.
        loadingLayout.setVisibility(View.VISIBLE);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.emailInviteFriendUrl, null,

                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if(response != null) {

                            try {

                                emailInput.setText("");
                                loadingLayout.setVisibility(View.GONE);
                                String apiResponseMsg = response.getString("msg");
                                Snackbar.make(anchorLayout, apiResponseMsg + "", Snackbar.LENGTH_LONG).show();

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }

                        }

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(logTag, "Error Email Invite: " + error.getMessage());
                loadingLayout.setVisibility(View.GONE);
                Snackbar.make(anchorLayout, getResources().getString(R.string.label_email_invite_failed), Snackbar.LENGTH_LONG).show();

            }

        }) {

            @Override
            protected Map<String, String> getParams() {

                HashMap<String, String> params = new HashMap<String, String>();

                params.put("email_id", emailStr + "");
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));

                return params;

            }

        };

        AppController.getInstance().addToRequestQueue(jsonRequest);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding every result lets the Facebook SDK deliver the invite dialog outcome to
        // shareCallback. Results with other request codes, such as 200, pass through it too.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // finish plus the fade override replaces the default back behaviour, so swipe, toolbar
        // arrow and back key closings all look the same.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come after super.onCreate, because the page configured next is looked up for this
        // activity.
        SwipeBackHelper.onCreate(this);
        // The attached listener's onScrollToClose() callback routes through onBackPressed, giving the same fade
        // exit as the back button.
        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(true)
                .setSwipeEdgePercent(0.2F)
                .addListener(new SwipeListener() {
                    @Override
                    public void onEdgeTouch() {

                    }

                    @Override
                    public void onScroll(float percent, int px) {

                    }

                    @Override
                    public void onScrollToClose() {

                        onBackPressed();

                    }
                });

        // Created before any button listener, so the invite dialog can register against it and
        // onActivityResult can forward results to it.
        callbackManager = CallbackManager.Factory.create();
        shareCallback = new FacebookCallback<AppInviteDialog.Result>() {

            @Override
            public void onSuccess(AppInviteDialog.Result result) {

                // Only success shows a message; cancel and error are handled by doing nothing.
                Snackbar.make(anchorLayout, AppController.getInstance().getString(R.string.label_fb_invite_success), Snackbar.LENGTH_LONG).show();

            }

            @Override
            public void onCancel() {



            }

            @Override
            public void onError(FacebookException error) {



            }

        };

        // Must come before every findViewById in this method and in setupReferralSection.
        setContentView(R.layout.activity_invite_feedbck);

        // Loaded before setupReferralSection, which reads the referral keys from these
        // preferences.
        prefs = AppController.getDefaultPreferences(this);
        prefsEditor = AppController.getDefaultPreferences(this).edit();

        android.support.v7.widget.Toolbar xToolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar_invite_feedbck);

        // The toolbar is optional in the layout; when it is absent, no action bar or up navigation
        // is set.
        if (xToolbar != null) {

            // The menu is cleared and the title blanked, and the action bar title display is
            // switched off as well, so no title text is shown.
            xToolbar.getMenu().clear();

            xToolbar.setTitle("");
            setSupportActionBar(xToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // handle navigation icon click
            xToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The up arrow closes the screen the same way the back key does.
                    onBackPressed();

                }
            });

        }

        //Initialize Views.
        anchorLayout = (FrameLayout) findViewById(R.id.invite_feedbck_anchor);
        // These lookups come before setupReferralSection so that the Snackbar anchor exists before
        // any referral listener can use it.
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading_invite_feedbck);

        feedbackInput = (AppCompatEditText) findViewById(R.id.et_feedback);
        emailInput = (AppCompatEditText) findViewById(R.id.et_email_invite);

        feedbackSubmitButton = (Button) findViewById(R.id.btn_feedback_submit);
        emailInviteButton = (Button) findViewById(R.id.btn_email_invite_submit);
        fbInviteButton = (Button) findViewById(R.id.btn_fb_invite_submit);
        fbShareButton = (Button) findViewById(R.id.btn_fb_share_submit);
        gpInviteButton = (Button) findViewById(R.id.btn_gp_invite_submit);

        feedbackSubmitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The keyboard is hidden and the request sent only after validation passes; when a
                // check fails, its snackbar is the only result.
                if( isFeedbackValid() ){

                    AppUtils.hideKeyboard(feedbackInput);
                    submitFeedback(feedbackInput.getText() + "");

                }

            }

        });

        //Setup Referral Section
        setupReferralSection();

        emailInviteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if( isEmailValid() ) {

                    AppUtils.hideKeyboard(emailInput);
                    sendEmailInvite(emailInput.getText() + "");

                }

            }

        });

        fbInviteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A new dialog is created on every click. The callback is registered on it only
                // when canShow is true; otherwise the click has no effect.
                AppInviteDialog shareDialog = new AppInviteDialog(InvitenFeedbckActivity.this);

                if( AppInviteDialog.canShow() ) {

                    AppInviteContent.Builder builder = new AppInviteContent.Builder();
                    builder.setApplinkUrl(fbAppLinkUrl);
                    builder.setPreviewImageUrl(fbBannerPngUrl);
                    AppInviteContent content = builder.build();
                    shareDialog.registerCallback(callbackManager, shareCallback);
                    // The invite content carries the app link and preview image fields declared at
                    // the top of the class.
                    AppInviteDialog.show(InvitenFeedbckActivity.this, content);

                }

            }

        });

        fbShareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens XInviteFBActivity with the same fade transition used elsewhere on this
                // screen.
                Intent xInviteInt = new Intent(InvitenFeedbckActivity.this, XInviteFBActivity.class);
                startActivity(xInviteInt);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            }

        });

        gpInviteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                sendAppInvite();

            }
        });

    }

    @Override
    protected void onDestroy() {
        // The sheet is dismissed before super.onDestroy so that its dialog window does not outlive
        // the activity.
        SwipeBackHelper.onDestroy(this);
        if (shareSheet != null && shareSheet.isShowing()) {
            shareSheet.dismiss();
        }
        super.onDestroy();
    }

    //In order to handle back button press event
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The key is checked through the event's own key code. onBackPressed finishes the activity
        // first, and the event is then still passed to super.onKeyDown.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after super.onPostCreate, pairing with SwipeBackHelper.onCreate in onCreate and
        // SwipeBackHelper.onDestroy in onDestroy.
        SwipeBackHelper.onPostCreate(this);
    }

}
