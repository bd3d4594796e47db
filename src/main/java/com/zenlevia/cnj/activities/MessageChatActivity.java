/*
 * Runs a one-to-one chat screen. It loads pages of messages from the server with Volley, inserts
 * older pages at the top when the list is scrolled to its header, appends messages that arrive as
 * "chat_event" local broadcasts, and queues sending, read marking and blocking as background jobs.
 * The fields page, loadingMore and hasMore are shared by the scroll listener, loadOlderMessages,
 * the header retry and the fetchMessages callbacks: page is raised before an older-page request
 * and lowered again when that request fails, is skipped offline, or comes back empty. An emoji
 * panel and the soft keyboard take turns below the input, and a layout listener hides the panel
 * whenever the keyboard is detected.
 */
package com.zenlevia.cnj.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.birbit.android.jobqueue.JobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.adapters.MessageChatAdapter;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.jobs.ProfileRequestJob;
import com.zenlevia.cnj.jobs.SendChatJob;
import com.zenlevia.cnj.jobs.UserRelationJob;
import com.zenlevia.cnj.model.Session;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.common.AnimFrameLayout;
import com.zenlevia.cnj.views.common.ChatListView;
import com.zenlevia.cnj.views.common.FontTextView;
import com.zenlevia.cnj.views.common.ListAnimImageView;
import com.zenlevia.cnj.views.volley.CircularNetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageChatActivity extends AppCompatActivity implements EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    // Log tag
    private String logTag = "Zorvana";
    /**
     * True while a request for an older page is pending. It blocks further page requests from
     * scrolling and from the header retry until a callback or the offline path clears it.
     */
    private boolean loadingMore = false;
    private ChatListView chatList;
    private FrameLayout headerView;
    /**
     * Ordered oldest first and shared with the adapter: older pages are inserted at index 0, while
     * received and locally sent messages are appended at the end.
     */
    private List<Session> messages;
    private MessageChatAdapter messageAdapter;
    /**
     * Set false when the server returns an empty page, which stops loadOlderMessages and the
     * header retry. It becomes true again only when a later response holds at least one message,
     * for example after fetchMessages(true).
     */
    private transient Boolean hasMore = true;
    private EmojiconEditText messageInput;
    private LinearLayout loadingView, loadMoreView, errLoadView, noConnView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Page number sent as the "page" parameter, starting at 1. It is reset to 1 in onCreate and
     * onNewIntent.
     */
    private int page;
    private String pendingMessage;
    /**
     * Trimmed input text taken at send time. onRestoreInstanceState also fills it from the saved
     * draft.
     */
    private String replyText = null;
    private View rootView;
    private boolean emojiShown = false;
    private ListAnimImageView emojiToggle, sendButton;
    /**
     * These keep the view steady when older messages are prepended. previousCount is the adapter
     * size taken in loadOlderMessages before the request, and the other two are read from the list
     * just before the adapter is refreshed.
     */
    private int firstVisible, previousCount, topOffset;
    /**
     * Offset from the last onScroll call. A callback with the same offset is ignored, so only real
     * movement can start a page load.
     */
    private int lastScrollOffset = 0;
    private AnimFrameLayout emojiPanel;
    private String rUserId;
    private FontTextView noConnText;
    private boolean launchedFromSearch;
    private TextView errLoadText;
    /**
     * When true, swipe-to-close is turned off in onCreate.
     */
    private boolean launchedByNotification = false;
    /**
     * Set in onCreateOptionsMenu; toggleBlock reads the block item from it to change its title.
     */
    private Menu optionsMenu;
    /**
     * Local block state that starts false on every onCreate. toggleBlock flips it as soon as the
     * job is queued and does not wait for the job's result.
     */
    private boolean blocked;
    private JobManager jobManager;
    /**
     * Turns each "chat_event" broadcast into a Session and appends it. The id extras must be
     * decimal integers for Integer.parseInt, and the read extra must be present.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String chatId = intent.getStringExtra("intent_chat_id");
            String chatRId = intent.getStringExtra("intent_chat_r_id");
            String body = intent.getStringExtra("intent_chat_body_id");
            String time = intent.getStringExtra("intent_chat_tym_stamp");
            String read = intent.getStringExtra("intent_chat_is_read");
            String chatBy = intent.getStringExtra("intent_chat_by");

            Session constructedMessage = new Session();
            constructedMessage.setMsgId(Integer.parseInt(chatId));
            constructedMessage.setFromId(Integer.parseInt(chatRId));
            constructedMessage.setBody(AppUtils.decodeHtml(body));
            constructedMessage.setMsgTime(time);
            constructedMessage.setMsgBy(chatBy);
            // Only "true", in any letter case, marks the message read; any other string leaves it
            // unread.
            if (read.equalsIgnoreCase("true")) {
                constructedMessage.setRead(true);
            } else {
                constructedMessage.setRead(false);
            }

            addMessage(constructedMessage);
            // The message has just been shown on the open chat, so a read-marking job is queued
            // for each one received.
            markChatRead();
        }
    };

    /**
     * Appends at the end (the newest side), refreshes the adapter, and moves the list to the
     * bottom.
     */
    private void addMessage(Session message) {
        messages.add(message);
        messageAdapter.notifyDataSetChanged();
        scrollToLatest();
    }

    /**
     * Parses the "chat_feeds" array into Sessions and collects them in groupedMessages, then
     * inserts the whole block at index 0. This keeps the server's order within the page and puts
     * the page ahead of the messages already shown. With fromScratch the list is cleared first,
     * for an initial or repeated load.
     */
    private void handleMessagesResponse(JSONObject response, boolean fromScratch) {
        List<Session> groupedMessages = new ArrayList<>();
        if (fromScratch) {
            messages.clear();
            messageAdapter.notifyDataSetChanged();
        }
        try {
            JSONArray jsonArray = response.getJSONArray("chat_feeds");
            // A non-empty page means more may follow, so paging is enabled again.
            if (jsonArray.length() > 0) {
                hasMore = true;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A missing or mistyped field throws JSONException, which jumps to the catch
                    // below, so none of this page is added.
                    JSONObject jObj = (JSONObject) jsonArray.get(i);
                    Session constructedMessage = new Session();
                    constructedMessage.setMsgId(jObj.getInt("msg_id"));
                    constructedMessage.setFromId(jObj.getInt("from_id"));
                    constructedMessage.setBody(AppUtils.decodeHtml(jObj.getString("body")));
                    constructedMessage.setMsgTime(jObj.getString("msg_time"));
                    constructedMessage.setMsgBy(jObj.getString("msg_by"));
                    constructedMessage.setRead(jObj.getBoolean("isread"));
                    groupedMessages.add(constructedMessage);
                }
                loadMoreView.setVisibility(View.INVISIBLE);
                errLoadView.setVisibility(View.INVISIBLE);
            } else {
                // An empty page undoes the increment but never lowers page below 1. For example,
                // page 3 coming back empty leaves page at 2, and hasMore false then stops further
                // requests.
                if (page > 1) {
                    page--;
                }
                hasMore = false;
                loadMoreView.setVisibility(View.INVISIBLE);
                // The "no more messages" header is shown only when some messages are listed. An
                // empty chat shows the full-screen empty message instead.
                if (messages.size() != 0) {
                    errLoadView.setVisibility(View.VISIBLE);
                }
                errLoadText.setText(R.string.no_more_chat_msg);
                if (messages.size() == 0) {
                    noConnView.setVisibility(View.VISIBLE);
                    noConnText.setText(AppController.getInstance().getString(R.string.label_no_msg_yet));
                } else {
                    noConnView.setVisibility(View.GONE);
                }
            }

            // Prepend the older messages
            messages.addAll(0, groupedMessages);

            // Preserve the scroll position
            firstVisible = chatList.getFirstVisiblePosition();
            // firstVisible is read after addAll but before the adapter is notified, so it and this
            // child still describe the layout as it was before the insert.
            View firstVisibleView = chatList.getChildAt(0);
            topOffset = (firstVisibleView == null) ? 0 :
                    (firstVisibleView.getBottom() - chatList.getPaddingBottom());

            // Notify data change
            messageAdapter.notifyDataSetChanged();

            // Restore the list position
            chatList.setSelectionFromTop(firstVisible + messageAdapter.getCount() - previousCount + 1, topOffset);

            // The page has been handled, so the loading view is hidden and older-page loading is
            // allowed again.
            loadingView.setVisibility(View.GONE);
            loadingMore = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests one page of the conversation with rUserId by POST. initialLoad decides both whether
     * the list is rebuilt from scratch and how a failure is shown: a full-screen retry view for
     * the first load, a header row for older pages.
     */
    private void fetchMessages(final boolean initialLoad) {
        // Creating volley request
        JsonObjectRequest loadReq = new JsonObjectRequest(Request.Method.POST,
                ApiUrls.chatReverseFeedUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            // A null response is ignored, and in that case loadingMore stays as it
                            // was.
                            handleMessagesResponse(response, initialLoad);
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "Error: " + error.getMessage());
                loadingView.setVisibility(View.GONE);
                loadingMore = false;
                if (!initialLoad) {
                    // Undoes the increment made before the request, so the failed page is
                    // requested again on the next attempt.
                    page--;
                    // Checked after the decrement. When a failed page 3 brings page back to 2, the
                    // header shows the retry text; when a failed page 2 brings it to 1, only the
                    // loading row is hidden.
                    if (page > 1) {
                        loadMoreView.setVisibility(View.INVISIBLE);
                        if (messages.size() != 0) {
                            errLoadView.setVisibility(View.VISIBLE);
                        }
                        errLoadText.setText(R.string.failed_to_load_chat);
                    } else {
                        loadMoreView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Initial load failed
                    noConnView.setVisibility(View.VISIBLE);
                    noConnText.setText(R.string.no_conn_retry);
                }
            }
        }) {
            /**
             * Passing user parameters to our server
             */
            @Override
            protected Map<String, String> getParams() {
                // getParams runs when Volley sends the request, so it reads page at send time.
                // Missing preference values are sent as empty strings.
                Map<String, String> params = new HashMap<>();
                params.put("page", page + "");
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("r_user_id", rUserId);
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }
        };

        // Adding request to request queue
        if (AppUtils.isNetworkConnected()) {
            AppController.getInstance().addToRequestQueue(loadReq);
        } else {
            // When offline, only the initial load reports anything; a later page request is not
            // sent, and its increment, loading flag and loading row are undone so a later scroll
            // asks for the same page again.
            if (initialLoad) {
                noConnView.setVisibility(View.VISIBLE);
                noConnText.setText(R.string.no_conn_retry);
                loadingView.setVisibility(View.GONE);
            } else {
                page--;
                loadingMore = false;
                loadMoreView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Queues a UserRelationJob with the partner id, the user id and the security token. It is
     * called on create, on a new intent, on each received message, on pause and on every exit
     * path. Concatenating with "" turns a null rUserId into the text "null".
     */
    private void markChatRead() {
        jobManager.addJobInBackground(new UserRelationJob(rUserId + "", prefs.getString("logged_in_user_id", ""),
                prefs.getString("logged_in_user_sec_token", "")));
    }

    /**
     * Posted so that it runs after the list has taken in the new data. Because the header is at
     * position 0, position getCount() is the newest message.
     */
    private void scrollToLatest() {
        chatList.post(new Runnable() {
            @Override
            public void run() {
                chatList.setSelection(messageAdapter.getCount());
            }
        });
    }

    /**
     * Hides the emoji panel and then forces the soft keyboard up for the input field.
     */
    private void showKeyboard() {
        emojiPanel.setVisibility(View.GONE);
        if (messageInput != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(messageInput, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Sets emojiShown at once but shows the panel 100 ms later on a Handler tied to this thread's
     * looper. While the keyboard is still detected, the layout listener sets the panel back to
     * GONE, so the delay gives the keyboard time to close.
     */
    private void showEmojiPanel() {
        emojiShown = true;
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        emojiPanel.setVisibility(View.VISIBLE);
                        emojiToggle.setImageResource(R.drawable.ic_keyboard_black);
                    }
                },
                100);
    }

    /**
     * Chooses the unblock endpoint when the chat is currently blocked and the block endpoint
     * otherwise, then queues a ProfileRequestJob. The flag and the menu title change immediately,
     * before the job runs.
     */
    private void toggleBlock() {
        MenuItem blockMenuItem = optionsMenu.findItem(R.id.action_block);
        String endPoint;
        if (blocked) {
            endPoint = ApiUrls.userUnBlockUrl;
        } else {
            endPoint = ApiUrls.userBlockUrl;
        }
        jobManager.addJobInBackground(new ProfileRequestJob(endPoint, rUserId + "",
                prefs.getString("logged_in_user_id", ""), prefs.getString("logged_in_user_sec_token", "")));
        blocked = !blocked;
        if (blocked) {
            blockMenuItem.setTitle(AppController.getInstance().getString(R.string.action_unblock));
        } else {
            blockMenuItem.setTitle(AppController.getInstance().getString(R.string.action_block));
        }
    }

    // Loads the next page of older messages
    public void loadOlderMessages() {
        // Runs on the UI thread so the scroll callback can call it safely. previousCount is
        // captured before the request, because handleMessagesResponse needs the old size to
        // restore the position.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!loadingMore && hasMore) {
                    loadMoreView.setVisibility(View.VISIBLE);
                    errLoadView.setVisibility(View.INVISIBLE);
                    previousCount = messageAdapter.getCount();
                    loadingMore = true;
                    ++page;
                    fetchMessages(false);
                }
            }
        });
    }

    /**
     * Inserts the chosen emoji into the message input at its cursor, through the emoji library.
     */
    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(messageInput, emojicon);
    }

    /**
     * Stores the text and queues a SendChatJob. The pending bubble for this text was already added
     * by the send button handler.
     */
    protected void sendMessage(String pendingMessage) {
        this.pendingMessage = pendingMessage;
        jobManager.addJobInBackground(new SendChatJob(this.pendingMessage, rUserId + "",
                prefs.getString("logged_in_user_id", ""),
                prefs.getString("logged_in_user_sec_token", "")));
    }

    /**
     * Passes the tapped view's screen position to the profile screen, with x moved to the view's
     * horizontal centre and y left at its top. The default transition animation is turned off.
     */
    public void openProfile(String userId, View previousView) {
        int position[] = new int[2];
        previousView.getLocationOnScreen(position);
        position[0] += previousView.getWidth() / 2;
        UserProfActivity.launch(position, userId, this);
        overridePendingTransition(0, 0);
    }

    /**
     * Runs the same older-page load as loadOlderMessages; the scroll listener calls it when
     * offline.
     */
    public void onReachedTop() {
        loadOlderMessages();
    }

    /**
     * The first back press only closes an open emoji panel. A later one hides the keyboard, queues
     * read marking, returns RESULT_OK with an empty intent, and finishes with a fade.
     */
    @Override
    public void onBackPressed() {
        if (emojiShown) {
            emojiShown = false;
            emojiPanel.setVisibility(View.GONE);
            emojiToggle.setImageResource(R.drawable.ic_insert_emoticon_black);
        } else {
            AppUtils.hideKeyboard(messageInput);
            // Mark chat read
            markChatRead();
            Intent previousScreenData = new Intent();
            setResult(Activity.RESULT_OK, previousScreenData);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            super.onBackPressed();
        }
    }

    /**
     * Sets up the whole screen: swipe-back, the preferences and job manager, the partner's details
     * from the intent, the toolbar, the list with its paging header, the input, the emoji panel
     * and keyboard handling. It then starts the first fetch, queues read marking, and registers
     * the broadcast receiver.
     */
    @SuppressLint({"NewApi", "InflateParams", "ClickableViewAccessibility"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SwipeBackHelper.onCreate(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("EXTRA_LAUNCHED_BY_NOTIFICATION")) {
            launchedByNotification = extras.getBoolean("EXTRA_LAUNCHED_BY_NOTIFICATION");
        }

        // Swipe-to-close is off when opened from a notification. Otherwise a swipe starting within
        // 20% of the edge closes the screen.
        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(!launchedByNotification)
                .setSwipeEdgePercent(0.2f)
                .addListener(new com.jude.swipbackhelper.SwipeListener() {
                    @Override
                    public void onScroll(float percent, int px) {

                    }

                    @Override
                    public void onEdgeTouch() {

                    }

                    @Override
                    public void onScrollToClose() {
                        // Closing by swipe follows the same steps as the back path, but without
                        // the fade transition.
                        AppUtils.hideKeyboard(messageInput);
                        // Mark chat read
                        markChatRead();
                        Intent previousScreenData = new Intent();
                        setResult(Activity.RESULT_OK, previousScreenData);
                        finish();
                    }
                });

        blocked = false;

        setContentView(R.layout.activity_message_chat);

        // Preferences
        prefs = AppController.getDefaultPreferences(this);
        // Edits are saved with apply, which commits to memory at once and writes to disk in the
        // background.
        prefsEditor = AppController.getDefaultPreferences(this).edit();

        jobManager = AppController.getInstance().getJobManager();

        // Extracting data from intent
        final Intent intent = getIntent();
        // The send handler parses this id with Integer.parseInt, so it must be a decimal integer
        // string.
        rUserId = intent.getStringExtra("r_user_id");
        final String rUserName = intent.getStringExtra("r_user_name");
        final String rProfPicId = intent.getStringExtra("r_user_prof_pic_id");
        launchedFromSearch = intent.getBooleanExtra("launched_from_search", false);

        // Update inbox if required
        if (launchedFromSearch) {
            // Asks the inbox screen to reload, since this chat may be new to it.
            prefsEditor.putBoolean("refresh_msg_inbox", true);
            prefsEditor.apply();
        }

        prefsEditor.putBoolean("refresh_chat_badge", true);
        // Records which partner's chat is open; onNewIntent overwrites it when the screen switches
        // partners.
        prefsEditor.putString("active_chat_r_user_id", rUserId);
        prefsEditor.apply();
        // Cancels the notification with id 10002 when the should_clear_notifi flag is set or when
        // the stored last chat partner is this one.
        if (prefs.getBoolean("should_clear_notifi", false) ||
                prefs.getString("last_chat_r_user_id", "").equals(rUserId)) {
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(10002);
        }

        // Toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_msg_chat);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Custom toolbar items
            // Profile Pic
            CircularNetworkImageView msgProfileImageView = (CircularNetworkImageView) toolbar.findViewById(R.id.toolbar_msg_prof_Pic);
            msgProfileImageView.setImageResource(R.drawable.default_avatar);
            // The profile picture URL is built from the picture id and a requested size of 100 by
            // 100.
            String profPicUrl = String.format(ApiUrls.profPicUrl, rProfPicId, 100, 100);
            msgProfileImageView.setImageUrl(profPicUrl, AppController.getInstance().getImageLoader());
            msgProfileImageView.setErrorImageResId(R.drawable.default_avatar);
            msgProfileImageView.setDefaultImageResId(R.drawable.default_avatar);
            // Title
            final TextView msgTitleView = (TextView) toolbar.findViewById(R.id.toolbar_msg_title);
            msgTitleView.setText(rUserName);
            // A TextView has to be selected for a marquee ellipsis to scroll a long name.
            msgTitleView.setSelected(true);

            msgProfileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(rUserId, v);
                }
            });

            msgTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(rUserId, v);
                }
            });

            // Back
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar back arrow runs the exit steps directly, so unlike onBackPressed
                    // it does not first close an open emoji panel.
                    AppUtils.hideKeyboard(messageInput);
                    // Mark chat read
                    markChatRead();
                    Intent previousScreenData = new Intent();
                    setResult(Activity.RESULT_OK, previousScreenData);
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });
        }

        // Starts with page = 1
        page = 1;

        // Views
        // Messages
        chatList = (ChatListView) findViewById(R.id.list_view_chat_messages);

        // Add header due to older messages loading
        LayoutInflater headerInflater = LayoutInflater.from(this);
        // The header holds the loading row and the error/retry row for older pages. It is inflated
        // without a parent because ListView lays it out.
        headerView = (FrameLayout) headerInflater.inflate(R.layout.chat_header_layout, null);
        loadMoreView = (LinearLayout) headerView.findViewById(R.id.ll_load_more_msg);
        errLoadView = (LinearLayout) headerView.findViewById(R.id.ll_err_load_msg);
        errLoadText = (TextView) headerView.findViewById(R.id.tv_err_load_msg);
        // Unlike loadOlderMessages, this neither shows the loading row nor updates previousCount,
        // so position restore uses the count saved by the attempt that failed.
        errLoadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The failed request lowered page again, so a retry from the header raises it as
                // loadOlderMessages does and asks for the page that failed.
                if (!loadingMore && hasMore) {
                    loadingMore = true;
                    ++page;
                    fetchMessages(false);
                }
            }
        });

        // Starts an older-page load when the list has actually moved and its first visible
        // position is 0, the header. Both branches end up in loadOlderMessages; when offline,
        // fetchMessages undoes the page increment.
        chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                int currentScrollOffset = AppUtils.getScrollOffset(view);
                // No change in offset means the callback came from something other than scrolling,
                // so it is skipped.
                if (lastScrollOffset - currentScrollOffset == 0) {
                    lastScrollOffset = currentScrollOffset;
                    return;
                } else {
                    if (AppUtils.isNetworkConnected()) {
                        // reached the top:
                        if (firstVisibleItem == 0 && !loadingMore) {
                            loadOlderMessages();
                        }
                    } else {
                        // reached the top:
                        if (firstVisibleItem == 0 && !loadingMore) {
                            onReachedTop();
                        }
                    }
                }
                lastScrollOffset = currentScrollOffset;
            }

        });

        // Passing false makes the header row not selectable as a list item.
        chatList.addHeaderView(headerView, null, false);

        // The adapter holds this same list, so every change to messages must be followed by
        // notifyDataSetChanged.
        messages = new ArrayList<>();
        messageAdapter = new MessageChatAdapter(this, messages);
        chatList.setAdapter(messageAdapter);

        loadingView = (LinearLayout) findViewById(R.id.ll_message_chat_loading);
        noConnView = (LinearLayout) findViewById(R.id.ll_message_chat_no_conn);
        noConnText = (FontTextView) findViewById(R.id.fl_message_chat_no_conn_msg);

        // Chat input
        messageInput = (EmojiconEditText) findViewById(R.id.et_write_comment);
        messageInput.setHint(AppController.getInstance().getString(R.string.gup_msg_hint));
        // Enables the send button and its active icon only while the trimmed text is non-empty, so
        // whitespace alone cannot be sent.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.toString().trim().length() > 0) {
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendButton = (ListAnimImageView) findViewById(R.id.liv_comment);
        sendButton.setEnabled(false);
        // The button handles its own touches; the ClickTouchListener runs when it registers a
        // click.
        sendButton.setOnTouchListener(sendButton);
        sendButton.setOnClickTouchListener(new ListAnimImageView.ClickTouchListener() {
            @Override
            public void onClickTouch() {
                replyText = messageInput.getText() + "";
                if (replyText != null) {
                    replyText = replyText.trim();
                }
                // The input is cleared before the empty check, so text made only of whitespace is
                // discarded.
                messageInput.setText("");
                if (!TextUtils.isEmpty(replyText)) {
                    // Adds a local pending bubble straight away. It has no message id, its time is
                    // a relative-time string for now, and its newlines are replaced by "z#z"
                    // before decodeHtml. sendMessage gets the trimmed text with its real newlines.
                    Session pendingMessage = new Session();
                    pendingMessage.setFromId(Integer.parseInt(rUserId));
                    pendingMessage.setBody(AppUtils.decodeHtml(replyText.replaceAll("\n", "z#z")));
                    pendingMessage.setMsgTime(DateUtils.getRelativeTimeSpanString(
                            System.currentTimeMillis(),
                            System.currentTimeMillis(), 1000L) + "");
                    pendingMessage.setMsgBy("USER");
                    pendingMessage.setRead(false);
                    pendingMessage.setPending(true);
                    messages.add(pendingMessage);
                    messageAdapter.notifyDataSetChanged();
                    scrollToLatest();
                    // A chat showing the empty or no-connection view has its first message now, so
                    // that view is hidden.
                    noConnView.setVisibility(View.GONE);
                    sendMessage(replyText);
                }
            }
        });

        emojiToggle = (ListAnimImageView) findViewById(R.id.liv_show_emg);
        emojiToggle.setOnTouchListener(emojiToggle);
        // When the panel is visible, switches back to the keyboard. Otherwise it focuses the
        // input, hides the keyboard, and shows the panel after the delay in showEmojiPanel.
        emojiToggle.setOnClickTouchListener(new ListAnimImageView.ClickTouchListener() {
            @Override
            public void onClickTouch() {
                // Toggle between hiding and showing emoticons
                if (emojiPanel.getVisibility() == View.VISIBLE) {
                    emojiToggle.setImageResource(R.drawable.ic_insert_emoticon_black);
                    showKeyboard();
                    emojiShown = false;
                } else {
                    emojiToggle.setImageResource(R.drawable.ic_keyboard_black);
                    messageInput.requestFocus();
                    // Hide keyboard
                    AppUtils.hideKeyboard(messageInput);
                    showEmojiPanel();
                }
            }
        });

        // Listen to changes in layout
        rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Detects the soft keyboard by comparing the root view's height with the visible window
        // frame. If the gap reaches the threshold, the emoji panel is hidden, since both cannot
        // share the space.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private int baseDp = 100;
            // The threshold is 100 dp, or 148 dp from Lollipop onward.
            private int dpThreshold = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? baseDp + 48 : baseDp);
            private Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                // Converted on every layout. Example: at density 2.0 on Lollipop, 148 dp gives 296
                // px; a 1920 px root with a 1100 px visible frame leaves 820 px, which counts as
                // the keyboard being shown.
                int thresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpThreshold,
                        rootView.getResources().getDisplayMetrics());

                rootView.getWindowVisibleDisplayFrame(visibleFrame);
                int heightDiff = rootView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);
                boolean isVisible = (heightDiff >= thresholdPx);
                if (isVisible) {
                    emojiToggle.setImageResource(R.drawable.ic_insert_emoticon_black);
                    emojiPanel.setVisibility(View.GONE);
                    emojiShown = false;
                }
            }
        });

        // Anim
        Animation showAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.emoji_show);
        Animation hideAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.emoji_hide);
        emojiPanel = (AnimFrameLayout) findViewById(R.id.holder_emojicons);
        ViewCompat.setElevation(emojiPanel, AppUtils.dpToPx(5));
        emojiPanel.setVisibility(View.GONE);
        emojiPanel.setInAnimation(showAnim);
        emojiPanel.setOutAnimation(hideAnim);

        // Places the emoji grid fragment in the panel's container; its clicks come back through
        // onEmojiconClicked and onEmojiconBackspaceClicked.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_emojicons,
                EmojiconsFragment.newInstance(false)).commit();

        // A tap on the empty or no-connection view retries the first load only while connected;
        // offline taps do nothing.
        noConnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkConnected()) {
                    noConnView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    fetchMessages(true);
                }
            }
        });

        // Fetch the message list from the server
        fetchMessages(true);

        // Mark chat read
        markChatRead();

        // Marks the chat screen as existing; onDestroy sets this back to false.
        prefsEditor.putBoolean("is_chat_active", true);
        prefsEditor.apply();

        //Registering broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver, new IntentFilter("chat_event"));

        // GA
        AppController application = (AppController) getApplication();
        Tracker mTracker = application.getTracker();
        // The analytics screen name is the stored user name followed by a fixed suffix.
        String tag = prefs.getString("logged_in_user_name", "");
        tag += " | Chat | Ver 2.1.6";
        mTracker.setScreenName(tag);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Undoes the setup from onCreate: clears is_chat_active, unregisters the receiver, and
     * releases swipe-back.
     */
    @Override
    protected void onDestroy() {
        prefsEditor.putBoolean("is_chat_active", false);
        prefsEditor.apply();

        // Unregister chat receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);

        SwipeBackHelper.onDestroy(this);

        super.onDestroy();
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(messageInput);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key runs onBackPressed here and is consumed, so onKeyUp does not run it again.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reuses this screen for another partner when start_new_chat is true or missing. It updates
     * rUserId, the preferences and the toolbar, then resets page to 1 and reloads the list from
     * scratch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean startNewChat = intent.getBooleanExtra("start_new_chat", true);
        if (startNewChat) {
            // Extracting intent parameters
            rUserId = intent.getStringExtra("r_user_id");
            final String rProfPicId = intent.getStringExtra("r_user_prof_pic_id");
            // The name is decoded and then shown through Html.fromHtml, so any markup in it is
            // rendered.
            final String rUserName = AppUtils.decodeHtml(intent.getStringExtra("r_user_name"));

            //Saving info to preferences
            if (prefsEditor == null) {
                prefsEditor = AppController.getDefaultPreferences(this).edit();
            }
            prefsEditor.putString("active_chat_r_user_id", rUserId);
            prefsEditor.putBoolean("refresh_chat_badge", true);
            prefsEditor.apply();

            // Toolbar
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_msg_chat);
            if (toolbar != null) {
                toolbar.getMenu().clear();
                toolbar.setTitle("");
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                // Custom toolbar items
                // Profile Pic
                CircularNetworkImageView msgProfileImageView = (CircularNetworkImageView) toolbar.findViewById(R.id.toolbar_msg_prof_Pic);
                msgProfileImageView.setImageResource(R.drawable.default_avatar);
                // Here the requested picture size is 100 dp converted to pixels.
                String profPicUrl = String.format(ApiUrls.profPicUrl, rProfPicId, AppUtils.dpToPx(100), AppUtils.dpToPx(100));
                msgProfileImageView.setImageUrl(profPicUrl, AppController.getInstance().getImageLoader());
                msgProfileImageView.setErrorImageResId(R.drawable.default_avatar);
                msgProfileImageView.setDefaultImageResId(R.drawable.default_avatar);
                // Title
                TextView msgTitleView = (TextView) toolbar.findViewById(R.id.toolbar_msg_title);
                msgTitleView.setText(Html.fromHtml(rUserName));

                // Back
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    // This back arrow goes through onBackPressed, so an open emoji panel is closed
                    // first.
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }


            // Check if launched from a notification
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("EXTRA_LAUNCHED_BY_NOTIFICATION")) {
                launchedByNotification = extras.getBoolean("EXTRA_LAUNCHED_BY_NOTIFICATION");
            }

            page = 1;
            fetchMessages(true);

            // Mark chat read
            markChatRead();
        }
    }

    /**
     * Keeps the menu so toggleBlock can find the block item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_block, menu);
        optionsMenu = menu;
        return true;
    }

    /**
     * Handles the home arrow and the block toggle, then always hands the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_block:
                toggleBlock();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Marks the chat as open but not in front, and onResume clears this. It also queues read
     * marking and hides the keyboard.
     */
    @Override
    protected void onPause() {

        prefsEditor.putBoolean("is_chat_soft_active", true);
        prefsEditor.apply();

        // Mark chat read
        markChatRead();

        // Hide keyboard
        if (messageInput != null) {
            AppUtils.hideKeyboard(messageInput);
        }

        super.onPause();
    }

    /**
     * Completes swipe-back setup after the content views exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    /**
     * Reads the draft saved by onSaveInstanceState into replyText.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        replyText = savedInstanceState.getString("RPLY_EDIT_TEXT");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels the chat notification when the should_clear_notifi flag is set, and records that the
     * chat is in front again.
     */
    @Override
    protected void onResume() {
        if (prefs.getBoolean("should_clear_notifi", false)) {
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(10002);
        }

        prefsEditor.putBoolean("is_chat_soft_active", false);
        prefsEditor.apply();
        super.onResume();
    }

    /**
     * Saves the current input text as a draft under RPLY_EDIT_TEXT.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (messageInput != null) {
            outState.putString("RPLY_EDIT_TEXT", messageInput.getText() + "");
        }
        super.onSaveInstanceState(outState);
    }
}
