/*
 * Volley request that sends form parameters and parses the response body into a JSONObject. Volley
 * calls getParams when it builds the body and parseNetworkResponse on its network thread.
 * parseNetworkResponse decodes the bytes with the charset named in the response headers and
 * attaches a cache entry built from those headers. The parsed object then goes through
 * deliverResponse to the success listener, while decoding or JSON failures reach the error
 * listener. Each attempt gets a 10 second timeout, with Volley's default retry count and backoff.
 */
package com.zenlevia.cnj.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends Request<JSONObject> {

  private Response.Listener<JSONObject> listener;
  private Map<String, String> params;

  public JsonObjectRequest(int method, String url, Map<String, String> params,
                           Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    this.listener = reponseListener;
    this.params = params;

    setRetryPolicy(new DefaultRetryPolicy(
        10000,
        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  }


  @Override
  protected Map<String, String> getParams()
  {
    // A null or empty map leaves the request without a form body, because Volley encodes only
    // non-empty params.
    return params;
  }

  @Override
  protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
    try {
      String jsonString = new String(response.data,
          HttpHeaderParser.parseCharset(response.headers));
      return Response.success(new JSONObject(jsonString),
          HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      return Response.error(new ParseError(e));
    } catch (JSONException je) {
      return Response.error(new ParseError(je));
    }
  }

  @Override
  protected void deliverResponse(JSONObject response) {
    listener.onResponse(response);
  }
}
