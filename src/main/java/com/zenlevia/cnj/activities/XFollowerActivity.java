/*
 * Shows a paged list of the users who follow the user named by the "user_id" intent extra, loaded
 * from the server by POST one page at a time. onCreate sets up the views and asks for page 1.
 * Scrolling to the end calls loadMoreFollowers, which sets loading, moves page on and calls
 * fetchFollowers. Pull-to-refresh and a tap on the message panel reset page to 1 and fetch with
 * isRefresh true. The success path goes through handleFollowersResponse and the failure path
 * through the error listener; both clear loading and may move page back, so page, loading and
 * hasMore tie these paths together.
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
import com.zenlevia.cnj.adapters.FollowerAdapter;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.model.UserSummary;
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

public class XFollowerActivity extends AppCompatActivity {

    private String TAG = "Quillo";
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The adapter is built over the followers list itself, so each add or clear must be followed
     * by notifyDataSetChanged before the list view reads it again.
     */
    private FollowerAdapter followerAdapter;
    private List<UserSummary> followers;

    private FrameLayout anchorLayout;
    private LinearLayout noConnectionLayout, loadingLayout;
    private FontTextView noConnectionMessage;

    /**
     * The scroll offset from the previous onScroll call; comparing against it lets onScroll tell a
     * real movement from a callback fired while the list stays still.
     */
    private int lastFirstVisibleItem = 0;
    /**
     * Set by loadMoreFollowers while a next page is in flight and cleared by the response and
     * error handlers; while set, no further page is asked for.
     */
    private boolean loading = false;
    /**
     * Becomes false when a page comes back empty, which stops loadMoreFollowers; a later non-empty
     * response, such as a refresh, sets it true again.
     */
    private transient Boolean hasMore = true;
    /**
     * One-based page number. getParams reads it when Volley builds the request body, not when the
     * request object is made, so its value at dispatch is the one sent.
     */
    private int page = 1;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Id of the user whose followers are listed, sent as "v_user_id".
     */
    private String userId;

    /**
     * On refresh the list is emptied and the adapter told before parsing, so rows from earlier
     * pages never mix with the new page 1. Example: on page 3 an empty "follower_feed" moves page
     * back to 2 and sets hasMore false, and scrolling then asks for nothing more until a refresh.
     */
    private void handleFollowersResponse(JSONObject response, boolean isRefresh) {
        if (isRefresh) {
            followers.clear();
            followerAdapter.notifyDataSetChanged();
        }

        try {
            JSONArray feed = response.getJSONArray("follower_feed");
            if (feed.length() > 0) {
                hasMore = true;
                // Entries are appended in server order; a missing key throws partway through,
                // keeping the entries already added and dropping the rest of the page.
                for (int i = 0; i < feed.length(); i++) {
                    JSONObject followerJson = (JSONObject) feed.get(i);
                    UserSummary follower = new UserSummary();
                    follower.setUserId(followerJson.getInt("prof_id"));
                    follower.setName(AppUtils.decodeHtml(followerJson.getString("prof_name")));
                    follower.setProfileImageId(followerJson.getInt("prof_image_id"));
                    follower.setFollowersCount(followerJson.getString("follower_count"));
                    follower.setFollowing(followerJson.getBoolean("is_following"));
                    followers.add(follower);
                }
                noConnectionLayout.setVisibility(View.GONE);
            } else {
                // Undoes the increment made by loadMoreFollowers so page points at the last page
                // that had data; page 1 is never lowered below 1.
                if (page > 1) {
                    page--;
                }
                hasMore = false;
                // Only a list with no rows at all shows the no-followers message; otherwise the
                // panel is hidden so the rows already loaded stay on screen.
                if (followers.size() == 0) {
                    noConnectionLayout.setVisibility(View.VISIBLE);
                    noConnectionMessage.setText(R.string.label_no_follower);
                } else {
                    noConnectionLayout.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These resets also run when a field is missing, so the spinner stops and paging goes on.
        followerAdapter.notifyDataSetChanged();
        loadingLayout.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;
    }

    private void fetchFollowers(final boolean isRefresh) {
        // POSTs to the follower list endpoint with a null JSON body; the parameters come from
        // getParams. A null response is passed over without calling the handler.
        JsonObjectRequest followerReq = new JsonObjectRequest(Request.Method.POST, ApiUrls.followerListUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    handleFollowersResponse(response, isRefresh);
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
                // The panel shows the retry message, and tapping it reloads from page 1.
                noConnectionLayout.setVisibility(View.VISIBLE);
                noConnectionMessage.setText(R.string.no_conn_retry);
                loadingLayout.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                loading = false;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("page", "" + page);
                params.put("v_user_id", userId);
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }
        };

        // Offline, the request is never queued: the retry panel is shown at once and both spinners
        // are stopped.
        if (AppUtils.isNetworkConnected()) {
            AppController.getInstance().addToRequestQueue(followerReq);
        } else {
            noConnectionLayout.setVisibility(View.VISIBLE);
            noConnectionMessage.setText(R.string.no_conn_retry);
            loadingLayout.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * The check and the increment run as one step on the UI thread, so a second call while a page
     * is loading or after an empty page does nothing.
     */
    public void loadMoreFollowers() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!loading && hasMore) {
                    loading = true;
                    // Incremented before the request. The empty-page branch of the response
                    // handler and the error handler undo this.
                    page = page + 1;
                    swipeRefresh.setRefreshing(true);
                    fetchFollowers(false);
                }
            }
        });
    }

    /**
     * Ends the screen with a fade; the toolbar arrow, the swipe-back gesture and the back key all
     * come here.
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

        // SwipeBackHelper needs its onCreate, onPostCreate and onDestroy calls in step with the
        // activity's; finishing a swipe closes the screen through onBackPressed.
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

        setContentView(R.layout.activity_follower);

        // Preferences supply the logged-in user's id, token and name used by requests and
        // analytics.
        prefs = AppController.getDefaultPreferences(this);
        prefsEditor = AppController.getDefaultPreferences(this).edit();
        userId = getIntent().getStringExtra("user_id");

        // The title is drawn in the toolbar's own TextView, so the built-in action bar title is
        // blanked and turned off.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_follower);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_follower_title);
            toolbarTitle.setText(R.string.label_followers_title);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        anchorLayout = (FrameLayout) findViewById(R.id.follower_anchor);
        noConnectionLayout = (LinearLayout) findViewById(R.id.ll_follower_no_conn);
        noConnectionMessage = (FontTextView) findViewById(R.id.ll_follower_no_conn_msg);
        // A tap on the panel retries as a full refresh from page 1, showing the loading view
        // meanwhile.
        noConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noConnectionLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                page = 1;
                fetchFollowers(true);
            }
        });

        listView = (ListView) findViewById(R.id.listview_follower);
        followers = new ArrayList<>();
        followerAdapter = new FollowerAdapter(this, followers);
        listView.setAdapter(followerAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            // Loads the next page once the list has moved and its last item is visible
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll also fires when the list has not moved, for example after the adapter
                // changes; only a changed offset counts. Example: first visible 15 plus 5 visible
                // equals 20 total, so the last row is shown and the next page is asked for.
                int currentFirstVisibleItem = AppUtils.getScrollOffset(absListView);
                if (lastFirstVisibleItem - currentFirstVisibleItem != 0) {
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (!loading)) {
                        if (AppUtils.isNetworkConnected()) {
                            loadMoreFollowers();
                        } else {
                            Snackbar.make(anchorLayout, R.string.no_connection, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
                lastFirstVisibleItem = currentFirstVisibleItem;
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.ptr_follower);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts at page 1 with isRefresh true, so the current rows are
                // replaced rather than added to.
                page = 1;
                fetchFollowers(true);
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.sw_color_one, R.color.sw_color_two, R.color.sw_color_three, R.color.sw_color_four);
        // Assigned before the first fetchFollowers because its offline branch hides this view
        // straight away.
        loadingLayout = (LinearLayout) findViewById(R.id.ll_follower_loading);
        fetchFollowers(true);

        // Sends one screen-view hit whose name starts with the logged-in user's name.
        Tracker mTracker = ((AppController) getApplication()).getTracker();
        mTracker.setScreenName(prefs.getString("logged_in_user_name", "") + " | Followers | Ver 2.1.6");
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
        // The back key goes through onBackPressed for the fade, and the event is still passed on
        // to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

}
