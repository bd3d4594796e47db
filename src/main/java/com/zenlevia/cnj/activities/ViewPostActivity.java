/*
 * Shows one post with its comments and lets the user like it, comment, edit their own comments,
 * share it, and open the comments, full-picture, profile and edit screens. onCreate reads the post
 * id and name from the launching intent, builds the post details as a list header, and starts two
 * Volley POST requests: loadPost feeds bindPost, which fills the shared post object and the
 * header, and loadComments fills the comments list that CommentAdapter draws. Likes, new comments
 * and edits update the screen at once and queue background jobs, and a finished comment job
 * reports back through EventBus while the activity is between onResume and onPause. Child screens
 * report through onActivityResult with request codes 100, 500 and 104, and onBackPressed saves an
 * unsent draft and returns the like and comment changes to the caller.
 */
package com.zenlevia.cnj.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.birbit.android.jobqueue.JobManager;
import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.adapters.CommentAdapter;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.events.CommentResultEvent;
import com.zenlevia.cnj.events.EditPostEvent;
import com.zenlevia.cnj.jobs.EditCommentJob;
import com.zenlevia.cnj.jobs.PostActionJob;
import com.zenlevia.cnj.jobs.PostActionJob2;
import com.zenlevia.cnj.jobs.PostAltActionJob;
import com.zenlevia.cnj.jobs.PostReportJob;
import com.zenlevia.cnj.jobs.SendCommentJob;
import com.zenlevia.cnj.model.Post;
import com.zenlevia.cnj.model.Venue;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.common.ChatListView;
import com.zenlevia.cnj.views.common.FontTextView;
import com.zenlevia.cnj.views.common.ListAnimImageView;
import com.zenlevia.cnj.views.volley.FrameFeedImageView;
import com.zenlevia.cnj.views.volley.RCNetworkImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CommentAdapter reports back through onDataChanged and onEditComment, which keep the header's
 * comment count and the input box in step with the list it draws.
 */
public class ViewPostActivity extends AppCompatActivity implements CommentAdapter.AdapterCallback {

    /**
     * String form of the latest bandwidth quality, compared case-insensitively against the quality
     * names to pick imageQuality.
     */
    private String networkQualityName;

    /**
     * Set by the bandwidth callback before it posts to the UI thread, and read inside that posted
     * runnable.
     */
    private ConnectionQuality networkQuality = ConnectionQuality.UNKNOWN;

    private NetworkQualityListener networkListener;
    /**
     * Quality value put into the post picture URL and handed to the edit and full-picture screens:
     * "90" when bandwidth is EXCELLENT, "50" for every other state.
     */
    private String imageQuality;

    /**
     * Post id from the "post_id" extra, or 0 if it is absent. It is sent with every request and
     * job and is the key under which a comment draft is saved.
     */
    private int postId;
    /**
     * Replaced in onCreate by the "post_type" extra. Only the value "CM" makes the first load
     * scroll to the latest comment.
     */
    private String postType = "";
    /**
     * Decoded name from the intent. It fills the toolbar title until bindPost replaces that with
     * the loaded title.
     */
    private String postName;
    private JobManager jobQueue;
    private ImageLoader imageLoader;

    private ConnectionClassManager connectionClassManager;
    private DeviceBandwidthSampler bandwidthSampler;

    /**
     * Starts as the display width and, after the first image bind, becomes the measured width of
     * the image holder. It is the width used to size the post picture.
     */
    private int screenWidth = 0;

    private LinearLayout rootView;
    private LinearLayout loadingLayout, noConnectionLayout;
    private FontTextView noConnectionMessage;
    private SwipeRefreshLayout refreshLayout;
    private SweetAlertDialog progressDialog;
    private BottomSheet bottomSheet;

    private RCNetworkImageView creatorPicView;
    private TextView creatorNameView;
    private TextView timestampView;
    private TextView titleView;
    private TextView descriptionView;

    private FrameFeedImageView postImageView;

    private FrameLayout postImageHolder;

    private TextSwitcher likesCounter;
    private TextView likesLabel;
    private TextView commentsCounter;
    private TextView viewsCounter;

    private ChatListView commentsList;
    private EmojiconEditText commentInput;
    private ListAnimImageView sendButton;

    private ImageView moreButton;
    private ListAnimImageView likeButton;
    private ListAnimImageView commentButton;

    /**
     * A fresh random UUID for each new comment, handed to SendCommentJob.
     */
    private String requestId;
    /**
     * Index into comments of the comment being edited. onEditComment sets it and the send tap
     * reads it while isEditing is true.
     */
    private int editPosition;

    /**
     * Running total of comments added here or reported by the comments screen. onBackPressed
     * returns it to the caller as "comment_added".
     */
    private int commentsAdded;
    /**
     * True once the user likes the post here, or when the full-picture screen returns a like. It
     * is returned to the caller.
     */
    private boolean liked;
    /**
     * When set, onBackPressed leaves the result unset, so the caller gets no like or comment data.
     */
    private boolean fromNotification;

    /**
     * Lets the image holder width be measured only once per activity, however often the post is
     * bound.
     */
    private boolean widthMeasured = false;

    private CommentAdapter commentAdapter;

    /**
     * One instance for the whole activity. bindPost overwrites its fields instead of replacing it,
     * so the click listeners that capture it read the latest values.
     */
    private Venue post;
    /**
     * Shared with CommentAdapter and holding Post items. Indexes into it act as handles:
     * SendCommentJob carries the index of the new comment and editPosition marks the comment being
     * edited.
     */
    private ArrayList comments;

    private SharedPreferences prefs;
    /**
     * Editor taken once in onCreate; onBackPressed writes the draft through it.
     */
    private SharedPreferences.Editor prefsEditor;

    private String logTag = "Postline";

    private boolean isEditing;
    /**
     * Allows only one comments request at a time. The error listener clears it, and so does the
     * success listener when a response arrives.
     */
    private boolean commentsLoading = false;

    /**
     * Inflated once and added as the list header, so the post details scroll together with the
     * comments.
     */
    private LinearLayout headerView;
    /**
     * Hidden until the first load of the post succeeds, then shown.
     */
    private LinearLayout headerHolder;
    /**
     * Set only when the toolbar exists; bindPost writes the loaded title into it.
     */
    private TextView toolbarTitle;

    /**
     * Wires the screen together. The text watcher reads the sendButton field whenever the input
     * text changes, so no text can be set on commentInput before sendButton is assigned below; the
     * draft restore and the loads come after that point for this reason.
     */
    @Override
    @SuppressLint( {"NewApi", "InflateParams"} )
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // SwipeBackHelper needs onCreate before getCurrentPage, and is followed by onPostCreate
        // and onDestroy at the matching lifecycle points.
        SwipeBackHelper.onCreate( this );

        // Swipe-back starts only within the first 20% of the screen edge.
        SwipeBackHelper.getCurrentPage( this )
                .setSwipeBackEnable( true ).setSwipeEdgePercent( 0.2f ).addListener( new SwipeListener() {
            @Override
            public void onEdgeTouch() {

            }

            @Override
            public void onScroll( float slideOffset, int edgeFlag ) {

            }

            // Closing by swipe goes through onBackPressed, so the draft is saved and the result
            // set just as with the back key. The keyboard is hidden first so it does not stay up
            // over the previous screen.
            @Override
            public void onScrollToClose() {
                AppUtils.hideKeyboard( commentInput );
                onBackPressed();
            }
        } );

        setContentView( R.layout.activity_view_post );

        // Default quality until addNetworkListeners reads the current bandwidth near the end of
        // onCreate.
        imageQuality = "50";
        prefs = AppController.getDefaultPreferences( this );
        prefsEditor = AppController.getDefaultPreferences( this ).edit();
        jobQueue = AppController.getInstance().getJobManager();
        imageLoader = AppController.getInstance().getImageLoader();

        // Full display width as a first guess for the image width, before the holder has been laid
        // out.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize( size );

        screenWidth = size.x;

        // State is reset explicitly here, so the values hold even if fields get other initialisers
        // later.
        commentsAdded = 0;
        liked = false;
        fromNotification = false;
        isEditing = false;
        commentsLoading = false;
        post = new Venue();

        Intent i = getIntent();
        postId = i.getIntExtra( "post_id", 0 );
        postName = AppUtils.decodeHtml( i.getStringExtra( "post_name" ) );
        // Tells onBackPressed whether a caller is waiting for a result.
        fromNotification = i.getBooleanExtra( "from_notifi", false );
        postType = i.getStringExtra( "post_type" );

        Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar_view_post );
        // The toolbar is optional in the layout. Without it the title is never shown and
        // toolbarTitle stays null.
        if ( toolbar != null ) {
            toolbar.getMenu().clear();
            toolbar.setTitle( "" );
            setSupportActionBar( toolbar );

            // Hides the action bar's own title so only the custom title view shows the post name.
            getSupportActionBar().setDisplayShowTitleEnabled( false );
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
            toolbarTitle = ( TextView ) toolbar.findViewById( R.id.toolbar_view_post_title );
            toolbarTitle.setText( Html.fromHtml( postName ) );
            toolbarTitle.setSelected( true );

            toolbar.setNavigationOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    onBackPressed();
                }
            } );
        }

        rootView = ( LinearLayout ) findViewById( R.id.root_view_post );

        loadingLayout = ( LinearLayout ) findViewById( R.id.ll_view_post_loading );
        noConnectionLayout = ( LinearLayout ) findViewById( R.id.ll_view_post_no_conn );
        noConnectionMessage = ( FontTextView ) findViewById( R.id.ll_view_post_no_conn_msg );
        // Tapping the no-connection panel retries both loads as first loads, so the full loading
        // panel shows again.
        noConnectionLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                noConnectionLayout.setVisibility( View.GONE );
                loadingLayout.setVisibility( View.VISIBLE );

                loadPost( false );
                loadComments( false );
            }
        } );

        refreshLayout = ( SwipeRefreshLayout ) findViewById( R.id.ptr_view_post );
        // Pull to refresh reloads both the post and the comments as refreshes. The current content
        // stays visible and a failure shows as a snackbar instead of the no-connection panel.
        refreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPost( true );
                loadComments( true );
            }
        } );
        refreshLayout.setColorSchemeResources( R.color.sw_color_one, R.color.sw_color_two, R.color.sw_color_three, R.color.sw_color_four );

        commentsList = ( ChatListView ) findViewById( R.id.lv_show_comments );

        // Inflated without a parent because the list attaches it as a header; this is why the
        // InflateParams lint warning is suppressed.
        headerView = ( LinearLayout ) LayoutInflater.from( this )
                .inflate( R.layout.content_view_post, null );

        headerHolder = ( LinearLayout ) headerView.findViewById( R.id.post_head_holder );
        creatorPicView = ( RCNetworkImageView ) headerView.findViewById( R.id.rcniv_prof_pic );
        creatorNameView = ( TextView ) headerView.findViewById( R.id.tv_post_creator_name );
        timestampView = ( TextView ) headerView.findViewById( R.id.tv_post_timestamp );
        titleView = ( TextView ) headerView.findViewById( R.id.tv_post_title );
        descriptionView = ( TextView ) headerView.findViewById( R.id.tv_post_desc );
        postImageView = ( FrameFeedImageView ) headerView.findViewById( R.id.fiv_post_pic );
        postImageHolder = ( FrameLayout ) headerView.findViewById( R.id.fl_loading_holder );

        likesCounter = ( TextSwitcher ) headerView.findViewById( R.id.tv_likes );
        likesLabel = ( TextView ) headerView.findViewById( R.id.tv_likes_txt );
        commentsCounter = ( TextView ) headerView.findViewById( R.id.tv_comments );
        viewsCounter = ( TextView ) headerView.findViewById( R.id.tv_views );

        likeButton = ( ListAnimImageView ) headerView.findViewById( R.id.liv_likes );
        commentButton = ( ListAnimImageView ) headerView.findViewById( R.id.liv_comments );

        moreButton = ( ImageView ) headerView.findViewById( R.id.iv_post_more );

        // The header is not selectable and sits at list position 0, so setSelection(0) elsewhere
        // brings the post details to the top.
        commentsList.addHeaderView( headerView, null, false );
        comments = new ArrayList();

        // The adapter works on the same list object, so changes made here appear after
        // notifyDataSetChanged.
        commentAdapter = new CommentAdapter( this, comments, progressDialog, rootView, postId );

        commentsList.setAdapter( commentAdapter );

        commentInput = ( EmojiconEditText ) findViewById( R.id.et_write_comment );
        // The input stays disabled and unfocusable until the first comments response or error
        // enables it 300 ms later.
        commentInput.setEnabled( false );
        commentInput.setFocusable( false );
        commentInput.addTextChangedListener( new TextWatcher() {

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                // Send is allowed only when the text has a non-whitespace character. For example "
                // a " enables it and "   " disables it and restores the idle icon.
                if ( s.toString().trim().length() > 0 ) {

                    if ( !sendButton.isEnabled() ) {
                        sendButton.setEnabled( true );
                    }

                    sendButton.setImageResource( R.drawable.ic_action_send_now_enabled );
                } else {
                    if ( sendButton.isEnabled() ) {
                        sendButton.setEnabled( false );
                    }

                    sendButton.setImageResource( R.drawable.ic_action_send_now );
                }
            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

            }

            @Override
            public void afterTextChanged( Editable s ) {

            }
        } );

        sendButton = ( ListAnimImageView ) findViewById( R.id.liv_comment );
        sendButton.setEnabled( false );
        // ListAnimImageView acts as its own touch listener and reports a completed tap through
        // setOnClickTouchListener. The like and comment buttons are wired the same way.
        sendButton.setOnTouchListener( sendButton );
        sendButton.setOnClickTouchListener( new ListAnimImageView.ClickTouchListener() {
            @Override
            public void onClickTouch() {
                // Appending "" turns the Editable into a String snapshot of the current text.
                String commentBody = commentInput.getText() + "";

                if ( !TextUtils.isEmpty( commentBody.trim() ) ) {

                    // isEditing marks the input as holding an edit of an existing comment
                    // rather than a new one. It is cleared only after the edit is sent, so a
                    // failed attempt keeps edit mode.
                    if ( isEditing ) {
                        try {
                            // The catch below also covers an editPosition that is no longer in the
                            // list, for example after a refresh has rebuilt it, and shows the
                            // failure toast.
                            Post targetComment = ( Post ) comments.get( editPosition );

                            // A comment without a server id has not been stored yet
                            if ( targetComment.getCommentId() == 0 ) {
                                Toast.makeText( ViewPostActivity.this, AppController.getInstance().getString( R.string.label_oprtn_failed ), Toast.LENGTH_SHORT ).show();
                            } else {
                                // Edit mode ends and the new body goes into the list before the
                                // job is queued, so the row changes at once.
                                isEditing = false;

                                commentInput.setText( "" );

                                targetComment.setBody( AppUtils.decodeHtml( commentBody ) );

                                commentAdapter.notifyDataSetChanged();
                                editComment( commentBody, targetComment.getCommentId() );
                            }
                        } catch ( Exception e ) {
                            e.printStackTrace();

                            Toast.makeText( ViewPostActivity.this, AppController.getInstance().getString( R.string.label_oprtn_failed ), Toast.LENGTH_SHORT ).show();
                        }
                    } else {
                        // The input is cleared before addComment, so the draft saved on leaving
                        // does not hold text that has already been queued.
                        commentInput.setText( "" );
                        addComment( postId, commentBody );

                        if ( !AppUtils.isNetworkConnected() ) {
                            Snackbar.make( rootView, R.string.no_conn_cmnt, Snackbar.LENGTH_LONG ).show();
                        }
                    }
                } else {
                    AppUtils.hideKeyboard( commentInput );
                    Snackbar.make( rootView, "Please write something", Snackbar.LENGTH_SHORT ).show();
                }
            }
        } );

        // Both requests start together, so comments can be bound before the post details arrive.
        loadPost( false );
        loadComments( false );

        // Restore an unsent comment draft for this post
        if ( prefs.getInt( "last_comment_post_id", 0 ) == postId ) {
            commentInput.setText( prefs.getString( "last_comment_post_desc", "" ) );

            // Moving the cursor is posted so it runs after the restored text has been set and laid
            // out, putting the caret at the end.
            commentInput.post( new Runnable() {

                @Override
                public void run() {
                    int textLength = commentInput.getText().length();
                    commentInput.setSelection( textLength );
                }
            } );
        }

        // Only creates the listener and reads the current quality. Registration and sampling begin
        // in onResume, which runs after onCreate.
        addNetworkListeners();

        // Sends one screen-view hit whose name joins the stored user name with a fixed screen
        // label.
        Tracker cnjTracker = ( ( AppController ) getApplication() ).getTracker();
        cnjTracker.setScreenName( prefs.getString( "logged_in_user_name", "" ) + " | ViewPost | Ver 2.1.6" );
        cnjTracker.send( new HitBuilders.ScreenViewBuilder().build() );
    }

    /**
     * Creates the bandwidth listener and samplers and sets imageQuality from the quality known
     * right now. onResume and onPause register and remove the listener, so later changes arrive
     * only while the screen is in front.
     */
    private void addNetworkListeners() {
        networkListener = new NetworkQualityListener();
        connectionClassManager = ConnectionClassManager.getInstance();
        bandwidthSampler = DeviceBandwidthSampler.getInstance();

        // Only an excellent connection gets the higher image quality
        networkQualityName = connectionClassManager.getCurrentBandwidthQuality().toString();

        if ( networkQualityName.equalsIgnoreCase( "POOR" ) ) {
            imageQuality = "50";
        } else if ( networkQualityName.equalsIgnoreCase( "MODERATE" ) ) {
            imageQuality = "50";
        } else if ( networkQualityName.equalsIgnoreCase( "GOOD" ) ) {
            imageQuality = "50";
        } else if ( networkQualityName.equalsIgnoreCase( "EXCELLENT" ) ) {
            imageQuality = "90";
        } else {
            imageQuality = "50";
        }

    }

    /**
     * Shows a new comment at once: it builds a Post from the stored user details, appends it, and
     * queues SendCommentJob. Its comment id stays 0 until onPostCmntEvent writes the server id,
     * and the edit path refuses a comment whose id is still 0.
     */
    private void addComment( int postId, String commentBody ) {
        Post comment = new Post();

        comment.setBody( AppUtils.decodeHtml( commentBody ) );
        comment.setTime( AppController.getInstance().getString( R.string.label_just_now ) );
        comment.setLikeCount( 0 );
        comment.setUserId( prefs.getString( "logged_in_user_id", "" ) );
        comment.setEncodedLink( AppUtils.decodeHtml( prefs.getString( "logged_in_user_name", "" ) ) );
        // The avatar URL takes the stored picture id and a size of 50 dp converted to pixels for
        // both width and height.
        comment.setProfilePicUrl( String.format( ApiUrls.profPicUrl, prefs.getString( "logged_in_user_prof_pic_id", "" ), AppUtils.dpToPx( 50 ), AppUtils.dpToPx( 50 ) ) );
        comment.setLiked( false );

        // Read before the add so it equals the new item's index. For example, with 5 comments it
        // is 5, and the job later hands 5 back in the event code.
        int positionAdded = comments.size();
        comments.add( comment );
        commentAdapter.notifyDataSetChanged();

        // The comment count is raised locally before the server confirms. A count of 1
        // or less uses the singular label.
        post.setCommentCount( post.getCommentCount() + 1 );

        if ( post.getCommentCount() <= 1 ) {
            commentsCounter.setText( AppUtils.formatCount( post.getCommentCount(), 0 ) + " " + AppController.getInstance().getString( R.string.label_comment ) );
        } else {
            commentsCounter.setText( AppUtils.formatCount( post.getCommentCount(), 0 ) + " " + AppController.getInstance().getString( R.string.label_comments ) );
        }

        // The spinner shows until CommentResultEvent arrives, or is stopped at once below if there
        // is no network.
        refreshLayout.setRefreshing( true );

        // Counted here so the caller learns a comment was added, even before the server confirms
        // it.
        commentsAdded++;

        requestId = UUID.randomUUID().toString();
        // The job gets the new item's index, the post and creator ids as strings, the request id,
        // the raw text and the stored credentials.
        jobQueue.addJobInBackground( new SendCommentJob( positionAdded, postId + "", post.getCreatorId() + "", requestId, commentBody,
                prefs.getString( "logged_in_user_id", "" ), prefs.getString( "logged_in_user_sec_token", "" ) ) );

        if ( !AppUtils.isNetworkConnected() ) {
            refreshLayout.setRefreshing( false );
            Snackbar.make( rootView, R.string.no_conn_cmnt, Snackbar.LENGTH_LONG ).show();
        }
    }

    /**
     * Lowers the comment count by one when the adapter reports a change, but never stores a value
     * of 0 or less. For example, a count of 3 becomes 2 and shows as plural, while a count of 1
     * stays 1 with the singular label.
     */
    @Override
    public void onDataChanged() {
        if ( post != null ) {
            int currCmntCnt = post.getCommentCount() - 1;

            if ( currCmntCnt > 0 ) {
                post.setCommentCount( currCmntCnt );
            }

            if ( post.getCommentCount() <= 1 ) {
                commentsCounter.setText( AppUtils.formatCount( post.getCommentCount(), 0 ) + " " + AppController.getInstance().getString( R.string.label_comment ) );
            } else {
                commentsCounter.setText( AppUtils.formatCount( post.getCommentCount(), 0 ) + " " + AppController.getInstance().getString( R.string.label_comments ) );
            }
        }
    }

    /**
     * Enters edit mode: the comment's body goes into the input, the keyboard is requested, and the
     * next send takes the edit branch for the comment at this position.
     */
    @Override
    public void onEditComment( Post comment, int position ) {
        isEditing = true;
        editPosition = position;

        commentInput.setText( comment.getBody() );
        commentInput.requestFocus();

        InputMethodManager inputMethodManager = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
        inputMethodManager.showSoftInput( commentInput, InputMethodManager.SHOW_IMPLICIT );

        // Posted so the caret moves to the end only after setText has finished.
        commentInput.post( new Runnable() {
            @Override
            public void run() {
                int textLength = commentInput.getText().length();
                commentInput.setSelection( textLength );
            }
        } );
    }

    /**
     * Handles results from the screens this activity opens: 100 is the comments screen, 500 the
     * full-picture screen and 104 the edit-post screen. Any other request code is ignored.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        switch ( requestCode ) {
            case 100:
                if ( resultCode == RESULT_OK ) {
                    try {
                        // Null data or a missing extra throws here, and the catch below then
                        // leaves every count unchanged.
                        int addedCmntCnt = ( int ) data.getExtras().get( "comment_added" );
                        if ( addedCmntCnt > 0 ) {
                            // Comments are reloaded only when the other screen actually added
                            // some.
                            loadComments( true );
                        }

                        // Adds to the total returned on back, so the caller sees comments made
                        // both here and in the comments screen.
                        commentsAdded = commentsAdded + addedCmntCnt;

                        if ( post != null ) {
                            // Comments added in the comments screen are added to the local count.
                            // A negative result is not stored.
                            int currCmntCnt = addedCmntCnt + post.getCommentCount();

                            // For example, a count of 4 with 2 added gives 6 and "6 comments". A
                            // result of -5 against 3 gives -2, so the count stays 3.
                            if ( currCmntCnt >= 0 ) {
                                post.setCommentCount( currCmntCnt );
                            }

                            if ( post.getCommentCount() <= 1 ) {
                                commentsCounter.setText( AppUtils.formatCount( post.getCommentCount(), 0 ) + " " + AppController.getInstance().getString( R.string.label_comment ) );
                            } else {
                                commentsCounter.setText( AppUtils.formatCount( post.getCommentCount(), 0 ) + " " + AppController.getInstance().getString( R.string.label_comments ) );
                            }
                        }
                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                    }
                }

                break;
            case 500:
                if ( resultCode == RESULT_OK ) {
                    try {
                        // Replaces liked with the full-picture screen's answer. Only a true value
                        // changes the post, raising its like count by one.
                        liked = ( boolean ) data.getExtras().get( "is_user_liked_post" );

                        if ( post != null && liked ) {
                            int likeCount = post.getLikeCount() + 1;

                            post.setLikeCount( likeCount );
                            post.setLiked( true );

                            // isLiked was just set to true, so this always takes the first branch
                            // and disables the like button.
                            if ( post.isLiked() ) {
                                likeButton.setEnabled( false );
                                likeButton.setImageResource( R.drawable.ic_thumb_up_org );
                            } else {
                                likeButton.setEnabled( true );
                                likeButton.setImageResource( R.drawable.ic_thumb_up_grey );
                            }

                            // setCurrentText changes the TextSwitcher text without its switch
                            // animation.
                            likesCounter.setCurrentText( AppUtils.formatCount( post.getLikeCount(), 0 ) + "" );

                            if ( post.getLikeCount() <= 1 ) {
                                likesLabel.setText( R.string.label_like );
                            } else {
                                likesLabel.setText( R.string.label_likes );
                            }
                        }

                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                    }
                }

                break;
            case 104:
                if ( resultCode == RESULT_OK ) {
                    // A successful edit reloads the post in refresh mode, so the header is rebuilt
                    // without the full loading panel.
                    loadPost( true );
                }

                break;
            default:
                break;
        }
    }

    /**
     * Saves the current input under this post's id. Only one draft is kept, so leaving a different
     * post replaces it, and an empty input saves an empty draft.
     */
    @Override
    public void onBackPressed() {
        prefsEditor.putInt( "last_comment_post_id", postId );
        String commentBody = commentInput.getText() + "";
        prefsEditor.putString( "last_comment_post_desc", commentBody );
        prefsEditor.apply();

        if ( !fromNotification ) {
            // A result goes back only when something changed. For example, liked false and
            // commentsAdded 0 give RESULT_CANCELED, while one new comment gives RESULT_OK with
            // comment_added 1.
            if ( liked || commentsAdded > 0 ) {
                Intent result = new Intent();
                result.putExtra( "is_user_liked_post", liked );
                result.putExtra( "comment_added", commentsAdded );
                setResult( RESULT_OK, result );
            } else {
                setResult( RESULT_CANCELED );
            }
        }

        finish();
        // Replaces the default exit animation with a fade.
        overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
    }

    /**
     * Dismisses any sheet or dialog that is still showing so its window does not outlive the
     * activity. Errors from this cleanup are only logged, so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            if ( bottomSheet != null && bottomSheet.isShowing() ) {
                bottomSheet.dismiss();
            }

            if ( progressDialog != null && progressDialog.isShowing() ) {
                progressDialog.dismiss();
            }

            SwipeBackHelper.onDestroy( this );
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * The back key is sent through onBackPressed so the draft and the result are handled the same
     * way as for other exits.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            onBackPressed();
        }

        return super.onKeyDown( keyCode, event );
    }

    /**
     * Stops bandwidth sampling, removes the listener and unregisters from EventBus, so comment
     * results that arrive while the screen is paused are not delivered here.
     */
    @Override
    protected void onPause() {
        bandwidthSampler.stopSampling();
        connectionClassManager.remove( networkListener );

        try {
            EventBus.getDefault().unregister( this );
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Runs on the main thread. The spinner stops on any result, and only a success writes the
     * server id into the comment.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onPostCmntEvent( CommentResultEvent event ) {
        refreshLayout.setRefreshing( false );

        if ( event.isSuccess() ) {
            String commentId = event.getMessage();
            // The event code is the list index that addComment gave the job, and the message is
            // the new comment id as text. For example, code 5 and message "812" give comments[5]
            // the id 812.
            int positionAdded = event.getCode();

            Post comment = ( Post ) comments.get( positionAdded );
            // A comment keeps its server id in commentId. Locally added comments hold 0 until this
            // event arrives, and the edit path refuses to edit a comment while its id is still 0.
            comment.setCommentId( Integer.parseInt( commentId ) );

            commentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The edit job may end after this screen has reloaded on the edit screen's result, so the post
     * is loaded again when the job reports the edit.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEditPostEvent( EditPostEvent event ) {
        if ( event.isEdited() ) {
            loadPost( true );
        }
    }

    /**
     * SwipeBackHelper needs this lifecycle hook after onCreate for the swipe page to work.
     */
    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );

        SwipeBackHelper.onPostCreate( this );
    }

    /**
     * Sampling and the listener are registered before the activity resumes. EventBus registration
     * can throw, for example if this subscriber is already registered, so it is caught and only
     * logged.
     */
    @Override
    protected void onResume() {
        connectionClassManager.register( networkListener );
        bandwidthSampler.startSampling();

        super.onResume();

        try {
            EventBus.getDefault().register( this );
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports start and stop to Google Analytics so activity-level tracking follows this screen's
     * visible time.
     */
    @Override
    protected void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance( this ).reportActivityStart( this );
    }

    @Override
    protected void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance( this ).reportActivityStop( this );
    }

    /**
     * Fills the shared post object from the first item of "post_feed" and rewires every header
     * view and listener. Any missing key throws JSONException partway through, and the catch then
     * only hides the loading panel and stops the spinner, so the header can be left half updated.
     */
    private void bindPost( JSONObject jsonResponse, final boolean isRefresh ) {
        try {
            JSONArray posts = jsonResponse.getJSONArray( "post_feed" );
            final JSONObject postObject = ( JSONObject ) posts.get( 0 );

            post.setPostId( postObject.getInt( "post_id" ) );
            post.setCreatorId( postObject.getInt( "post_cr_pf_id" ) );
            // This id arrives as a string and is parsed into an int.
            post.setCreatorPicId( Integer.parseInt( postObject.getString( "post_cr_pf_pic_id" ) ) );
            post.setCreatorName( AppUtils.decodeHtml( postObject.getString( "post_cr_pf_name" ) ) );
            post.setTitle( AppUtils.decodeHtml( postObject.getString( "post_title" ) ) );
            post.setTime( postObject.getString( "post_tym" ) );
            post.setCategory( postObject.getString( "post_cat" ) );
            post.setPicId( postObject.getInt( "post_pic_id" ) );
            post.setPicAspectRatio( postObject.getDouble( "post_pic_as_rt" ) );
            // Every "z#z" in the text becomes "<br>", which turns into a line break when the
            // description is rendered with Html.fromHtml below.
            post.setDescription( AppUtils.decodeHtml( postObject.getString( "post_desc" ) ).replaceAll( "z#z", "<br>" ) );
            post.setLikeCount( postObject.getInt( "post_like_count" ) );
            post.setCommentCount( postObject.getInt( "post_comment_count" ) );

            // The first load counts this visit as a view; a refresh does not
            if ( !isRefresh ) {
                post.setViewCount( postObject.getInt( "post_view_count" ) + 1 );
                recordPostView();
            } else {
                post.setViewCount( postObject.getInt( "post_view_count" ) );
            }

            post.setLiked( postObject.getBoolean( "post_has_liked" ) );
            post.setChoiceListed( postObject.getBoolean( "post_is_chclisted" ) );
            post.setUrl( AppUtils.decodeHtml( postObject.getString( "post_url" ) ) );
            post.setShortUrl( postObject.getString( "post_shrt_url" ) );

            // Listeners are set again on every bind; each new one replaces the last, and each
            // reads the shared post when tapped.
            creatorNameView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    openCreatorProfile( v );
                }
            } );

            // The creator avatar uses the same 50 dp URL format as the comments, with the default
            // avatar shown for both loading and error.
            creatorPicView.setImageUrl( String.format( ApiUrls.profPicUrl, post.getCreatorPicId(), AppUtils.dpToPx( 50 ), AppUtils.dpToPx( 50 ) ), imageLoader );
            creatorPicView.setErrorImageResId( R.drawable.default_avatar_thumb );
            creatorPicView.setDefaultImageResId( R.drawable.default_avatar_thumb );
            creatorPicView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    openCreatorProfile( v );
                }
            } );

            creatorNameView.setText( post.getCreatorName() );
            timestampView.setText( post.getTime() );

            // The title line joins the title in bold at size 17, a bullet in bold at size 15, and
            // the category at size 14.
            titleView.setText( AppUtils.createBoldSizedText( post.getTitle(), 17, ViewPostActivity.this )
                    .append( AppUtils.createBoldSizedText( " " + AppController.getInstance().getString( R.string.bullet ) + " ", 15, ViewPostActivity.this ) )
                    .append( AppUtils.createSizedText( post.getCategory(), 14, ViewPostActivity.this ) ) );
            AppUtils.linkifySocialHandles( titleView );

            toolbarTitle.setText( post.getTitle() );

            moreButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // A stored user id missing from prefs parses as "0". A match with the creator
                    // id opens the owner's menu, and any other id opens the menu for other users.
                    if ( post.getCreatorId() == Integer.parseInt( prefs.getString( "logged_in_user_id", "0" ) ) ) {
                        showOwnPostMenu();
                    } else {
                        showOtherPostMenu();
                    }
                }
            } );

            // The check against " " is true only when both the description and the prefixed URL
            // are empty strings.
            String descriptionText = post.getDescription() + " " + AppUtils.addHttpPrefix( post.getUrl() );
            if ( !descriptionText.equals( " " ) ) {
                descriptionView.setText( Html.fromHtml( descriptionText ) );
                AppUtils.linkifySocialHandles( descriptionView );

                descriptionView.setVisibility( View.VISIBLE );
            } else {
                descriptionView.setVisibility( View.GONE );
            }

            // A picture id of 0 means the post has no image, so the holder is hidden.
            if ( post.getPicId() != 0 ) {
                if ( !widthMeasured ) {
                    // The holder's width is read on its next layout pass. This bind still uses the
                    // current screenWidth, and later binds use the measured value.
                    postImageHolder.post( new Runnable() {
                        @Override
                        public void run() {
                            screenWidth = postImageHolder.getWidth();
                            widthMeasured = true;
                        }
                    } );
                }

                // Height is the width divided by the aspect ratio, rounded up. For example, 1080 /
                // 1.5 gives 720, and 1080 / 1.6 = 675.0 gives 675.
                double imageRatio = screenWidth / post.getPicAspectRatio();
                double imageHeight = Math.ceil( imageRatio );

                LinearLayout.LayoutParams imageHolderParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, ( int ) imageHeight );
                postImageHolder.setLayoutParams( imageHolderParams );
                postImageHolder.setVisibility( View.VISIBLE );

                // Once the image view works out its own size, the holder takes that height instead
                // of the computed one.
                postImageView.setResponseObserver( new FrameFeedImageView.ResponseObserver() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onSizeResolved( FrameLayout.LayoutParams params ) {
                        int adjustedHeight = params.height;

                        LinearLayout.LayoutParams imageHolderParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, adjustedHeight );
                        postImageHolder.setLayoutParams( imageHolderParams );
                    }

                    @Override
                    public void onError() {

                    }
                } );

                try {
                    // The picture URL uses the id and the current imageQuality. If building or
                    // loading it throws, the image area is hidden.
                    postImageView.setImageUrl( String.format( ApiUrls.postPicUrl, post.getPicId() + "", imageQuality ), imageLoader );
                } catch ( Exception e ) {
                    e.printStackTrace();

                    postImageHolder.setVisibility( View.GONE );
                }
            } else {
                postImageHolder.setVisibility( View.GONE );
            }

            // Both the image and its holder open the full view, passing the counter texts as they
            // stand at the time of the tap.
            postImageView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    openFullPicView( commentsCounter.getText() + "", viewsCounter.getText() + "" );
                }
            } );

            postImageHolder.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    openFullPicView( commentsCounter.getText() + "", viewsCounter.getText() + "" );
                }
            } );

            // A liked post disables the button, so a post can be liked only once from this screen.
            if ( post.isLiked() ) {
                likeButton.setEnabled( false );
                likeButton.setImageResource( R.drawable.ic_thumb_up_org );
            } else {
                likeButton.setEnabled( true );
                likeButton.setImageResource( R.drawable.ic_thumb_up_grey );
            }

            likeButton.setOnTouchListener( likeButton );
            // Likes locally first: the count goes up, the label is chosen, the button is disabled,
            // liked is set, and then the job is queued. For example, 1 like becomes 2 and the
            // label becomes plural.
            likeButton.setOnClickTouchListener( new ListAnimImageView.ClickTouchListener() {
                @Override
                public void onClickTouch() {
                    int likeCount = post.getLikeCount() + 1;

                    post.setLikeCount( likeCount );

                    // setText here animates the TextSwitcher to the new count, unlike
                    // setCurrentText used during bind.
                    likesCounter.setText( AppUtils.formatCount( likeCount, 0 ) + "" );

                    if ( likeCount <= 1 ) {
                        likesLabel.setText( R.string.label_like );
                    } else {
                        likesLabel.setText( R.string.label_likes );
                    }

                    likeButton.setEnabled( false );
                    likeButton.setImageResource( R.drawable.ic_thumb_up_org );
                    post.setLiked( true );
                    liked = true;

                    likePost();
                }
            } );

            commentButton.setOnTouchListener( commentButton );
            commentButton.setOnClickTouchListener( new ListAnimImageView.ClickTouchListener() {
                @Override
                public void onClickTouch() {
                    openComments();
                }
            } );

            // Counts up to 1 use the singular label, and that rule is repeated for comments and
            // views below.
            likesCounter.setCurrentText( AppUtils.formatCount( post.getLikeCount(), 0 ) + "" );

            if ( post.getLikeCount() <= 1 ) {
                likesLabel.setText( R.string.label_like );
            } else {
                likesLabel.setText( R.string.label_likes );
            }

            if ( post.getCommentCount() <= 1 ) {
                commentsCounter.setText( AppUtils.formatCount( post.getCommentCount(), 0 ) + " " + AppController.getInstance().getString( R.string.label_comment ) );
            } else {
                commentsCounter.setText( AppUtils.formatCount( post.getCommentCount(), 0 ) + " " + AppController.getInstance().getString( R.string.label_comments ) );
            }

            commentsCounter.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    openComments();
                }
            } );

            if ( post.getViewCount() <= 1 ) {
                viewsCounter.setText( AppUtils.formatCount( post.getViewCount(), 0 ) + " " + AppController.getInstance().getString( R.string.label_view ) );
            } else {
                viewsCounter.setText( AppUtils.formatCount( post.getViewCount(), 0 ) + " " + AppController.getInstance().getString( R.string.label_views ) );
            }

            refreshLayout.setRefreshing( false );
            loadingLayout.setVisibility( View.GONE );
            noConnectionLayout.setVisibility( View.GONE );
            noConnectionMessage.setVisibility( View.GONE );

            // On the first load only, the header is revealed. selection 0 runs after 200 ms; for
            // "CM" posts the scroll to the last comment runs after 100 + 200 ms, later than that,
            // so those posts end on their latest comment.
            if ( !isRefresh ) {
                headerHolder.setVisibility( View.VISIBLE );

                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        scrollToLatestComment();
                    }
                }, 100 );

                commentsList.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        commentsList.setSelection( 0 );
                    }
                }, 200 );
            }

        } catch ( JSONException e ) {
            loadingLayout.setVisibility( View.GONE );
            refreshLayout.setRefreshing( false );
            e.printStackTrace();
        }
    }

    /**
     * Requests the post details and hands a non-null response to bindPost. A first load shows the
     * full loading panel and reports failure with the no-connection panel, while a refresh uses
     * the swipe spinner and a snackbar.
     */
    private void loadPost( final boolean isRefresh ) {
        if ( isRefresh ) {
            loadingLayout.setVisibility( View.GONE );
        } else {
            loadingLayout.setVisibility( View.VISIBLE );
        }

        noConnectionMessage.setVisibility( View.GONE );

        JsonObjectRequest postRequest = new JsonObjectRequest( com.android.volley.Request.Method.POST, ApiUrls.singlePostDetailsUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse( final JSONObject response ) {
                if ( response != null ) {
                    bindPost( response, isRefresh );
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error ) {
                // On a first load the no-connection panel appears, and tapping it retries both
                // loads.
                if ( !isRefresh ) {
                    loadingLayout.setVisibility( View.GONE );

                    noConnectionLayout.setVisibility( View.VISIBLE );
                    noConnectionMessage.setVisibility( View.VISIBLE );
                } else {
                    refreshLayout.setRefreshing( false );

                    Snackbar.make( findViewById( R.id.view_post_anchor ), R.string.label_refresh_failed, Snackbar.LENGTH_SHORT ).show();
                }
            }

        } ) {
            // Form fields for the request: post id, stored user id and security token, with an
            // empty string for any missing pref.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();

                data.put( "post_id", postId + "" );
                data.put( "user_id", prefs.getString( "logged_in_user_id", "" ) );
                data.put( "sec_token", prefs.getString( "logged_in_user_sec_token", "" ) );

                return data;
            }
        };

        // With no network the request is never queued, and the loading state is ended at once in
        // the same way as an error.
        if ( AppUtils.isNetworkConnected() ) {
            AppController.getInstance().addToRequestQueue( postRequest );
        } else {
            if ( isRefresh ) {
                refreshLayout.setRefreshing( false );
            } else {
                loadingLayout.setVisibility( View.GONE );
                noConnectionLayout.setVisibility( View.VISIBLE );
                noConnectionMessage.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * Requests the comments unless a request is already running, in which case the call does
     * nothing. On refresh the list is cleared only when the response arrives, so the old comments
     * stay visible until then.
     */
    private void loadComments( final boolean isRefresh ) {
        if ( !commentsLoading ) {
            commentsLoading = true;

            JsonObjectRequest commentsRequest = new JsonObjectRequest( com.android.volley.Request.Method.POST, ApiUrls.postCommentsUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse( final JSONObject response ) {
                    if ( response != null ) {
                        if ( isRefresh ) {
                            comments.clear();
                            commentAdapter.notifyDataSetChanged();
                        }

                        commentsLoading = false;

                        try {
                            JSONArray historyComments = response.getJSONArray( "comments_feed" );

                            if ( historyComments.length() > 0 ) {
                                // Items are appended in the order the server sends them, and each
                                // item is a Post built from the feed fields.
                                for ( int index = 0; index < historyComments.length(); index++ ) {
                                    JSONObject feedObj = ( JSONObject ) historyComments.get( index );
                                    Post comment = new Post();

                                    comment.setCommentId( feedObj.getInt( "comment_id" ) );
                                    // The same "z#z" to "<br>" replacement as the post
                                    // description.
                                    comment.setBody( AppUtils.decodeHtml( feedObj.getString( "comment_desc" ) ).replaceAll( "z#z", "<br>" ) );
                                    comment.setTime( feedObj.getString( "update_dttm" ) );
                                    comment.setLikeCount( feedObj.getInt( "comment_likes" ) );
                                    comment.setUserId( feedObj.getString( "user_id" ) );
                                    comment.setEncodedLink( AppUtils.decodeHtml( feedObj.getString( "user_name" ) ) );
                                    comment.setProfilePicUrl( String.format( ApiUrls.profPicUrl, feedObj.getInt( "user_img_id" ), AppUtils.dpToPx( 50 ), AppUtils.dpToPx( 50 ) ) );
                                    comment.setLiked( feedObj.getBoolean( "has_liked" ) );

                                    comments.add( comment );
                                }
                            }

                            // On the first load the list is returned to the header after 200 ms,
                            // so the post details are shown first.
                            if ( !isRefresh ) {
                                commentsList.postDelayed( new Runnable() {
                                    @Override
                                    public void run() {
                                        commentsList.setSelection( 0 );
                                    }
                                }, 200 );
                            }

                            commentAdapter.notifyDataSetChanged();
                        } catch ( JSONException e ) {
                            e.printStackTrace();
                        }
                    }

                    // The first response, even a failed parse, enables the input 300 ms later. The
                    // isEnabled check makes this happen only once.
                    if ( !commentInput.isEnabled() ) {
                        new Handler().postDelayed( new Runnable() {
                            public void run() {
                                commentInput.setEnabled( true );
                                commentInput.setFocusable( true );
                                commentInput.setFocusableInTouchMode( true );
                                commentInput.requestFocus();
                            }
                        }, 300 );
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse( VolleyError error ) {
                    // Clearing the flag lets a pull to refresh or a retry request comments again.
                    commentsLoading = false;

                    if ( !commentInput.isEnabled() ) {
                        new Handler().postDelayed( new Runnable() {
                            public void run() {
                                commentInput.setEnabled( true );
                                commentInput.setFocusable( true );
                                commentInput.setFocusableInTouchMode( true );
                                commentInput.requestFocus();
                            }
                        }, 300 );
                    }

                    Log.e( logTag, "LoadComments Error Response ::" + error.getMessage() );
                }
            } ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> data = new HashMap<>();

                    data.put( "post_id", postId + "" );
                    data.put( "user_id", prefs.getString( "logged_in_user_id", "" ) );
                    data.put( "sec_token", prefs.getString( "logged_in_user_sec_token", "" ) );

                    return data;
                }
            };

            AppController.getInstance().addToRequestQueue( commentsRequest );
        }
    }

    /**
     * Queues PostActionJob2 with the post id and stored credentials. bindPost calls this only on a
     * first load, matching the local +1 to the view count.
     */
    private void recordPostView() {
        jobQueue.addJobInBackground( new PostActionJob2( postId + "", prefs.getString( "logged_in_user_id", "" ), prefs.getString( "logged_in_user_sec_token", "" ) ) );
    }

    /**
     * Queues PostActionJob with the post and creator ids. The like tap in bindPost updates the
     * screen before calling this.
     */
    public void likePost() {
        jobQueue.addJobInBackground( new PostActionJob( post.getPostId() + "", post.getCreatorId() + "", prefs.getString( "logged_in_user_id", "" ), prefs.getString( "logged_in_user_sec_token", "" ) ) );
    }

    /**
     * Queues PostReportJob. The "save choice" menu entry calls it and then marks the post as
     * choice-listed locally.
     */
    public void savePost() {
        jobQueue.addJobInBackground( new PostReportJob( post.getPostId() + "", prefs.getString( "logged_in_user_id", "" ), prefs.getString( "logged_in_user_sec_token", "" ) ) );
    }

    /**
     * Queues PostAltActionJob from the report menu entry and confirms with a snackbar.
     */
    private void reportPost() {
        jobQueue.addJobInBackground( new PostAltActionJob( post.getPostId() + "", prefs.getString( "logged_in_user_id", "" ), prefs.getString( "logged_in_user_sec_token", "" ) ) );

        Snackbar.make( findViewById( R.id.view_post_anchor ), AppController.getInstance().getString( R.string.label_report_post ), Snackbar.LENGTH_LONG ).show();
    }

    /**
     * Only posts of type "CM" are scrolled to the last comment, 200 ms after this is called.
     */
    private void scrollToLatestComment() {
        switch ( postType ) {
            case "CM":
                commentsList.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        commentsList.smoothScrollToPosition( comments.size() - 1 );
                        commentsList.setSelection( comments.size() - 1 );
                    }
                }, 200 );

                break;
            default:
                break;
        }
    }

    /**
     * Opens the comments screen with request code 100. Its "comment_added" result reloads comments
     * and updates the count.
     */
    private void openComments() {
        Intent showCommentsIntent = new Intent( this, ShowCommentsActivity.class );
        showCommentsIntent.putExtra( "post_id", post.getPostId() );
        showCommentsIntent.putExtra( "post_creator_id", post.getCreatorId() );
        startActivityForResult( showCommentsIntent, 100 );
        overridePendingTransition( R.anim.popup_show, 0 );
    }

    /**
     * Opens the user's own profile screen when the creator is the stored user, and the other-user
     * profile otherwise. A null stored id never matches. The start point passed on is the tapped
     * view's horizontal centre and its top edge on screen.
     */
    private void openCreatorProfile( View v ) {
        String postCreatorId = post.getCreatorId() + "";

        if ( postCreatorId.equals( prefs.getString( "logged_in_user_id", null ) ) ) {
            int[] startingLocation = new int[2];
            v.getLocationOnScreen( startingLocation );
            startingLocation[ 0 ] += v.getWidth() / 2;

            MyProfActivity.launch( startingLocation, this );
            overridePendingTransition( 0, 0 );
        } else {
            int[] startingLocation = new int[2];
            v.getLocationOnScreen( startingLocation );
            startingLocation[ 0 ] += v.getWidth() / 2;

            UserProfActivity.launch( startingLocation, postCreatorId, this );
            overridePendingTransition( 0, 0 );
        }
    }

    /**
     * Sends the current post fields to the edit screen with request code 104. Ids go as strings
     * and the aspect ratio as a double, and a successful result reloads the post.
     */
    private void openEditPost() {
        Intent editPostIntent = new Intent( this, EditPostActivity.class );
        editPostIntent.putExtra( "post_id", post.getPostId() + "" );
        editPostIntent.putExtra( "post_cat", post.getCategory() );
        editPostIntent.putExtra( "post_title", post.getTitle() );
        editPostIntent.putExtra( "post_desc", post.getDescription() );
        editPostIntent.putExtra( "post_pic_id", post.getPicId() + "" );
        editPostIntent.putExtra( "post_pic_ar", post.getPicAspectRatio() );
        editPostIntent.putExtra( "image_qlty", imageQuality );
        startActivityForResult( editPostIntent, 104 );
        overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
    }

    /**
     * Opens the full picture with request code 500, passing the like state, ids, like count,
     * counter texts and image quality. A returned like is applied in onActivityResult.
     */
    private void openFullPicView( final String commentsText, final String viewsText ) {
        Intent fullPicIntent = new Intent( ViewPostActivity.this, PostPicFullViewActivity.class );
        fullPicIntent.putExtra( "is_from_view_post", false );
        fullPicIntent.putExtra( "is_post_liked", post.isLiked() );
        fullPicIntent.putExtra( "post_pic_id", post.getPicId() + "" );
        fullPicIntent.putExtra( "post_id", post.getPostId() + "" );
        fullPicIntent.putExtra( "post_creator_pf_id", post.getCreatorId() + "" );
        fullPicIntent.putExtra( "post_like_count", post.getLikeCount() );
        fullPicIntent.putExtra( "post_cmnt_txt", commentsText );
        fullPicIntent.putExtra( "post_view_txt", viewsText );
        fullPicIntent.putExtra( "image_qlty", imageQuality );
        startActivityForResult( fullPicIntent, 500 );
        overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
    }

    /**
     * Queues EditCommentJob with the comment's server id and the raw new text. The list has
     * already been updated by the send tap.
     */
    private void editComment( String commentBody, int commentId ) {
        jobQueue.addJobInBackground( new EditCommentJob( commentId + "", commentBody,
                prefs.getString( "logged_in_user_id", "" ), prefs.getString( "logged_in_user_sec_token", "" ) ) );
    }

    /**
     * Menu for the post's creator: edit or share. Any other item is ignored.
     */
    private void showOwnPostMenu() {
        bottomSheet = new BottomSheet.Builder( this )
                .title( post.getTitle() )
                .sheet( R.menu.post_action_own_list_vp )
                .listener( new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            case R.id.bs_post_edit:
                                openEditPost();

                                break;
                            case R.id.bs_post_share:
                                sharePost();

                                break;
                            default:
                                break;
                        }
                    }
                } ).show();
    }

    /**
     * Menu for other users. A post already choice-listed gets a menu without the save entry.
     * Saving sets the flag locally, so the next tap on more shows the other menu.
     */
    private void showOtherPostMenu() {
        if ( post.isChoiceListed() ) {
            bottomSheet = new BottomSheet.Builder( this )
                    .title( post.getTitle() )
                    .sheet( R.menu.post_action_others_saved_list )
                    .listener( new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            switch ( which ) {
                                case R.id.bs_post_report:
                                    reportPost();

                                    break;
                                case R.id.bs_post_share:
                                    sharePost();

                                    break;
                                default:
                                    break;
                            }
                        }
                    } ).show();
        } else {
            bottomSheet = new BottomSheet.Builder( this )
                    .title( post.getTitle() )
                    .sheet( R.menu.post_action_others_list )
                    .listener( new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            switch ( which ) {
                                case R.id.bs_post_report:
                                    reportPost();

                                    break;
                                case R.id.bs_post_save_choice:
                                    savePost();
                                    post.setChoiceListed( true );

                                    break;
                                case R.id.bs_post_share:
                                    sharePost();

                                    break;
                                default:
                                    break;
                            }
                        }
                    } ).show();
        }
    }

    /**
     * Shares the post's short URL with its title and creator name through a custom grid of apps.
     * An empty short URL shows a toast and nothing is shared.
     */
    private void sharePost() {
        final Intent sendIntent = new Intent( Intent.ACTION_SEND );
        String postLink = post.getShortUrl();

        if ( TextUtils.isEmpty( postLink ) || "".equals( postLink ) ) {
            Toast.makeText( this, AppController.getInstance().getString( R.string.post_processing ), Toast.LENGTH_SHORT ).show();
        } else {
            try {
                String postName = post.getTitle() + AppController.getInstance().getString( R.string.label_by ) + post.getCreatorName();
                // The link is also set as EXTRA_STREAM, alongside the text.
                Uri postImageUri = Uri.parse( postLink );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, postName + "\n" + postLink );
                sendIntent.putExtra( Intent.EXTRA_STREAM, postImageUri );

                BottomSheet.Builder shareDialog = new BottomSheet.Builder( this ).grid();
                shareDialog.limit( R.integer.bs_initial_grid_row );
                shareDialog.title( AppController.getInstance().getString( R.string.label_share_post ) ).build();

                final PackageManager packageManager = AppController.getInstance().getPackageManager();
                final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities( sendIntent, 0 );

                // Drops every target whose package starts with "com.android". After a removal
                // index steps back one so the item that moved into that slot is checked too: with
                // [a, com.android.x, b], removing index 1 and retrying index 1 checks b.
                for ( int index = 0; index < resolveInfos.size(); index++ ) {
                    String androidPackage = resolveInfos.get( index ).activityInfo.packageName;

                    if ( androidPackage.startsWith( "com.android" ) ) {
                        resolveInfos.remove( resolveInfos.get( index ) );
                        index--;
                    }
                }

                // Popular social and messaging apps are listed first
                List<ResolveInfo> sortedApps = new ArrayList<>();

                for ( int index = 0; index < resolveInfos.size(); index++ ) {
                    String androidPackage = resolveInfos.get( index ).activityInfo.packageName;

                    // Matching apps move into sortedApps, using the same step-back so no item is
                    // skipped.
                    if ( androidPackage.contains( "twitter" ) ||
                            androidPackage.contains( "facebook" ) ||
                            androidPackage.contains( "com.google.android.apps.plus" ) ||
                            androidPackage.contains( "com.google.android.talk" ) ||
                            androidPackage.contains( "com.whatsapp" ) ||
                            androidPackage.contains( "com.skype" ) ||
                            androidPackage.contains( "com.bsb.hike" ) ) {
                        sortedApps.add( resolveInfos.get( index ) );
                        resolveInfos.remove( resolveInfos.get( index ) );
                        index--;
                    }
                }

                // The matched apps are sorted by display label and placed ahead of the rest.
                Collections.sort( sortedApps, new ResolveInfo.DisplayNameComparator( packageManager ) );
                resolveInfos.addAll( 0, sortedApps );

                for ( int index = 0; index < resolveInfos.size(); index++ ) {
                    // Each sheet item's id is its index, so the listener's which value indexes
                    // straight into resolveInfos.
                    shareDialog.sheet( index,
                            resolveInfos.get( index ).loadIcon( packageManager ),
                            resolveInfos.get( index ).loadLabel( packageManager ) + ""
                    );
                }

                shareDialog.listener( new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        // Sends the intent straight to the chosen app's activity by setting its
                        // component.
                        ActivityInfo activityInfo = resolveInfos.get( which ).activityInfo;
                        ComponentName name = new ComponentName( activityInfo.applicationInfo.packageName, activityInfo.name );
                        sendIntent.addCategory( Intent.CATEGORY_LAUNCHER );
                        sendIntent.setComponent( name );
                        startActivity( sendIntent );
                    }
                } );

                bottomSheet = shareDialog.show();
            } catch ( Exception ex ) {
                // If building the custom sheet fails, the plain ACTION_SEND intent is started
                // directly.
                startActivity( sendIntent );
            }
        }
    }

    /**
     * Receives bandwidth changes while registered between onResume and onPause, and updates
     * imageQuality on the UI thread. The new value affects only images loaded afterwards; an image
     * already shown is not reloaded.
     */
    private class NetworkQualityListener implements ConnectionClassManager.ConnectionClassStateChangeListener {

        @Override
        public void onBandwidthStateChange( final ConnectionQuality bandwidthState ) {
            networkQuality = bandwidthState;
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    networkQualityName = networkQuality.toString();

                    if ( networkQualityName.equalsIgnoreCase( "POOR" ) ) {
                        imageQuality = "50";
                    } else if ( networkQualityName.equalsIgnoreCase( "MODERATE" ) ) {
                        imageQuality = "50";
                    } else if ( networkQualityName.equalsIgnoreCase( "GOOD" ) ) {
                        imageQuality = "50";
                    } else if ( networkQualityName.equalsIgnoreCase( "EXCELLENT" ) ) {
                        imageQuality = "90";
                    } else {
                        imageQuality = "50";
                    }
                }
            } );
        }
    }
}
