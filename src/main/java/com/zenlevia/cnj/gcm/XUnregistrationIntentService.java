package com.zenlevia.cnj.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.network.JsonObjectRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes this device's GCM registration. Every outcome is reported through the local broadcast
 * "unregistration_complete" with unregistration_success_flag.
 */
public class XUnregistrationIntentService extends IntentService {


    private SharedPreferences prefs;

    private Context context;

    public XUnregistrationIntentService() {
        super("Kestrel");
    }

    private static final String[] TOPICS = {"xprposts"};

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            final String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);

		/* Unregister Token, Persist this on Server if clear_gcm_id = true */
            unregisterToken(token, intent.getBooleanExtra("clear_gcm_id", false));

        } catch (Exception e) {
            Log.e("Kestrel", "Failed to complete token remove", e);

            Intent unRegistrationIntent = new Intent("unregistration_complete");
            unRegistrationIntent.putExtra("unregistration_success_flag", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(unRegistrationIntent);
        }
    }

    /**
     * Clears the registration token on the server when clearGcmReg is set, then
     * unsubscribes from the topics and broadcasts the result locally.
     *
     * @param token The current token.
     */
    private void unregisterToken(final String token, boolean clearGcmReg) {
        // Posts an empty gcm_reg_id to clear the token on the server. The request is only sent
        // when clearGcmReg is true.
        JsonObjectRequest updateGcmIdTask = new JsonObjectRequest(Request.Method.POST,
                ApiUrls.saveGcmIdUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    try {
                        String saveGgcIdStatus = response.getString("status");

                        if (saveGgcIdStatus.equals("success")){

                            // The unsubscribe call blocks, so it runs on its own thread and not on
                            // the response thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        /* Notify Local Receivers about Unregistration Status */
                                        Intent registratinCompleteIntent = new Intent("unregistration_complete");
                                        // Success is broadcast here before unsubscribing. If
                                        // unsubscribing then fails, a second broadcast with false
                                        // follows.
                                        registratinCompleteIntent.putExtra("unregistration_success_flag", true);
                                        LocalBroadcastManager.getInstance(XUnregistrationIntentService.this).sendBroadcast(registratinCompleteIntent);

                                        unsubscribeFromTopics(token);

                                    } catch (Exception e) {
                                        Log.e("Kestrel", "Failed to complete token remove", e);

                                        /* Notify Local Receivers about Unregistration Status */
                                        Intent registratinCompleteIntent = new Intent("unregistration_complete");
                                        registratinCompleteIntent.putExtra("unregistration_success_flag", false);
                                        LocalBroadcastManager.getInstance(XUnregistrationIntentService.this).sendBroadcast(registratinCompleteIntent);
                                    }
                                }
                            }).start();

                        } else {

                            Intent registratinCompleteIntent = new Intent("unregistration_complete");
                            registratinCompleteIntent.putExtra("unregistration_success_flag", false);
                            LocalBroadcastManager.getInstance(XUnregistrationIntentService.this).sendBroadcast(registratinCompleteIntent);

                        }
                    } catch (JSONException e) {
                        // A JSON error here, like a network error in onErrorResponse, is reported
                        // as a failure.
                        e.printStackTrace();

                        Intent registratinCompleteIntent = new Intent("unregistration_complete");
                        registratinCompleteIntent.putExtra("unregistration_success_flag", false);
                        LocalBroadcastManager.getInstance(XUnregistrationIntentService.this).sendBroadcast(registratinCompleteIntent);
                    }
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Kestrel", "Error: " + error.getMessage());

                Intent registratinCompleteIntent = new Intent("unregistration_complete");
                registratinCompleteIntent.putExtra("unregistration_success_flag", false);
                LocalBroadcastManager.getInstance(XUnregistrationIntentService.this).sendBroadcast(registratinCompleteIntent);
            }
        }) {

            /**
             * Request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("gcm_reg_id", "");
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }

        };


        if (clearGcmReg) {
		/* Add Request To Queue */
            AppController.getInstance().addToRequestQueue(updateGcmIdTask);
        } else {

            // Without clearing on the server, the device only unsubscribes. Success is reported
            // after the unsubscribe completes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        unsubscribeFromTopics(token);

                        /* Notify Local Receivers about Unregistration Status */
                        Intent registratinCompleteIntent = new Intent("unregistration_complete");
                        registratinCompleteIntent.putExtra("unregistration_success_flag", true);
                        LocalBroadcastManager.getInstance(XUnregistrationIntentService.this).sendBroadcast(registratinCompleteIntent);

                    } catch (Exception e) {
                        Log.e("Kestrel", "Failed to complete token refresh", e);

                        /* Notify Local Receivers about Unregistration Status */
                        Intent registratinCompleteIntent = new Intent("unregistration_complete");
                        registratinCompleteIntent.putExtra("unregistration_success_flag", false);
                        LocalBroadcastManager.getInstance(XUnregistrationIntentService.this).sendBroadcast(registratinCompleteIntent);
                    }
                }
            }).start();

        }
    }

    /**
     * Unsubscribe from the GCM topics defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void unsubscribeFromTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.unsubscribe(token, "/topics/" + topic);
        }
    }


}
