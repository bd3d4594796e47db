/*
 * Checks the verification code that was sent to the user's stored email address. The code field
 * submits by itself whenever its text reaches exactly eight characters, and the button can
 * resubmit; both paths hide the keyboard, disable the button and post the code with the stored
 * user id and security token. A "success" status stores logged_in_user_validated as true and
 * replaces this screen with the home activity. Any other status stores false, and any network
 * error likewise re-enables the button for another try. When offline, a snackbar offers a retry
 * action that queues the request already built.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailValidationActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private String logTag = "Velnor";

    private Button validateButton;
    private TextView messageView;
    private AppCompatEditText codeField;

    private RelativeLayout loadingLayout;
    private FrameLayout anchorLayout;

    /**
     * Kept in a field so the offline retry action can queue the request built by the latest
     * sendValidationRequest call; each call replaces it.
     */
    JsonObjectRequest validationRequest;

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = AppController.getDefaultPreferences(this);
        prefsEditor = AppController.getDefaultPreferences(this).edit();

        setContentView(R.layout.activity_email_validation);

        //set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_email_val);
        if (toolbar != null) {

            toolbar.getMenu().clear();
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_action_remove_light);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        messageView = (TextView) findViewById(R.id.tv_top_msg);
        // The stored email is placed into the message format string; if none is stored, an empty
        // string is used.
        String textString = String.format(AppController.getInstance().getString(R.string.label_verifi_code_sent),
                prefs.getString("logged_in_user_email", ""));
        messageView.setText(textString);

        codeField = (AppCompatEditText) findViewById(R.id.et_validate_email);
        validateButton = (Button) findViewById(R.id.btn_validate_email);

        // Starts disabled; it is enabled only when the field reaches eight characters or after a
        // failed attempt.
        validateButton.setEnabled(false);

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });

        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit and submits whenever the length is exactly 8. For example, 7
                // characters do nothing, the eighth sends at once, a ninth does nothing, and
                // deleting back to 8 sends again.
                if (s.length() == 8) {
                    validateButton.setEnabled(true);
                    submitCode();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        loadingLayout = (RelativeLayout) findViewById(R.id.ll_loading_validate_email);
        anchorLayout = (FrameLayout) findViewById(R.id.email_val_anchor);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //exit or move back to home
            onBackPressed();

        }
        return super.onKeyDown(keyCode, event);
    }

    private void submitCode() {

        //close keyboard, if it is open
        AppUtils.hideKeyboard(codeField);

        // Disabled before sending so the button cannot queue a second request; the failure paths
        // enable it again.
        validateButton.setEnabled(false);
        sendValidationRequest();
    }

    private void sendValidationRequest() {

        validationRequest = new JsonObjectRequest(Request.Method.POST,
                ApiUrls.emailValidationUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // The loading overlay is hidden for every response, including a null body
                        // or one without a status.
                        loadingLayout.setVisibility(View.GONE);

                        if (response != null) {

                            //check status value from response
                            try {
                                // A missing status is only printed, which leaves the button
                                // disabled and shows no message.
                                String status = response.getString("status");

                                // Only the exact text "success" counts, and the result is stored
                                // as a boolean preference.
                                if (status.equals("success")) {
                                    loadingLayout.setVisibility(View.GONE);
                                    validateButton.setEnabled(false);
                                    //navigate to home activity
                                    prefsEditor.putBoolean("logged_in_user_validated", true);
                                    prefsEditor.apply();
                                    navigateToHome();
                                }
                                else {
                                    Snackbar.make(anchorLayout,
                                            R.string.label_wrng_verifi_code,
                                            Snackbar.LENGTH_LONG).show();
                                    prefsEditor.putBoolean("logged_in_user_validated", false);
                                    prefsEditor.apply();
                                    validateButton.setEnabled(true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Re-enabled so the user can resubmit the same code after a network or server
                // failure.
                validateButton.setEnabled(true);
                loadingLayout.setVisibility(View.GONE);

                Log.e(logTag, "Error: " + error.getMessage());
                Snackbar.make(anchorLayout,
                        R.string.some_wrong_later,
                        Snackbar.LENGTH_LONG).show();
            }
        }) {

            /**
             * Passing some request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                // Read when Volley builds the body, so a retry sends whatever the code field holds
                // at that moment.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id",
                        prefs.getString("logged_in_user_id", ""));
                params.put("submitted_validation_number", (codeField.getText() + "").trim());
                params.put("sec_token",
                        prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }
        };

        //send request
        if (AppUtils.isNetworkConnected()) {
            // The overlay is shown once the request is queued; either listener hides it again.
            AppController.getInstance().addToRequestQueue(validationRequest);
            loadingLayout.setVisibility(View.VISIBLE);
        }
        else {
            Snackbar snackbar= Snackbar.make(anchorLayout,
                    R.string.no_connection,
                    Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.label_retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Queues the stored request without checking connectivity again; if the device
                    // is still offline, the error listener handles the failure.
                    AppController.getInstance().addToRequestQueue(validationRequest);
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            });
            snackbar.setActionTextColor(Color.parseColor("#ffff00"));
            snackbar.show();
        }
    }

    private void navigateToHome() {
        // This activity finishes before home starts, so back from the home screen does not return
        // to code entry.
        finish();
        Intent intentHome = new Intent(this, XHomeActivity.class);
        startActivity(intentHome);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

}
