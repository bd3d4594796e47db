/*
 * Shows one web page in a WebView under a toolbar. The page address and heading come from the
 * launching Intent's "passed_url" and "passed_title" extras. A swipe from the screen edge, the
 * toolbar's navigation icon and the back key all call onBackPressed, which finishes with a fade
 * animation. The loading indicator view is handed to a ProgressWebViewClient, so page loading can
 * drive it.
 */
package com.zenlevia.cnj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.views.common.ProgressWebViewClient;
import com.zenlevia.cnj.views.indicators.AVLoadingIndicatorView;

public class XWebViewActivity extends AppCompatActivity {

    private String url;
    private String title;

    @Override
    public void onBackPressed() {
        // Every close path ends here: hardware back, toolbar navigation and the swipe-back callback.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SwipeBackHelper calls are split across onCreate, onPostCreate and onDestroy. Keep each call in
        // its lifecycle method.
        SwipeBackHelper.onCreate(this);
        // A swipe only starts from the edge zone set here as 0.2, a fraction of the screen. A
        // completed swipe closes the page through onBackPressed. The scroll and edge-touch
        // callbacks do nothing.
        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(true)
                .setSwipeEdgePercent(0.2f)
                .addListener(new SwipeListener() {
                    @Override
                    public void onScroll(float slideOffset, int state) {
                    }
                    @Override
                    public void onEdgeTouch() {
                    }
                    @Override
                    public void onScrollToClose() {
                        onBackPressed();
                    }
                });
        //Get intent
        Intent intent = getIntent();
        // getStringExtra returns null when an extra is absent. The title feeds the toolbar text
        // below, and the url is loaded at the end of onCreate.
        url = intent.getStringExtra("passed_url");
        title = intent.getStringExtra("passed_title");
        //View Layout
        setContentView(R.layout.activity_web_view);
        //Views
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_wev_view);
        // The toolbar setup only runs if the layout has this id. Without it the page still loads,
        // but no navigation icon is wired.
        if (toolbar != null) {
            //Menu
            toolbar.getMenu().clear();
            // The built-in title is blanked and then hidden, so only the custom TextView inside
            // the toolbar shows the heading.
            toolbar.setTitle("");
            //Toolbar
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null here because setSupportActionBar ran just above.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            TextView textViewTitle = (TextView) toolbar.findViewById(R.id.toolbar_wev_view_title);
            textViewTitle.setText(title);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        AVLoadingIndicatorView progress = (AVLoadingIndicatorView) findViewById(R.id.avl_loading);
        WebView webView = (WebView) findViewById(R.id.web_view);
        // JavaScript is enabled before the first load, so script-driven pages work from the start.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ProgressWebViewClient(progress));
        // The client is set before loadUrl, so the first page's loading events already reach
        // ProgressWebViewClient and its indicator.
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // SwipeBackHelper.onDestroy runs before super.onDestroy, the reverse of the setup order.
        SwipeBackHelper.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

}
