/*
 * Shows a paged list of the users that the user named by the "user_id" intent extra follows,
 * loaded by POST one page at a time. It follows the same flow as the follower screen. onCreate
 * requests page 1. Scrolling to the end calls loadMoreFollowing, which sets loading, moves page on
 * and calls fetchFollowing. Pull-to-refresh and a tap on the message panel restart at page 1 with
 * isRefresh true. handleFollowingResponse and the error listener both clear loading and may move
 * page back. Each entry is held in an Attachment and carries no is-following flag.
 */
package com.zenlevia.cnj.activities;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.adapters.FollowingAdapter;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.model.Attachment;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.common.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XFollowingActivity extends AppCompatActivity {

    private String TAG = "Quillo";
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private FollowingAdapter followingAdapter;
    /**
     * Shared by reference with the adapter; every change must be followed by notifyDataSetChanged.
     */
    private List<Attachment> following;

    private FrameLayout anchorLayout;
    private LinearLayout noConnectionLayout, loadingLayout;
    private FontTextView noConnectionMessage;

    /**
     * Offset from the previous onScroll call, used to ignore callbacks fired while the list has
     * not moved.
     */
    private int lastFirstVisibleItem = 0;
    /**
     * True only while a next page requested by loadMoreFollowing is in flight; the response and
     * error handlers clear it.
     */
    private boolean loading = false;
    /**
     * Turned false by an empty page so no further pages are asked for; a later non-empty response
     * sets it back to true.
     */
    private transient Boolean hasMore = true;
    /**
     * One-based page number, read by getParams at the moment Volley builds the request body.
     */
    private int page = 1;

    private SharedPreferences prefs;
    /**
     * Id of the user whose followed accounts are listed, sent as "v_user_id".
     */
    private String userId;

    /**
     * Same paging rules as the follower list, reading "following_feed". Each entry is stored in an
     * Attachment.
     */
    private void handleFollowingResponse(JSONObject response, boolean isRefresh) {
        // Clearing before parsing keeps old rows from staying above a fresh page 1.
        if (isRefresh) {
            following.clear();
            followingAdapter.notifyDataSetChanged();
        }

        try {
            JSONArray feed = response.getJSONArray("following_feed");
            if (feed.length() > 0) {
                hasMore = true;
                // Entries are appended in the order the server sends them; a missing key throws
                // partway through, keeping earlier entries of the page and dropping later ones.
                for (int i = 0; i < feed.length(); i++) {
                    JSONObject followingJson = (JSONObject) feed.get(i);

                    Attachment attachment = new Attachment();
                    attachment.setUserId(followingJson.getInt("prof_id"));
                    attachment.setName(AppUtils.decodeHtml(followingJson.getString("prof_name")));
                    attachment.setProfileImageId(followingJson.getInt("prof_image_id"));
                    attachment.setFollowersCount(followingJson.getString("follower_count"));
                    following.add(attachment);
                }
                noConnectionLayout.setVisibility(View.GONE);
            } else {
                // Rolls back the increment from loadMoreFollowing, so page 4 coming back empty
                // leaves page at 3; page 1 stays 1.
                if (page > 1) {
                    page--;
                }
                hasMore = false;
                // The prompt to follow people appears only when nothing at all is listed;
                // otherwise the panel is hidden and the loaded rows stay visible.
                if (following.size() == 0) {
                    noConnectionLayout.setVisibility(View.VISIBLE);
                    noConnectionMessage.setText(R.string.label_follow_people);
                } else {
                    noConnectionLayout.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached also when an entry fails to parse, so the spinner stops and paging goes on.
        followingAdapter.notifyDataSetChanged();
        loadingLayout.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;
    }

    private void fetchFollowing(final boolean isRefresh) {
        // POSTs to the following list endpoint with no JSON body, taking its parameters from
        // getParams. A null response skips the handler.
        JsonObjectRequest followingReq = new JsonObjectRequest(Request.Method.POST, ApiUrls.followingListUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    handleFollowingResponse(response, isRefresh);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                // A failed next page is asked for again on the next scroll.
                if (!isRefresh && page > 1) {
                    page--;
                }
                // Shows the retry message; tapping the panel restarts from page 1.
                noConnectionLayout.setVisibility(View.VISIBLE);
                noConnectionMessage.setText(R.string.no_conn_retry);
                loadingLayout.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                loading = false;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sends the page number, the viewed user, and the logged-in user's id and token,
                // which default to empty strings when not stored.
                Map<String, String> params = new HashMap<>();
                params.put("page", "" + page);
                params.put("v_user_id", userId);
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }
        };

        // Without a network the request is not queued; the retry panel appears and both spinners
        // stop at once.
        if (AppUtils.isNetworkConnected()) {
            AppController.getInstance().addToRequestQueue(followingReq);
        } else {
            noConnectionLayout.setVisibility(View.VISIBLE);
            noConnectionMessage.setText(R.string.no_conn_retry);
            loadingLayout.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Posts the guard and increment to the UI thread as one step, so calls made while loading or
     * after an empty page are dropped.
     */
    public void loadMoreFollowing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!loading && hasMore) {
                    // Set before the request goes out so scroll callbacks arriving meanwhile
                    // cannot start a second page.
                    loading = true;
                    page = page + 1;
                    swipeRefresh.setRefreshing(true);
                    fetchFollowing(false);
                }
            }
        });
    }

    /**
     * Finishes with a fade; the toolbar arrow, the swipe-back gesture and the back key all end
     * here.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    @SuppressLint({"NewApi", "InflateParams"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SwipeBackHelper is driven from onCreate, onPostCreate and onDestroy; a completed swipe
        // closes the screen through onBackPressed.
        SwipeBackHelper.onCreate(this);
        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(true)
                .setSwipeEdgePercent(0.2f)
                .addListener(new com.jude.swipbackhelper.SwipeListener() {
                    @Override
                    public void onEdgeTouch() {
                    }

                    @Override
                    public void onScroll(float slideOffset, int slideState) {
                    }

                    @Override
                    public void onScrollToClose() {
                        onBackPressed();
                    }
                });

        setContentView(R.layout.activity_following);

        // Supplies the logged-in user's id, token and name for requests and the analytics hit.
        prefs = AppController.getDefaultPreferences(this);
        userId = getIntent().getStringExtra("user_id");

        // The toolbar's own TextView shows the title, so the action bar title is cleared and
        // disabled.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_following);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_following_title);
            toolbarTitle.setText(R.string.label_following_title);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        anchorLayout = (FrameLayout) findViewById(R.id.following_anchor);
        noConnectionLayout = (LinearLayout) findViewById(R.id.ll_following_no_conn);
        noConnectionMessage = (FontTextView) findViewById(R.id.ll_following_no_conn_msg);
        // A tap on the panel hides it, shows the full loading view and reloads as a refresh from
        // page 1.
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noConnectionLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                page = 1;
                fetchFollowing(true);
            }
        });

        listView = (ListView) findViewById(R.id.listview_following);
        following = new ArrayList<>();
        followingAdapter = new FollowingAdapter(this, following);
        listView.setAdapter(followingAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            // Loads the next page once the list has moved and its last item is visible
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Movement is judged by the offset changing, not by the callback firing. When
                // first visible plus visible count equals the total, such as 10 + 6 = 16, the last
                // row is on screen.
                int currentFirstVisibleItem = AppUtils.getScrollOffset(absListView);
                if (lastFirstVisibleItem - currentFirstVisibleItem != 0) {
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (!loading)) {
                        if (AppUtils.isNetworkConnected()) {
                            loadMoreFollowing();
                        } else {
                            // When offline at the end of the list, a snackbar is shown instead of
                            // asking for more.
                            Snackbar.make(anchorLayout, R.string.no_connection, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
                lastFirstVisibleItem = currentFirstVisibleItem;
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.ptr_following);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarts at page 1 as a refresh so the list is replaced, not extended.
                page = 1;
                fetchFollowing(true);
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.sw_color_one, R.color.sw_color_two, R.color.sw_color_three, R.color.sw_color_four);
        // Must be set before the first fetchFollowing, whose offline branch uses it immediately.
        loadingLayout = (LinearLayout) findViewById(R.id.ll_following_loading);
        fetchFollowing(true);

        // Sends one screen-view hit named with the logged-in user's name and the screen label.
        Tracker mTracker = ((AppController) getApplication()).getTracker();
        mTracker.setScreenName(prefs.getString("logged_in_user_name", "") + " | Following | Ver 2.1.6");
        mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onDestroy() {
        SwipeBackHelper.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onBackPressed for the fade, then the event still reaches the
        // superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

}
