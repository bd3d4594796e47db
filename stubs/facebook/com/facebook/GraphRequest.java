// Stand-in for the Facebook SDK's GraphRequest: there is no Graph API here, so "me" answers with the profile
// that the host delivered with the log-in result (AccessToken), other paths answer empty; the callback runs
// later on the main thread, as the SDK's does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, null, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing here; the SDK's executeAsync returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response;
                if (accessToken == null) {
                    response = new GraphResponse(null, new FacebookRequestError("no access token"));
                } else if ("me".equals(graphPath) && httpMethod == HttpMethod.GET) {
                    try {
                        response = new GraphResponse(new JSONObject(accessToken.profile), null);
                    } catch (JSONException | NullPointerException e) {
                        response = new GraphResponse(null, new FacebookRequestError("no profile: " + e));
                    }
                } else {
                    // Any other path or method gets an empty JSON object and no error, and the
                    // parameters are ignored; the SDK sends such requests to the Graph API.
                    response = new GraphResponse(new JSONObject(), null);
                }
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }
}
