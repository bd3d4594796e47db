/*
 * Shows the comment thread of one post and lets the signed-in user add or edit comments, with an
 * emoji panel that replaces the soft keyboard. Comments load through a Volley POST into a list of
 * Post objects that CommentAdapter receives, and a pull to refresh reloads and replaces them. A
 * new comment is appended at once and sent by a SendCommentJob on the JobManager. Its
 * CommentResultEvent comes back over EventBus, which is registered only between onResume and
 * onPause, and gives the local Post its server id. Edits requested through the adapter go out as
 * EditCommentJob. Leaving by back key or swipe stores the unsent text as a draft for this post and
 * returns the running count of added comments to the caller.
 */
package com.zenlevia.cnj.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.birbit.android.jobqueue.JobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.adapters.CommentAdapter;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.events.CommentResultEvent;
import com.zenlevia.cnj.jobs.EditCommentJob;
import com.zenlevia.cnj.jobs.SendCommentJob;
import com.zenlevia.cnj.model.Post;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.appcompatbckport.BaseRefreshLayout;
import com.zenlevia.cnj.views.appcompatbckport.PullRefreshLayout;
import com.zenlevia.cnj.views.appcompatbckport.SwipeRefreshHintLayout;
import com.zenlevia.cnj.views.common.AnimFrameLayout;
import com.zenlevia.cnj.views.common.ChatListView;
import com.zenlevia.cnj.views.common.ListAnimImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the emoji grid's click and backspace listener, writing into commentInput, and as the
 * adapter's callback for edit requests and data changes.
 */
public class ShowCommentsActivity extends AppCompatActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener, CommentAdapter.AdapterCallback {
    private String logTag = "Xprezia";
    private RelativeLayout rootLayout;
    private EmojiconEditText commentInput;
    private ListAnimImageView emojiButton;
    private ListAnimImageView sendButton;
    private ChatListView commentsList;
    private PullRefreshLayout refreshLayout;
    private RelativeLayout loadingLayout;
    private RelativeLayout noConnLayout;
    private RelativeLayout firstCommentLayout;
    private AnimFrameLayout emojiconsHolder;
    private AnimFrameLayout dummyHeight;
    private AnimFrameLayout dummyHeightFirst;
    private AnimFrameLayout dummyHeightLoading;
    private AnimFrameLayout dummyHeightNoConn;

    /**
     * Both ids come from the launching intent and default to 0 when absent; postId also keys the
     * saved draft and the load request.
     */
    private int postId;
    private int postCreatorId;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private JobManager jobManager;
    /**
     * A fresh random id is made for each send and handed to SendCommentJob; nothing in this class
     * reads it back.
     */
    private String pendingRequestId;
    /**
     * True from onEditComment until an edit is sent; while true, the send button rewrites
     * comments.get(editPosition) instead of adding a row, and it stays true if that Post has no
     * server id yet.
     */
    private boolean isEditing;
    private int editPosition;
    /**
     * Static, so every instance shares it; onCreate resets it to 0. addComment adds one,
     * onDataChanged takes one off, and the value goes back as the comment_added result extra.
     * Example: two sends and one onDataChanged call return 1.
     */
    private static int commentsAddedCount;
    /**
     * Set at once by showEmojiPanel and cleared by the back key, the emoji button and the layout
     * listener; onBackPressed checks it to close the panel instead of leaving.
     */
    boolean isEmojiPanelShown = false;
    /**
     * Guards loadComments so that only one load request is in flight; the response and error
     * listeners reset it.
     */
    private boolean isLoading = false;
    /**
     * Raw list that only ever receives Post objects, so reads cast to Post; the adapter receives
     * it at construction, and each change here is followed by notifyDataSetChanged.
     */
    private ArrayList comments;
    private CommentAdapter commentsAdapter;
    private SweetAlertDialog progressDialog;
    private View contentView;

    /**
     * Appends the comment locally at once, then queues a SendCommentJob to post it. The Post
     * holds the comment; its encodedLink holds the user name.
     */
    private void addComment(int postId, String comment) {
        // The placeholder is filled from the signed-in user's saved preferences, with the "just
        // now" label as its time; a missing preference gives an empty string.
        Post tempPost = new Post();
        tempPost.setBody(AppUtils.decodeHtml(comment));
        tempPost.setTime(AppController.getInstance().getString(R.string.label_just_now));
        tempPost.setLikeCount(0);
        tempPost.setUserId(prefs.getString("logged_in_user_id", ""));
        tempPost.setEncodedLink(AppUtils.decodeHtml(prefs.getString("logged_in_user_name", "")));
        tempPost.setProfilePicUrl(String.format(ApiUrls.profPicUrl, prefs.getString("logged_in_user_prof_pic_id", ""), AppUtils.dpToPx(50.0F), AppUtils.dpToPx(50.0F)));
        // commentId stays 0 until onPostCmntEvent stores the id sent back by the server. The send
        // button relies on this to refuse editing a comment that has no id yet.
        tempPost.setLiked(false);
        // The index is taken before the add, so it points at the new item. The job carries it back
        // in CommentResultEvent to find this same Post; since a reload may have replaced the list
        // by then, onPostCmntEvent sets the id only on a Post still without one there.
        int positionAdded = comments.size();
        comments.add(tempPost);
        commentsAdapter.notifyDataSetChanged();
        // Posted so the scroll runs after the current layout work, when the new last row exists.
        commentsList.post(new Runnable() {
            @Override
            public void run() {
                commentsList.smoothScrollToPosition(comments.size() - 1);
            }
        });
        // Each of the three state overlays would cover the list, so all of them are hidden once
        // there is a comment to show; the spinner runs until onPostCmntEvent stops it.
        firstCommentLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        noConnLayout.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        commentsAddedCount = commentsAddedCount + 1;
        pendingRequestId = UUID.randomUUID().toString();
        // The job receives the raw text while the local Post shows it after decodeHtml; the ids
        // are sent as strings.
        jobManager.addJobInBackground(new SendCommentJob(positionAdded, postId + "", postCreatorId + "", pendingRequestId, comment, prefs.getString("logged_in_user_id", ""), prefs.getString("logged_in_user_sec_token", "")));
        // The job is queued even when offline; only the spinner is stopped and a notice is shown.
        if (!AppUtils.isNetworkConnected()) {
            refreshLayout.setRefreshing(false);
            Snackbar.make(rootLayout, R.string.no_conn_cmnt, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Only queues the job; the caller has already changed the local Post body, and this class
     * handles no result of the edit.
     */
    private void updateComment(String newComment, int commentId) {
        jobManager.addJobInBackground(new EditCommentJob(commentId + "", newComment, prefs.getString("logged_in_user_id", ""), prefs.getString("logged_in_user_sec_token", "")));
    }

    /**
     * showRefresh true is the pull-to-refresh path: spinner, list cleared on success, and no error
     * overlay on failure. false is the first load or a retry: loading overlay, rows appended, and
     * the no-connection overlay on failure. A call made while a load is in flight does nothing.
     */
    private void loadComments(final boolean showRefresh) {
        if (!isLoading) {
            isLoading = true;
            if (showRefresh) {
                refreshLayout.setRefreshing(true);
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            // POST sends the form parameters built in getParams() below.
            JsonObjectRequest commentsReq = new JsonObjectRequest(com.android.volley.Request.Method.POST, ApiUrls.postCommentsUrl, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                if (showRefresh) {
                                    //CLEAR THE COMMENTS AND THEN LOAD THE NEW ONES
                                    comments.clear();
                                    commentsAdapter.notifyDataSetChanged();
                                }
                                isLoading = false;
                                try {
                                    // Parsing json array response
                                    // loop through each json object
                                    JSONArray feed = response.getJSONArray("comments_feed");
                                    // An empty feed shows the first-comment prompt; on refresh it
                                    // also leaves the list empty, because it was cleared above.
                                    if (feed.length() > 0) {
                                        for (int i = 0; i < feed.length(); i++) {
                                            JSONObject feedObj = (JSONObject) feed.get(i);
                                            Post post = new Post();
                                            // A missing or mistyped field throws JSONException,
                                            // which abandons the rest of the feed, while rows
                                            // added before it stay in the list.
                                            post.setCommentId(feedObj.getInt("comment_id"));
                                            // The z#z marker in the stored text becomes an HTML
                                            // line break after decoding.
                                            post.setBody(AppUtils.decodeHtml(feedObj.getString("comment_desc")).replaceAll("z#z", "<br>"));
                                            post.setTime(feedObj.getString("update_dttm"));
                                            post.setLikeCount(feedObj.getInt("comment_likes"));
                                            post.setUserId(feedObj.getString("user_id"));
                                            post.setEncodedLink(AppUtils.decodeHtml(feedObj.getString("user_name")));
                                            // The avatar URL is built from the user's image id,
                                            // with 50 dp converted to pixels for both dimensions.
                                            post.setProfilePicUrl(String.format(ApiUrls.profPicUrl, feedObj.getInt("user_img_id"), AppUtils.dpToPx(50.0F), AppUtils.dpToPx(50.0F)));
                                            post.setLiked(feedObj.getBoolean("has_liked"));
                                            comments.add(post);
                                        }
                                        firstCommentLayout.setVisibility(View.GONE);
                                    } else {
                                        firstCommentLayout.setVisibility(View.VISIBLE);
                                        loadingLayout.setVisibility(View.GONE);
                                        noConnLayout.setVisibility(View.GONE);
                                    }
                                    refreshLayout.setRefreshing(false);
                                    loadingLayout.setVisibility(View.GONE);
                                    commentsAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    refreshLayout.setRefreshing(false);
                                    firstCommentLayout.setVisibility(View.GONE);
                                    loadingLayout.setVisibility(View.GONE);
                                    if (!showRefresh)
                                        noConnLayout.setVisibility(View.VISIBLE);
                                    e.printStackTrace();
                                }
                            }
                            // The input starts disabled in onCreate. Whichever listener answers
                            // first enables and focuses it after 300 ms, and later loads find it
                            // enabled and skip this step.
                            if (!commentInput.isEnabled())
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commentInput.setEnabled(true);
                                        commentInput.setFocusable(true);
                                        commentInput.setFocusableInTouchMode(true);
                                        commentInput.requestFocus();
                                    }
                                }, 300);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    isLoading = false;
                    refreshLayout.setRefreshing(false);
                    firstCommentLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    if (!showRefresh)
                        noConnLayout.setVisibility(View.VISIBLE);
                    // This is the same delayed unlock as on success, so a failed first load still
                    // lets the user type.
                    if (!commentInput.isEnabled())
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                commentInput.setEnabled(true);
                                commentInput.setFocusable(true);
                                commentInput.setFocusableInTouchMode(true);
                                commentInput.requestFocus();
                            }
                        }, 300);
                    Log.e(logTag, "LoadComments Error Response ::" + error.getMessage());
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters to url
                    Map<String, String> params = new HashMap<>();
                    params.put("post_id", "" + postId);
                    params.put("user_id", prefs.getString("logged_in_user_id", ""));
                    params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                    return params;
                }

            };
            AppController.getInstance().addToRequestQueue(commentsReq);
        }
    }

    /**
     * Sets the flag at once but shows the panel, its spacer views and the keyboard icon only after
     * 100 ms. The click handler hides the keyboard just before calling this, and if the window is
     * still covered when the panel appears, the global layout listener in onCreate hides the panel
     * again.
     */
    private void showEmojiPanel() {
        isEmojiPanelShown = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                emojiconsHolder.setVisibility(View.VISIBLE);
                dummyHeight.setVisibility(View.VISIBLE);
                dummyHeightFirst.setVisibility(View.VISIBLE);
                dummyHeightLoading.setVisibility(View.VISIBLE);
                dummyHeightNoConn.setVisibility(View.VISIBLE);
                emojiButton.setImageResource(R.drawable.ic_keyboard_black);
            }
        }, 100);
    }

    /**
     * Hides the panel and every spacer view and forces the keyboard up; the caller resets the icon
     * and isEmojiPanelShown.
     */
    private void hideEmojiPanel() {
        emojiconsHolder.setVisibility(View.GONE);
        dummyHeight.setVisibility(View.GONE);
        dummyHeightFirst.setVisibility(View.GONE);
        dummyHeightLoading.setVisibility(View.GONE);
        dummyHeightNoConn.setVisibility(View.GONE);
        if (commentInput != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(commentInput, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void onDataChanged() {
        // Called through CommentAdapter.AdapterCallback; each call takes one off the count
        // returned to the caller.
        commentsAddedCount = commentsAddedCount - 1;
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // Inserts the chosen emoji into the input at the cursor through the library helper.
        EmojiconsFragment.input(commentInput, emojicon);
    }

    @Override
    public void onEditComment(Post commentPost, int position) {
        // Puts the screen into edit mode for the row at position, so the next send rewrites that
        // row instead of adding one.
        isEditing = true;
        editPosition = position;
        commentInput.setText(commentPost.getBody());
        commentInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
        // The caret move is posted so that it runs after setText has been applied and lands after
        // the last character.
        commentInput.post(new Runnable() {
            @Override
            public void run() {
                int position = commentInput.getText().length();
                commentInput.setSelection(position);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A first back press only closes the emoji panel. With the panel closed, the current input
        // is saved as this post's draft, even when empty, and the added-comment count is returned.
        if (isEmojiPanelShown) {
            isEmojiPanelShown = false;
            emojiconsHolder.setVisibility(View.GONE);
            dummyHeight.setVisibility(View.GONE);
            dummyHeightFirst.setVisibility(View.GONE);
            dummyHeightLoading.setVisibility(View.GONE);
            dummyHeightNoConn.setVisibility(View.GONE);
            emojiButton.setImageResource(R.drawable.ic_insert_emoticon_black);
        } else {
            prefsEditor.putInt("last_comment_post_id", postId);
            String descValue = "" + commentInput.getText();
            prefsEditor.putString("last_comment_post_desc", descValue);
            prefsEditor.apply();
            Intent output = new Intent();
            output.putExtra("comment_added", commentsAddedCount);
            setResult(RESULT_OK, output);
            finish();
            overridePendingTransition(0, R.anim.popup_hide);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables swipe-to-close with an edge fraction of 0.2; the listener below handles only the
        // closing swipe.
        SwipeBackHelper.onCreate(this);
        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(true).setSwipeEdgePercent(0.2f).addListener(new SwipeListener() {
            @Override
            public void onScroll(float slideOffset, int state) {
            }

            @Override
            public void onEdgeTouch() {
            }

            @Override
            public void onScrollToClose() {
                // Closing by swipe saves the draft and result the same way onBackPressed does, but
                // also hides the keyboard and uses a fade transition.
                AppUtils.hideKeyboard(commentInput);
                prefsEditor.putInt("last_comment_post_id", postId);
                String descValue = "" + commentInput.getText();
                prefsEditor.putString("last_comment_post_desc", descValue);
                prefsEditor.apply();
                Intent output = new Intent();
                output.putExtra("comment_added", commentsAddedCount);
                setResult(RESULT_OK, output);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        // Preferences, editor and job manager must be set before loadComments and the draft
        // restore below use them.
        prefs = AppController.getDefaultPreferences(this);
        prefsEditor = AppController.getDefaultPreferences(this).edit();
        jobManager = AppController.getInstance().getJobManager();
        isLoading = false;
        // Reset here because the field is static and would otherwise carry a value over from an
        // earlier screen.
        commentsAddedCount = 0;
        isEditing = false;
        setContentView(R.layout.activity_show_comments);
        Intent intent = getIntent();
        postId = intent.getIntExtra("post_id", 0);
        postCreatorId = intent.getIntExtra("post_creator_id", 0);
        rootLayout = (RelativeLayout) findViewById(R.id.rootview_comment);
        commentInput = (EmojiconEditText) findViewById(R.id.et_write_comment);
        // The input stays disabled until the first load answers; the listeners in loadComments
        // turn it back on.
        commentInput.setEnabled(false);
        commentInput.setFocusable(false);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is enabled only while the text has a non-blank character, so
                // clearing the text after a send disables it again.
                String commentValue = s.toString();
                if (commentValue.trim().length() > 0) {
                    if (!sendButton.isEnabled())
                        sendButton.setEnabled(true);
                    sendButton.setImageResource(R.drawable.ic_action_send_now_enabled);
                } else {
                    if (sendButton.isEnabled())
                        sendButton.setEnabled(false);
                    sendButton.setImageResource(R.drawable.ic_action_send_now);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        emojiButton = (ListAnimImageView) findViewById(R.id.liv_show_emg);
        emojiButton.setOnTouchListener(emojiButton);
        emojiButton.setOnClickTouchListener(new ListAnimImageView.ClickTouchListener() {
            @Override
            public void onClickTouch() {
                // Panel visibility decides the toggle rather than isEmojiPanelShown, since the
                // flag is set 100 ms before the panel becomes visible.
                if (emojiconsHolder.getVisibility() == View.VISIBLE) {
                    emojiButton.setImageResource(R.drawable.ic_insert_emoticon_black);
                    hideEmojiPanel();
                    isEmojiPanelShown = false;
                } else {
                    //FORCE SHOW THE LAYOUT AND HIDE THE KEYBOARD
                    emojiButton.setImageResource(R.drawable.ic_keyboard_black);
                    commentInput.requestFocus();
                    AppUtils.hideKeyboard(commentInput);
                    showEmojiPanel();
                }
            }
        });
        sendButton = (ListAnimImageView) findViewById(R.id.liv_comment);
        sendButton.setEnabled(false);
        sendButton.setOnTouchListener(sendButton);
        sendButton.setOnClickTouchListener(new ListAnimImageView.ClickTouchListener() {
            @Override
            public void onClickTouch() {
                // The text is read before the input is cleared below, so clearing does not lose
                // it.
                String commentValue = "" + commentInput.getText();
                if (!TextUtils.isEmpty(commentValue.trim())) {
                    // In edit mode, a Post still without a server id is refused with a failure
                    // toast, and both edit mode and the text stay. Otherwise edit mode ends, the
                    // local body changes first, and then the edit job is queued.
                    if (isEditing) {
                        Post editPost = (Post) comments.get(editPosition);
                        if (editPost.getCommentId() == 0) {
                            Toast.makeText(ShowCommentsActivity.this, AppController.getInstance().getString(R.string.label_oprtn_failed), Toast.LENGTH_SHORT).show();
                        } else {
                            isEditing = false;
                            commentInput.setText("");
                            editPost.setBody(AppUtils.decodeHtml(commentValue));
                            commentsAdapter.notifyDataSetChanged();
                            updateComment(commentValue, editPost.getCommentId());
                        }
                    } else {
                        commentInput.setText("");
                        addComment(postId, commentValue);
                    }
                } else {
                    AppUtils.hideKeyboard(commentInput);
                    Snackbar.make(rootLayout, "Plaese write something", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        commentsList = (ChatListView) findViewById(R.id.listview_show_comments);
        comments = new ArrayList();
        commentsAdapter = new CommentAdapter(this, comments, progressDialog, rootLayout, postId);
        commentsList.setAdapter(commentsAdapter);
        //PULL TO REFRESH
        refreshLayout = (PullRefreshLayout) findViewById(R.id.ptr_show_comments);
        // Ties the refresh gesture to the list; a pull calls loadComments(true).
        refreshLayout.setRefreshListView(commentsList);
        refreshLayout.setOnRefreshListener(new BaseRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadComments(true);
            }
        });
        // the colors which will be switched at the appearance of each color
        refreshLayout.setColorSchemeResources(R.color.sw_color_one, R.color.sw_color_two, R.color.sw_color_three, R.color.sw_color_four);
        SwipeRefreshHintLayout hintLayout = (SwipeRefreshHintLayout) findViewById(R.id.swipe_hint_show_comment);
        hintLayout.setSwipeLayoutTarget(refreshLayout);
        //WATCH THE CONTENT VIEW TO HIDE THE EMOJI PANEL WHEN THE KEYBOARD OPENS
        contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The threshold is 100 dp, raised to 148 dp on API 21 and later.
            int baseDp = 100;
            int threshold = baseDp;
            Rect visibleFrame = new Rect();
            {
                if (Build.VERSION.SDK_INT >= 21)
                    threshold = threshold + 48;
            }
            @Override
            public void onGlobalLayout() {
                // Converts the dp threshold to pixels and compares it with how much of the root
                // view lies outside the visible frame. Example: density 3 on API 21 gives 148 dp =
                // 444 px; a 1920 px root with a 1200 px visible frame leaves 720 px hidden, which
                // meets the threshold, so the panel closes.
                int minThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, threshold, contentView.getResources().getDisplayMetrics());
                contentView.getWindowVisibleDisplayFrame(visibleFrame);
                int usableHeight = visibleFrame.bottom - visibleFrame.top;
                int contentHeight = contentView.getRootView().getHeight();
                boolean hasHiddenContent = contentHeight - usableHeight >= minThreshold;
                if (hasHiddenContent) {
                    emojiButton.setImageResource(R.drawable.ic_insert_emoticon_black);
                    emojiconsHolder.setVisibility(View.GONE);
                    dummyHeight.setVisibility(View.GONE);
                    dummyHeightFirst.setVisibility(View.GONE);
                    dummyHeightLoading.setVisibility(View.GONE);
                    dummyHeightNoConn.setVisibility(View.GONE);
                    isEmojiPanelShown = false;
                }
            }
        });
        // Applying the Animation
        Animation inAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.popup_show);
        Animation OutAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.popup_hide);
        // These views are found after the listeners above that use them, which works because those
        // listeners fire only after onCreate has returned.
        emojiconsHolder = (AnimFrameLayout) findViewById(R.id.holder_emojicons);
        ViewCompat.setElevation(emojiconsHolder, AppUtils.dpToPx(5.0F));
        dummyHeight = (AnimFrameLayout) findViewById(R.id.holder_dummy_height);
        dummyHeightFirst = (AnimFrameLayout) findViewById(R.id.holder_dummy_height_frst);
        dummyHeightLoading = (AnimFrameLayout) findViewById(R.id.holder_dummy_height_loading);
        dummyHeightNoConn = (AnimFrameLayout) findViewById(R.id.holder_dummy_height_no_conn);
        emojiconsHolder.setVisibility(View.GONE);
        dummyHeight.setVisibility(View.GONE);
        dummyHeightFirst.setVisibility(View.GONE);
        dummyHeightLoading.setVisibility(View.GONE);
        dummyHeightNoConn.setVisibility(View.GONE);
        emojiconsHolder.setInAnimation(inAnim);
        emojiconsHolder.setOutAnimation(OutAnim);
        // Places the emoji grid fragment, whose clicks and backspace reach this activity through
        // the listener interfaces.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_emojicons, EmojiconsFragment.newInstance(false)).commit();
        loadingLayout = (RelativeLayout) findViewById(R.id.ll_show_comments_loading);
        noConnLayout = (RelativeLayout) findViewById(R.id.ll_show_comments_no_conn);
        firstCommentLayout = (RelativeLayout) findViewById(R.id.ll_comment_frst_cmnt);
        // Tapping the no-connection overlay retries the first-load path.
        noConnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noConnLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                loadComments(false);
            }
        });
        // The first load runs only after the overlays it toggles have been found.
        loadComments(false);
        //RESTORE PENDING COMMENT -- IF ANY
        if (prefs.getInt("last_comment_post_id", 0) == postId) {
            commentInput.setText(prefs.getString("last_comment_post_desc", ""));
            commentInput.post(new Runnable() {
                @Override
                public void run() {
                    int position = commentInput.getText().length();
                    commentInput.setSelection(position);
                }
            });
        }
        //ANALYTICS
        Tracker t = ((AppController) getApplication()).getTracker();
        // The analytics screen name is built from the stored user name.
        t.setScreenName(prefs.getString("logged_in_user_name", "") + " | Comments | Ver 2.1.6");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onDestroy() {
        try {
            // Cleanup errors are printed and swallowed, so super.onDestroy still runs.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            SwipeBackHelper.onDestroy(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(commentInput);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press goes through onBackPressed, so the panel closing and draft saving run
        // here as well; it is consumed, so the framework's key-up does not go back again.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        try {
            // Unregistered on pause and registered again on resume, so send results posted while
            // paused do not reach onPostCmntEvent, and such a Post keeps id 0 until a reload.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCmntEvent(CommentResultEvent event) {
        // Any result, success or not, stops the spinner started by addComment.
        refreshLayout.setRefreshing(false);
        // A failed send leaves the Post with id 0, which keeps it from being edited. A refresh
        // before the result replaces the list, so the id goes only to a Post still without one at
        // that position.
        if (event.isSuccess() && event.getCode() < comments.size() && ((Post) comments.get(event.getCode())).getCommentId() == 0) {
            String commentId = event.getMessage();
            int positionAdded = event.getCode();
            Post tempPost = (Post) comments.get(positionAdded);
            // The event message must hold the numeric id, because Integer.parseInt throws
            // NumberFormatException otherwise.
            tempPost.setCommentId(Integer.parseInt(commentId));
            commentsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Paired with SwipeBackHelper.onCreate and onDestroy in this activity.
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Registration errors, such as registering twice, are printed and ignored.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
