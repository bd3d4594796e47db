package com.zenlevia.cnj.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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
 * Gets the GCM token, reports it to the server and subscribes to the posts topic.
 */
public class XRegistrationIntentService extends IntentService {



    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;

    private Context context;

    public XRegistrationIntentService() {
        super("Kestrel");
    }

    private static final String[] TOPICS = {"xprposts"};

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = AppController.getDefaultPreferences(context).edit();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // This blocks on the network, which is acceptable because IntentService runs it on a
            // worker thread. Any failure is only logged.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);

            // The server request is queued asynchronously, so topic subscription goes ahead
            // whether or not the server accepts the token.
            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeToTopics(token);

        } catch (Exception e) {
            Log.e("Kestrel", "Failed to complete token refresh", e);
        }
    }

    /**
     * Sends the registration token to the server and stores it locally on success.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(final String token) {
        JsonObjectRequest updateGcmIdTask = new JsonObjectRequest(Request.Method.POST,
                ApiUrls.saveGcmIdUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    try {
                        String saveGgcIdStatus = response.getString("status");

                        if (saveGgcIdStatus.equals("success")){

                            prefsEditor.putString("gcm_reg_id", token);
                            prefsEditor.apply();

                        } else {

                            // When the server rejects the token, "n" is stored in place of a
                            // token. An error response or a JSON error leaves the stored value
                            // unchanged.
                            prefsEditor.putString("gcm_reg_id", "n");
                            prefsEditor.apply();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Kestrel", "Error: " + error.getMessage());
            }
        }) {

            /**
             * Request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("gcm_reg_id", token);
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }

        };


		/* Add Request To Queue */
        AppController.getInstance().addToRequestQueue(updateGcmIdTask);
    }

    /**
     * Subscribe to the GCM topics defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeToTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
