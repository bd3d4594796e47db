/*
 * Logs a user in through a chain of calls. The login button and the keyboard's done or enter key
 * both call attemptLogin, which runs validateInput and then submitLogin. submitLogin shows the
 * loading overlay and queues a Volley POST, or reports that there is no connection. The response
 * handlers hide the overlay and, on success, write the user's values through the shared
 * preferences editor before open() replaces this screen. The password toggle flips passwordHidden
 * and the input's masking together.
 */
package com.zenlevia.cnj.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greenhalolabs.emailautocompletetextview.EmailAutoCompleteTextView;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.common.ListAnimImageView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in screen: email and password are checked as on the sign-up screen and posted to the log-in
 * endpoint. On success the same preferences as after sign-up are stored, then home opens, or email
 * validation when the account is not validated yet. Links lead to the forgot-password and sign-up
 * screens.
 */
public class XLoginActivity extends AppCompatActivity {

    /**
     * Editor on the default preferences, taken once in onCreate and reused for the stored log-in
     * values.
     */
    private SharedPreferences.Editor prefsEditor;
    private EmailAutoCompleteTextView emailInput;
    private AppCompatEditText passwordInput;
    private ListAnimImageView passwordToggle;
    /**
     * True while the password is masked. It starts true in onCreate and flips on each toggle tap.
     */
    private boolean passwordHidden;
    /**
     * Loading overlay, shown from submit until the reply, the error or the failed connection
     * check.
     */
    private RelativeLayout loadingLayout;
    /**
     * Anchor for every snackbar on this screen.
     */
    private FrameLayout anchorLayout;
    private String logTag = "Xprezia";

    /**
     * Email, then password, as the sign-up screen checks them; only the first failure is shown.
     */
    private boolean validateInput() {
        // Stays false unless every check passes, so each error branch only shows its message and
        // falls through to the return.
        boolean result = false;
        // The concatenation turns the field's Editable into a plain String.
        String tmpEmail = emailInput.getText() + "";
        if (TextUtils.isEmpty(tmpEmail)) {
            Snackbar.make(anchorLayout, R.string.sign_up_email_err_empty, Snackbar.LENGTH_LONG).show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(tmpEmail).matches()) {
            Snackbar.make(anchorLayout, R.string.sign_up_email_err_wrong, Snackbar.LENGTH_LONG).show();
        } else {
            String tmpPwd = passwordInput.getText() + "";
            if (TextUtils.isEmpty(tmpPwd)) {
                Snackbar.make(anchorLayout, R.string.sign_up_pwd_err_empty, Snackbar.LENGTH_LONG).show();
            } else if (tmpPwd.length() <= 5 || tmpPwd.length() >= 13) {
                Snackbar.make(anchorLayout, R.string.sign_up_pwd_err_wrong, Snackbar.LENGTH_LONG).show();
            } else {
                result = true;
            }
        }
        return result;
    }

    private void attemptLogin() {
        if (validateInput()) {
            // The keyboard is hidden only after the input is valid, so it stays up while the user
            // corrects an error.
            AppUtils.hideKeyboard(emailInput);
            submitLogin();
        }
    }

    private void submitLogin() {
        // Shown before the connection check, so the no-connection branch below must hide it again.
        loadingLayout.setVisibility(View.VISIBLE);
        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.loginUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loadingLayout.setVisibility(View.GONE);
                        try {
                            // Any status other than "success" shows the server's error_msg
                            // instead.
                            if (response.getString("status").equals("success")) {
                                // Read first because it decides both the stored flag and which
                                // screen opens.
                                boolean validated = response.getBoolean("is_validated");
                                prefsEditor.putString("logged_in_user_id", response.getString("user_id"));
                                // The name arrives HTML-encoded and is stored decoded.
                                prefsEditor.putString("logged_in_user_name",
                                        AppUtils.decodeHtml(response.getString("full_name")));
                                prefsEditor.putString("logged_in_user_email", response.getString("email_id"));
                                prefsEditor.putString("logged_in_user_sec_token", response.getString("sec_token"));
                                prefsEditor.putBoolean("logged_in_user_validated", validated);
                                // apply writes in the background, so open can follow without
                                // waiting for the write.
                                prefsEditor.apply();

                                // An account that is not validated yet goes to email validation
                                // instead of home.
                                open(validated ? XHomeActivity.class : EmailValidationActivity.class);
                            } else {
                                Snackbar.make(anchorLayout, response.getString("error_msg"),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A missing or mistyped field ends here: the overlay is already
                            // hidden, no message is shown and the screen stays open.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every network or server failure gets one generic message; the detail goes only
                // to the log.
                Snackbar.make(anchorLayout, R.string.some_wrong_later, Snackbar.LENGTH_LONG).show();
                loadingLayout.setVisibility(View.GONE);
                Log.e(logTag, "Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Lower-cased as at sign-up, where the address is stored that way.
                params.put("email", (emailInput.getText() + "").toLowerCase(Locale.ENGLISH));
                params.put("password", passwordInput.getText() + "");
                return params;
            }
        };
        // The request is built first but is queued only when a connection exists.
        if (AppUtils.isNetworkConnected()) {
            AppController.getInstance().addToRequestQueue(loginRequest);
        } else {
            Snackbar.make(anchorLayout, R.string.no_connection_later, Snackbar.LENGTH_LONG).show();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void open(Class<?> screen) {
        // Finishing first takes the log-in screen off the back stack, so pressing back on the next
        // screen does not return here.
        finish();
        Intent in = new Intent(XLoginActivity.this, screen);
        startActivity(in);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen with the same fade used by its other exits.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefsEditor = AppController.getDefaultPreferences(this).edit();
        // The toggle treats the password as masked at start.
        passwordHidden = true;
        setContentView(R.layout.activity_xlogin);

        anchorLayout = (FrameLayout) findViewById(R.id.login_anchor);
        loadingLayout = (RelativeLayout) findViewById(R.id.ll_loading_login);
        emailInput = (EmailAutoCompleteTextView) findViewById(R.id.eact_login_email);
        passwordInput = (AppCompatEditText) findViewById(R.id.et_login_password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL also covers the hardware Enter key, so both keyboards submit; returning
                // true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        passwordToggle = (ListAnimImageView) findViewById(R.id.aiv_pwd_toggle);
        // The view is its own touch listener. Its press animation calls performClick on a release
        // inside the view, which then reaches the click-touch listener below.
        passwordToggle.setOnTouchListener(passwordToggle);
        passwordToggle.setOnClickTouchListener(new ListAnimImageView.ClickTouchListener() {
            @Override
            public void onClickTouch() {
                // Changing the transformation method resets the cursor, so its end position is
                // saved here and restored after the switch.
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
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        findViewById(R.id.tv_forget_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not finished: back from the reset screen returns here.
                Intent in = new Intent(XLoginActivity.this, ForgetPwdActivity.class);
                // The typed email goes along as it is, even if empty or invalid.
                in.putExtra("email", emailInput.getText() + "");
                startActivity(in);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        findViewById(R.id.btn_login_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the forgot-password link, this finishes the log-in screen.
                open(XSignUpActivity.class);
            }
        });
    }
}
