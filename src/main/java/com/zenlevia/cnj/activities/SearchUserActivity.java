/*
 * Runs a paged people search in which typed text, after a 400 ms pause, queues a background job,
 * and the job's answer arrives as an event that fills the list. searchUsers builds each request
 * from the input, the current page and the stored user id and token, and tags it with a fresh
 * random id; onSearchEvent applies only the answer that carries that id. The scroll listener,
 * loadNextPage, the refresh gesture and onSearchEvent all share page, loadingMore and hasMore, so
 * a further page is requested only after the previous answer has cleared loadingMore. Events are
 * received only between onStart and onStop, so answers that arrive while the screen is stopped are
 * not applied here.
 */
package com.zenlevia.cnj.activities;

import io.reactivex.functions.Consumer;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.birbit.android.jobqueue.JobManager;
import com.google.android.gms.analytics.Tracker;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.adapters.SearchUserAdapter;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.events.SearchResultEvent;
import com.zenlevia.cnj.model.Badge;
import com.zenlevia.cnj.jobs.SearchUserJob;
import com.zenlevia.cnj.text2.TextChangeBinder;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.common.FontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchUserActivity extends AppCompatActivity {
    private ListView userList;
    /**
     * Backing list shared with the adapter; each change to it is followed by notifyDataSetChanged
     * so the ListView stays in step.
     */
    private List<Badge> users;
    private SearchUserAdapter userAdapter;

    private AppCompatEditText searchInput;
    private ImageView clearButton;

    private JobManager jobManager;
    private String appName = "AcmeApp";
    private SharedPreferences prefs;

    private LinearLayout searchLayout;
    private LinearLayout noConnLayout;
    private FontTextView noConnMessage;
    private LinearLayout loadingLayout;
    private SwipeRefreshLayout swipeRefresh;
    private FrameLayout anchorView;

    /**
     * True from loadNextPage until the next matching answer is handled in onSearchEvent; the
     * scroll listener and loadNextPage both check it, so only one next-page request is outstanding
     * at a time.
     */
    private boolean loadingMore = false;
    /**
     * Set false when an answer brings no users and true when it brings any; loadNextPage stops
     * asking for pages while it is false.
     */
    private transient Boolean hasMore = true;
    /**
     * Id of the latest request sent; it stays null until the first search, so any answer that
     * arrives before then is dropped.
     */
    private String searchId;
    /**
     * Page number starting at 1 and sent with each request as text; it is reset to 1 for new text
     * or a refresh, raised by loadNextPage, and lowered again when a next page comes back empty.
     */
    private int page = 1;
    /**
     * Read from the intent extra and only passed on to the adapter.
     */
    private boolean globalSearch = false;
    /**
     * Scroll offset seen at the previous onScroll call, so that calls reporting an unchanged
     * offset do not trigger paging.
     */
    private int lastScrollPosition = 0;

    @SuppressLint({"NewApi", "InflateParams"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwipeBackHelper.onCreate(this);
        // A swipe that starts within the left 20% of the screen and completes closes the screen
        // through onBackPressed, the same path as the back key.
        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(true)
                .setSwipeEdgePercent(0.2f)
                .addListener(new SwipeListener() {
                    @Override
                    public void onEdgeTouch() {
                    }

                    @Override
                    public void onScroll(float percentage, int edgeFlag) {
                    }

                    @Override
                    public void onScrollToClose() {
                        onBackPressed();
                    }
                });

        setContentView(R.layout.activity_search_user);

        prefs = AppController.getDefaultPreferences(this);

        jobManager = AppController.getInstance().getJobManager();

        globalSearch = getIntent().getBooleanExtra("is_global_search", false);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_search_user);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            searchInput = (AppCompatEditText) toolbar.findViewById(R.id.et_search_user);
            clearButton = (ImageView) toolbar.findViewById(R.id.iv_remove_search_user);
            clearButton.setVisibility(View.GONE);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This only empties the field; the search pipeline below filters out empty
                    // text, so no request is sent and the list is not cleared from here.
                    searchInput.setText("");
                }
            });

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        anchorView = (FrameLayout) findViewById(R.id.search_user_anchor);

        searchLayout = (LinearLayout) findViewById(R.id.ll_search_user_search);

        noConnLayout = (LinearLayout) findViewById(R.id.ll_search_user_no_conn);
        noConnMessage = (FontTextView) findViewById(R.id.ll_search_user_no_conn_msg);
        // Tapping the no-connection or no-result panel retries the current input at the current
        // page value, clearing the rows and showing the full-screen loader.
        noConnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noConnLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);

                searchUsers(true, false);
            }
        });

        userList = (ListView) findViewById(R.id.listview_search_user);

        users = new ArrayList<>();
        userAdapter = new SearchUserAdapter(this, users, globalSearch);
        userList.setAdapter(userAdapter);

        userList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The offset is only compared with the value from the previous call, never used on
                // its own.
                int scrollPosition = AppUtils.getScrollOffset(absListView);

                // Load the next page once the list has actually scrolled to its end
                if (lastScrollPosition - scrollPosition != 0) {
                    // Example: with 20 rows, 5 visible and the first visible row at 15, 15 + 5 =
                    // 20 equals the total, so the last row is on screen.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore) {
                        if (AppUtils.isNetworkConnected()) {
                            loadNextPage();
                        } else {
                            Snackbar.make(anchorView, R.string.no_connection, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }

                lastScrollPosition = scrollPosition;
            }
        });

        // Pipeline order matters: wait until typing pauses for 400 ms, drop empty text, then skip
        // text equal to the last text passed, so switchMap only handles new, settled queries.
        TextChangeBinder.watchText(searchInput)
                .debounce(400, TimeUnit.MILLISECONDS)
                .filter(new io.reactivex.functions.Predicate<String>() {
                    @Override
                    public boolean test(String s) {
                        return !s.isEmpty();
                    }
                })
                .distinctUntilChanged()
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .switchMap(new io.reactivex.functions.Function<String, io.reactivex.ObservableSource<Boolean>>() {
                    @Override
                    public io.reactivex.ObservableSource<Boolean> apply(String s) {
                        // The connection is checked for each text; when offline, a snackbar is
                        // shown and an empty source is returned, so nothing else happens for that
                        // text.
                        if (AppUtils.isNetworkConnected()) {
                            return io.reactivex.Observable.just(s)
                                    .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .map(new io.reactivex.functions.Function<String, Boolean>() {
                                        @Override
                                        public Boolean apply(String s) {
                                            if (s.length() > 0)
                                                clearButton.setVisibility(View.VISIBLE);
                                            else
                                                clearButton.setVisibility(View.GONE);


                                            // New non-empty text restarts from page 1 with the
                                            // rows cleared and the full-screen loader shown.
                                            if (s.length() > 0) {
                                                page = 1;
                                                searchUsers(true, false);
                                                searchLayout.setVisibility(View.GONE);
                                            } else if (s.length() == 0) {
                                                page = 1;
                                                users.clear();
                                                userAdapter.notifyDataSetChanged();
                                                searchLayout.setVisibility(View.VISIBLE);
                                            }

                                            // The subscriber ignores this value; the work is done
                                            // by the side effects above.
                                            return false;
                                        }
                                    });
                        } else {
                            Snackbar.make(anchorView, R.string.no_connection, Snackbar.LENGTH_LONG).show();
                        }
                        return io.reactivex.Observable.empty();
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean search) {

                    }
                });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.ptr_search_user);
        // Pull-to-refresh reloads page 1 with restart true, so the old rows stay on screen until
        // the answer arrives; an answer whose isRestart is true then replaces them.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                searchUsers(true, true);
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.sw_color_one,
                R.color.sw_color_two,
                R.color.sw_color_three,
                R.color.sw_color_four);

        loadingLayout = (LinearLayout) findViewById(R.id.ll_search_user_loading);

        Tracker tracker = ((AppController) getApplication()).getTracker();
        tracker.setScreenName(prefs.getString("logged_in_user_name", "") + " | SearchUser | Ver 2.1.6");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * With reset true, restart true keeps the rows and shows the pull indicator, while restart
     * false clears the rows and shows the full-screen loader. With reset false, as called from
     * loadNextPage, the rows are left in place. A job is queued only with a connection and
     * non-empty input; offline, the no-connection panel with a retry message replaces every
     * indicator.
     */
    private void searchUsers(boolean reset, boolean restart) {
        if (reset) {
            noConnLayout.setVisibility(View.GONE);
            if (restart)
                swipeRefresh.setRefreshing(true);
            else {
                loadingLayout.setVisibility(View.VISIBLE);

                users.clear();
                userAdapter.notifyDataSetChanged();
            }
        }

        if (AppUtils.isNetworkConnected()) {

            if (!TextUtils.isEmpty(searchInput.getText()) && !"".equals(searchInput.getText())) {
                // Results are matched against this id in onSearchEvent
                searchId = UUID.randomUUID().toString();

                // The query and page go as strings; the user id and token come from preferences
                // and are empty strings when they are absent.
                jobManager.addJobInBackground(new SearchUserJob(restart,
                            searchInput.getText() + "",
                            page + "",
                            searchId,
                            prefs.getString("logged_in_user_id", ""),
                            prefs.getString("logged_in_user_sec_token", "")
                    ));
            }

        } else {
            noConnLayout.setVisibility(View.VISIBLE);
            noConnMessage.setText(R.string.no_conn_retry);
            loadingLayout.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
        }

    }

    public void loadNextPage() {
        // Posting to the UI thread keeps page, loadingMore and the refresh indicator on the same
        // thread that onSearchEvent uses.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!loadingMore && hasMore) {
                    loadingMore = true;
                    // Example: after page 2 has loaded, this asks for page 3; if page 3 comes back
                    // empty, onSearchEvent lowers page back to 2, and hasMore false stops further
                    // requests.
                    page++;
                    swipeRefresh.setRefreshing(true);

                    searchUsers(false, false);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchEvent(SearchResultEvent event) {
        String originId = event.getRequestId();

        // Only the response to the most recent request is applied: a result whose id differs from
        // searchId (null until this screen sends a search) is dropped whole, and one that arrives
        // after the input was emptied leaves the list untouched.
        if (!originId.equals(searchId))
            return;
        if (!TextUtils.isEmpty(searchInput.getText()) && !"".equals(searchInput.getText())) {
            boolean restart = event.isRestart();
            // A restart answer replaces the rows, so the list is emptied before any new users are
            // added.
            if(restart) {
                users.clear();
                userAdapter.notifyDataSetChanged();
            }

            List<Badge> resultUsers = event.getBadges();
            // Any non-empty answer is appended and allows further paging.
            if (resultUsers.size() > 0) {
                hasMore = true;
                users.addAll(resultUsers);

                noConnLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
            } else {
                // An empty answer undoes the page step taken by loadNextPage, and page never drops
                // below 1 here.
                if (page > 1)
                    page--;

                hasMore = false;

                if (users.size() == 0) {
                    noConnLayout.setVisibility(View.VISIBLE);
                    noConnMessage.setText(R.string.label_no_result);
                } else {
                    noConnLayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.GONE);
                }

                if (page == 0)
                    users.clear();

                // An empty refresh answer ends both indicators and shows the no-result panel,
                // since the rows were already cleared above.
                if (restart) {
                    noConnLayout.setVisibility(View.VISIBLE);
                    noConnMessage.setText(R.string.label_no_result);
                    loadingLayout.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                }
            }
        }

        // Runs for every answer to the latest request. It ends the loading indicators and clears
        // loadingMore so that the next scroll to the end can request another page.
        userAdapter.notifyDataSetChanged();
        loadingLayout.setVisibility(View.GONE);
        if (users.size() == 0) {
            noConnLayout.setVisibility(View.VISIBLE);
            noConnMessage.setText(R.string.label_no_result);
        }

        swipeRefresh.setRefreshing(false);
        loadingMore = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the screen with the fade transition, and the default handling
        // still runs afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            onBackPressed();

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The toolbar arrow, the swipe gesture and the back key all end here, leaving with a fade
        // instead of the default animation.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Registering here and unregistering in onStop limits onSearchEvent to the period
            // between start and stop; any exceptions are only logged.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // SwipeBackHelper is tied to this activity's lifecycle through its onCreate, onPostCreate
        // and onDestroy calls, made in that order.
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    public void onDestroy() {
        SwipeBackHelper.onDestroy(this);
        super.onDestroy();
    }
}
