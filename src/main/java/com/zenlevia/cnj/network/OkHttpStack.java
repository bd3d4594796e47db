/*
 * Volley HTTP stack that keeps HurlStack's request handling but opens every connection through
 * OkHttp, using one OkUrlFactory built from the given client.
 */
package com.zenlevia.cnj.network;

import com.android.volley.toolbox.HurlStack;

import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public class OkHttpStack extends HurlStack {
  private final OkUrlFactory urlFactory;

  public OkHttpStack() {
    this(new OkHttpClient());
  }

  public OkHttpStack(OkHttpClient okHttpClient) {
    if (okHttpClient == null) {
      // A missing client is rejected here, at construction, rather than on the first request.
      throw new NullPointerException("Client must not be null.");
    }
    this.urlFactory = new OkUrlFactory(okHttpClient);
  }

  @Override
  protected HttpURLConnection createConnection(URL url) {
    return this.urlFactory.open(url);
  }
}
