/*
 * Lets a logged-in user change their password and then forces a fresh login. The button handler
 * checks that all three fields are filled, that the new password and its repeat match, and that
 * the new one is 6 to 10 characters; only then does changePassword post the current, new and
 * repeated values with the stored user id and security token. A status other than "error" opens a
 * dialog that cannot be cancelled, and its confirm button calls logOut. logOut wipes the stored
 * login data, restarts at the login screen in a new task and starts the unregistration service.
 * requestInProgress stops a second post from being queued while one is pending, and the swipe
 * spinner is driven by code to show that state.
 */
package com.zenlevia.cnj.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.gcm.XUnregistrationIntentService;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.common.ListAnimImageView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the setOnTouchListener calls on the password visibility toggles in
 * onCreate.
 */
@SuppressLint("ClickableViewAccessibility")
public class ChangePwdActivity extends AppCompatActivity {

    /*
    flag to check request status
     */
    private boolean requestInProgress;

    /*
        preference objects
    */
    private SharedPreferences prefs;
    /**
     * Obtained once in onCreate and reused by logOut; edits reach storage only when apply is
     * called.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Tag for the Log.e call in the change request's error listener.
     */
    private String logTag = "Velnor";

    /**
     * Serves only as a busy indicator: the button handler turns it on after a valid submit, both
     * response listeners turn it off, and a manual pull is cancelled at once.
     */
    private SwipeRefreshLayout swipeRefresh;

    private RelativeLayout rootLayout;
    private LinearLayout loadingLayout;

    private BroadcastReceiver unregistrationReceiver;
    /**
     * Guards registerUnregistrationReceiver, because onCreate and onResume both call it on first
     * launch; onPause resets it after unregistering.
     */
    private boolean receiverRegistered;

    /**
     * Registers only when the flag is false. Trace: onCreate registers and sets true, the first
     * onResume sees true and skips, onPause unregisters and sets false, and the next onResume
     * registers again.
     */
    private void registerUnregistrationReceiver()
    {
        //REGISTER BROADCAST RECEIVER
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(unregistrationReceiver,
                    new IntentFilter("unregistration_complete"));
            receiverRegistered = true;
        }
    }

    /**
     * Kept in a field so onDestroy can dismiss it if it is still showing when the activity goes
     * away.
     */
    private SweetAlertDialog alertDialog;


    private EditText currentPwdField;
    private EditText newPwdField;
    private EditText reNewPwdField;
    private ListAnimImageView currentPwdToggle;
    private ListAnimImageView newPwdToggle;
    private ListAnimImageView pwdMatchIndicator;
    /**
     * currentPwdHidden tracks only the current-password field, while newPwdHidden governs both the
     * new and repeat fields because one toggle switches them together.
     */
    private boolean currentPwdHidden;
    private boolean newPwdHidden;

    /**
     * Filled by the button handler; the text watchers also overwrite newPwdText and reNewPwdText
     * on every edit of either new-password field.
     */
    private String currentPwdText = null;
    private String newPwdText = null;
    private String reNewPwdText = null;

    /**
     * Anchored to the activity's content root, so the message appears whichever layout is on
     * screen.
     */
    private void showSnackbar(String message)
    {
        Snackbar.make(findViewById(android.R.id.content),
                message,
                Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Shown after a successful change; because setCancelable(false) stops back presses and outside
     * taps from closing it, the confirm listener, which dismisses it and calls logOut, is the way
     * to leave it.
     */
    private void showPasswordChangedDialog()
    {
        //initialize alert dialog
        alertDialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);

        //set up the alert dialog
        alertDialog.setTitleText(AppController.getInstance().getString(R.string.label_pwd_chng_success));
        alertDialog.setContentText("    ");
        alertDialog.setConfirmText(AppController.getInstance().getString(R.string.label_relogin));
        alertDialog.showCancelButton(false);
        alertDialog.setCancelable(false);
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                dialog.dismiss();
                logOut();
            }
        });

        //show the alert dialog
        alertDialog.show();
    }

    /**
     * Offline, only a snackbar is shown: the success dialog is already dismissed, and the user
     * stays on this screen with the stored login intact.
     */
    private void logOut() {
        //log out and unregister GCM for user only when network is available
        if (AppUtils.isNetworkConnected()) {

            //clear all shared preferences
            prefsEditor.putString("logged_in_user_id", null);
            prefsEditor.putString("logged_in_user_name", null);
            prefsEditor.putString("logged_in_user_email", null);
            prefsEditor.putString("logged_in_user_sec_token", null);
            prefsEditor.putString("logged_in_user_prof_pic_id", null);
            prefsEditor.putString("logged_in_user_gender", null);
            prefsEditor.putString("logged_in_user_country", null);
            prefsEditor.putString("logged_in_user_hobby", null);
            prefsEditor.putString("logged_in_user_validated", null);
            prefsEditor.putString("gcm_reg_id", "n");

            //clear all preferences
            prefsEditor.clear();
            // Under the SharedPreferences.Editor contract, clear() takes effect before the put
            // calls when applied, and putString with null removes that key. The store therefore
            // ends empty except for gcm_reg_id, which is left as "n".
            prefsEditor.apply();

            android.support.v4.app.ActivityCompat.finishAffinity(this);

            //transition to initial login screen
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            //start login activity
            Intent loginIntent = new Intent(ChangePwdActivity.this, XLoginActivity.class);
            // NEW_TASK with CLEAR_TASK removes this screen and every other activity in the task,
            // so back from the login screen cannot reach the logged-in screens.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);

            //start intent to unregister GCM
            Intent unregServiceIntent = new Intent(ChangePwdActivity.this, XUnregistrationIntentService.class);
            unregServiceIntent.putExtra("clear_gcm_id", false);
            // Started after the login activity, with clear_gcm_id set to false, so unregistration
            // proceeds in the background while the login screen opens.
            startService(unregServiceIntent);

        }
        else {
            Snackbar.make(findViewById(android.R.id.content),
                    R.string.no_connection,
                    Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Password update request
     */
    protected String changePassword(RelativeLayout rootLayout, String pwd, String newPwd, String reNewPwd) {

        //request object
        JsonObjectRequest passwordUpdateRequest;

        // Make the json request object to update the password
        passwordUpdateRequest = new JsonObjectRequest(Request.Method.POST,
                ApiUrls.changePwdUrl, null,
                new Response.Listener<JSONObject>() {

                    // Runs on the main thread when the server answers; the flag is cleared first,
                    // so the user can submit again even if the body cannot be parsed.
                    @Override
                    public void onResponse(JSONObject response) {

                        //set request flag to inactive
                        requestInProgress = false;


                        swipeRefresh.setRefreshing(false);

                        // A null body only stops the spinner, and no message is shown.
                        if (response != null) {

                            //check status value from response
                            try {
                                // A missing "status" key throws JSONException, which is only
                                // printed, so the user sees nothing after the spinner stops.
                                String status = response.getString("status");

                                //show status
                                if ("error".equals(status)) {
                                    showSnackbar(AppController.getInstance().getString(R.string.some_wrong_later));
                                } else {
                                    // Any status other than the literal "error" counts as success:
                                    // its raw text is shown and the dialog that leads to logOut
                                    // opens.
                                    showSnackbar(status);
                                    showPasswordChangedDialog();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            // Volley sends connection failures, timeouts and non-success HTTP codes here, and all
            // of them get the same generic message.
            @Override
            public void onErrorResponse(VolleyError error) {

                //set request flag to inactive
                requestInProgress = false;

                //set request flag to inactive
                requestInProgress = false;

                swipeRefresh.setRefreshing(false);

                Log.e(logTag, "Error: " + error.getMessage());
                showSnackbar(AppController.getInstance().getString(R.string.some_wrong_later));
            }
        }) {

            /**
             * Passing some request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                // Built when Volley encodes the body, so the stored id and token are read at send
                // time; a missing value is sent as an empty string.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("entered_current_password", pwd);
                params.put("new_password", newPwd);
                params.put("confirn_new_password", reNewPwd);
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }
        };

        // The request is built on every call but queued only when online and nothing is pending;
        // otherwise it is dropped and the no-connection message is shown, even when the cause was
        // a pending request.
        if (AppUtils.isNetworkConnected() && !requestInProgress) {
            AppController.getInstance().addToRequestQueue(passwordUpdateRequest);
            // Volley posts its callbacks to the main thread after this handler returns, so the
            // flag is set before either listener clears it.
            requestInProgress = true;
        }
        else {
            showSnackbar(AppController.getInstance().getString(R.string.no_connection_later));
        }


        // Always returns null; the outcome is handled entirely by the two listeners.
        return null;
    }


    /**
     * Also reached from the toolbar navigation button and from onKeyDown, so every way out closes
     * the screen with the same fade.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwipeBackHelper.onCreate(this);

        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(true)
                .setSwipeEdgePercent(0.2f)
                .addListener(new SwipeListener() {
                    @Override
                    public void onEdgeTouch() {
                        //do nothing
                    }

                    @Override
                    public void onScroll(float fractionScreen, int edge) {
                        //do nothing
                    }

                    @Override
                    public void onScrollToClose() {
                        onBackPressed();
                    }
                });

        setContentView(R.layout.activity_change_pwd);

        prefs = AppController.getDefaultPreferences(this);
        prefsEditor = AppController.getDefaultPreferences(this).edit();

        //set request flag to inactive
        requestInProgress = false;

        // Both start true to match the fields, which are masked when the screen opens.
        currentPwdHidden = true;
        newPwdHidden = true;


        //set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_chnge_pwd);
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }


        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading_change_pwd);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_chnge_pwd_root);

        //INITIALIZE SWIPE TO REFRESH
        //SWIPE TO REFRESH
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.ptr_chnge_pwd);
        swipeRefresh.setColorSchemeResources(R.color.sw_color_one,
                R.color.sw_color_two,
                R.color.sw_color_three,
                R.color.sw_color_four);
        // Pull-to-refresh reloads nothing here; the pull is cancelled immediately so the spinner
        // only reflects the change request.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(false);
            }
        });


        currentPwdField = (EditText) findViewById(R.id.et_currnt_pwd);
        newPwdField = (EditText) findViewById(R.id.et_new_pwd);
        reNewPwdField = (EditText) findViewById(R.id.et_re_new_pwd);

        Button changePwdButton = (Button) findViewById(R.id.btn_chnge_pwd);

        changePwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Concatenating with "" turns each Editable into a String, so only the emptiness
                // checks below can fail.
                currentPwdText = "" + currentPwdField.getText();
                newPwdText = "" + newPwdField.getText();
                reNewPwdText = "" + reNewPwdField.getText();



                // The order of checks decides the message shown. For example, "abc" with repeat
                // "abd" gets the mismatch message, not the length error, because the match is
                // tested before the length.
                if (currentPwdText != null && newPwdText != null && reNewPwdText != null &&
                        !TextUtils.isEmpty(currentPwdText) && !TextUtils.isEmpty(newPwdText) &&
                        !TextUtils.isEmpty(reNewPwdText)) {


                    if (newPwdText.equals(reNewPwdText)) {

                        int pwdLen = ("" + newPwdText).length();
                        // Accepts 6 to 10 characters inclusive. Lengths 5 and 11 both get the
                        // sign-up password error, and the request is not sent.
                        if (pwdLen < 11 && pwdLen > 5) {
                            changePassword(rootLayout, currentPwdText, newPwdText, reNewPwdText);
                            // Set after changePassword returns, only while its request is pending;
                            // the response listeners turn it off again.
                            swipeRefresh.setRefreshing(requestInProgress);
                        } else {
                            showSnackbar(AppController.getInstance().getString(R.string.sign_up_pwd_err_wrong));
                        }

                    }
                    else {
                        showSnackbar(AppController.getInstance().getString(R.string.label_pwd_reenter_mismatch));
                    }
                }
                else {
                    showSnackbar(AppController.getInstance().getString(R.string.label_all_fields_req));
                }
            }
        });



        currentPwdToggle = (ListAnimImageView) findViewById(R.id.aiv_chng_pwd_crnt_toggle);
        currentPwdToggle.setOnTouchListener(currentPwdToggle);
        currentPwdToggle.setOnClickTouchListener(new ListAnimImageView.ClickTouchListener() {
            @Override
            public void onClickTouch() {
                // Changing the transformation method can move the cursor, so the end of the
                // selection is saved here and restored after the switch.
                int selEnd = currentPwdField.getSelectionEnd();

                if (currentPwdHidden) {
                    // A null transformation method shows the text as typed.
                    currentPwdField.setTransformationMethod(null);
                    currentPwdToggle.setImageResource(R.drawable.ic_visibility_white);
                    currentPwdHidden = false;
                }
                else {
                    currentPwdField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    currentPwdToggle.setImageResource(R.drawable.ic_visibility_off_white);
                    currentPwdHidden = true;
                }
                currentPwdField.setSelection(selEnd);
            }
        });

        // This view gets no touch listener; it serves only as a match indicator whose visibility
        // the two watchers below set.
        pwdMatchIndicator = (ListAnimImageView) findViewById(R.id.aiv_chng_pwd_re_new_toggle);
        // The same check runs on edits to either new-password field, so the indicator stays
        // current. For example, "secret1" in both gives 7 characters and a match, so it becomes
        // visible; deleting a character from either field hides it.
        reNewPwdField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                newPwdText = "" + newPwdField.getText();
                reNewPwdText = "" + reNewPwdField.getText();

                // Uses the same 6 to 10 character rule as the button handler, so the indicator
                // appears only when a submit would pass the match and length checks.
                int pwdLen = ("" + newPwdText).length();
                if (pwdLen < 11 && pwdLen > 5) {
                    if (newPwdText.equals(reNewPwdText)) {
                        pwdMatchIndicator.setVisibility(View.VISIBLE);
                    }
                    else {
                        pwdMatchIndicator.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    pwdMatchIndicator.setVisibility(View.INVISIBLE);
                }
            }
        });

        newPwdField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                newPwdText = "" + newPwdField.getText();
                reNewPwdText = "" + reNewPwdField.getText();

                int pwdLen = ("" + newPwdText).length();
                if (pwdLen < 11 && pwdLen > 5) {
                    if (newPwdText.equals(reNewPwdText)) {
                        pwdMatchIndicator.setVisibility(View.VISIBLE);
                    }
                    else {
                        pwdMatchIndicator.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    pwdMatchIndicator.setVisibility(View.INVISIBLE);
                }
            }
        });


        newPwdToggle = (ListAnimImageView) findViewById(R.id.aiv_chng_pwd_new_toggle);
        newPwdToggle.setOnTouchListener(newPwdToggle);
        newPwdToggle.setOnClickTouchListener(new ListAnimImageView.ClickTouchListener() {
            @Override
            public void onClickTouch() {
                // Both fields change their transformation together, so each field's cursor
                // position is saved separately and restored after the switch.
                int newSelStart = newPwdField.getSelectionStart();
                int reNewSelStart = reNewPwdField.getSelectionStart();

                if (newPwdHidden) {
                    // Unmasking the new field also unmasks the repeat field, and masking works the
                    // same way, so the two always show the same state.
                    newPwdField.setTransformationMethod(null);
                    reNewPwdField.setTransformationMethod(null);
                    newPwdToggle.setImageResource(R.drawable.ic_visibility_white);
                    newPwdHidden = false;
                }
                else {
                    newPwdField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    reNewPwdField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newPwdToggle.setImageResource(R.drawable.ic_visibility_off_white);
                    newPwdHidden = true;
                }
                newPwdField.setSelection(newSelStart);
                reNewPwdField.setSelection(reNewSelStart);
            }
        });

        // Make a broadcast receiver that handles messages
        unregistrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };

        //register the broadcast receiver
        registerUnregistrationReceiver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Tests the event's own key code; for a key-down event this is the same key as the keyCode
        // parameter.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //exit or move back to home
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }



    @Override
    public void onDestroy() {

        // Dismissing while the window is going away can throw, and the catch lets the remaining
        // teardown calls and super.onDestroy still run.
        try {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SwipeBackHelper.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        //UNREGISTER BROADCAST RECEIVER
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unregistrationReceiver);
        // Unregisters without checking the flag, then resets it so the next onResume registers
        // again.
        receiverRegistered = false;
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //register broadcast receiver
        registerUnregistrationReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A failure in the EventBus call is only printed, so onStart completes.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {

        // Mirrors onStart, and super.onStop runs even if the EventBus call throws.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onStop();
    }
}
