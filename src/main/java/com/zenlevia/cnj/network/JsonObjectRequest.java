package com.zenlevia.cnj.network;

import com.b.a.e;
import com.b.a.j;
import com.b.a.l;
import com.b.a.m;
import com.b.a.o;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends m<JSONObject> {

  private o.b_2<JSONObject> listener;
  private Map<String, String> params;

  public JsonObjectRequest(int method, String url, Map<String, String> params,
                           o.b_2<JSONObject> reponseListener, o.a_2 errorListener) {
    super(method, url, errorListener);
    this.listener = reponseListener;
    this.params = params;

    // Ten-second timeout, one retry, backoff multiplier 1.0.
    a(new e(
        10000,
        1,
        1.0F));
  }


  @Override
  protected Map<String, String> m()
  {
    return params;
  }

  @Override
  protected o<JSONObject> a(j response) {
    try {
      // Body bytes are decoded with the charset taken from the response headers.
      String jsonString = new String(response.b,
          com.b.a.a.e.a(response.c));
      return o.a(new JSONObject(jsonString),
          com.b.a.a.e.a(response));
    } catch (UnsupportedEncodingException e) {
      // Encoding and parse failures become error results instead of exceptions, so the error
      // listener is called instead of the response listener.
      return o.a(new l(e));
    } catch (JSONException je) {
      return o.a(new l(je));
    }
  }

  @Override
  protected void b(JSONObject response) {
    listener.a(response);
  }
}
