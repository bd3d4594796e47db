/*
 * Shows the signed-in user's message inbox as a paged list loaded from the server by POST, with
 * pull-to-refresh, scroll-to-end paging and a tap-to-retry view. Every load goes through
 * fetchMessages, whose Volley listener passes the JSON to parseMessageFeeds, which adds rows to
 * the list shared with MessageInboxAdapter or empties it first for a page-1 load. The fields page,
 * loading and hasMore are shared by the scroll listener, loadNextPage and the response handlers to
 * pace scroll-driven paging. Page 1 is reloaded by pull-to-refresh, a local "inbox_event"
 * broadcast, the "refresh_msg_inbox" preference seen in onResume, the retry view and an OK result
 * from the chat screen. From onCreate to onDestroy the "is_msg_active" preference is held true.
 */
package com.zenlevia.cnj.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.adapters.MessageInboxAdapter;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.model.ChatMessage;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.appcompatbckport.PullRefreshLayout;
import com.zenlevia.cnj.views.appcompatbckport.RefreshLayout;
import com.zenlevia.cnj.views.appcompatbckport.SwipeRefreshHintLayout;
import com.zenlevia.cnj.views.common.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the refresh listener so that the pull gesture on pullRefreshLayout calls onRefresh.
 */
public class MessageInboxActivity extends AppCompatActivity implements
        RefreshLayout.OnRefreshListener {

    private String TAG = "Lumora";
    private ListView listView;
    private MessageInboxAdapter adapter;
    private LinearLayout loadingLayout, noConnLayout;
    private FrameLayout anchorLayout;
    private PullRefreshLayout pullRefreshLayout;
    private FontTextView noConnMessage;
    /**
     * Page number sent with each request; it starts at 1, is raised before a next-page load,
     * lowered again when that page comes back empty or fails, and set back to 1 by every reload.
     */
    private int page;
    /**
     * The same list instance is handed to the adapter in onCreate and is only cleared or appended
     * in place, so the adapter sees new rows once notifyDataSetChanged is called.
     */
    private List<ChatMessage> messages;
    /**
     * Set by loadNextPage and cleared after a parse, by a failed load that was not a
     * pull-to-refresh, and in onResume; while true, scrolling starts no further page.
     */
    private boolean loading = false;
    /**
     * Turned false when a page comes back with no rows, which stops loadNextPage; any page with
     * rows turns it true again.
     */
    private transient Boolean hasMore = true;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Request code for the chat screen; onActivityResult reloads only when the returning code
     * matches it.
     */
    private int requestCode = 40;
    /**
     * Scroll offset seen by the previous onScroll call, compared with the current one to tell real
     * movement from a relayout.
     */
    private int lastScrollOffset = 0;

    /**
     * Parsing json reponse and passing the data to feed view list adapter
     * */
    private void parseMessageFeeds(JSONObject response, boolean isFirstPage) {

        // Update the loaded messages or reference them afresh in case of swipe refresh
        if (isFirstPage){
            // The adapter is notified at once so the list view does not keep showing rows that
            // were removed from its backing list.
            messages.clear();
            adapter.notifyDataSetChanged();
        }

        try {
            // A missing "msg_feeds" key throws JSONException, so none of the steps that follow,
            // including the resets of the spinner and the loading flag, run.
            JSONArray feedArray = response.getJSONArray("msg_feeds");
            if (feedArray.length() > 0) {
                hasMore = true;

                // parsing json
                for (int i = 0; i < feedArray.length(); i++) {
                    // Every field is read with a throwing getter, so an entry lacking any key ends
                    // the loop, and the rows added before it stay in the list.
                    JSONObject feedObj = (JSONObject) feedArray.get(i);
                    ChatMessage item = new ChatMessage();
                    item.setMsgId(feedObj.getInt("msg_id"));
                    item.setFromId(feedObj.getInt("from_id"));
                    item.setFromUserImageId(feedObj.getString("from_user_image_id"));
                    item.setFromUserFullName(AppUtils.decodeHtml(feedObj.getString("from_user_full_name")));
                    item.setBody(AppUtils.decodeHtml(feedObj.getString("body")));
                    item.setMsgTime(feedObj.getString("msg_time"));
                    item.setMsgBy(feedObj.getString("msg_by"));
                    item.setRead(feedObj.getBoolean("isread"));
                    item.setUnreadMsgCount(feedObj.getInt("unread_msg_count"));
                    messages.add(item);
                }
                noConnLayout.setVisibility(View.GONE);
            } else {
                // Undoes the page++ made by loadNextPage so the counter points at the last page
                // that had rows; page 1 stays 1.
                if (page > 1) {
                    page--;
                }
                hasMore = false;
                // With nothing to show, the no-connection layout is reused to carry the "no
                // messages" label.
                if (messages.size() == 0) {
                    noConnLayout.setVisibility(View.VISIBLE);
                    noConnMessage.setText(R.string.label_no_msg_found);
                } else {
                    noConnLayout.setVisibility(View.GONE);
                }
            }

            // notify data changes to list adapater
            adapter.notifyDataSetChanged();
            // These resets run only after a parse that succeeded, ending the spinner and letting
            // scrolling request another page.
            loadingLayout.setVisibility(View.GONE);
            pullRefreshLayout.setRefreshing(false);
            loading = false;


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetch message feeds from the server with paging
     * */
    private void fetchMessages(final boolean isFirstPage, final boolean isPullToRefresh) {

        // Volley calls getParams when it builds the request body, so the page sent is the field's
        // value at that moment, not at construction.
        JsonObjectRequest jsonReq = new JsonObjectRequest(
                Request.Method.POST, ApiUrls.inboxMsgFeedsUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            parseMessageFeeds(response, isFirstPage);
                        }
                    }
                }
                , new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                loadingLayout.setVisibility(View.GONE);

                // On pull-to-refresh the current list stays and only a snackbar is shown;
                // otherwise the full-screen retry view replaces it. A failed next page is lowered
                // again so the next scroll asks for it once more.
                if (isPullToRefresh){
                    Snackbar.make(anchorLayout, R.string.no_connection, Snackbar.LENGTH_LONG).show();
                    pullRefreshLayout.setRefreshing(false);
                } else {
                    // Only a failed next page is stepped back; a failed first page keeps page at
                    // 1.
                    if (!isFirstPage) {
                        page--;
                    }
                    noConnLayout.setVisibility(View.VISIBLE);
                    noConnMessage.setText("No connection available.\n Tap to retry.");
                    pullRefreshLayout.setRefreshing(false);
                    loading = false;
                }
            }

        }) {
            /**
             * Passing the request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sent as a decimal string, e.g. "3"; a missing user id or token in the
                // preferences is sent as an empty string.
                params.put("page", "" + page);
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));

                return params;
            }
        };

        // Adding request to volley request queue only if a connection is available
        if (AppUtils.isNetworkConnected()) {
            AppController.getInstance().addToRequestQueue(jsonReq);
        } else {
            if (isPullToRefresh){
                Snackbar.make(anchorLayout, R.string.no_connection, Snackbar.LENGTH_LONG).show();
                pullRefreshLayout.setRefreshing(false);
            }
            else {
                noConnLayout.setVisibility(View.VISIBLE);
                noConnMessage.setText("No connection available.\n Tap to retry.");
                loadingLayout.setVisibility(View.GONE);
                pullRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Posted to the UI thread. Example: on page 2 with loading false and hasMore true it sets
     * loading, raises page to 3, shows the spinner and fetches with isFirstPage false so rows are
     * appended.
     */
    public void loadNextPage() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!loading  && hasMore) {
                    loading = true;
                    page++;
                    pullRefreshLayout.setRefreshing(true);
                    fetchMessages(false, false);
                }
            }
        });
    }

    /**
     * Copies the receiver's id, picture id and name extras into an intent for MessageChatActivity
     * and starts it for a result with requestCode, so a RESULT_OK on return reloads the inbox; any
     * exception is printed and no chat opens.
     */
    public void openChat(Intent intent) {
        try {
            String receiver_uid = intent.getStringExtra("r_user_id");
            String receiver_profile_pic_id = intent.getStringExtra("r_user_prof_pic_id");
            String receiver_full_name = intent.getStringExtra("r_user_name");

            Intent intentSingleChat = new Intent(MessageInboxActivity.this, MessageChatActivity.class);
            intentSingleChat.putExtra("r_user_id", receiver_uid);
            intentSingleChat.putExtra("r_user_prof_pic_id", receiver_profile_pic_id);
            intentSingleChat.putExtra("r_user_name", receiver_full_name);
            intentSingleChat.putExtra("launched_from_search", false);
            startActivityForResult(intentSingleChat, requestCode);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // isFirstPage true clears the list on success; isPullToRefresh true keeps the current rows
        // and shows only a snackbar on failure.
        page = 1;
        fetchMessages(true, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // The spinner is turned on by hand because this reload was not started by the pull
        // gesture.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            pullRefreshLayout.setRefreshing(true);
            page = 1;
            fetchMessages(true, true);
        }
    }

    @Override
    public void onBackPressed() {
        // The caller gets RESULT_OK with an empty intent every time the inbox closes.
        setResult(RESULT_OK, new Intent());
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        super.onBackPressed();
    }

    @Override
    @SuppressLint({"NewApi", "InflateParams"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SwipeBackHelper is given onCreate, onPostCreate and onDestroy calls from this activity's
        // lifecycle.
        SwipeBackHelper.onCreate(this);
        // The callback's onScrollToClose() routes to onBackPressed, so leaving through it gets the same result
        // and transition as the back key.
        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(true).setSwipeEdgePercent(0.2f).addListener(new SwipeListener() {
            @Override
            public void onScroll(float percent, int px) {

            }

            @Override
            public void onEdgeTouch() {

            }

            @Override
            public void onScrollToClose() {
                MessageInboxActivity.this.onBackPressed();
            }
        });
        setContentView(R.layout.activity_message_inbox);

        prefs = AppController.getDefaultPreferences(this);
        prefsEditor = AppController.getDefaultPreferences(this).edit();


        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_msg_inbox);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageInboxActivity.this.onBackPressed();
                }
            });
        }

        // Paging starts at 1; the counter is changed only by reloads of the first page, next-page
        // loads and the step back after an empty or failed page.
        page = 1;
        anchorLayout = findViewById(R.id.msg_inbox_anchor);
        listView = findViewById(R.id.msg_listview);
        loadingLayout = findViewById(R.id.ll_message_loading);
        noConnLayout = findViewById(R.id.ll_message_no_conn);
        noConnMessage = findViewById(R.id.ll_message_no_conn_msg);

        messages = new ArrayList<>();
        // The adapter wraps the messages list itself, so later changes to that list show up after
        // a notify.
        adapter = new MessageInboxAdapter(this, messages);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: previous offset 120 and current 120 give direction 0 and no load;
                // current 180 gives -60, so the end-of-list check runs.
                int currentScrollOffset = AppUtils.getScrollOffset(view);
                int direction = lastScrollOffset - currentScrollOffset;
                if (direction != 0) {
                    // True when the last row is on screen, e.g. 15 first visible + 5 visible == 20
                    // total.
                    if ((firstVisibleItem + visibleItemCount == totalItemCount) && !loading) {
                        if (AppUtils.isNetworkConnected())
                            loadNextPage();
                        else
                            Snackbar.make(anchorLayout, R.string.no_connection, Snackbar.LENGTH_LONG).show();
                    }
                }
                // Stored on every call so that the next comparison is against this offset.
                lastScrollOffset = currentScrollOffset;
            }

        });

        pullRefreshLayout = findViewById(R.id.ptr_msg_layout);
        pullRefreshLayout.setRefreshListView(listView);

        SwipeRefreshHintLayout refreshHintLayout = findViewById(R.id.swipe_hint_msg);
        refreshHintLayout.setSwipeLayoutTarget(pullRefreshLayout);
        pullRefreshLayout.setOnRefreshListener(this);
        pullRefreshLayout.setColorSchemeResources(R.color.sw_color_one, R.color.sw_color_two, R.color.sw_color_three, R.color.sw_color_four);

        noConnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no connection the tap does nothing and the retry view stays up.
                if (AppUtils.isNetworkConnected()) {
                    noConnLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    page = 1;
                    fetchMessages(true, false);
                }
            }
        });


        // A recreated activity reloads like a pull-to-refresh with the spinner, so a failure shows
        // a snackbar; a fresh start shows the loading view and the retry view on failure.
        if (savedInstanceState != null) {
            pullRefreshLayout.setRefreshing(true);
            fetchMessages(true, true);
        } else
            fetchMessages(true, false);

        prefsEditor.putBoolean("is_msg_active", true);
        prefsEditor.apply();
        // Registered here and unregistered in onDestroy; any local broadcast with the action
        // "inbox_event" reloads page 1.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("inbox_event"));

        Tracker mTracker = ((AppController) getApplication()).getTracker();
        // The screen name joins the stored user name with a fixed label; with no stored name it
        // begins with the separator.
        mTracker.setScreenName(prefs.getString("logged_in_user_name", "") + " | Inbox | Ver 2.1.6");
        // Send hit
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_inbox_msg, menu);
        return true;
    }

    /**
     * Created with the activity, before onCreate registers it; each broadcast reloads page 1 in
     * pull-to-refresh mode, so a failure keeps the rows and shows a snackbar.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            page = 1;
            fetchMessages(true, true);
        }
    };

    @Override
    protected void onDestroy() {
        // Cleared before the receiver is removed, pairing with the true written in onCreate.
        prefsEditor.putBoolean("is_msg_active", false);
        prefsEditor.apply();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        SwipeBackHelper.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed and sent through onBackPressed so it returns the same result as
        // the toolbar and the swipe.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK))
        {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports whether the selection was handled; the search case returns true without asking
        // the superclass.
        boolean flag = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                Intent intentSearch = new Intent(this, SearchUserActivity.class);
                // Search is opened with is_global_search false.
                intentSearch.putExtra("is_global_search", false);
                startActivity(intentSearch);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                flag = true;
                break;
            case android.R.id.home:
                onBackPressed();
            default:
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears a loading flag that a load without a completed parse left set, so scrolling can
        // page again.
        loading = false;
        // The preference is reset to false before the reload so that one setting causes exactly
        // one reload.
        if (prefs.getBoolean("refresh_msg_inbox", false)) {
            prefsEditor.putBoolean("refresh_msg_inbox", false);
            prefsEditor.apply();
            page = 1;
            fetchMessages(true, true);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
