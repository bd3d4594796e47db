/*
 * Shows the user's notifications as a paged list loaded by POST, with swipe-to-refresh,
 * scroll-to-end paging and a tap-to-retry view. fetchNotifications queues the request, and
 * parseNotifiFeeds turns each "notifi_feeds" entry into an Article whose description comes from
 * its type code and count, adding it to the list shared with NotificationAdapter. The flag
 * isRefresh means append a next page when true and replace the list when false. The fields page,
 * loading and hasMore are shared by the scroll listener, loadNextPage and the response handlers.
 * Opening the screen, and each new intent, zeroes three unread counters and sets a badge-refresh
 * flag in the preferences, and leaving returns readNotifiCount to the caller.
 */
package com.zenlevia.cnj.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.adapters.NotificationAdapter;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.model.Article;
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

public class NotificationActivity extends AppCompatActivity {

    private String TAG = "Lumora";
    private ListView listView;
    private NotificationAdapter adapter;
    private LinearLayout loadingLayout, noConnLayout;
    private FontTextView noConnMessage;
    private FrameLayout anchorLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Starts at 1, is raised by loadNextPage, is lowered when a next page comes back empty, and is
     * set to 1 by swipe-to-refresh, retry and each new intent.
     */
    private int page;
    private List<Article> notifications;
    /**
     * launchedByNotification comes from the EXTRA_LAUNCHED_BY_NOTIFICATION extra and decides
     * whether leaving brings XHomeActivity forward.
     */
    private boolean loading = false, launchedByNotification = false;
    /**
     * Set false by an empty page, which stops loadNextPage; any page with rows sets it true again.
     */
    private transient Boolean hasMore = true;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Despite its name it holds the previous value of AppUtils.getScrollOffset, compared with the
     * current one to detect movement.
     */
    private int lastFirstVisibleItem = 0;

    /**
     * Static, so one count is shared by every instance; it is read by onBackPressed and put into
     * the result extra "notifi_read".
     */
    public static int readNotifiCount = 0;

    /**
     * Parsing json reponse and passing the data to feed view list adapter
     * */
    private void parseNotifiFeeds(JSONObject response, boolean isRefresh) {
        try {
            // Hidden first; the empty-result branch can show it again with the empty label.
            noConnLayout.setVisibility(View.GONE);

            if (!isRefresh) {
                notifications.clear();
                adapter.notifyDataSetChanged();
            }
            JSONArray feedArray = response.getJSONArray("notifi_feeds");
            if (feedArray.length() > 0) {
                hasMore = true;
                // parsing json
                for (int i = 0; i < feedArray.length(); i++) {
                    JSONObject notifiObj = (JSONObject) feedArray.get(i);

                    Article item = new Article();
                    item.setNotificationId(notifiObj.getString("notifi_id"));
                    item.setPostId(notifiObj.getString("notifi_post_id"));
                    item.setType(notifiObj.getString("notifi_type"));
                    item.setCount(notifiObj.getString("notifi_count"));

                    // LK, CL, CM and FL format their label with the count, e.g. "CM" with count
                    // "3" puts "3" into notifi_cm_label; TW and TM use fixed text, and any other
                    // code leaves the description unset.
                    switch (item.getType()) {
                        case "LK":
                            item.setDescription(String.format(getString(R.string.notifi_lk_label), item.getCount()));
                            break;
                        case "CL":
                            item.setDescription(String.format(getString(R.string.notifi_cl_label), item.getCount()));
                            break;
                        case "CM":
                            item.setDescription(String.format(getString(R.string.notifi_cm_label), item.getCount()));
                            break;
                        case "FL":
                            item.setDescription(String.format(getString(R.string.notifi_fl_label), item.getCount()));
                            break;
                        case "TW":
                            item.setDescription(String.format(getString(R.string.notifi_tw_desc)));
                            break;
                        case "TM":
                            item.setDescription(String.format(getString(R.string.notifi_tm_desc)));
                            break;
                    }

                    item.setChecked(notifiObj.getBoolean("notifi_is_checked"));
                    item.setUpdatedAt(notifiObj.getString("notifi_update_dttm"));

                    // add notifications to array
                    notifications.add(item);
                }
            } else {
                // Undoes the page++ made by loadNextPage; page 1 stays 1.
                if (page > 1) {
                    page--;
                }
                hasMore = false;
                // With no rows at all the retry layout is reused to show the empty-notifications
                // label.
                if (notifications.size() == 0) {
                    noConnLayout.setVisibility(View.VISIBLE);
                    noConnMessage.setText(R.string.label_empty_notifi);
                } else {
                    noConnLayout.setVisibility(View.GONE);
                }
            }
            // notify data changes to list adapater
            adapter.notifyDataSetChanged();
            loadingLayout.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            // The loading flag is cleared after a parse and by the error listener; the offline
            // path leaves it set until onResume.
            loading = false;

        } catch (JSONException e) {
            // A malformed response is shown like a network failure, with the retry view; any rows
            // parsed before the error stay in the list.
            e.printStackTrace();
            loadingLayout.setVisibility(View.GONE);
            noConnLayout.setVisibility(View.VISIBLE);
            noConnMessage.setText(R.string.no_conn_retry);
            swipeRefresh.setRefreshing(false);
            loading = false;
        }
    }

    /**
     * Fetch notifications from the server with paging
     * */
    private void fetchNotifications(final boolean isRefresh) {

        // Volley calls getParams when it builds the body, so the page sent is the field's value at
        // that moment.
        JsonObjectRequest jsonReq = new JsonObjectRequest(
                Request.Method.POST, ApiUrls.notificationListUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            parseNotifiFeeds(response, isRefresh);
                        }
                    }
                }
                , new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure shows the retry view, even when earlier pages are already listed,
                // and ends the spinner and the loading flag.
                Log.e(TAG, "Error: " + error);
                noConnLayout.setVisibility(View.VISIBLE);
                noConnMessage.setText(R.string.no_conn_retry);
                loadingLayout.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                loading = false;
            }

        }) {
            /**
             * Passing the request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Page goes as a decimal string; missing credentials in the preferences are sent
                // as empty strings.
                params.put("page", "" + page);
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));

                return params;
            }
        };

        // Adding request to volley request queue only if a connection is available
        if (AppUtils.isNetworkConnected()) {
            // Offline, nothing is queued and the retry view is shown in place of the list.
            AppController.getInstance().addToRequestQueue(jsonReq);
        } else {
            noConnLayout.setVisibility(View.VISIBLE);
            noConnMessage.setText(R.string.no_conn_retry);
            loadingLayout.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Runs on the UI thread. Example: on page 1 with loading false and hasMore true it shows the
     * spinner, sets loading, raises page to 2 and fetches with isRefresh true so rows are
     * appended.
     */
    public void loadNextPage() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!loading  && hasMore) {
                    swipeRefresh.setRefreshing(true);
                    loading = true;
                    page++;
                    fetchNotifications(true);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings a running XHomeActivity in the task forward
            // instead of stacking a new one; any exception is printed so the result is still set.
            if (launchedByNotification) {
                Intent i = new Intent(this, XHomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        // Hands the shared read count back to the caller together with RESULT_OK.
        intent.putExtra("notifi_read", readNotifiCount);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    @SuppressLint({"NewApi", "InflateParams"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwipeBackHelper.onCreate(this);
        // The launch flag keeps its default false unless the extra is present.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("EXTRA_LAUNCHED_BY_NOTIFICATION"))
                launchedByNotification = extras.getBoolean("EXTRA_LAUNCHED_BY_NOTIFICATION");
        }
        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(true).setSwipeEdgePercent(0.2f).addListener(new SwipeListener() {
            @Override
            public void onScroll(float slideOffset, int state) {

            }

            @Override
            public void onEdgeTouch() {

            }

            @Override
            public void onScrollToClose() {
                NotificationActivity.this.onBackPressed();
            }
        });
        setContentView(R.layout.activity_notification);

        prefs = AppController.getDefaultPreferences(this);
        prefsEditor = AppController.getDefaultPreferences(this).edit();

        //Clear notifications panel
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the posted notification with id 10001 from the notification panel.
        nManager.cancel(10001);

        // resetting gcm unread message counters
        prefsEditor.putInt("gcm_unread_new_cm", 0);
        prefsEditor.putInt("gcm_unread_new_fl", 0);
        prefsEditor.putInt("gcm_unread_new_pl", 0);
        // Making badge refresh possible
        prefsEditor.putBoolean("refresh_notifi_badge", true);
        // commit writes the counter resets synchronously before the screen continues to set up.
        prefsEditor.commit();

        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_notifi);
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    NotificationActivity.this.onBackPressed();
                }
            });
        }
        page = 1;
        anchorLayout = findViewById(R.id.notifi_anchor);
        listView = findViewById(R.id.listview_notifi);
        loadingLayout = findViewById(R.id.ll_notifi_loading);
        noConnLayout = findViewById(R.id.ll_notifi_no_conn);
        noConnMessage = findViewById(R.id.ll_notifi_no_conn_msg);
        swipeRefresh = findViewById(R.id.ptr_notifi);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging and calls with isRefresh false so the list is replaced.
                page = 1;
                fetchNotifications(false);
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.sw_color_one,
                R.color.sw_color_two,
                R.color.sw_color_three,
                R.color.sw_color_four);

        notifications = new ArrayList<>();
        adapter = new NotificationAdapter(this, notifications);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Example: previous offset 40 and current 40 give direction 0, so a relayout alone
                // starts no page.
                int currentFirstVisibleItem = AppUtils.getScrollOffset(view);
                int direction = lastFirstVisibleItem - currentFirstVisibleItem;
                if (direction != 0) {
                    // True when the last row is on screen, e.g. 8 first visible + 6 visible == 14
                    // total.
                    if ((firstVisibleItem + visibleItemCount == totalItemCount) && !loading) {
                        if (AppUtils.isNetworkConnected())
                            loadNextPage();
                        else
                            Snackbar.make(anchorLayout, R.string.no_connection, Snackbar.LENGTH_LONG).show();

                    }
                }
                // Stored on every call so the next comparison is against this offset.
                lastFirstVisibleItem = currentFirstVisibleItem;

            }
        });

        noConnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no connection the tap does nothing and the retry view stays up.
                if (AppUtils.isNetworkConnected()) {
                    noConnLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    page = 1;
                    fetchNotifications(false);
                }

            }
        });

        // isRefresh false marks the first load, which replaces the list.
        fetchNotifications(false);

        Tracker mTracker = ((AppController) getApplication()).getTracker();
        // The screen name joins the stored user name with a fixed label.
        mTracker.setScreenName(prefs.getString("logged_in_user_name", "") + " | Notifi | Ver 2.1.6");
        // Send hit
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        SwipeBackHelper.onDestroy(this);
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK))
        {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // The preference objects are fetched here when not already set, so the counter resets
        // below have an editor to write to.
        if (prefs == null)
            prefs = AppController.getDefaultPreferences(this);
        if (prefsEditor == null)
            prefsEditor = AppController.getDefaultPreferences(this).edit();

        // resetting gcm unread message counters
        prefsEditor.putInt("gcm_unread_new_cm", 0);
        prefsEditor.putInt("gcm_unread_new_fl", 0);
        prefsEditor.putInt("gcm_unread_new_pl", 0);
        // Making badge refresh possible
        prefsEditor.putBoolean("refresh_notifi_badge", true);
        // apply saves in the background, unlike the commit in onCreate.
        prefsEditor.apply();

        // A new notification intent replaces the list with page 1.
        page = 1;
        fetchNotifications(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears a loading flag left set by an offline request so scrolling can page again.
        loading = false;
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Activity start and stop are reported to Google Analytics in pairs from onStart and
        // onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
