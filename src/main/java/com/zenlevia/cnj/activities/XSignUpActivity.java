/*
 * Runs the account sign-up screen, with three routes to a new account. The email route checks the
 * form in validateSignUpForm and posts it in submitSignUp. A successful post stores the user's id,
 * name, email and token in the default preferences, then opens EmailValidationActivity. The
 * Facebook and Google routes fill the shared signUp* fields from the provider's profile. Each then
 * signs out of the provider and drops its grants (revokeFacebookPermissions, or signOutGoogle then
 * revokeGoogleAccess). Only after that step does openFbGpSignUpHelper hand the fields to
 * FbGpSignUpHelperActivity. Both provider logins return through onActivityResult, which must
 * forward results to callbackManager or match request code 9001.
 */
package com.zenlevia.cnj.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.greenhalolabs.emailautocompletetextview.EmailAutoCompleteTextView;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.common.ListAnimImageView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because onCreate passes this activity to enableAutoManage
 * and addOnConnectionFailedListener as the Google client's failure listener.
 */
public class XSignUpActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener {


    /**
     * Tag used by every Log.e call in this activity.
     */
    private String logTag = "Lumora";
    private AppCompatEditText nameInput, passwordInput, referralCodeInput;
    private EmailAutoCompleteTextView emailInput;
    /**
     * Created once in onCreate from the default preferences; submitSignUp writes the logged-in
     * user keys through it and commits them with apply().
     */
    private SharedPreferences.Editor editor;
    /**
     * Profile values shared by the Facebook and Google routes and read only by
     * openFbGpSignUpHelper; each route overwrites every one of them, so values from an earlier
     * attempt do not carry over.
     */
    private String signUpEmail = "", signUpName ="", signUpGender = "", signUpBirthday = "",
            signUpLocation = "", signUpProfilePicUrl = "";
    private ListAnimImageView passwordToggle;
    /**
     * True while the password is masked; set to true in onCreate and flipped by the eye toggle.
     */
    private boolean passwordHidden;
    private TextView tncText, helpText;
    /**
     * Overlay shown while network or provider work is pending; each finishing path hides it again.
     */
    private RelativeLayout loadingLayout;
    /**
     * Parent view that every Snackbar in this activity is attached to.
     */
    private FrameLayout anchorLayout;
    private Button facebookButton, emailSignUpButton;
    private SignInButton googleButton;
    private GoogleApiClient googleApiClient;
    /**
     * Stays null until the first Facebook attempt, which is why onActivityResult checks it before
     * forwarding.
     */
    private CallbackManager callbackManager;

    /**
     * Creates a fresh CallbackManager on each attempt and starts the login with four read
     * permissions. The callback is registered right after the login starts; the result only
     * reaches it later, through onActivityResult and callbackManager.
     */
    private void loginWithFacebook() {
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email",
                "public_profile", "user_birthday", "user_location"));

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The overlay appears only after the login itself succeeded, while the profile
                // Graph request runs.
                loadingLayout.setVisibility(View.VISIBLE);
                GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // Passing false to revokeFacebookPermissions logs out without
                                // opening the helper screen.
                                if (response.getError() != null) {
                                    Log.e(logTag, "FB login error " + response.getError());
                                    loadingLayout.setVisibility(View.GONE);
                                    revokeFacebookPermissions(false);
                                    Snackbar.make(anchorLayout,
                                            R.string.some_wrong_later,
                                            Snackbar.LENGTH_LONG).show();
                                } else {
                                    try {
                                        // Email and name are required: if either is missing,
                                        // getString throws, the outer catch reports the failure,
                                        // and the helper never opens.
                                        signUpEmail = object.getString("email");
                                        signUpName = object.getString("name");
                                        // The remaining fields are optional; each one falls back
                                        // to "" on its own, so one missing field does not stop the
                                        // sign-up.
                                        try {
                                            signUpGender = object.getString("gender");
                                        } catch (JSONException je) {
                                            signUpGender = "";
                                            je.printStackTrace();
                                        }
                                        try {
                                            signUpBirthday = object.getString("birthday");
                                        } catch (JSONException je) {
                                            signUpBirthday = "";
                                            je.printStackTrace();
                                        }
                                        try {
                                            // Location is read from the nested object "location"
                                            // -> "name".
                                            signUpLocation = object.getJSONObject("location")
                                                    .getString("name");
                                        } catch (JSONException je) {
                                            signUpLocation = "";
                                            je.printStackTrace();
                                        }
                                        try {
                                            // The picture URL sits at "picture" -> "data" ->
                                            // "url", which the fields parameter below asks for.
                                            signUpProfilePicUrl = object.getJSONObject("picture")
                                                    .getJSONObject("data").getString("url");
                                        } catch (JSONException je) {
                                            signUpProfilePicUrl = "";
                                            je.printStackTrace();
                                        }
                                        // Passing true makes the revoke-and-logout step open the
                                        // helper screen with type "fb" once the permissions are
                                        // deleted.
                                        finishFacebookSignIn(true);
                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                        loadingLayout.setVisibility(View.GONE);
                                        revokeFacebookPermissions(false);
                                        Snackbar.make(anchorLayout,
                                                R.string.fb_data_retrive_failed,
                                                Snackbar.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                // Graph returns only the listed fields, so every key read in the callback above
                // must appear in this list. If "email" or "name" is dropped, the whole sign-up
                // fails.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,gender,birthday,cover,"
                        + "picture.width(270).height(270),"
                        + "location");
                graphRequest.setParameters(parameters);
                // Runs in the background; the callback above is called later with the response.
                graphRequest.executeAsync();
            }

            @Override
            public void onCancel() {
                // A cancelled login hides the overlay and clears any token without opening the
                // helper screen.
                Log.e(logTag, "FB login cancel");
                loadingLayout.setVisibility(View.GONE);
                revokeFacebookPermissions(false);
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(logTag, "FB login error " + error.toString());
                Snackbar.make(anchorLayout, R.string.some_wrong_later,
                        Snackbar.LENGTH_LONG).show();
                loadingLayout.setVisibility(View.GONE);
                revokeFacebookPermissions(false);
            }
        });
    }

    /**
     * Turns the Google result into the signUp* fields and continues with sign-out and revoke. A
     * failed result only shows a generic error.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        if(result.isSuccess()) {
            try {
                loadingLayout.setVisibility(View.VISIBLE);
                // A null account makes the next line throw, and that case falls into the catch
                // below.
                GoogleSignInAccount acct = result.getSignInAccount();
                signUpEmail = acct.getEmail();
                signUpName = acct.getDisplayName();
                // Gender, birthday and location are not read from the Google account, so they are
                // cleared to avoid keeping values from an earlier Facebook attempt.
                signUpGender = "";
                signUpBirthday = "";
                signUpLocation = "";
                // An account without a photo has a null Uri, which is passed on as "".
                signUpProfilePicUrl = acct.getPhotoUrl() == null ? "" : "" + acct.getPhotoUrl();

                // Continues with signOutGoogle, then revokeGoogleAccess, then the helper screen
                // with type "gp".
                finishGoogleSignIn();
            } catch (Exception ee) {
                ee.printStackTrace();
                loadingLayout.setVisibility(View.GONE);
                Snackbar.make(anchorLayout,
                        R.string.gp_data_retrive_failed,
                        Snackbar.LENGTH_LONG).show();
            }
        } else {
            loadingLayout.setVisibility(View.GONE);
            Snackbar.make(anchorLayout,
                    R.string.some_wrong_later,
                    Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Ends this screen and opens FbGpSignUpHelperActivity with the collected fields as "fbgp_*"
     * extras; loginType is "fb" or "gp".
     */
    private void openFbGpSignUpHelper(String loginType) {
        loadingLayout.setVisibility(View.GONE);
        // finish() only schedules destruction, so the helper still starts below, and back from the
        // helper does not return here.
        finish();
        Intent intent = new Intent(XSignUpActivity.this,
                FbGpSignUpHelperActivity.class);
        intent.putExtra("fbgp_email", signUpEmail);
        intent.putExtra("fbgp_name", signUpName);
        intent.putExtra("fbgp_gender", signUpGender);
        intent.putExtra("fbgp_birth_day", signUpBirthday);
        intent.putExtra("fbgp_loc", signUpLocation);
        intent.putExtra("fbgp_prof_pic_url", signUpProfilePicUrl);
        intent.putExtra("fbgp_type", loginType);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * The request code 9001 here must match the check in onActivityResult, or the Google result is
     * never handled.
     */
    private void startGoogleSignIn() {
        Intent googleSignInIntent = Auth.GoogleSignInApi
                .getSignInIntent(googleApiClient);
        startActivityForResult(googleSignInIntent, 9001);
    }

    /**
     * Helper is opened only after the Facebook permissions are revoked, through
     * revokeFacebookPermissions.
     */
    private void finishFacebookSignIn(boolean openHelper) {
        revokeFacebookPermissions(openHelper);
    }

    private void finishGoogleSignIn() {
        signOutGoogle();
    }

    /**
     * The sign-out status is not inspected; revoke runs once sign-out reports back, whatever the
     * outcome.
     */
    private void signOutGoogle() {
        Auth.GoogleSignInApi.signOut(googleApiClient)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        revokeGoogleAccess();
                    }
                });
    }

    /**
     * Opens the helper with type "gp" after the revoke call reports back, whatever status it
     * returns.
     */
    private void revokeGoogleAccess() {
        Auth.GoogleSignInApi.revokeAccess(googleApiClient)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        openFbGpSignUpHelper("gp");
                    }
                });
    }

    /**
     * Checks name, then email, then password, and stops at the first failure with one Snackbar; it
     * returns true only when all three pass.
     */
    private boolean validateSignUpForm() {
        boolean isValid = false;
        // Appending "" turns the Editable into a plain String for the checks below.
        String name = nameInput.getText() + "";
        if (TextUtils.isEmpty(name)) {
            Snackbar.make(anchorLayout, R.string.sign_up_username_err_empty,
                    Snackbar.LENGTH_LONG).show();
        } else if (!Pattern.matches("[a-zA-Z \\./-]*", name)) {
            Snackbar.make(anchorLayout, R.string.sign_up_username_err_wrong,
                    Snackbar.LENGTH_LONG).show();
        } else {
            String email = emailInput.getText() + "";
            if (TextUtils.isEmpty(email)) {
                Snackbar.make(anchorLayout, R.string.sign_up_email_err_empty,
                        Snackbar.LENGTH_LONG).show();
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Snackbar.make(anchorLayout, R.string.sign_up_email_err_wrong,
                        Snackbar.LENGTH_LONG).show();
            } else {
                String pwd = passwordInput.getText() + "";
                if (TextUtils.isEmpty(pwd)) {
                    Snackbar.make(anchorLayout, R.string.sign_up_pwd_err_empty,
                            Snackbar.LENGTH_LONG).show();
                } else {
                    int pwdLen = pwd.length();
                    // Accepts 6 to 12 characters: "abcde" (5) fails, "abcdef" (6) and a
                    // 12-character password pass, 13 fails.
                    if ((pwdLen > 5) && (pwdLen < 13)) {
                        isValid = true;
                    } else {
                        Snackbar.make(anchorLayout, R.string.sign_up_pwd_err_wrong,
                                Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Builds the email sign-up POST and queues it only when a network is present. The callers have
     * already shown the overlay, so each failure path here hides it.
     */
    private void submitSignUp() {
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.POST, ApiUrls.signUpUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        try {
                            if (response != null) {
                                // Any "status" other than "success" is treated as a server error
                                // with a message in "error_msg".
                                if (response.getString("status").equals("success")) {
                                    loadingLayout.setVisibility(View.GONE);
                                    String userID = response.getString("user_id");
                                    String userName = response.getString("full_name");
                                    String userEmail = response.getString("email_id");
                                    String secToken = response.getString("sec_token");

                                    // Stores the new session. The name is HTML-decoded before
                                    // saving, and the account is marked not yet validated.
                                    editor.putString("logged_in_user_id", userID);
                                    editor.putString("logged_in_user_name",
                                            AppUtils.decodeHtml(userName));
                                    editor.putString("logged_in_user_email", userEmail);
                                    editor.putString("logged_in_user_sec_token", secToken);
                                    editor.putBoolean("logged_in_user_validated", false);
                                    // apply() writes the preferences in the background, so the
                                    // next screen can start at once.
                                    editor.apply();

                                    openEmailValidation();
                                } else {
                                    String error = response.getString("error_msg");
                                    // Recognised by a substring of the server message. Its
                                    // Snackbar action closes this screen and opens XLoginActivity.
                                    if (error.contains("You are already registered.")) {
                                        Snackbar snbr = Snackbar.make(anchorLayout,
                                                R.string.existing_user_msg,
                                                Snackbar.LENGTH_LONG);
                                        snbr.setAction(R.string.label_log_in,
                                                new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                finish();
                                                overridePendingTransition(R.anim.fade_in,
                                                        R.anim.fade_out);
                                                Intent intent = new Intent(XSignUpActivity.this,
                                                        XLoginActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                        snbr.setActionTextColor(Color.parseColor("#ffff00"));
                                        snbr.show();
                                    } else {
                                        // Any other server message is shown to the user as sent.
                                        Snackbar.make(anchorLayout, error,
                                                Snackbar.LENGTH_LONG).show();
                                    }
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                            loadingLayout.setVisibility(View.GONE);
                            Snackbar.make(anchorLayout, R.string.some_wrong_later,
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(anchorLayout, R.string.some_wrong_later,
                        Snackbar.LENGTH_LONG).show();
                loadingLayout.setVisibility(View.GONE);
                Log.e(logTag, "Error: " + error.getMessage());
            }
        }) {
            //Pass Your Parameters here
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fullname", nameInput.getText() + "");
                // Lowercased with a fixed locale, so the result does not change with the device
                // language.
                params.put("email", (emailInput.getText()
                        + "").toLowerCase(Locale.ENGLISH));
                params.put("password", passwordInput.getText() + "");
                // The form has one password field, so the same value is sent as the confirmation.
                params.put("password_confirm", passwordInput.getText() + "");
                // Referral code is sent only when entered; the profile fields below are sent
                // empty, and type "em" marks an email sign-up.
                if (!TextUtils.isEmpty(referralCodeInput.getText() + "")) {
                    params.put("referral_code", referralCodeInput.getText() + "");
                }
                params.put("gender", "");
                params.put("year", "");
                params.put("month", "");
                params.put("day", "");
                params.put("country", "");
                params.put("user_prof_pic", "");
                params.put("type", "em");
                return params;
            }
        };

        // Without a connection nothing is queued; the user gets a message and the overlay is
        // hidden.
        if (AppUtils.isNetworkConnected()) {
            AppController.getInstance().addToRequestQueue(jsonObjReq);
        } else {
            Snackbar.make(anchorLayout,
                    R.string.no_connection_later,
                    Snackbar.LENGTH_LONG).show();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Closes this screen so back from email validation does not return to the form.
     */
    private void openEmailValidation() {
        finish();
        Intent intent = new Intent(XSignUpActivity.this,
                EmailValidationActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Used by the toolbar close icon. Unlike onBackPressed, it opens the login screen before
     * finishing.
     */
    private void goToLogin() {
        Intent intent = new Intent(XSignUpActivity.this,
                XLoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Relabels the Google button by finding its first TextView child, setting the text and an 18sp
     * size, and stopping there. If the button has no TextView child, nothing changes.
     */
    protected void setSignInButtonText(SignInButton signInButton, String buttonText) {
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(buttonText);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                return;
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(logTag, "onConnectionFailed:" + connectionResult);
    }

    /*
    Deletes the granted Facebook permissions and logs out of the Facebook session.
    When "openHelper" is true, the sign-up helper screen is opened afterwards.
     */
    public void revokeFacebookPermissions(final boolean openHelper) {
        // With no current token there is nothing to revoke, so only the overlay is hidden. The
        // helper is not opened here even when openHelper is true.
        if (AccessToken.getCurrentAccessToken() == null) {
            loadingLayout.setVisibility(View.GONE);
        } else {
            // Deletes all granted permissions through a DELETE on /me/permissions. The callback
            // logs out and, if asked, opens the helper, whatever the response was.
            GraphRequest revokePerm = new GraphRequest(AccessToken.getCurrentAccessToken(),
                    "/me/permissions/", null, HttpMethod.DELETE,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            LoginManager.getInstance().logOut();
                            if (openHelper) {
                                openFbGpSignUpHelper("fb");
                            }
                        }
                    });
            revokePerm.executeAsync();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == 9001) {
            GoogleSignInResult gReturnedResult = Auth
                    .GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(gReturnedResult);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialised before the layout is inflated and before any login call.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_xsign_up);

        editor = AppController.getDefaultPreferences(this).edit();

        passwordHidden = true;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_sign_up);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            // After setSupportActionBar the support action bar is this toolbar, so it is not null
            // here.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_action_remove_light);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToLogin();
                }
            });
        }

        nameInput = (AppCompatEditText) findViewById(R.id.et_sign_up_name);
        emailInput = (EmailAutoCompleteTextView) findViewById(R.id.eact_sign_up_email);
        passwordInput = (AppCompatEditText) findViewById(R.id.et_sign_up_password);
        referralCodeInput = (AppCompatEditText) findViewById(R.id.et_sign_up_referral_code);
        // The keyboard's Done key, or Enter (IME_NULL), submits the form the same way as the email
        // button. Returning true consumes only those actions.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isAction = false;
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL)) {
                    isAction = true;
                    if (validateSignUpForm()) {
                        AppUtils.hideKeyboard(nameInput);
                        loadingLayout.setVisibility(View.VISIBLE);
                        submitSignUp();
                    }
                }
                return isAction;
            }
        });

        passwordToggle = (ListAnimImageView) findViewById(R.id.aiv_pwd_toggle);
        // The toggle is registered as its own touch listener and reports taps through the
        // ClickTouchListener set next.
        passwordToggle.setOnTouchListener(passwordToggle);
        passwordToggle.setOnClickTouchListener(new ListAnimImageView.ClickTouchListener() {
            @Override
            public void onClickTouch() {
                // The cursor position is saved before switching between masked and plain text and
                // restored after it, so the cursor stays where it was.
                int cur = passwordInput.getSelectionEnd();
                if (passwordHidden) {
                    passwordInput.setTransformationMethod(null);
                    passwordToggle.setImageResource(R.drawable.ic_visibility_white);
                    passwordHidden = false;
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.drawable.ic_visibility_off_white);
                    passwordHidden = true;
                }
                passwordInput.setSelection(cur);
            }
        });
        AppUtils.hideKeyboard(nameInput);

        facebookButton = (Button) findViewById(R.id.btn_sign_up_fb);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithFacebook();
            }
        });

        anchorLayout = (FrameLayout) findViewById(R.id.sign_up_anchor);
        loadingLayout = (RelativeLayout) findViewById(R.id.ll_loading_sign_up);

        emailSignUpButton = (Button) findViewById(R.id.btn_sign_up_email);
        emailSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateSignUpForm()) {
                    AppUtils.hideKeyboard(nameInput);
                    loadingLayout.setVisibility(View.VISIBLE);
                    submitSignUp();
                }
            }
        });

        tncText = (TextView) findViewById(R.id.tv_tnc);
        // The link ranges below are fixed character offsets into this resource string. Editing or
        // translating it means updating them, and an offset past its length makes setSpan throw
        // IndexOutOfBoundsException.
        SpannableString tncString = new SpannableString(AppController.getInstance().getString(R.string.label_tnc_pp_msg));
        ClickableSpan clickableTermsCondition = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent showTC = new Intent(XSignUpActivity.this, XWebViewActivity.class);
                showTC.putExtra("passed_url", "http://lumora.example/api/v2/static/terms_conditions.html");
                showTC.putExtra("passed_title", getString(R.string.terms_conditions));
                startActivity(showTC);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        };
        ClickableSpan clickablePrivacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent showPP = new Intent(XSignUpActivity.this, XWebViewActivity.class);
                showPP.putExtra("passed_url", "http://lumora.example/api/v2/static/privacy_policy.html");
                showPP.putExtra("passed_title", getString(R.string.privacy_policy));
                startActivity(showPP);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        };
        // Each range gets both a colour span and a clickable span, so the linked words look and
        // act as links.
        tncString.setSpan(new ForegroundColorSpan(Color.parseColor("#5bb85d")), 38, 56, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tncString.setSpan(clickableTermsCondition, 38, 56, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tncString.setSpan(new ForegroundColorSpan(Color.parseColor("#5bb85d")), 61, 75, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tncString.setSpan(clickablePrivacyPolicy, 61, 75, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tncText.setText(tncString);
        // LinkMovementMethod is what lets taps reach the ClickableSpans; without it the coloured
        // text does nothing.
        tncText.setMovementMethod(LinkMovementMethod.getInstance());

        helpText = (TextView) findViewById(R.id.tv_help);
        SpannableString helpString = new SpannableString(AppController.getInstance().getString(R.string.label_need_help));
        ClickableSpan clickableNeedHelp = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Builds an email intent to the support address. setData replaces the URI with a
                // bare "mailto:", so the recipient comes from EXTRA_EMAIL.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@lumora.example", null));
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@lumora.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, AppController.getInstance().getString(R.string.label_need_help_mail_sub));
                intent.putExtra(Intent.EXTRA_TEXT, "");
                // If the device has no app for the intent, the chooser cannot start, and a
                // Snackbar says so.
                try {
                    startActivity(Intent.createChooser(intent,
                            AppController.getInstance().getString(R.string.label_send_mail)));
                } catch (ActivityNotFoundException ex) {
                    Snackbar.make(anchorLayout, R.string.no_email_app,
                            Snackbar.LENGTH_LONG).show();
                }
            }
        };

        // Same fixed-offset rule as the terms text, applied to the help string.
        helpString.setSpan(new ForegroundColorSpan(Color.parseColor("#5bb85d")), 11, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        helpString.setSpan(clickableNeedHelp, 11, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        helpText.setText(helpString);
        helpText.setMovementMethod(LinkMovementMethod.getInstance());

        // requestEmail makes the signed-in account carry an email, which handleGoogleSignInResult
        // reads as signUpEmail.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle.
        // It sends unresolved connection errors to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .build();
        googleButton = (SignInButton) findViewById(R.id.btn_sign_up_g);
        googleButton.setSize(SignInButton.SIZE_STANDARD);
        // The button is given the same scopes as the sign-in options built above.
        googleButton.setScopes(gso.getScopeArray());
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGoogleSignIn();
            }
        });
        // Must run after the button is set up, since it relabels the button's TextView child.
        setSignInButtonText(googleButton, AppController.getInstance().getString(R.string.label_gp_signup));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
}
