/*
 * Ties a loading indicator's visibility to the page lifecycle of whatever WebView uses this
 * client: shown in onPageStarted, hidden in onPageFinished.
 */
package com.zenlevia.cnj.views.common;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlevia.cnj.views.indicators.AVLoadingIndicatorView;

/**
 * WebViewClient that shows a loading indicator while a page loads.
 */
public class ProgressWebViewClient extends WebViewClient {

    private final AVLoadingIndicatorView progress;

    public ProgressWebViewClient(AVLoadingIndicatorView progress) {
        this.progress = progress;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Runs for each page load, so the indicator comes back on every new navigation, not just
        // the first.
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
    }
}
