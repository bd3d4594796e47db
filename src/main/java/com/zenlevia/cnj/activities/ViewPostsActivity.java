/*
 * Shows one user's posts as a paged, pull-to-refresh list and keeps the footer and full-screen
 * states in step with each request. loadPosts builds a POST for one page, and handlePostsResponse
 * turns the "post_feed" array into Venue objects in postList, the same list PostAdapter renders.
 * The scroll listener, the refresh callback, the retry views and the edit-post event share the
 * loading, hasMorePosts, currentPage and loadMoreRequested fields. Together these fields decide
 * which page is asked for next and whether a request may start. Tapping a post, its comments or
 * its picture opens another screen, and onActivityResult patches the counts of the remembered post
 * when it returns.
 */
package com.zenlevia.cnj.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.adapters.PostAdapter;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.callback.PostActionListener;
import com.zenlevia.cnj.events.EditPostEvent;
import com.zenlevia.cnj.model.Venue;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.appcompatbckport.PullRefreshLayout;
import com.zenlevia.cnj.views.appcompatbckport.RefreshLayout;
import com.zenlevia.cnj.views.appcompatbckport.SwipeRefreshHintLayout;
import com.zenlevia.cnj.views.common.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's PostActionListener and as the refresh listener of the pull-to-refresh
 * layout, so item taps and pull gestures both end up in this activity.
 */
public class ViewPostsActivity extends AppCompatActivity implements
        PostActionListener, RefreshLayout.OnRefreshListener {

    /**
     * True while a page request is pending. loadMorePosts and the scroll listener check it so
     * repeated scroll callbacks don't start a second load-more while one is outstanding. onStart
     * and onResume reset it to false.
     */
    public volatile boolean loading;
    /**
     * Cleared only when a page comes back empty. It is set back to true by onCreate, refresh, the
     * error-footer retry and an edit event.
     */
    public transient boolean hasMorePosts;
    private String brandName = "Xprezia";
    /**
     * Scroll offset seen on the previous onScroll call, compared with the current one so calls
     * without movement don't trigger paging.
     */
    private int lastScrollPosition = 0;
    private ListView postsListView;
    private SharedPreferences prefs;
    private FrameLayout snackbarAnchor;
    /**
     * Last page loaded into the list, starting at 1. A load-more asks for currentPage + 1, and the
     * counter moves up only after that page is parsed, so a failed load-more leaves it unchanged
     * and the retry asks for the same page.
     */
    private int currentPage = 1;
    /**
     * Backing list for PostAdapter: items are added and cleared here and the adapter is then
     * notified. After a restore it is replaced by the saved list and handed to the adapter with
     * setItems.
     */
    private ArrayList<Venue> postList;
    private PostAdapter postAdapter;
    /**
     * Id of the user whose posts are listed, taken from the launching intent's "user_id" extra and
     * sent as "v_user_id".
     */
    private String userId = "";
    /**
     * Full-screen spinner shown during a first load or a reload.
     */
    private LinearLayout loadingLayout;
    /**
     * Footer states inflated from home_post_footer: a load-more spinner, an end-of-feed note and a
     * tappable error row.
     */
    private LinearLayout loadMoreLayout;
    private LinearLayout noMoreLayout;
    private LinearLayout errorLoadLayout;
    /**
     * Full-screen view used both for the no-connection retry, with the icon shown, and for an
     * empty feed, with the icon hidden and the no-post text.
     */
    private RelativeLayout noConnLayout;
    private ImageView noConnIcon;
    private FontTextView noConnMessage;
    private FrameLayout footerView;
    private PullRefreshLayout pullRefreshLayout;
    /**
     * Passed to loadPosts as its showLoading flag, so true means a load-more. It is saved and
     * restored with the instance state.
     */
    private volatile boolean loadMoreRequested;

    /**
     * Post whose comments, detail or picture screen is open. onActivityResult updates its counts
     * in place, and because the same object sits in postList the row changes after
     * notifyDataSetChanged.
     */
    private Venue selectedPost;

    //Image Quality
    private String qualityLabel;

    /**
     * Turns one page of the feed into Venue items. For a first load or refresh (isLoadMore false)
     * the list is cleared only now, so old posts stay on screen until the new page arrives. For a
     * load-more, items are appended and currentPage advances by one at the end.
     */
    private void handlePostsResponse(JSONObject response, boolean isLoadMore) {

        try {
            if (!isLoadMore) {
                postList.clear();
                postAdapter.notifyDataSetChanged();
            }

            JSONArray jsonArray = response.getJSONArray("post_feed");

            // An empty page is the only end-of-feed signal, and a short non-empty page does not
            // stop paging. Setting hasMorePosts to false then blocks loadMorePosts from requesting
            // again until a refresh or the error footer sets it back to true.
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {

                    // Each entry must carry every key read below. The typed getters throw
                    // JSONException on a missing key, which lands in the catch with the posts
                    // parsed so far already in postList.
                    JSONObject postObj = (JSONObject) jsonArray.get(i);
                    Venue venue = new Venue();
                    venue.setPostId(postObj.getInt("post_id"));
                    venue.setCreatorId(postObj.getInt("post_cr_pf_id"));
                    venue.setCreatorPicId(Integer.parseInt(postObj
                            .getString("post_cr_pf_pic_id")));
                    venue.setCreatorName(AppUtils.decodeHtml(postObj
                            .getString("post_cr_pf_name")));
                    venue.setTitle(AppUtils.decodeHtml(postObj
                            .getString("post_title")));
                    venue.setTime(postObj.getString("post_tym"));
                    venue.setCategory(postObj.getString("post_cat"));
                    venue.setPicId(postObj.getInt("post_pic_id"));
                    venue.setPicAspectRatio(postObj.getDouble("post_pic_as_rt"));
                    // Decodes HTML entities, then replaces every "z#z" sequence with a "<br>" tag,
                    // so the description keeps its line breaks as HTML.
                    venue.setDescription(AppUtils.decodeHtml(
                            postObj.getString("post_desc")).replaceAll(
                            "z#z", "<br>"));
                    venue.setLikeCount(postObj.getInt("post_like_count"));
                    venue.setCommentCount(postObj.getInt("post_comment_count"));
                    venue.setViewCount(postObj.getInt("post_view_count"));
                    venue.setLiked(postObj.getBoolean("post_has_liked"));
                    venue.setChoiceListed(postObj.getBoolean("post_is_chclisted"));
                    venue.setUrl(AppUtils.decodeHtml(postObj.getString("post_url")));
                    venue.setShortUrl(postObj.getString("post_shrt_url"));

                    postList.add(venue);
                }

                // A non-empty page means paging goes on, so the end-of-feed and error footers are
                // hidden.
                noMoreLayout.setVisibility(View.GONE);
                errorLoadLayout.setVisibility(View.GONE);

                pullRefreshLayout.setRefreshing(false);

            } else {

                hasMorePosts = false;
                loadMoreLayout.setVisibility(View.GONE);
                noMoreLayout.setVisibility(View.VISIBLE);
                errorLoadLayout.setVisibility(View.GONE);

                pullRefreshLayout.setRefreshing(false);

            }


            // Checked after either branch. An empty list, such as page 1 returning nothing, swaps
            // the footers for the full-screen view with the no-post text and no icon.
            if (postList.size() < 1) {
                loadMoreLayout.setVisibility(View.GONE);
                noMoreLayout.setVisibility(View.GONE);
                errorLoadLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                noConnLayout.setVisibility(View.VISIBLE);
                noConnIcon.setVisibility(View.GONE);
                noConnMessage.setText(R.string.label_no_post);
            } else {
                loadingLayout.setVisibility(View.GONE);
                noConnLayout.setVisibility(View.GONE);
            }

            postAdapter.notifyDataSetChanged();
            // Cleared only after the adapter is notified, which lets the scroll listener ask for
            // the next page.
            loading = false;

            if (isLoadMore) {
                // Example: after page 1 is shown, a load-more asks for page 2, and once that page
                // parses currentPage becomes 2. A refresh or first load leaves it at the 1 set
                // before the request.
                currentPage = currentPage + 1;
            }

        } catch (JSONException e) {
            // A malformed response ends the request: spinners stop and loading is cleared, but
            // hasMorePosts and currentPage keep their values.
            loading = false;
            loadingLayout.setVisibility(View.GONE);
            pullRefreshLayout.setRefreshing(false);
            e.printStackTrace();
        }

    }

    /**
     * Starts one page request. showLoading true means load-more: footer spinner, next page,
     * append. Otherwise paging resets to page 1 and the list is replaced when the response
     * arrives. isRefresh marks a pull-to-refresh, which keeps the full-screen spinner hidden.
     * clearPosts, honoured only when showLoading is false, empties the list at once so no stale
     * posts show.
     */
    private void loadPosts(final boolean showLoading, final boolean isRefresh, boolean clearPosts) {

        if (showLoading) {

            loadMoreLayout.setVisibility(View.VISIBLE);
            noMoreLayout.setVisibility(View.GONE);
            errorLoadLayout.setVisibility(View.GONE);

        } else {

            if (isRefresh) {
                loadingLayout.setVisibility(View.GONE);
                errorLoadLayout.setVisibility(View.GONE);
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
                errorLoadLayout.setVisibility(View.GONE);
            }

            if (clearPosts) {
                // Comes after the isRefresh choice, so clearing always shows the full-screen
                // spinner, even for a refresh.
                loadingLayout.setVisibility(View.VISIBLE);
                postList.clear();
                postAdapter.notifyDataSetChanged();
            }

            noConnLayout.setVisibility(View.GONE);

            // Reset here, before the request is built, so getParams sends page 1.
            currentPage = 1;
            loadMoreRequested = false;
        }

        JsonObjectRequest postsRequest = new JsonObjectRequest(
                com.android.volley.Request.Method.POST, ApiUrls.userPostsUrl,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {

                // A null response is skipped without touching any view or flag.
                if (response != null) {
                    // showLoading doubles as isLoadMore, so only load-more responses append and
                    // advance the page.
                    handlePostsResponse(response, showLoading);
                }
            }


        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {

                // A failed load-more puts the retry row in the footer, and a failed first load or
                // reload takes the whole screen with the retry icon. A failed refresh keeps the
                // list, stops the spinner and shows a snackbar.
                if (!isRefresh) {

                    if (showLoading) {

                        errorLoadLayout.setVisibility(View.VISIBLE);
                        noMoreLayout.setVisibility(View.GONE);
                        loadMoreLayout.setVisibility(View.GONE);

                    } else {

                        loadingLayout.setVisibility(View.GONE);
                        noConnLayout.setVisibility(View.VISIBLE);
                        noConnIcon.setVisibility(View.VISIBLE);
                        noConnMessage.setText(getResources().getString(R.string.no_conn_retry));
                        loadMoreLayout.setVisibility(View.GONE);
                        noMoreLayout.setVisibility(View.GONE);
                        errorLoadLayout.setVisibility(View.GONE);

                    }
                } else {

                    pullRefreshLayout.setRefreshing(false);
                    Snackbar.make(snackbarAnchor, R.string.label_refresh_failed, Snackbar.LENGTH_SHORT).show();
                    errorLoadLayout.setVisibility(View.VISIBLE);
                    noMoreLayout.setVisibility(View.GONE);
                    loadMoreLayout.setVisibility(View.GONE);
                    loading = false;

                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                // Built when the request asks for its parameters. For a load-more with currentPage
                // 3, the body carries page "4" and the field reads 3 again afterwards.
                Map<String, String> params = new HashMap<String, String>();

                if (showLoading) {
                    // ask for the next page; the counter advances once the response arrives
                    currentPage = currentPage + 1;
                    params.put("page", currentPage + "");
                    currentPage = currentPage - 1;
                } else {
                    params.put("page", currentPage + "");
                }

                // v_user_id is the profile being viewed. user_id and sec_token identify the
                // signed-in user and fall back to empty strings when not stored.
                params.put("v_user_id", userId);
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));

                return params;
            }

        };

        // With no connection nothing is queued, and the views are set as for a failure. A refresh
        // gets the error footer, an empty list the full-screen retry, and a non-empty list the
        // error footer.
        if (AppUtils.isNetworkConnected()) {
            AppController.getInstance().addToRequestQueue(postsRequest);
        } else {

            if (isRefresh) {

                pullRefreshLayout.setRefreshing(false);
                errorLoadLayout.setVisibility(View.VISIBLE);
                noMoreLayout.setVisibility(View.GONE);
                loadMoreLayout.setVisibility(View.GONE);
                loading = false;

            } else {
                loadingLayout.setVisibility(View.GONE);
                if (postList.size() == 0) {
                    noConnLayout.setVisibility(View.VISIBLE);
                    noConnIcon.setVisibility(View.VISIBLE);
                    noConnMessage.setText(getResources().getString(R.string.no_conn_retry));
                } else {
                    loadMoreLayout.setVisibility(View.GONE);
                    noMoreLayout.setVisibility(View.GONE);
                    errorLoadLayout.setVisibility(View.VISIBLE);
                }

            }
        }

    }

    /**
     * Entry point for infinite scroll. The check and the flag updates run on the main thread,
     * which also runs the scroll listener, so a second scroll event finds loading already set.
     */
    public void loadMorePosts() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!loading && hasMorePosts) {
                    hasMorePosts = true;
                    loading = true;
                    loadMoreRequested = true;
                    loadPosts(loadMoreRequested, false, false);
                }

            }
        });

    }

    /**
     * Required by PostActionListener; nothing is done here with the position or like count.
     */
    @Override
    public void onAction(int position, int likeCount) {

    }

    private SweetAlertDialog dialog;
    /**
     * Latest bandwidth class reported to ConnectionQualityListener, read back on the main thread
     * to pick the image quality.
     */
    private ConnectionQuality currentQuality = ConnectionQuality.UNKNOWN;
    private ViewPostsActivity.ConnectionQualityListener qualityListener;
    private ConnectionClassManager qualityManager;
    private DeviceBandwidthSampler bandwidthSampler;

    /**
     * Opens the comments screen with request code 100. The post is remembered so the returned
     * comment delta can be added to it.
     */
    @Override
    public void onCommentsSelected(Venue postDetails) {

        selectedPost = postDetails;

        Intent commentIntent = new Intent(ViewPostsActivity.this,
                ShowCommentsActivity.class);
        commentIntent.putExtra("post_id", postDetails.getPostId());
        commentIntent.putExtra("post_creator_id", postDetails.getCreatorId());

        startActivityForResult(commentIntent, 100);
        overridePendingTransition(R.anim.popup_show, 0);

    }

    /**
     * Opens the single-post screen with request code 101. Its result may carry a like and a
     * comment delta, and a view is counted on return.
     */
    @Override
    public void onPostSelected(Venue postDetails, int position) {

        selectedPost = postDetails;

        Intent viewIntent = new Intent(ViewPostsActivity.this,
                ViewPostActivity.class);
        viewIntent.putExtra("post_name", postDetails.getTitle());
        viewIntent.putExtra("post_id", postDetails.getPostId());
        viewIntent.putExtra("post_type", "");
        viewIntent.putExtra("from_notifi", false);

        startActivityForResult(viewIntent, 101);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    /**
     * Opens the full-size picture with request code 500. The ids are sent as strings while the
     * like count stays an int, and the caption texts and image quality are passed through as
     * given.
     */
    @Override
    public void onPictureSelected(Venue postDetails, int position, String postCommentText, String postViewText, String postImageQuality) {

        selectedPost = postDetails;

        Intent fullViewIntent = new Intent(ViewPostsActivity.this,
                PostPicFullViewActivity.class);
        fullViewIntent.putExtra("is_from_view_post", false);
        fullViewIntent.putExtra("is_post_liked", postDetails.isLiked());
        fullViewIntent.putExtra("post_pic_id", postDetails.getPicId() + "");
        fullViewIntent.putExtra("post_id", postDetails.getPostId() + "");
        fullViewIntent.putExtra("post_creator_pf_id", postDetails.getCreatorId() + "");
        fullViewIntent.putExtra("post_like_count", postDetails.getLikeCount());
        fullViewIntent.putExtra("post_cmnt_txt", postCommentText);
        fullViewIntent.putExtra("post_view_txt", postViewText);
        fullViewIntent.putExtra("image_qlty", postImageQuality);

        startActivityForResult(fullViewIntent, 500);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Bottom sheet handed to PostAdapter and dismissed in onDestroy if it is showing.
     */
    private BottomSheet shareSheet;

    /**
     * Called by the pull-to-refresh layout. After a 100 ms delay the paging state is reset and
     * page 1 is requested as a refresh. The current list stays visible and is only replaced when
     * the response arrives.
     */
    @Override
    public void onRefresh() {

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                currentPage = 1;
                hasMorePosts = true;
                loadMoreRequested = false;

                loadPosts(loadMoreRequested, true, false);

            }
        }, 100L);
    }

    /**
     * Shows the tap-to-retry row in the footer. The scroll listener uses it when the end of the
     * list is reached without a connection.
     */
    public void showLoadErrorFooter() {

        errorLoadLayout.setVisibility(View.VISIBLE);
        noMoreLayout.setVisibility(View.GONE);
        loadMoreLayout.setVisibility(View.GONE);
    }

    /**
     * Each request code matches one screen started above and updates selectedPost in place. A null
     * data intent or missing extras throw inside the try blocks and are logged, leaving counts
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {

                    try {

                        // "comment_added" is a delta added to the current count. A sum below zero
                        // is not stored. For example, 1 + (-1) stores 0, while 0 + (-1) keeps 0.
                        int newComments = (Integer) data.getExtras().get("comment_added");

                        if (selectedPost != null) {

                            int updatedCommentCount = newComments + selectedPost.getCommentCount();
                            if (updatedCommentCount >= 0) {
                                selectedPost.setCommentCount(updatedCommentCount);
                            }

                        }

                        postAdapter.notifyDataSetChanged();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        boolean isUserLiked = (Boolean) data.getExtras().get(
                                "is_user_liked_post");
                        int newComments = (Integer) data.getExtras().get("comment_added");

                        if (selectedPost != null) {

                            // A returned like only adds one; a false flag never lowers the count
                            // or clears the liked state.
                            if (isUserLiked) {
                                int updatedLikeCount = selectedPost.getLikeCount() + 1;
                                selectedPost.setLikeCount(updatedLikeCount);
                                selectedPost.setLiked(true);
                            }

                            int updatedCommentCount = newComments + selectedPost.getCommentCount();
                            if (updatedCommentCount >= 0) {
                                selectedPost.setCommentCount(updatedCommentCount);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs for every result code, a cancel included, so each return from the detail
                // screen adds one view. With no selected post nothing changes.
                if (selectedPost != null) {

                    int updatedViewCount = selectedPost.getViewCount() + 1;
                    selectedPost.setViewCount(updatedViewCount);
                    postAdapter.notifyDataSetChanged();
                }
                break;

            case 500:

                // The picture screen reports only a like, handled as for the detail screen.
                if (resultCode == Activity.RESULT_OK) {
                    try {

                        boolean isUserLiked = (Boolean) data.getExtras().get("is_user_liked_post");

                        if (selectedPost != null) {
                            if (isUserLiked) {
                                int updatedLikeCount = selectedPost.getLikeCount() + 1;
                                selectedPost.setLikeCount(updatedLikeCount);
                                selectedPost.setLiked(true);
                            }
                        }

                        postAdapter.notifyDataSetChanged();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;

            // Shows a snackbar after an edit; its text depends only on whether the device is
            // connected when the result arrives.
            case 104:
                if (resultCode == Activity.RESULT_OK) {
                    if (AppUtils.isNetworkConnected()) {
                        Snackbar.make(snackbarAnchor, R.string.post_edit_msg, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(snackbarAnchor, R.string.no_conn_edit, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Always returns RESULT_OK with an empty intent, so the caller learns the screen closed but
     * gets no data. The swipe-back gesture, the toolbar arrow and the back key all end here.
     */
    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        setResult(Activity.RESULT_OK, result);
        finish();

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Swipe-back within the edge zone set by setSwipeEdgePercent(0.2F) closes the screen
        // through onBackPressed, with the same result and animation as the back key.
        SwipeBackHelper.onCreate(this);
        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(true)
                .setSwipeEdgePercent(0.2F)
                .addListener(new SwipeListener() {

                    @Override
                    public void onScroll(float slideOffset, int edgeFlag) {

                    }

                    @Override
                    public void onEdgeTouch() {

                    }

                    @Override
                    public void onScrollToClose() {
                        onBackPressed();
                    }
                });


        /**** initialize global app variables ****/
        prefs = AppController.getDefaultPreferences(this);

        // Reset before any request so the first load is not blocked by stale values.
        loading = false;
        hasMorePosts = true;
        loadMoreRequested = false;

        Intent intent = getIntent();
        // Replaced by the saved value below when the activity is recreated.
        userId = intent.getStringExtra("user_id");
        String userName = AppUtils.decodeHtml(intent.getStringExtra("user_name"));

        setContentView(R.layout.activity_view_posts);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_view_posts);
        if (toolbar != null) {
            toolbar.getMenu().clear();
        }

        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            TextView tv = (TextView) toolbar.findViewById(R.id.toolbar_view_posts_title);
            // The decoded name is rendered through Html.fromHtml into the posts_title format
            // string. Selecting the TextView lets a marquee-ellipsized title scroll.
            tv.setText(String.format(getString(R.string.posts_title),
                    Html.fromHtml(userName)));
            tv.setSelected(true);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        snackbarAnchor = (FrameLayout) findViewById(R.id.view_posts_anchor);

        noConnLayout = (RelativeLayout) findViewById(R.id.view_posts_no_conn);
        noConnMessage = (FontTextView) findViewById(R.id.ftv_no_conn_msg_view_posts);
        noConnIcon = (ImageView) findViewById(R.id.iv_no_conn_view_posts);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_view_posts);

        postsListView = (ListView) findViewById(R.id.view_posts_post_list);

        // Inflated without a parent and added as a non-selectable list footer, so its three states
        // follow the end of the list.
        footerView = (FrameLayout) LayoutInflater.from(ViewPostsActivity.this).inflate(R.layout.home_post_footer, null);
        noMoreLayout = (LinearLayout) footerView.findViewById(R.id.ll_no_more_post);
        loadMoreLayout = (LinearLayout) footerView.findViewById(R.id.ll_load_more_post);
        errorLoadLayout = (LinearLayout) footerView.findViewById(R.id.ll_err_load_post);

        // Retrying from the error row forces a load-more of currentPage + 1 and re-enables paging,
        // even if an empty page had ended it.
        errorLoadLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hasMorePosts = true;
                loading = true;
                loadMoreRequested = true;
                loadPosts(loadMoreRequested, false, false);

            }
        });


        loadMoreLayout.setVisibility(View.GONE);

        postsListView.addFooterView(footerView, null, false);

        postList = new ArrayList<>();
        // The adapter holds the same ArrayList, so changes made in this class show after
        // notifyDataSetChanged.
        postAdapter = new PostAdapter(ViewPostsActivity.this, postList, shareSheet);
        postsListView.setAdapter(postAdapter);

        pullRefreshLayout = (PullRefreshLayout) findViewById(R.id.ptr_layout_view_posts);
        // Pull gestures call onRefresh; setRefreshListView ties the gesture to this list.
        pullRefreshLayout.setOnRefreshListener(ViewPostsActivity.this);
        pullRefreshLayout.setRefreshListView(postsListView);
        pullRefreshLayout.setColorSchemeResources(R.color.sw_color_one, R.color.sw_color_two,
                R.color.sw_color_three, R.color.sw_color_four);
        SwipeRefreshHintLayout hintLayout = (SwipeRefreshHintLayout) findViewById(R.id.swipe_hint_view_posts);
        hintLayout.setSwipeLayoutTarget(pullRefreshLayout);

        postsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Uses AppUtils' scroll offset rather than firstVisibleItem, so movement within
                // one row still counts as a scroll.
                int currentFirstVisibleItem = AppUtils
                        .getListScrollOffset(postsListView);

                // onScroll also fires on layout and data changes; requiring a changed offset keeps
                // those calls from starting a load.
                if (lastScrollPosition - currentFirstVisibleItem != 0) {
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if (AppUtils.isNetworkConnected()) {
                        // Reached when the last row, counting the footer, is visible. Example: 20
                        // posts plus the footer give 21, and first visible 17 with 4 visible gives
                        // 21.
                        if (lastItem == totalItemCount
                                && !loading) {
                            loadMorePosts();
                        }
                    } else {
                        if (lastItem == totalItemCount
                                && !loading) {
                            showLoadErrorFooter();
                        }
                    }
                }

                lastScrollPosition = currentFirstVisibleItem;
            }
        });

        // On recreation the saved list is shown without a request; only an empty saved list
        // triggers a fresh first load.
        if (savedInstanceState != null) {

            loadingLayout.setVisibility(View.GONE);
            currentPage = savedInstanceState.getInt("current_post_page");
            userId = savedInstanceState.getString("user_id");
            loadMoreRequested = savedInstanceState.getBoolean("is_load_more_req");
            // Replaces the list created above, so postList and the adapter now share the restored
            // list.
            postList = savedInstanceState.getParcelableArrayList("post_list");
            postAdapter.setItems(postList);

            if (postList.size() == 0) {
                loadPosts(false, false, false);
            }

        } else {
            // loadMoreRequested is false here, so this is a first load of page 1 with the
            // full-screen spinner.
            loadPosts(loadMoreRequested, false, false);
        }

        // Tapping the full-screen view retries only when connected, clearing the list and loading
        // page 1. Offline taps do nothing.
        noConnLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (AppUtils.isNetworkConnected()) {
                    noConnLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadPosts(false, false, true);
                }
            }
        });

        // Connection Quality
        qualityListener = new ViewPostsActivity.ConnectionQualityListener();
        qualityManager = ConnectionClassManager.getInstance();
        bandwidthSampler = DeviceBandwidthSampler.getInstance();
        // Read once at start-up so the first rows use a fitting image quality before any change is
        // reported.
        qualityLabel = qualityManager.getCurrentBandwidthQuality().toString();

        // Only EXCELLENT raises the image quality to "90"; every other label, UNKNOWN included,
        // uses "50".
        if (qualityLabel.equalsIgnoreCase("POOR")) {
            postAdapter.setImageQuality("50");
        } else if (qualityLabel.equalsIgnoreCase("MODERATE")) {
            postAdapter.setImageQuality("50");
        } else if (qualityLabel.equalsIgnoreCase("GOOD")) {
            postAdapter.setImageQuality("50");
        } else if (qualityLabel.equalsIgnoreCase("EXCELLENT")) {
            postAdapter.setImageQuality("90");
        } else {
            postAdapter.setImageQuality("50");
        }

//       ***** Google Analytic For Screen Tracking *****//
        AppController application = (AppController) getApplication();
        // Sends one screen-view hit each time the activity is created, named after the signed-in
        // user's stored name and a fixed label.
        Tracker mTracker = application.getTracker();
        mTracker.setScreenName(prefs.getString("logged_in_user_name", "") + " | ViewPosts | Ver 2.1.6");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


    }

    //<-----------------------------------------------Image Quality------------------------------------>

    private class ConnectionQualityListener implements ConnectionClassManager.ConnectionClassStateChangeListener {
        @Override
        public void onBandwidthStateChange(final ConnectionQuality connectionQuality) {
            // Stores the reported class, and the adapter is only touched inside runOnUiThread.
            currentQuality = connectionQuality;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Lower-cased here, but the comparisons below ignore case, so the same mapping
                    // as in onCreate applies.
                    qualityLabel = currentQuality.toString().toLowerCase(Locale.US);

                    if (qualityLabel.equalsIgnoreCase("POOR")) {
                        postAdapter.setImageQuality("50");
                    } else if (qualityLabel.equalsIgnoreCase("MODERATE")) {
                        postAdapter.setImageQuality("50");
                    } else if (qualityLabel.equalsIgnoreCase("GOOD")) {
                        postAdapter.setImageQuality("50");
                    } else if (qualityLabel.equalsIgnoreCase("EXCELLENT")) {
                        postAdapter.setImageQuality("90");
                    } else {
                        postAdapter.setImageQuality("50");
                    }
                }
            });
        }
    }

    //</----------------------------------------------Image Quality------------------------------------>

    @Override
    public void onDestroy() {
        // Dismisses any showing sheet or dialog so no window outlives the activity. Exceptions are
        // logged, and super.onDestroy still runs.
        try {

            if (shareSheet != null && shareSheet.isShowing()) {
                shareSheet.dismiss();
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            SwipeBackHelper.onDestroy(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread because it touches views. An edited post restarts the feed from page
     * 1 and clears the list so the edited content is shown; as on a first load, a failure then
     * shows the full-screen retry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditPostEvent(EditPostEvent event) {
        if (event.isEdited()) {
            currentPage = 1;
            hasMorePosts = true;
            loadMoreRequested = false;
            loadPosts(loadMoreRequested, false, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is routed through onBackPressed so the result is set and the exit animation plays.
        // It is consumed; other keys are passed on to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Mirrors onResume: sampling and the quality listener are active only while the screen is in
     * the foreground.
     */
    @Override
    protected void onPause() {
        //Connection Quality
        bandwidthSampler.stopSampling();
        qualityManager.remove(qualityListener);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Completes the SwipeBackHelper setup begun in onCreate.
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Adds nothing; the saved state is read in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Clears loading on each return so scrolling can start a load even if an earlier request
        // left it set.
        loading = false;
        //Connection Quality
        qualityManager.register(qualityListener);
        bandwidthSampler.startSampling();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones read in onCreate. The list is saved as parcelables, so Venue
        // has to stay Parcelable.
        outState.putParcelableArrayList("post_list", postList);
        outState.putInt("current_post_page", currentPage);
        outState.putString("user_id", userId);
        outState.putBoolean("is_load_more_req", loadMoreRequested);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        loading = false;
        super.onStart();
        try {
            // Receives EditPostEvent only between onStart and onStop. Any exception, such as one
            // from a repeated registration, is logged.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        try {
            // After this, edit events posted while the screen is stopped are not delivered here.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

}
