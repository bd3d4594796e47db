/*
 * Completes a sign-up that arrives with profile details in intent extras: name, email, gender,
 * birthday, location, picture URL and login type. The name and email fields are prefilled, and the
 * user adds a password and an optional referral code. The sign-up button or the keyboard's done
 * action runs validateInput and, if it passes, submitRegistration, which posts the edited fields
 * plus the intent's profile data to the sign-up endpoint through the app's Volley queue. A success
 * reply stores the user's id, name, email and token in the default preferences and opens the home
 * screen; a failure shows the server's message, with a log-in shortcut when the account already
 * exists. Intent data is read once in onCreate into fields that getParams reads later, and the
 * birthday is split into parts only for the "fb" login type.
 */
package com.zenlevia.cnj.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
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
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.common.ListAnimImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FbGpSignUpHelperActivity extends AppCompatActivity {

    private SharedPreferences sharedPrefs;
    /**
     * Editor on the default preferences; submitRegistration writes the logged-in user's details
     * through it.
     */
    private SharedPreferences.Editor prefsEditor;
    private AppCompatEditText nameInput;
    private AppCompatEditText emailInput;
    private AppCompatEditText passwordInput;
    private AppCompatEditText referralInput;
    private String email;
    private String fullName;
    private String gender;
    private String birthDay;
    private String location;
    private String profilePicUrl;
    private String loginType;
    /**
     * These are the placeholders sent as year, month and day when the birthday is not parsed. That
     * happens for any login type other than "fb", or when parsing throws before a part is set.
     */
    private String birthYear = "0000";
    private String birthMonth = "00";
    private String birthDate = "00";
    private RelativeLayout loadingLayout;
    private Button signUpButton;
    private ListAnimImageView passwordToggle;
    /**
     * True while the password shows as dots; it starts true in onCreate and flips on each toggle
     * tap.
     */
    private boolean passwordHidden;
    private FrameLayout anchorLayout;
    private String logTag = "Xprezia";
    private JsonObjectRequest registerRequest;


    /**
     * Checks the name, then the email, then the password, stops at the first failure and shows a
     * Snackbar for it. It returns true only when all three pass. The current field text is
     * checked, so the user's edits to prefilled values are what count.
     */
    private boolean validateInput() {
        boolean result = false;
        String tmpName = nameInput.getText() + "";
        if (TextUtils.isEmpty(tmpName)) {
            Snackbar.make(anchorLayout, R.string.sign_up_username_err_empty, Snackbar.LENGTH_LONG).show();
        } else if (!Pattern.matches("[a-zA-Z \\./-]*", tmpName)) {
            Snackbar.make(anchorLayout, R.string.sign_up_username_err_wrong, Snackbar.LENGTH_LONG).show();
        } else {
            String tmpEmail = emailInput.getText() + "";
            if (TextUtils.isEmpty(tmpEmail)) {
                Snackbar.make(anchorLayout, R.string.sign_up_email_err_empty, Snackbar.LENGTH_LONG).show();
            } else if (!Patterns.EMAIL_ADDRESS.matcher(tmpEmail).matches()) {
                Snackbar.make(anchorLayout, R.string.sign_up_email_err_wrong, Snackbar.LENGTH_LONG).show();
            } else {
                String tmpPwd = passwordInput.getText() + "";
                if (TextUtils.isEmpty(tmpPwd)) {
                    Snackbar.make(anchorLayout, R.string.sign_up_fbgp_pwd_err_empty, Snackbar.LENGTH_LONG).show();
                } else if (tmpPwd.length() <= 5 || tmpPwd.length() >= 13) {
                    Snackbar.make(anchorLayout, R.string.sign_up_pwd_err_wrong, Snackbar.LENGTH_LONG).show();
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Shows the loading overlay and builds a POST request whose body comes from getParams. It
     * queues the request only when a network is connected. When offline, it hides the overlay
     * again and shows a message without sending. Once the request is queued, the listeners below
     * are responsible for hiding the overlay.
     */
    private void submitRegistration() {
        loadingLayout.setVisibility(View.VISIBLE);
        registerRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.signUpUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The overlay is hidden before parsing so it does not stay up when the
                        // reply is null or lacks a key, since neither of those paths hides it
                        // otherwise.
                        loadingLayout.setVisibility(View.GONE);
                        try {
                            if (response != null) {
                                // getString throws JSONException if a key is missing. All four
                                // values are read before any put, so a success reply lacking
                                // user_id or sec_token stores nothing and stays on this screen.
                                if (response.getString("status").equals("success")) {
                                    loadingLayout.setVisibility(View.GONE);
                                    String userId = response.getString("user_id");
                                    String userName = response.getString("full_name");
                                    String email = response.getString("email_id");
                                    String token = response.getString("sec_token");

                                    prefsEditor.putString("logged_in_user_id", userId);
                                    prefsEditor.putString("logged_in_user_name", AppUtils.decodeHtml(userName));
                                    prefsEditor.putString("logged_in_user_email", email);
                                    prefsEditor.putString("logged_in_user_sec_token", token);
                                    // The account is marked validated at once. apply writes to
                                    // disk asynchronously, but the in-memory values are already
                                    // updated when the home screen starts.
                                    prefsEditor.putBoolean("logged_in_user_validated", true);
                                    prefsEditor.apply();

                                    goToHome();
                                } else {
                                    String error_msg = response.getString("error_msg");
                                    // Matches the server's already-registered wording as a
                                    // substring; any other message is shown as received.
                                    if (error_msg.contains("You are already registered.")) {
                                        Snackbar snackbar = Snackbar.make(anchorLayout, R.string.existing_user_msg, Snackbar.LENGTH_LONG);
                                        snackbar.setAction(R.string.label_log_in, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Leaves this screen and opens the login screen so
                                                // the user can sign in to the existing account.
                                                finish();
                                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                                Intent in = new Intent(FbGpSignUpHelperActivity.this, XLoginActivity.class);
                                                startActivity(in);
                                            }
                                        });
                                        snackbar.setActionTextColor(Color.parseColor("#ffff00"));
                                        snackbar.show();
                                    } else {
                                        Snackbar.make(anchorLayout, error_msg, Snackbar.LENGTH_LONG).show();
                                    }
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or server error gives the same generic message; the details go only
                // to the log.
                Snackbar.make(anchorLayout, R.string.some_wrong_later, Snackbar.LENGTH_LONG).show();
                loadingLayout.setVisibility(View.GONE);
                Log.e(logTag, "Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The posted name and email are the edited fields that validation checked.
                params.put("fullname", nameInput.getText() + "");
                params.put("email", emailInput.getText() + "");
                params.put("password", passwordInput.getText() + "");
                // The form has a single password field, so its text is sent as both the password
                // and the confirmation.
                params.put("password_confirm", passwordInput.getText() + "");
                // The referral code is sent only when something was typed; otherwise the key is
                // left out of the body.
                if (!TextUtils.isEmpty(referralInput.getText() + "")) {
                    params.put("referral_code", referralInput.getText() + "");
                }
                // These values come straight from the launching intent. The exception is the
                // birthday parts, which hold either the parsed values or the placeholders.
                params.put("gender", gender);
                params.put("year", birthYear);
                params.put("month", birthMonth);
                params.put("day", birthDate);
                params.put("country", location);
                params.put("user_prof_pic", profilePicUrl);
                params.put("type", loginType);
                return params;
            }
        };
        if (AppUtils.isNetworkConnected()) {
            AppController.getInstance().addToRequestQueue(registerRequest);
        } else {
            Snackbar.make(anchorLayout, R.string.no_connection_later, Snackbar.LENGTH_LONG).show();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Finishing before starting home keeps this form out of the back stack, so back from home does
     * not return here.
     */
    private void goToHome() {
        finish();
        Intent in = new Intent(FbGpSignUpHelperActivity.this, XHomeActivity.class);
        startActivity(in);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Used by the toolbar's close icon, unlike the back key, which only finishes this screen.
     */
    private void goToSignUp() {
        Intent in = new Intent(this, XSignUpActivity.class);
        startActivity(in);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefs = AppController.getDefaultPreferences(this);
        prefsEditor = AppController.getDefaultPreferences(this).edit();
        passwordHidden = true;
        setContentView(R.layout.activity_fbgp_sign_up_helper);
        Intent in = getIntent();
        email = in.getStringExtra("fbgp_email");
        fullName = in.getStringExtra("fbgp_name");
        gender = in.getStringExtra("fbgp_gender");
        birthDay = in.getStringExtra("fbgp_birth_day");
        location = in.getStringExtra("fbgp_loc");
        profilePicUrl = in.getStringExtra("fbgp_prof_pic_url");
        loginType = in.getStringExtra("fbgp_type");
        // Only the "fb" type has its birthday split, and it expects month/day/year separated by
        // slashes. For example, "07/14/1990" gives month "07", date "14" and year "1990".
        if ("fb".equals(loginType)) {
            try {
                birthMonth = birthDay.substring(0, birthDay.indexOf("/"));
                birthDate = birthDay.substring(birthDay.indexOf("/") + 1, birthDay.lastIndexOf("/"));
                birthYear = birthDay.substring(birthDay.lastIndexOf("/") + 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_fbgp_sign_up);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_action_remove_light);
            // The close icon sends the user to the email sign-up screen and finishes this one.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToSignUp();
                }
            });
        }
        nameInput = (AppCompatEditText) findViewById(R.id.et_fbgp_sign_up_name);
        nameInput.setText(fullName);
        // Posted to run after onCreate returns; it places the cursor at the end of the prefilled
        // name.
        nameInput.post(new Runnable() {
            @Override
            public void run() {
                int lenght = nameInput.getText().length();
                nameInput.setSelection(lenght);
            }
        });
        emailInput = (AppCompatEditText) findViewById(R.id.et_sign_up_email);
        emailInput.setText(email);
        referralInput = (AppCompatEditText) findViewById(R.id.et_sign_up_referral_code);
        passwordInput = (AppCompatEditText) findViewById(R.id.et_fbgp_sign_up_password);
        // Name and email arrive prefilled, so focus goes to the password, which still has to be
        // typed.
        passwordInput.requestFocus();
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Covers the soft keyboard's done action, and IME_NULL covers the enter key of a
                // hardware keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    if (validateInput()) {
                        AppUtils.hideKeyboard(nameInput);
                        submitRegistration();
                    }
                    // The action counts as handled even when validation fails, so the default done
                    // behaviour does not run and the Snackbar shows the error.
                    handled = true;
                }
                return handled;
            }
        });
        passwordToggle = (ListAnimImageView) findViewById(R.id.aiv_pwd_toggle);
        passwordToggle.setOnTouchListener(passwordToggle);
        passwordToggle.setOnClickTouchListener(new ListAnimImageView.ClickTouchListener() {
            @Override
            public void onClickTouch() {
                // Changing the transformation method resets the cursor, so its position is saved
                // here and restored after the switch.
                int pos = passwordInput.getSelectionEnd();
                if (passwordHidden) {
                    passwordInput.setTransformationMethod(null);
                    passwordToggle.setImageResource(R.drawable.ic_visibility_white);
                    passwordHidden = false;
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.drawable.ic_visibility_off_white);
                    passwordHidden = true;
                }
                passwordInput.setSelection(pos);
            }
        });
        signUpButton = (Button) findViewById(R.id.btn_sign_up_email);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    AppUtils.hideKeyboard(nameInput);
                    submitRegistration();
                }
            }
        });
        loadingLayout = (RelativeLayout) findViewById(R.id.ll_loading_fbgp_sign_up);
        anchorLayout = (FrameLayout) findViewById(R.id.fbgp_sign_up_anchor);
    }

    /**
     * A back key event runs onBackPressed, which finishes with the fade, and is then still passed
     * to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
}
