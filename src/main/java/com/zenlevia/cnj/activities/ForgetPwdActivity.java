/*
 * Lets a user ask the server for a password reset by email. The field is prefilled from the
 * "email" intent extra. The submit button runs attemptReset, which checks the address with
 * validateEmail, disables the button and calls sendResetRequest to post the address to the reset
 * endpoint through the app's Volley queue. The server's msg text is shown in a Snackbar whatever
 * the status. The button and the loading overlay are restored when a reply or an error arrives, or
 * at once when offline.
 */
package com.zenlevia.cnj.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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
import com.greenhalolabs.emailautocompletetextview.EmailAutoCompleteTextView;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends AppCompatActivity {

    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefsEditor;
    private RelativeLayout loadingLayout;
    private TextView messageView;
    private Button submitButton;
    private EmailAutoCompleteTextView emailInput;
    private String logTag = "Xprezia";
    private FrameLayout anchorLayout;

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
        setContentView(R.layout.activity_forget_pwd);
        Intent in = getIntent();
        String email = in.getStringExtra("email");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_forget_pwd);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The toolbar's up arrow acts exactly like the back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        messageView = (TextView) findViewById(R.id.tv_top_msg);
        emailInput = (EmailAutoCompleteTextView) findViewById(R.id.eact_forget_pwd);
        // A missing extra leaves the field empty, which validateEmail then reports.
        emailInput.setText(email);
        submitButton = (Button) findViewById(R.id.btn_forget_pwd);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptReset();
            }
        });
        loadingLayout = (RelativeLayout) findViewById(R.id.ll_loading_forget_pwd);
        anchorLayout = (FrameLayout) findViewById(R.id.forget_pwd_anchor);
    }

    private void attemptReset() {
        if (validateEmail()) {
            AppUtils.hideKeyboard(emailInput);
            // The button is disabled until a response or an error comes back, which prevents
            // duplicate requests. It stays disabled if the response is null.
            submitButton.setEnabled(false);
            sendResetRequest();
        }
    }

    /**
     * Rebuilt on every send; only the latest request is kept here.
     */
    JsonObjectRequest resetRequest;

    private void sendResetRequest() {
        resetRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.resetPwdUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null reply also leaves the loading overlay visible, since nothing
                        // below runs.
                        if (response != null) {
                            try {
                                // Re-enabled first, so even a reply missing status or msg lets the
                                // user try again.
                                submitButton.setEnabled(true);
                                String status = response.getString("status");
                                String msg = response.getString("msg");
                                loadingLayout.setVisibility(View.GONE);
                                // Both outcomes show the server's own msg text; the branch does
                                // not change what is displayed.
                                if (status.equals("success")) {
                                    Snackbar.make(anchorLayout, msg, Snackbar.LENGTH_LONG).show();
                                } else {
                                    Snackbar.make(anchorLayout, msg, Snackbar.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                // A reply without status or msg falls back to the generic error
                                // text.
                                e.printStackTrace();
                                loadingLayout.setVisibility(View.GONE);
                                Snackbar.make(anchorLayout, R.string.some_wrong_later, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                submitButton.setEnabled(true);
                loadingLayout.setVisibility(View.GONE);
                Log.e(logTag, "Error: " + error.getMessage());
                Snackbar.make(anchorLayout, R.string.some_wrong_later, Snackbar.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("sent_email", emailInput.getText() + "".trim());
                return params;
            }
        };

        // If offline, no listener runs, so the button is enabled again here.
        if (AppUtils.isNetworkConnected()) {
            AppController.getInstance().addToRequestQueue(resetRequest);
            // The overlay is shown only after queueing, so an offline attempt never shows it.
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            submitButton.setEnabled(true);
            Snackbar.make(anchorLayout, R.string.no_connection, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only for a non-empty string that matches the platform email pattern. It shows
     * one Snackbar, for the first check that fails.
     */
    private boolean validateEmail() {
        boolean result = false;
        String tmpEmail = emailInput.getText() + "";
        if (TextUtils.isEmpty(tmpEmail)) {
            Snackbar.make(anchorLayout, R.string.user_id_valid, Snackbar.LENGTH_LONG).show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(tmpEmail).matches()) {
            Snackbar.make(anchorLayout, R.string.sign_up_email_err_wrong, Snackbar.LENGTH_LONG).show();
        } else {
            result = true;
        }
        return result;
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
