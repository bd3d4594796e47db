/*
 * Runs the home screen of a post feed. It shows a paged list of posts loaded by POST requests
 * through the app's Volley queue. The list header holds a server banner, three top posts and a
 * strip of recent device images, and the footer shows the load-more states. A navigation drawer
 * switches the feed type, and toolbar badges count messages and notifications. fetchPosts builds
 * each request and parsePostFeed fills the shared posts list, while currentPage, isLoading and
 * canLoadMore coordinate paging between the scroll listener and the callbacks. The first page of
 * the full feed is cached in preferences and shown when offline.
 */
package com.zenlevia.cnj.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cocosw.bottomsheet.BottomSheet;
import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.amirarcane.recentimages.RecentImages;
import com.amirarcane.recentimages.thumbnailOptions.ImageAdapter;
import com.birbit.android.jobqueue.JobManager;
import com.facebook.share.Sharer;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.adapters.PostAdapter;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.callback.PostActionListener;
import com.zenlevia.cnj.events.EditPostEvent;
import com.zenlevia.cnj.events.MsgBadgeEvent;
import com.zenlevia.cnj.events.NotifiBadgeEvent;
import com.zenlevia.cnj.events.UploadPostEvent;
import com.zenlevia.cnj.gcm.XRegistrationIntentService;
import com.zenlevia.cnj.gcm.XUnregistrationIntentService;
import com.zenlevia.cnj.jobs.FetchCountJob;
import com.zenlevia.cnj.jobs.FetchUnreadCountJob;
import com.zenlevia.cnj.model.Location;
import com.zenlevia.cnj.model.Venue;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.text.FontSpan;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.common.FontTextView;
import com.zenlevia.cnj.views.fab.FloatingActionButton;
import com.zenlevia.cnj.views.fab.FloatingActionMenu;
import com.zenlevia.cnj.views.volley.CircularNetworkImageView;
import com.zenlevia.cnj.views.volley.TopPostImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Acts as the drawer's item listener, so feed switching happens in onNavigationItemSelected. It
 * also implements PostActionListener, whose callbacks from PostAdapter open comments, posts and
 * full pictures and copy likes into the cached feed.
 */
public class XHomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, PostActionListener {

    /**
     * Message codes for HomeHandler. Each is posted with a short delay from the drawer or the
     * referral prompts and is removed in onDestroy, so a pending one cannot open a screen after
     * the activity is gone.
     */
    private static final int MSG_HELP = 1001;
    private static final int MSG_ABOUT = 1002;
    private static final int MSG_SEARCH = 1003;
    private static final int MSG_INVITE_FEEDBACK = 1004;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, which
     * decides from them how a returned result updates the list, the badges or the drawer header.
     */
    private static final int COMMENT_POST = 100;
    private static final int VIEW_POST = 101;
    private static final int PROF_PIC_ZOOM = 102;
    private static final int UPLOAD_POST = 103;
    private static final int POST_EDIT = 104;
    private static final int CHAT = 105;
    private static final int NOTIFICATION = 106;
    private static final int PROFILE_EDIT = 300;
    private static final int VIEW_POST_FULL = 500;

    /**
     * Values of the type field in the banner response, compared in loadTopBanner; any other value
     * hides the banner and clears isBannerVisible.
     */
    private static final int BANNER_UPDATE = 1;
    private static final int BANNER_RATE_US = 2;
    private static final int BANNER_LIKE_PAGE = 3;
    private static final int BANNER_MESSAGE = 4;

    /**
     * getFacebookPageUrl uses the full page URL both as the web fallback and inside the app deep
     * link, and uses the page id for the older deep-link form.
     */
    public static String facebookPageUrl = "https://www.facebook.com/SamplePage-1000000000000000";
    public static String facebookPageId = "SamplePage-1000000000000000";

    private String tag = "Nimbus";

    /**
     * Scroll offset from the previous onScroll call; the load-more check runs only when the
     * current offset differs from it.
     */
    private int lastScrollOffset = 0;
    private TextView toolbarTitle;

    private RelativeLayout notificationButton;
    private RelativeLayout messageButton;
    private TextView messageCountView;
    private TextView notificationCountView;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Floating Action Button
     */
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabPost;
    private FloatingActionButton fabProfile;
    private FloatingActionButton fabInbox;

    /**
     * Rel Layouts and TextViews
     */
    private LinearLayout navLoadingView;
    private LinearLayout navNoConnView;
    private TextView navTitleView;
    private TextView navSubTitleView;
    private CircularNetworkImageView navAvatarView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView postListView;
    private FrameLayout footerView;
    private LinearLayout headerView;
    private LinearLayout bannerHolder;
    private LinearLayout topPostHolder;
    private TopPostImageView topPostPicOne;
    private TextView topPostTextOne;
    private TopPostImageView topPostPicTwo;
    private TextView topPostTextTwo;
    private TopPostImageView topPostPicThree;
    private TextView topPostTextThree;
    private TextView topPostTitleView;
    private TextView bannerTitleView;
    private TextView bannerDescView;
    private Button bannerPositiveButton;
    private Button bannerNegativeButton;


    private RelativeLayout noConnLayout;
    private LinearLayout loadingLayout;
    private FontTextView noConnMessageView;
    private ImageView noConnImageView;
    private LinearLayout noMorePostView;
    private LinearLayout errorLoadPostView;
    private LinearLayout loadMorePostView;

    private ArrayList<Venue> posts;
    private PostAdapter postAdapter;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * First visible list position from the previous onScroll call, compared with the new one to
     * hide or show the floating menu button.
     */
    private int lastFirstVisibleItem = 0;
    /**
     * Running badge totals: badge events set them outright, each local broadcast adds one, and the
     * notification screen's result subtracts the number read.
     */
    private int notificationCount = 0;
    private int messageCount = 0;
    /**
     * One-based number of the last feed page merged into posts. Load-more requests ask for
     * currentPage plus one, and parsePostFeed advances it only after an appended page arrives, so
     * a failed page is asked for again.
     */
    private int currentPage = 1;

    /**
     * isLoading stops a second load-more while one is in flight; canLoadMore turns false once an
     * empty page comes back and is set true again by every reload; isLoadMoreRequest records which
     * kind of fetch was last started and is saved with instance state.
     */
    private volatile boolean isLoading;
    private transient boolean canLoadMore;
    private volatile boolean isLoadMoreRequest;

    /**
     * Ids of the three top posts. They stay 0 until loadTopPosts receives exactly three entries,
     * and the picture click listeners read them only when tapped.
     */
    int topPostIdOne;
    int topPostIdTwo;
    int topPostIdThree;
    /**
     * Picture ids of the three top posts, used to build their thumbnail URLs.
     */
    int topPostPicIdOne;
    int topPostPicIdTwo;
    int topPostPicIdThree;

    /**
     * Titles of the three top posts, passed as post_name when one is opened.
     */
    String topPostNameOne;
    String topPostNameTwo;
    String topPostNameThree;

    private BottomSheet bottomSheet;
    /**
     * Feed selector sent as the type parameter: all, chc, trnd or cat. Only the all feed is cached
     * or restored from the cache. postCategory is sent as cat_type with every request, but only
     * the category drawer items change it.
     */
    private String postType = "all";
    private String postCategory = "art";
    /**
     * Drawer item shown as checked. Selecting the choice list does not change it, so while that
     * list is open it still holds the previous feed's item.
     */
    private int currentNavItemId = R.id.nav_all_posts;
    /**
     * Guards registerUnregistrationReceiver against a double registration; onPause clears it after
     * unregistering.
     */
    private boolean isReceiverRegistered;

    private BroadcastReceiver unregistrationReceiver;


    /**
     * Latest bandwidth class reported to ConnectionQualityListener; its name chooses the image
     * quality string handed to PostAdapter.
     */
    private ConnectionQuality connectionQuality = ConnectionQuality.UNKNOWN;
    private ConnectionClassManager connectionClassManager;
    private DeviceBandwidthSampler bandwidthSampler;
    private ConnectionQualityListener connectionQualityListener;
    private String connectionQualityName;

    /**
     * Record whether the banner and top-post header blocks have content, so parsePostFeed can show
     * them again after hiding them for an empty feed.
     */
    private boolean isBannerVisible;
    private boolean isTopPostVisible;

    private CallbackManager callbackManager;
    private FacebookCallback<Sharer.Result> shareCallback;

    private JobManager jobManager;

    private RelativeLayout recentImageHolder;
    private TwoWayGridView recentImageGrid;

    private JsonObjectRequest profileRequest;
    private SweetAlertDialog alertDialog;
    private Venue selectedPost;
    private int selectedPostPosition;


    /**
     * Top posts parsed by loadTopPosts. The header block is filled only when exactly three entries
     * are held here.
     */
    ArrayList<Location> topPosts = new ArrayList<Location>();

    /**
     * Posts the delayed drawer actions. It holds the activity through a weak reference, so a
     * message that outlives the activity does nothing.
     */
    HomeHandler handler = new HomeHandler(this);

    /**
     * Updates the chat and notification badges
     */
    private BroadcastReceiver homeEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the is_chat extra counts as a message, because the default is
            // true. Each broadcast adds exactly one, so a message badge showing 9 shows 9+ after
            // the next broadcast.
            if (intent.getBooleanExtra("is_chat", true)) {
                messageCount += 1;
                updateMessageBadge(messageCount);
            } else {
                notificationCount += 1;
                updateNotificationBadge(notificationCount);
            }
        }
    };

    /**
     * The home title literal, trailing space included, is drawn through spans in a script font, in
     * white, at 24 sp in portrait or 22 sp in landscape. Any other title is plain text at 21 or 19
     * sp. onSaveInstanceState stores the title as plain text, and because the spanned text's
     * string equals the literal, a restored home title gets its styling back.
     */
    private void setHomeTitle(String title) {
        if ("Nimbus ".equals(title)) {
            int orientation = XHomeActivity.this.getResources().getConfiguration().orientation;
            int size;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                size = 24;
            } else {
                size = 22;
            }

            // AbsoluteSizeSpan takes pixels here, so the sp size is first converted with the
            // display metrics.
            SpannableStringBuilder SS = new SpannableStringBuilder(title);
            SS.setSpan(new FontSpan(XHomeActivity.this, "fonts/pacificoregular.ttf"), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SS.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SS.setSpan(new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics())), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            toolbarTitle.setText(SS);
        } else {
            int orientation = XHomeActivity.this.getResources().getConfiguration().orientation;
            int size;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                size = 21;
            } else {
                size = 19;
            }
            toolbarTitle.setText(title);
            toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    /**
     * Treats the NavigationView's first child as its menu list and turns off that list's vertical
     * scrollbar. If the view or the child is null, nothing happens.
     */
    private void disableNavigationScrollbar(NavigationView navigationView) {
        if (navigationView != null) {
            NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
        }
    }

    /**
     * Builds the cancelable referral prompt and keeps it in alertDialog, so onDestroy can dismiss
     * it if it is still showing.
     */
    private void showReferralDialog() {
        alertDialog = new SweetAlertDialog(XHomeActivity.this, SweetAlertDialog.NORMAL_TYPE);
        alertDialog.setTitleText(AppController.getInstance().getString(R.string.label_referral_title));
        alertDialog.setContentText(AppController.getInstance().getString(R.string.label_referral_summery));
        alertDialog.setConfirmText(AppController.getInstance().getString(R.string.label_refer_now));
        alertDialog.setCancelable(true);
        alertDialog.showCancelButton(true);
        alertDialog.setCancelText(AppController.getInstance().getString(R.string.label_later));
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Dismisses the dialog first, then opens the invite screen 220 ms later through
                // the handler instead of directly.
                sweetAlertDialog.dismiss();
                handler.sendEmptyMessageDelayed(MSG_INVITE_FEEDBACK, 220L);
            }
        });
        alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                alertDialog.dismiss();
                // Declining leaves an indefinite Snackbar whose action opens the same invite
                // screen. The Handler below removes it after 10 seconds if the user does nothing.
                final Snackbar mySnackbar = Snackbar.make(XHomeActivity.this.findViewById(R.id.root_home), R.string.label_referral_later, Snackbar.LENGTH_INDEFINITE).setAction(R.string.label_open, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.sendEmptyMessageDelayed(MSG_INVITE_FEEDBACK, 220L);
                    }
                }).setActionTextColor(Color.parseColor("#ffff00"));
                mySnackbar.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mySnackbar.dismiss();
                    }
                }, 10000);
            }
        });
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on the back key's release and ignores a canceled key, so each press
                // dismisses the dialog once and is consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                    alertDialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        alertDialog.show();
    }

    /**
     * Replaces the list with the cached first page of the full feed and always shows a
     * refresh-failed Snackbar whose retry calls refreshPosts. If the stored text is missing or is
     * not a JSON array, or an entry lacks a field, the caught exception ends the parsing. Posts
     * added before the failure stay in the list.
     */
    private void loadCachedFeed() {
        try {
            posts.clear();
            postAdapter.notifyDataSetChanged();

            JSONArray feedArry = getCachedFeed();
            if (feedArry.length() > 0) {
                for (int i = 0; i < feedArry.length(); i++) {
                    JSONObject postObj = (JSONObject) feedArry.get(i);

                    Venue venue = new Venue();
                    venue.setPostId(postObj.getInt("post_id"));

                    venue.setCreatorId(postObj.getInt("post_cr_pf_id"));
                    // The creator picture id is stored in the JSON as a string and parsed to an
                    // int; a non-numeric value throws and ends the loop.
                    venue.setCreatorPicId(Integer.parseInt(postObj.getString("post_cr_pf_pic_id")));
                    venue.setCreatorName(AppUtils.decodeHtml(postObj.getString("post_cr_pf_name")));

                    venue.setTitle(AppUtils.decodeHtml(postObj.getString("post_title")));
                    venue.setTime(postObj.getString("post_tym"));
                    venue.setCategory(postObj.getString("post_cat"));

                    venue.setPicId(postObj.getInt("post_pic_id"));
                    venue.setPicAspectRatio(postObj.getDouble("post_pic_as_rt"));

                    // Each z#z marker in the decoded description is replaced with a br tag before
                    // the description is stored on the post.
                    venue.setDescription(AppUtils.decodeHtml(postObj.getString("post_desc")).replaceAll("z#z", "<br>"));
                    venue.setLikeCount(postObj.getInt("post_like_count"));
                    venue.setCommentCount(postObj.getInt("post_comment_count"));
                    venue.setViewCount(postObj.getInt("post_view_count"));
                    venue.setLiked(postObj.getBoolean("post_has_liked"));
                    venue.setChoiceListed(postObj.getBoolean("post_is_chclisted"));

                    venue.setUrl(AppUtils.decodeHtml(postObj.getString("post_url")));
                    venue.setShortUrl(postObj.getString("post_shrt_url"));
                    posts.add(venue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Notifies once more after the try, so a list that was only partly filled before a parse
        // failure is still drawn.
        postAdapter.notifyDataSetChanged();
        try {
            Snackbar refreshFailureMsg = Snackbar.make(findViewById(R.id.root_home), R.string.label_post_refresh_failed, Snackbar.LENGTH_LONG)
                    .setAction(R.string.label_retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            refreshPosts();
                        }
                    }).setActionTextColor(Color.parseColor("#ffff00"));
            refreshFailureMsg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the cached feed text and parses it. It throws JSONException when nothing valid is
     * stored, and every caller catches that.
     */
    private JSONArray getCachedFeed() throws JSONException {
        SharedPreferences preferences = AppController.getInstance().getSharedPreferences("post_feeds_prefs", Context.MODE_PRIVATE);
        return new JSONArray(preferences.getString("post_feeds", ""));
    }

    /**
     * Overwrites the whole cached array. fetchPosts stores a fresh first page with it, and
     * onAction writes back the array after editing one entry.
     */
    private void cacheFeed(JSONArray jsonArry) {
        SharedPreferences.Editor editor = AppController.getInstance().getSharedPreferences("post_feeds_prefs", Context.MODE_PRIVATE).edit();
        editor.putString("post_feeds", jsonArry.toString());
        // commit() writes synchronously. This keeps the read-modify-write in
        // onAction consistent when it runs right after.
        editor.commit();
    }

    /**
     * Fills the drawer header from the profile fields saved by loadProfileDetails. It is used
     * offline and when the profile request fails. The avatar URL takes the saved picture id, or -1
     * when none is stored, and a 75 dp square converted to pixels.
     */
    private void showCachedProfile() {
        navTitleView.setText(AppUtils.decodeHtml(prefs.getString("logged_in_user_name", "")));
        navSubTitleView.setText(prefs.getString("logged_in_user_email", ""));
        navAvatarView.setImageResource(R.drawable.default_avatar);
        navAvatarView.setImageUrl(String.format(ApiUrls.profPicUrl, prefs.getString("logged_in_user_prof_pic_id", "-1"), AppUtils.dpToPx(75.0F), AppUtils.dpToPx(75.0F)), AppController.getInstance().getImageLoader());
        navAvatarView.setErrorImageResId(R.drawable.default_avatar);
        navAvatarView.setDefaultImageResId(R.drawable.default_avatar);
    }

    /**
     * Offers to turn on new-post notifications. The action writes the preference through the
     * shared editor and applies it at once, and the Snackbar removes itself after 10 seconds.
     */
    private void showEnableNotificationSnackbar() {
        final Snackbar enableNotifiMsg = Snackbar.make(findViewById(R.id.root_home), R.string.pref_new_post_label, Snackbar.LENGTH_INDEFINITE).setAction(R.string.label_enable, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefsEditor.putBoolean("pref_key_new_post_notifi_enabled", true).apply();
            }
        }).setActionTextColor(Color.parseColor("#ffff00"));
        enableNotifiMsg.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                enableNotifiMsg.dismiss();
            }
        }, 10000);
    }

    /**
     * Passes the tapped view's screen position to MyProfActivity.launch, with x moved to the
     * view's horizontal centre, and then turns off the default transition. For a view at x 40 that
     * is 200 wide, x becomes 140.
     */
    private void openMyProfile(View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        location[0] += view.getWidth() / 2;
        MyProfActivity.launch(location, XHomeActivity.this);
        overridePendingTransition(0, 0);
    }


    /**
     * Opens a top post by title and id without asking for a result. from_notifi false and an empty
     * post_type describe an ordinary launch from the list.
     */
    private void openPost(String name, int postId) {
        Intent intent = new Intent(XHomeActivity.this, ViewPostActivity.class);
        intent.putExtra("post_name", name);
        intent.putExtra("post_id", postId);
        intent.putExtra("post_type", "");
        intent.putExtra("from_notifi", false);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    /**
     * Binds the recent-images strip in the list header; its close icon hides the strip for this
     * screen only. From Android M the strip appears only if read or write external-storage
     * permission has already been granted, since those are runtime permissions there. Earlier
     * versions always show and load it.
     */
    private void setupRecentImages(LinearLayout header) {
        recentImageHolder = (RelativeLayout) header.findViewById(R.id.rl_recent_img_holder);
        ImageView cancel = (ImageView) header.findViewById(R.id.iv_recent_img_close);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recentImageHolder.setVisibility(View.GONE);
            }
        });

        recentImageGrid = (TwoWayGridView) header.findViewById(R.id.gridview_recent_img);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recentImageHolder.setVisibility(View.GONE);
            int hasExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasExternalWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasExternalStoragePermission == PackageManager.PERMISSION_GRANTED || hasExternalWritePermission == PackageManager.PERMISSION_GRANTED) {
                recentImageHolder.setVisibility(View.VISIBLE);
                loadRecentImages();
            }
        } else {
            recentImageHolder.setVisibility(View.VISIBLE);
            loadRecentImages();
        }

    }

    /**
     * Turns a post_feed response into Venue items. With append the current list is kept, for a
     * load-more page; otherwise it is cleared first. A non-empty page hides the footer states and
     * stops the refresh spinner; an empty page sets canLoadMore false and shows the no-more
     * footer.
     */
    private void parsePostFeed(JSONObject response, boolean append, boolean scrollToTop) {
        try {
            if (!append) {
                posts.clear();
                postAdapter.notifyDataSetChanged();
            }
            JSONArray feedArry = response.getJSONArray("post_feed");
            if (feedArry.length() > 0) {
                for (int i = 0; i < feedArry.length(); i++) {
                    JSONObject postObj = (JSONObject) feedArry.get(i);

                    Venue venue = new Venue();
                    venue.setPostId(postObj.getInt("post_id"));

                    venue.setCreatorId(postObj.getInt("post_cr_pf_id"));
                    venue.setCreatorPicId(Integer.parseInt(postObj.getString("post_cr_pf_pic_id")));
                    venue.setCreatorName(AppUtils.decodeHtml(postObj.getString("post_cr_pf_name")));

                    venue.setTitle(AppUtils.decodeHtml(postObj.getString("post_title")));
                    venue.setTime(postObj.getString("post_tym"));
                    venue.setCategory(postObj.getString("post_cat"));

                    venue.setPicId(postObj.getInt("post_pic_id"));
                    venue.setPicAspectRatio(postObj.getDouble("post_pic_as_rt"));

                    venue.setDescription(AppUtils.decodeHtml(postObj.getString("post_desc")).replaceAll("z#z", "<br>"));
                    venue.setLikeCount(postObj.getInt("post_like_count"));
                    venue.setCommentCount(postObj.getInt("post_comment_count"));
                    venue.setViewCount(postObj.getInt("post_view_count"));
                    venue.setLiked(postObj.getBoolean("post_has_liked"));
                    venue.setChoiceListed(postObj.getBoolean("post_is_chclisted"));

                    venue.setUrl(AppUtils.decodeHtml(postObj.getString("post_url")));
                    venue.setShortUrl(postObj.getString("post_shrt_url"));
                    posts.add(venue);
                }
                noMorePostView.setVisibility(View.GONE);
                errorLoadPostView.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            } else {
                // An empty page ends paging until a reload sets canLoadMore true again.
                canLoadMore = false;
                loadMorePostView.setVisibility(View.GONE);
                noMorePostView.setVisibility(View.VISIBLE);
                errorLoadPostView.setVisibility(View.GONE);
            }

            // Tests the whole list, not the page just parsed, so an empty appended page after
            // earlier pages keeps those posts on screen. Only a fully empty feed reuses the
            // no-connection layout with the no-post text and no image.
            if (posts.size() < 1) {
                loadMorePostView.setVisibility(View.GONE);
                noMorePostView.setVisibility(View.GONE);
                errorLoadPostView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                noConnLayout.setVisibility(View.VISIBLE);
                noConnImageView.setVisibility(View.GONE);
                noConnMessageView.setText(AppController.getInstance().getString(R.string.label_no_post));
                bannerHolder.setVisibility(View.GONE);
                topPostHolder.setVisibility(View.GONE);
            } else {
                loadingLayout.setVisibility(View.GONE);
                noConnLayout.setVisibility(View.GONE);
                // The banner is only shown here, never hidden, so its own buttons decide when it
                // goes away; the top-post block follows isTopPostVisible in both directions.
                if (isBannerVisible) {
                    bannerHolder.setVisibility(View.VISIBLE);
                }
                if (isTopPostVisible) {
                    topPostHolder.setVisibility(View.VISIBLE);
                } else {
                    topPostHolder.setVisibility(View.GONE);
                }
            }
            postAdapter.notifyDataSetChanged();
            // Clearing isLoading lets the scroll listener ask for the next page.
            isLoading = false;
            // Only an appended page advances currentPage; a fresh load keeps the 1 set by
            // fetchPosts. After page 2 is appended, currentPage goes from 1 to 2 and the next
            // request asks for page 3.
            if (append) {
                currentPage++;
            }
            if (scrollToTop) {
                // Posted to the list's queue, so the scroll runs after the adapter change has been
                // laid out. setSelectionAfterHeaderView and setSelection(0) then jump to the very
                // top, position 0 being the header.
                postListView.post(new Runnable() {
                    @Override
                    public void run() {
                        postListView.smoothScrollToPosition(0);
                        postListView.setSelectionAfterHeaderView();
                        postListView.setSelection(0);
                    }
                });
            }
        } catch (JSONException e) {
            isLoading = false;
            loadingLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            e.printStackTrace();
        }
    }

    /**
     * Starts a feed request. loadMore asks for the next page and only shows the footer spinner.
     * isRefresh is the swipe mode: it keeps the list and reports failure in a Snackbar. clearList
     * empties the list and shows the full-screen loader, and scrollToTop returns to the top after
     * success.
     */
    private void fetchPosts(final boolean loadMore, final boolean isRefresh, final boolean clearList, final boolean scrollToTop) {
        if (loadMore) {
            loadMorePostView.setVisibility(View.VISIBLE);
            noMorePostView.setVisibility(View.GONE);
            errorLoadPostView.setVisibility(View.GONE);
        } else {
            if (isRefresh) {
                loadingLayout.setVisibility(View.GONE);
                errorLoadPostView.setVisibility(View.GONE);
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
                errorLoadPostView.setVisibility(View.GONE);
            }
            if (clearList) {
                loadingLayout.setVisibility(View.VISIBLE);
                posts.clear();
                postAdapter.notifyDataSetChanged();
            }
            noConnLayout.setVisibility(View.GONE);
            // Every call that is not a load-more resets currentPage here, before queuing, so
            // getParams, which Volley calls later while building the body, sends page 1.
            currentPage = 1;
            isLoadMoreRequest = false;
            loadMorePostView.setVisibility(View.GONE);
        }

        JsonObjectRequest postFeedReq = new JsonObjectRequest(Request.Method.POST, ApiUrls.homePostsFeedUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response is ignored and the loaders keep their current state.
                if (response != null) {
                    parsePostFeed(response, loadMore, scrollToTop);
                    // Only the first page of the full feed is kept for offline use
                    if (currentPage == 1 && postType.equals("all")) {
                        // parsePostFeed has already run at this point, so after an appended page
                        // currentPage is above 1 and nothing is cached; only a response for page 1
                        // reaches cacheFeed.
                        try {
                            JSONArray feedArry = response.getJSONArray("post_feed");
                            cacheFeed(feedArry);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Outside refresh mode, a failed load-more shows the tappable footer error. A
                // failed first load falls back to the cache for the full feed at page 1, or shows
                // the retry layout, and a non-empty list only gets a Snackbar. The offline branch
                // further down applies the same rules.
                if (!isRefresh) {
                    if (loadMore) {
                        errorLoadPostView.setVisibility(View.VISIBLE);
                        noMorePostView.setVisibility(View.GONE);
                        loadMorePostView.setVisibility(View.GONE);
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                        loadMorePostView.setVisibility(View.GONE);
                        noMorePostView.setVisibility(View.GONE);
                        errorLoadPostView.setVisibility(View.GONE);
                        if (posts.size() <= 0 && loadMore) {
                            noConnLayout.setVisibility(View.VISIBLE);
                            noConnImageView.setVisibility(View.VISIBLE);
                            noConnMessageView.setText(getResources().getString(R.string.no_conn_retry));
                        } else if (posts.size() == 0) {
                            // Only the full feed's first page has a cache; loadCachedFeed fills
                            // the list and adds its own retry Snackbar, and the footer error
                            // offers another attempt.
                            if (currentPage == 1 && postType.equals("all")) {
                                loadCachedFeed();
                                errorLoadPostView.setVisibility(View.VISIBLE);
                                noMorePostView.setVisibility(View.GONE);
                                loadMorePostView.setVisibility(View.GONE);
                            } else {
                                noConnLayout.setVisibility(View.VISIBLE);
                                noConnImageView.setVisibility(View.VISIBLE);
                                noConnMessageView.setText(getResources().getString(R.string.no_conn_retry));
                            }
                        } else {
                            Snackbar.make(findViewById(R.id.root_home), R.string.label_post_refresh_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // A failed refresh stops the spinner and clears isLoading here, so a later
                    // scroll can try again.
                    swipeRefreshLayout.setRefreshing(false);
                    Snackbar.make(findViewById(R.id.root_home), R.string.label_post_refresh_failed, Snackbar.LENGTH_SHORT).show();
                    errorLoadPostView.setVisibility(View.VISIBLE);
                    noMorePostView.setVisibility(View.GONE);
                    loadMorePostView.setVisibility(View.GONE);
                    isLoading = false;
                }
            }
        }) {

            // Volley calls this while sending, so the page is read at that moment. For a load-more
            // with currentPage 2 it sends 3 and puts 2 back, and parsePostFeed sets 3 only once
            // that page has arrived.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                if (loadMore) {
                    currentPage = currentPage + 1;
                    params.put("page", "" + currentPage);
                    currentPage = currentPage - 1;
                } else {
                    params.put("page", "" + currentPage);
                }
                params.put("type", postType);
                params.put("cat_type", postCategory);
                // The stored user id and session token are read fresh for each request and sent
                // with it.
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }
        };

        // Offline, the request is never queued, and the same failure handling as onErrorResponse
        // runs at once.
        if (AppUtils.isNetworkConnected()) {
            AppController.getInstance().addToRequestQueue(postFeedReq);
        } else if (!isRefresh) {
            if (loadMore) {
                errorLoadPostView.setVisibility(View.VISIBLE);
                noMorePostView.setVisibility(View.GONE);
                loadMorePostView.setVisibility(View.GONE);
            } else {
                loadingLayout.setVisibility(View.GONE);
                loadMorePostView.setVisibility(View.GONE);
                noMorePostView.setVisibility(View.GONE);
                errorLoadPostView.setVisibility(View.GONE);
                if (posts.size() <= 0 && loadMore) {
                    noConnLayout.setVisibility(View.VISIBLE);
                    noConnImageView.setVisibility(View.VISIBLE);
                    noConnMessageView.setText(getResources().getString(R.string.no_conn_retry));
                } else if (posts.size() == 0) {
                    if (currentPage == 1 && postType.equals("all")) {
                        loadCachedFeed();
                        errorLoadPostView.setVisibility(View.VISIBLE);
                        noMorePostView.setVisibility(View.GONE);
                        loadMorePostView.setVisibility(View.GONE);
                    } else {
                        noConnLayout.setVisibility(View.VISIBLE);
                        noConnImageView.setVisibility(View.VISIBLE);
                        noConnMessageView.setText(getResources().getString(R.string.no_conn_retry));
                    }
                } else {
                    Snackbar.make(findViewById(R.id.root_home), R.string.label_post_refresh_failed, Snackbar.LENGTH_SHORT).show();
                }
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            Snackbar.make(findViewById(R.id.root_home), R.string.label_post_refresh_failed, Snackbar.LENGTH_SHORT).show();
            errorLoadPostView.setVisibility(View.VISIBLE);
            noMorePostView.setVisibility(View.GONE);
            loadMorePostView.setVisibility(View.GONE);
            isLoading = false;
        }
    }


    /**
     * Runs the delayed drawer and dialog actions. Each case first checks that the activity is
     * still reachable through the weak reference and does nothing otherwise.
     */
    static class HomeHandler extends Handler {
        WeakReference<XHomeActivity> activityRef;

        HomeHandler(XHomeActivity activity) {
            activityRef = new WeakReference<XHomeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            XHomeActivity theActivity = activityRef.get();
            switch (msg.what) {
                case MSG_INVITE_FEEDBACK:
                    if (theActivity != null) {
                        theActivity.openInviteFeedback();
                    }
                    break;
                case MSG_ABOUT:
                    if (theActivity != null) {
                        theActivity.openAbout();
                    }
                    break;
                case MSG_SEARCH:
                    if (theActivity != null) {
                        theActivity.openSearch();
                    }
                    break;
                case MSG_HELP:
                    if (theActivity != null) {
                        theActivity.openHelp();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches the user's profile, shows it in the drawer header and saves it to preferences, then
     * compares the session token and push id with the server's. The header loading view shows
     * while the request runs. A network error falls back to showCachedProfile, and profileRequest
     * keeps the last queued request.
     */
    public void loadProfileDetails() {
        navLoadingView.setVisibility(View.VISIBLE);
        navNoConnView.setVisibility(View.GONE);

        profileRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.myProfileDetailsUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        if (response.has("user_profile_details")) {
                            JSONArray jsonArry = response.getJSONArray("user_profile_details");
                            // Only the first element of user_profile_details is read.
                            JSONObject jsonObject = (JSONObject) jsonArry.get(0);

                            navTitleView.setText(AppUtils.decodeHtml(jsonObject.getString("user_full_name")));
                            navSubTitleView.setText(jsonObject.getString("user_email"));
                            navAvatarView.setImageResource(R.drawable.default_avatar);
                            navAvatarView.setImageUrl(String.format(ApiUrls.profPicUrl, jsonObject.getInt("user_prof_pic_id"), AppUtils.dpToPx(75.0F), AppUtils.dpToPx(75.0F)), AppController.getInstance().getImageLoader());
                            navAvatarView.setErrorImageResId(R.drawable.default_avatar);
                            navAvatarView.setDefaultImageResId(R.drawable.default_avatar);

                            prefsEditor.putString("logged_in_user_id", "" + jsonObject.getInt("user_id"));
                            prefsEditor.putString("logged_in_user_name", AppUtils.decodeHtml(jsonObject.getString("user_full_name")));
                            prefsEditor.putString("logged_in_user_email", jsonObject.getString("user_email"));
                            prefsEditor.putString("logged_in_user_prof_pic_id", "" + jsonObject.getInt("user_prof_pic_id"));
                            prefsEditor.putString("logged_in_user_dob", jsonObject.getString("user_dob"));
                            prefsEditor.putString("logged_in_user_gender", jsonObject.getString("user_gender"));
                            prefsEditor.putString("logged_in_user_country", AppUtils.decodeHtml(jsonObject.getString("user_country")));
                            prefsEditor.putString("logged_in_user_hobby", AppUtils.decodeHtml("" + jsonObject.getString("user_hobby")));
                            prefsEditor.putString("logged_in_user_abt", AppUtils.decodeHtml(jsonObject.getString("user_abt")));

                            // The referral fields are optional. If any of them is missing or
                            // malformed, all three get defaults, N, an empty code and 0, which
                            // overwrite any value already put.
                            try {
                                prefsEditor.putString("logged_in_user_referral_visible", jsonObject.getString("user_referral_visible"));
                                prefsEditor.putInt("logged_in_user_referral_count", jsonObject.getInt("user_referral_count"));
                                prefsEditor.putString("logged_in_user_referral_code", AppUtils.decodeHtml(jsonObject.getString("user_referral_code")));
                            } catch (Exception e) {
                                e.printStackTrace();
                                prefsEditor.putString("logged_in_user_referral_visible", "N");
                                prefsEditor.putString("logged_in_user_referral_code", "");
                                prefsEditor.putInt("logged_in_user_referral_count", 0);
                            }


                            // referral_dialogue_show stays true until the referral dialog has been
                            // shown once.
                            boolean referralDialogAllowed = prefs.getBoolean("referral_dialogue_show", true);

                            // The counter is read before it is incremented and stops growing at
                            // 55. The first successful load reads 0, so the values 10, 25 and 50
                            // match the 11th, 26th and 51st loads. Because the flag below turns
                            // false after a show, the dialog appears at most once.
                            long launchCounter = prefs.getLong("apps_launch_counter", 0);
                            if (launchCounter < 55) {
                                prefs.edit().putLong("apps_launch_counter", launchCounter + 1).apply();
                            }


                            if ((launchCounter == 10 || launchCounter == 25 || launchCounter == 50) && referralDialogAllowed) {
                                showReferralDialog();
                                prefsEditor.putBoolean("referral_dialogue_show", false);
                            }

                            // One apply saves the profile fields, the referral fields and the
                            // referral flag together. The launch counter above was written through
                            // a separate editor.
                            prefsEditor.apply();


                            // A stored token that differs from the token returned by the server
                            // opens the relogin dialog, which cannot be canceled.
                            String secToken = jsonObject.getString("sec_token");
                            if (!prefs.getString("logged_in_user_sec_token", "asd").equals(secToken)) {
                                showReloginDialog();
                            }
                            // When the server's push id differs from the stored one, registration
                            // is started again through XRegistrationIntentService, but only if
                            // Play services are available.
                            String gcmRegId = jsonObject.getString("gcm_reg_id");
                            if (!prefs.getString("gcm_reg_id", "null").equals(gcmRegId)) {
                                if (checkPlayServices()) {
                                    Intent i = new Intent(XHomeActivity.this, XRegistrationIntentService.class);
                                    startService(i);
                                }
                            }


                        } else if (response.has("msg")) {
                            // A response carrying msg unauthorised instead of details also forces
                            // a relogin. The catch below repeats the check, so a failure while
                            // reading details still honours it.
                            if ("unauthorised".equals(response.getString("msg"))) {
                                showReloginDialog();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            if (response.has("msg")) {
                                if ("unauthorised".equals(response.getString("msg"))) {
                                    showReloginDialog();
                                }
                            }
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                // Both header status views are hidden after any response, including a null one.
                navLoadingView.setVisibility(View.GONE);
                navNoConnView.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(tag, "Error: " + error.getMessage());
                navLoadingView.setVisibility(View.GONE);
                showCachedProfile();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(profileRequest);
    }


    /**
     * Called from the scroll listener. On the UI thread it starts a load-more fetch unless one is
     * already running or paging has ended, and it sets isLoading first so later scroll events are
     * ignored.
     */
    public void loadMorePosts() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isLoading && canLoadMore) {
                    canLoadMore = true;
                    isLoading = true;
                    isLoadMoreRequest = true;
                    fetchPosts(isLoadMoreRequest, false, false, false);
                }
            }
        });
    }

    /**
     * Restarts the current feed from page 1 with the list cleared, run 10 ms later on a new
     * main-thread Handler. The drawer and back handlers set postType before calling it, and the
     * request reads postType when it is sent.
     */
    public void reloadPosts() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                currentPage = 1;
                canLoadMore = true;
                isLoadMoreRequest = false;
                fetchPosts(isLoadMoreRequest, false, true, false);
            }
        }, 10);
    }

    /**
     * Shows the tappable footer error; its click listener in onCreate retries the next page.
     */
    public void showLoadError() {
        errorLoadPostView.setVisibility(View.VISIBLE);
        noMorePostView.setVisibility(View.GONE);
        loadMorePostView.setVisibility(View.GONE);
    }

    /**
     * Called from HomeHandler; runOnUiThread runs the body at once when it is already on the main
     * thread.
     */
    public void openInviteFeedback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(XHomeActivity.this, InvitenFeedbckActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    public void openSearch() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(XHomeActivity.this, SearchUserActivity.class);
                intent.putExtra("is_global_search", true);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    /**
     * Opens the in-app web view on the static help page, titled with the localized help label.
     */
    public void openHelp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(XHomeActivity.this, XWebViewActivity.class);
                intent.putExtra("passed_url", "http://app.example/api/v2/static/help.html");
                intent.putExtra("passed_title", getString(R.string.nav_head_help));
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    /**
     * Requests the header banner and fills it according to the response type. The update and
     * rate-us banners send the user to the store listing, the like-page banner opens the social
     * page, and a plain message may hide the action button. Rate-us and like-page are skipped once
     * their preference flag has been set, which their button does. Errors are only logged.
     */
    private void loadTopBanner() {
        JsonObjectRequest topBannerReq = new JsonObjectRequest(Request.Method.POST, ApiUrls.topBannerMsgUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response != null) {
                        int type = response.getInt("type");
                        if (type == BANNER_UPDATE) {
                            int verCode = response.getInt("ver_code");
                            // The update banner appears only when the server's ver_code exceeds
                            // 56; otherwise the banner is left as it is.
                            if (verCode > 56) {
                                bannerHolder.setVisibility(View.VISIBLE);
                                isBannerVisible = true;
                                String title = AppUtils.decodeHtml(response.getString("title"));
                                String desc = AppUtils.decodeHtml(response.getString("desc"));
                                String buttonText = response.getString("btn_txt");
                                bannerTitleView.setText(title);
                                bannerDescView.setText(desc);
                                bannerPositiveButton.setText(buttonText);

                                bannerPositiveButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        final String appName = getPackageName();
                                        // The market scheme opens an installed store app; when
                                        // none can handle it, ActivityNotFoundException falls back
                                        // to the store web page.
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                                        }
                                        bannerHolder.setVisibility(View.GONE);
                                        isBannerVisible = false;
                                    }
                                });
                            }
                        } else if (type == BANNER_RATE_US) {
                            boolean visible = response.getBoolean("visible");
                            if (visible && !prefs.getBoolean("has_user_rated", false)) {
                                bannerHolder.setVisibility(View.VISIBLE);
                                isBannerVisible = true;
                                String title = AppUtils.decodeHtml(response.getString("title"));
                                String desc = AppUtils.decodeHtml(response.getString("desc"));
                                String buttonText = response.getString("btn_txt");
                                bannerTitleView.setText(title);
                                bannerDescView.setText(desc);
                                bannerPositiveButton.setText(buttonText);
                                bannerPositiveButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        final String appName = getPackageName();
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                                        }
                                        // Marks the user as having rated, so later rate-us banners
                                        // stay hidden. The flag is set on the tap, whatever
                                        // happens in the store afterwards.
                                        prefsEditor.putBoolean("has_user_rated", true).apply();
                                        bannerHolder.setVisibility(View.GONE);
                                        isBannerVisible = false;
                                    }
                                });
                            }
                        } else if (type == BANNER_LIKE_PAGE) {
                            boolean visible = response.getBoolean("visible");
                            if (visible && !prefs.getBoolean("has_user_page_liked", false)) {
                                bannerHolder.setVisibility(View.VISIBLE);
                                isBannerVisible = true;
                                String title = AppUtils.decodeHtml(response.getString("title"));
                                String desc = AppUtils.decodeHtml(response.getString("desc"));
                                String buttonText = response.getString("btn_txt");
                                bannerTitleView.setText(title);
                                bannerDescView.setText(desc);
                                bannerPositiveButton.setText(buttonText);
                                bannerPositiveButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(getFacebookPageUrl(XHomeActivity.this)));
                                        startActivity(intent);
                                        prefsEditor.putBoolean("has_user_page_liked", true).apply();
                                        bannerHolder.setVisibility(View.GONE);
                                        isBannerVisible = false;
                                    }
                                });
                            }
                        } else if (type == BANNER_MESSAGE) {
                            boolean visible = response.getBoolean("visible");
                            if (visible) {
                                bannerHolder.setVisibility(View.VISIBLE);
                                isBannerVisible = true;
                                String title = AppUtils.decodeHtml(response.getString("title"));
                                String desc = AppUtils.decodeHtml(response.getString("desc"));
                                boolean hidePostBtn = response.getBoolean("hide_post_btn");
                                bannerTitleView.setText(title);
                                bannerDescView.setText(desc);
                                // When hide_post_btn is true, the positive button is hidden and
                                // only the text and the negative button remain.
                                if (hidePostBtn) {
                                    bannerPositiveButton.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            bannerHolder.setVisibility(View.GONE);
                            isBannerVisible = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(tag, "Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(topBannerReq);
    }


    /**
     * Builds the link for the social page. If the social app is installed with a versionCode at or
     * above the threshold, the page URL is wrapped in a facewebmodal deep link. An older version
     * gets the page-id deep link, and without the app the plain web URL is returned.
     */
    public String getFacebookPageUrl(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                return "fb://facewebmodal/f?href=" + facebookPageUrl;
            } else {
                return "fb://page/" + facebookPageId;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return facebookPageUrl;

        }
    }

    /**
     * Hides the badge for counts below 1, including negative totals left by a large read count.
     * Counts 1 to 9 show the digit and 10 or more show 9+, so 12 shows 9+.
     */
    private void updateNotificationBadge(int count) {
        if (count < 1) {
            notificationCountView.setVisibility(View.GONE);
        } else {
            notificationCountView.setVisibility(View.VISIBLE);
            if (count > 9) {
                notificationCountView.setText("9+");
            } else {
                notificationCountView.setText("" + count);
            }
        }
    }

    /**
     * Follows the same rule as the notification badge: 0 hides it, 4 shows 4 and 15 shows 9+.
     */
    private void updateMessageBadge(int count) {
        if (count < 1) {
            messageCountView.setVisibility(View.GONE);
        } else {
            messageCountView.setVisibility(View.VISIBLE);
            if (count > 9) {
                messageCountView.setText("9+");
            } else {
                messageCountView.setText("" + count);
            }
        }
    }

    /**
     * Returns true only when Play services report success. A problem the user can resolve shows
     * the library's error dialog; any other result is only logged.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();

            } else {
                Log.i(tag, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the item for currentNavItemId in the drawer. setCheckable comes first because
     * restoreNavSelection can leave an item non-checkable.
     */
    private void checkCurrentNavItem() {
        MenuItem current_item = navigationView.getMenu().findItem(currentNavItemId);
        if (current_item != null) {
            current_item.setCheckable(true);
            current_item.setChecked(true);
        }
    }

    /**
     * A warning dialog that can't be canceled and has only a confirm button, so the only way out
     * is logging out.
     */
    private void showReloginDialog() {
        alertDialog = new SweetAlertDialog(XHomeActivity.this, SweetAlertDialog.WARNING_TYPE);
        alertDialog.setTitleText(AppController.getInstance().getString(R.string.label_pwd_chng));
        alertDialog.setContentText(AppController.getInstance().getString(R.string.label_relogin_msg));
        alertDialog.setConfirmText(AppController.getInstance().getString(R.string.label_relogin));
        alertDialog.showCancelButton(false);
        alertDialog.setCancelable(false);
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                logout();
            }
        });
        alertDialog.show();
    }

    /**
     * Logout needs a connection. It shows the loader, sends the server logout and starts the
     * unregistration service with clear_gcm_id; offline it only shows a Snackbar.
     */
    private void logout() {
        if (AppUtils.isNetworkConnected()) {
            loadingLayout.setVisibility(View.VISIBLE);
            sendLogoutRequest();
            Intent i = new Intent(this, XUnregistrationIntentService.class);
            i.putExtra("clear_gcm_id", true);
            startService(i);
        } else {
            Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the server to clear the push id by posting a blank gcm_reg_id. When status is success,
     * all local session data is wiped and the app restarts on the login screen in a fresh task;
     * any other status or an error shows a Snackbar.
     */
    private void sendLogoutRequest() {
        JsonObjectRequest logoutReq = new JsonObjectRequest(Request.Method.POST, ApiUrls.saveGcmIdUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingLayout.setVisibility(View.GONE);
                if (response != null) {
                    try {
                        if (response.getString("status").equals("success")) {
                            prefsEditor.putString("logged_in_user_id", null);
                            prefsEditor.putString("logged_in_user_name", null);
                            prefsEditor.putString("logged_in_user_email", null);
                            prefsEditor.putString("logged_in_user_sec_token", null);
                            prefsEditor.putString("logged_in_user_prof_pic_id", null);
                            prefsEditor.putString("logged_in_user_gender", null);
                            prefsEditor.putString("logged_in_user_country", null);
                            prefsEditor.putString("logged_in_user_hobby", null);
                            prefsEditor.putString("logged_in_user_validated", null);
                            prefsEditor.putString("gcm_reg_id", "n");
                            // Android applies clear() before the other edits in the same batch,
                            // whatever the call order, so the puts above still count: the null
                            // values remove their keys and gcm_reg_id is left as n.
                            prefsEditor.clear();
                            prefsEditor.apply();
                            // finishAffinity closes this activity and those below it in the task,
                            // and the new-task and clear-task flags leave the login screen as the
                            // only activity.
                            android.support.v4.app.ActivityCompat.finishAffinity(XHomeActivity.this);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            Intent gotoLogin = new Intent(XHomeActivity.this, XLoginActivity.class);
                            gotoLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(gotoLogin);
                        } else {
                            Snackbar.make(findViewById(R.id.root_home), R.string.some_wrong_later, Snackbar.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(tag, "Error: " + error.getMessage());
                loadingLayout.setVisibility(View.GONE);
                Snackbar.make(findViewById(R.id.root_home), R.string.some_wrong_later, Snackbar.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("gcm_reg_id", " ");
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(logoutReq);
    }

    private void openAbout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(XHomeActivity.this, XAboutPrefActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }


    /**
     * Feed items need a connection. They set postType, and postCategory for categories, restyle
     * the title, check the item, show the loader and call reloadPosts; offline they show a
     * Snackbar and restore the previous check. Other items open screens, directly or through
     * delayed handler messages. The drawer closes after every selection and the event is always
     * consumed.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.nav_all_posts) {
            if (AppUtils.isNetworkConnected()) {
                // isLoading is set before the delayed reload, so scrolling in the meantime cannot
                // start a load-more for the old feed.
                isLoading = true;
                postType = "all";
                setHomeTitle("Nimbus ");
                currentNavItemId = R.id.nav_all_posts;
                checkCurrentNavItem();
                noConnLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                reloadPosts();
            } else {
                Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
                restoreNavSelection(R.id.nav_all_posts);
            }
        } else if (id == R.id.nav_choice_list) {
            if (AppUtils.isNetworkConnected()) {
                noConnLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                isLoading = true;
                // The choice list does not become currentNavItemId. It unchecks the current item,
                // so the drawer shows no check while this list is open.
                postType = "chc";
                setHomeTitle(AppController.getInstance().getString(R.string.nav_head_choice_list));
                navigationView.getMenu().findItem(currentNavItemId).setChecked(false);
                reloadPosts();
            } else {
                Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
            }
        } else if (id == R.id.nav_trending_posts) {
            if (AppUtils.isNetworkConnected()) {
                isLoading = true;
                postType = "trnd";
                setHomeTitle(AppController.getInstance().getString(R.string.nav_head_trending_posts));
                currentNavItemId = R.id.nav_trending_posts;
                checkCurrentNavItem();
                noConnLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                reloadPosts();
            } else {
                Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
                restoreNavSelection(R.id.nav_trending_posts);
            }
        } else if (id == R.id.nav_art_posts) {
            if (AppUtils.isNetworkConnected()) {
                isLoading = true;
                postType = "cat";
                postCategory = "art";
                setHomeTitle(AppController.getInstance().getString(R.string.nav_head_art_posts));
                currentNavItemId = R.id.nav_art_posts;
                checkCurrentNavItem();
                noConnLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                reloadPosts();
            } else {
                Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
                restoreNavSelection(R.id.nav_art_posts);
            }
        } else if (id == R.id.nav_literature_posts) {
            if (AppUtils.isNetworkConnected()) {
                isLoading = true;
                postType = "cat";
                postCategory = "literature";
                setHomeTitle(AppController.getInstance().getString(R.string.nav_head_literature_posts));
                currentNavItemId = R.id.nav_literature_posts;
                checkCurrentNavItem();
                noConnLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                reloadPosts();
            } else {
                Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
                restoreNavSelection(R.id.nav_literature_posts);
            }
        } else if (id == R.id.nav_cuisine_posts) {
            if (AppUtils.isNetworkConnected()) {
                isLoading = true;
                postType = "cat";
                postCategory = "cuisine";
                setHomeTitle(AppController.getInstance().getString(R.string.nav_head_cuisine_posts));
                currentNavItemId = R.id.nav_cuisine_posts;
                checkCurrentNavItem();
                noConnLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                reloadPosts();
            } else {
                Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
                restoreNavSelection(R.id.nav_cuisine_posts);
            }
        } else if (id == R.id.nav_photography_posts) {
            if (AppUtils.isNetworkConnected()) {
                isLoading = true;
                postType = "cat";
                postCategory = "photography";
                setHomeTitle(AppController.getInstance().getString(R.string.nav_head_photography_posts));
                currentNavItemId = R.id.nav_photography_posts;
                checkCurrentNavItem();
                noConnLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                reloadPosts();
            } else {
                Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
                restoreNavSelection(R.id.nav_photography_posts);
            }
        } else if (id == R.id.nav_travel_posts) {
            if (AppUtils.isNetworkConnected()) {
                isLoading = true;
                postType = "cat";
                postCategory = "travel";
                setHomeTitle(AppController.getInstance().getString(R.string.nav_head_travel_posts));
                currentNavItemId = R.id.nav_travel_posts;
                checkCurrentNavItem();
                noConnLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                reloadPosts();
            } else {
                Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
                restoreNavSelection(R.id.nav_travel_posts);
            }
        } else if (id == R.id.nav_collection_posts) {
            if (AppUtils.isNetworkConnected()) {
                isLoading = true;
                postType = "cat";
                postCategory = "collection";
                setHomeTitle(AppController.getInstance().getString(R.string.nav_head_collection_posts));
                currentNavItemId = R.id.nav_collection_posts;
                checkCurrentNavItem();
                noConnLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                reloadPosts();
            } else {
                Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
                restoreNavSelection(R.id.nav_collection_posts);
            }
        } else if (id == R.id.nav_technology_posts) {
            if (AppUtils.isNetworkConnected()) {
                isLoading = true;
                postType = "cat";
                postCategory = "technology";
                setHomeTitle(AppController.getInstance().getString(R.string.nav_head_technology_posts));
                currentNavItemId = R.id.nav_technology_posts;
                checkCurrentNavItem();
                noConnLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                reloadPosts();
            } else {
                Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
                restoreNavSelection(R.id.nav_technology_posts);
            }
        } else if (id == R.id.nav_fashion_posts) {
            if (AppUtils.isNetworkConnected()) {
                isLoading = true;
                postType = "cat";
                postCategory = "fashion";
                setHomeTitle(AppController.getInstance().getString(R.string.nav_head_fashion_posts));
                currentNavItemId = R.id.nav_fashion_posts;
                checkCurrentNavItem();
                noConnLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                reloadPosts();
            } else {
                Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
                restoreNavSelection(R.id.nav_fashion_posts);
            }
        } else if (id == R.id.nav_others_posts) {
            if (AppUtils.isNetworkConnected()) {
                isLoading = true;
                postType = "cat";
                postCategory = "others";
                setHomeTitle(AppController.getInstance().getString(R.string.nav_head_others_posts));
                currentNavItemId = R.id.nav_others_posts;
                checkCurrentNavItem();
                noConnLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                reloadPosts();
            } else {
                Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
                restoreNavSelection(R.id.nav_others_posts);
            }
        } else if (id == R.id.nav_my_zone) {
            // The my-zone item opens the invite and feedback screen through the handler.
            handler.sendEmptyMessageDelayed(MSG_INVITE_FEEDBACK, 220L);
        } else if (id == R.id.nav_search) {
            handler.sendEmptyMessageDelayed(MSG_SEARCH, 220L);
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(XHomeActivity.this, XSettingsActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (id == R.id.nav_logout) {
            logout();
        } else if (id == R.id.nav_help) {
            handler.sendEmptyMessageDelayed(MSG_HELP, 250L);
        } else if (id == R.id.nav_about) {
            handler.sendEmptyMessageDelayed(MSG_ABOUT, 220L);
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Undoes the check the drawer placed on a tapped item that could not load: that item is made
     * non-checkable and unchecked, then the current feed's item is checked again. When both ids
     * are the same, the item ends up checked.
     */
    private void restoreNavSelection(int id) {
        MenuItem newSelectedItem = navigationView.getMenu().findItem(id);
        if (newSelectedItem != null) {
            newSelectedItem.setCheckable(false);
            newSelectedItem.setChecked(false);
        }
        MenuItem prev_item = navigationView.getMenu().findItem(currentNavItemId);
        if (prev_item != null) {
            prev_item.setCheckable(true);
            prev_item.setChecked(true);
        }
    }


    /**
     * Swipe-refresh entry point. After 10 ms it cancels the notification with the id that onCreate
     * also clears, resets the unread new-post counter and fetches page 1 in refresh mode, so the
     * list stays until the response replaces it.
     */
    private void refreshPosts() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationManager notiMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notiMgr.cancel(10001);
                prefsEditor.putInt("gcm_unread_new_post", 0).apply();
                currentPage = 1;
                canLoadMore = true;
                isLoadMoreRequest = false;
                fetchPosts(isLoadMoreRequest, true, false, false);

            }
        }, 10);
    }

    /**
     * Opens post creation for a result with no picture chosen beforehand; an OK result only shows
     * a Snackbar that depends on connectivity.
     */
    private void openCreatePost() {
        Intent intent = new Intent(XHomeActivity.this, CreatePostActivity.class);
        intent.putExtra("FROM_RECENT_PIC", false);
        startActivityForResult(intent, UPLOAD_POST);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * The notification screen returns notifi_read, which onActivityResult subtracts from the
     * notification badge.
     */
    private void openNotifications() {
        Intent intent = new Intent(XHomeActivity.this, NotificationActivity.class);
        startActivityForResult(intent, NOTIFICATION);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * A successful edit makes onActivityResult reload the profile into the drawer header.
     */
    private void openProfileEdit() {
        Intent intent = new Intent(XHomeActivity.this, MyProfEditActivity.class);
        startActivityForResult(intent, PROFILE_EDIT);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    /**
     * An OK result from the inbox queues a job that fetches the unread message count again.
     */
    private void openInbox() {
        Intent intent = new Intent(XHomeActivity.this, MessageInboxActivity.class);
        startActivityForResult(intent, CHAT);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void openInboxFromFab() {
        openInbox();
    }

    /**
     * Requests the profile picture at the screen width for both sides, so a 1080-pixel-wide screen
     * asks for 1080 by 1080. The stored picture id defaults to 0.
     */
    private void openProfilePic() {
        Intent profilePicIntent = new Intent(XHomeActivity.this, ProfilePicActivity.class);
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int width = screenSize.x;
        profilePicIntent.putExtra("image_url", String.format(ApiUrls.profPicUrl, prefs.getString("logged_in_user_prof_pic_id", "0"), width, width));
        profilePicIntent.putExtra("play_exit_anim", false);
        startActivity(profilePicIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Queues a background job with the stored user id and token on the shared JobManager; this
     * method does not touch the badge itself.
     */
    private void fetchMessageCount() {
        jobManager.addJobInBackground(new FetchCountJob(prefs.getString("logged_in_user_id", ""), prefs.getString("logged_in_user_sec_token", "")));
    }

    /**
     * Queues the unread-notification count job the same way; the badge changes only when a count
     * is delivered to this screen.
     */
    private void fetchNotificationCount() {
        jobManager.addJobInBackground(new FetchUnreadCountJob(prefs.getString("logged_in_user_id", ""), prefs.getString("logged_in_user_sec_token", "")));
    }

    /**
     * Requests the three top posts for the header. The pictures are disabled and the ids zeroed
     * before the request, so a tap before data arrives does nothing. The click listeners are set
     * at once and read the fields when tapped. The block is filled and enabled only when the
     * server marks it visible and exactly three entries are held; every other outcome hides it.
     */
    private void loadTopPosts() {
        topPostPicOne.setEnabled(false);
        topPostPicTwo.setEnabled(false);
        topPostPicThree.setEnabled(false);
        topPostIdOne = 0;
        topPostIdTwo = 0;
        topPostIdThree = 0;
        JsonObjectRequest topPostReq = new JsonObjectRequest(Request.Method.POST, ApiUrls.topPostsUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        if ("success".equals(response.getString("status"))) {
                            isTopPostVisible = response.getBoolean("top_post_visible");
                            if (isTopPostVisible) {
                                topPostHolder.setVisibility(View.VISIBLE);
                                JSONObject obj = response.getJSONObject("top_post_arry");
                                JSONArray jsonArry = obj.getJSONArray("top_post_feed");
                                if (jsonArry.length() > 0) {
                                    for (int i = 0; i < jsonArry.length(); i++) {
                                        JSONObject postObj = (JSONObject) jsonArry.get(i);

                                        Location location = new Location();
                                        location.setPostId(postObj.getInt("post_id"));
                                        location.setPicId(postObj.getInt("post_pic_id"));
                                        location.setDescription(AppUtils.decodeHtml(postObj.getString("post_desc")).replaceAll("z#z", "<br>"));
                                        location.setTitle(AppUtils.decodeHtml(postObj.getString("post_title")));
                                        // Entries are appended to topPosts, which this method does
                                        // not clear, so the size test below counts every entry
                                        // held.
                                        topPosts.add(location);
                                    }
                                }
                                if (topPosts.size() == 3) {
                                    topPostIdOne = topPosts.get(0).getPostId();
                                    topPostIdTwo = topPosts.get(1).getPostId();
                                    topPostIdThree = topPosts.get(2).getPostId();
                                    topPostPicIdOne = topPosts.get(0).getPicId();
                                    topPostPicIdTwo = topPosts.get(1).getPicId();
                                    topPostPicIdThree = topPosts.get(2).getPicId();
                                    topPostTextOne.setText(topPosts.get(0).getDescription());
                                    topPostTextTwo.setText(topPosts.get(1).getDescription());
                                    topPostTextThree.setText(topPosts.get(2).getDescription());
                                    topPostNameOne = topPosts.get(0).getTitle();
                                    topPostNameTwo = topPosts.get(1).getTitle();
                                    topPostNameThree = topPosts.get(2).getTitle();


                                    // Thumbnails use the post picture URL with the quality string
                                    // 50.
                                    topPostPicOne.setImageUrl(String.format(ApiUrls.postPicUrl, "" + topPostPicIdOne, "50"), AppController.getInstance().getImageLoader());
                                    topPostPicTwo.setImageUrl(String.format(ApiUrls.postPicUrl, "" + topPostPicIdTwo, "50"), AppController.getInstance().getImageLoader());
                                    topPostPicThree.setImageUrl(String.format(ApiUrls.postPicUrl, "" + topPostPicIdThree, "50"), AppController.getInstance().getImageLoader());
                                    topPostPicOne.setEnabled(true);
                                    topPostPicTwo.setEnabled(true);
                                    topPostPicThree.setEnabled(true);
                                    topPostTitleView.setText(AppUtils.decodeHtml(response.getString("top_post_title")));

                                } else {
                                    topPostHolder.setVisibility(View.GONE);
                                }
                            } else {
                                topPostHolder.setVisibility(View.GONE);
                            }
                        } else {
                            topPostHolder.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        topPostHolder.setVisibility(View.GONE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A request error leaves the block as it is; onCreate starts it hidden.
                Log.e(tag, "Error Top Post: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(topPostReq);

        topPostPicOne.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                openPost(topPostNameOne, topPostIdOne);
            }
        });
        topPostPicTwo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                openPost(topPostNameTwo, topPostIdTwo);
            }
        });
        topPostPicThree.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                openPost(topPostNameThree, topPostIdThree);
            }
        });
    }


    /**
     * Registers the receiver for unregistration_complete at most once until onPause clears the
     * flag; onCreate and onResume both call it.
     */
    private void registerUnregistrationReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(unregistrationReceiver, new IntentFilter("unregistration_complete"));
            isReceiverRegistered = true;
        }
    }


    /**
     * Copies a like into the cached feed, so the offline view matches: the entry at position gets
     * the new count and is marked liked. When the index is past the cached array, or nothing is
     * cached, the exception is caught and the cache stays unchanged.
     */
    @Override
    public void onAction(int position, int likeCount) {
        // Only the cached first page is kept in sync
        if (position < 10) {
            try {
                JSONArray feedArry = getCachedFeed();
                JSONObject postObj = (JSONObject) feedArry.get(position);
                postObj.put("post_like_count", likeCount);
                postObj.put("post_has_liked", true);
                cacheFeed(feedArry);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Keeps the post so the COMMENT_POST result can add the returned comment count to it.
     */
    @Override
    public void onCommentsSelected(Venue post) {
        selectedPost = post;
        Intent intent = new Intent(XHomeActivity.this, ShowCommentsActivity.class);
        intent.putExtra("post_id", post.getPostId());
        intent.putExtra("post_creator_id", post.getCreatorId());
        startActivityForResult(intent, COMMENT_POST);
        overridePendingTransition(R.anim.popup_show, 0);
    }


    /**
     * Keeps the post and its position for the VIEW_POST result, which updates likes, comments and
     * views and writes a like into the cache at that position.
     */
    @Override
    public void onPostSelected(Venue post, int position) {
        selectedPost = post;
        selectedPostPosition = position;
        Intent intent = new Intent(XHomeActivity.this, ViewPostActivity.class);
        intent.putExtra("post_name", post.getTitle());
        intent.putExtra("post_id", post.getPostId());
        intent.putExtra("post_type", "");
        intent.putExtra("from_notifi", false);
        startActivityForResult(intent, VIEW_POST);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    /**
     * Opens the full picture view with the post's like state, the texts and image quality supplied
     * by the adapter, and ids sent as strings. The VIEW_POST_FULL result only updates likes.
     */
    @Override
    public void onPictureSelected(Venue post, int position, String commentText, String viewText, String imageQuality) {
        selectedPost = post;
        selectedPostPosition = position;
        Intent intent = new Intent(XHomeActivity.this, PostPicFullViewActivity.class);
        intent.putExtra("is_from_view_post", false);
        intent.putExtra("is_post_liked", post.isLiked());
        intent.putExtra("post_pic_id", "" + post.getPicId());
        intent.putExtra("post_id", "" + post.getPostId());
        intent.putExtra("post_creator_pf_id", "" + post.getCreatorId());
        intent.putExtra("post_like_count", post.getLikeCount());
        intent.putExtra("post_cmnt_txt", commentText);
        intent.putExtra("post_view_txt", viewText);
        intent.putExtra("image_qlty", imageQuality);
        startActivityForResult(intent, VIEW_POST_FULL);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Applies results from the screens launched with the request codes above to the remembered
     * selectedPost, then redraws the list. Extras are read with getExtras().get and casts, so a
     * missing extra or intent throws, is caught, and that update is skipped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case VIEW_POST:
                if (resultCode == RESULT_OK) {
                    try {
                        boolean _isUserLiked = (Boolean) intent.getExtras().get("is_user_liked_post");
                        int commentCount = (int) intent.getExtras().get("comment_added");
                        if (selectedPost != null) {
                            if (_isUserLiked) {
                                // A like adds exactly one to the count, so 41 becomes 42, and the
                                // new total is written to the cache through onAction.
                                int postLikeCount = selectedPost.getLikeCount() + 1;
                                selectedPost.setLikeCount(postLikeCount);
                                selectedPost.setLiked(true);
                                onAction(selectedPostPosition, postLikeCount);
                            }
                            // The returned count is added to the current total, and it is stored
                            // unless the sum is below zero.
                            commentCount = commentCount + selectedPost.getCommentCount();
                            if (commentCount >= 0) {
                                selectedPost.setCommentCount(commentCount);
                            }
                        }
                        postAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The view count goes up by one every time the post screen returns, whatever the
                // result code.
                if (selectedPost != null) {
                    selectedPost.setViewCount(selectedPost.getViewCount() + 1);
                    postAdapter.notifyDataSetChanged();
                }
                break;
            case CHAT:
                if (resultCode == RESULT_OK) {
                    fetchMessageCount();
                }
                break;
            case COMMENT_POST:
                if (resultCode == RESULT_OK) {
                    try {
                        int commentCount = (int) intent.getExtras().get("comment_added");
                        if (selectedPost != null) {
                            // Follows the same rule as VIEW_POST: a returned 2 on a post with 5
                            // comments stores 7, and a negative sum is not stored.
                            commentCount = commentCount + selectedPost.getCommentCount();
                            if (commentCount >= 0) {
                                selectedPost.setCommentCount(commentCount);
                            }
                        }
                        postAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case NOTIFICATION:
                if (resultCode == RESULT_OK) {
                    // The read count is subtracted, so 7 minus 3 leaves 4; a missing extra
                    // subtracts 0.
                    int decVal = intent.getIntExtra("notifi_read", 0);
                    notificationCount -= decVal;
                    updateNotificationBadge(notificationCount);
                }
                break;
            case PROF_PIC_ZOOM:
                if (resultCode == RESULT_OK) {
                    navTitleView.setText(prefs.getString("logged_in_user_name", ""));
                    // Reloads the avatar at a 100 dp square from the stored picture id.
                    navAvatarView.setImageUrl(String.format(ApiUrls.profPicUrl, prefs.getString("logged_in_user_prof_pic_id", "0"), AppUtils.dpToPx(100.0F), AppUtils.dpToPx(100.0F)), AppController.getInstance().getImageLoader());
                    navAvatarView.setErrorImageResId(R.drawable.default_avatar);
                    navAvatarView.setDefaultImageResId(R.drawable.default_avatar);
                }
                break;
            case PROFILE_EDIT:
                if (resultCode == RESULT_OK) {
                    loadProfileDetails();
                }
                break;
            case UPLOAD_POST:
                if (resultCode == RESULT_OK) {
                    if (AppUtils.isNetworkConnected()) {
                        Snackbar.make(findViewById(R.id.root_home), R.string.post_upload_msg, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(findViewById(R.id.root_home), R.string.no_conn_upload, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case POST_EDIT:
                if (resultCode == RESULT_OK) {
                    if (AppUtils.isNetworkConnected()) {
                        Snackbar.make(findViewById(R.id.root_home), R.string.post_edit_msg, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(findViewById(R.id.root_home), R.string.no_conn_edit, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case VIEW_POST_FULL:
                if (resultCode == RESULT_OK) {
                    try {
                        boolean _isUserLiked = (Boolean) intent.getExtras().get("is_user_liked_post");
                        if (selectedPost != null) {
                            if (_isUserLiked) {
                                int postLikeCount = selectedPost.getLikeCount() + 1;
                                selectedPost.setLikeCount(postLikeCount);
                                selectedPost.setLiked(true);
                                onAction(selectedPostPosition, postLikeCount);
                            }
                        }
                        postAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the header strip with the library's adapter of recent device images and hides the
     * strip when the adapter is empty. A tap opens post creation for that picture.
     */
    private void loadRecentImages() {
        ImageAdapter adapter = new RecentImages().getAdapter(this);
        recentImageGrid.setAdapter(adapter);
        recentImageGrid.setHorizontalScrollBarEnabled(false);
        recentImageGrid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView parent, View view, int position, long id) {
                try {
                    // The adapter's row id is used as the MediaStore image id. Any failure while
                    // building or starting the intent shows a Snackbar.
                    Uri fullPhotoUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    Intent intent = new Intent(XHomeActivity.this, CreatePostActivity.class);
                    intent.putExtra("FROM_RECENT_PIC", true);
                    intent.putExtra("URI_RECENT_PIC", "" + fullPhotoUri);
                    startActivityForResult(intent, UPLOAD_POST);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(findViewById(R.id.root_home), R.string.label_get_pic_failed, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        if (adapter.getCount() <= 0) {
            recentImageHolder.setVisibility(View.GONE);
        }
    }


    /**
     * Back closes the drawer first, then the floating menu, then returns any other feed to the
     * full feed; only on the full feed does the activity's default back handling run.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (fabMenu.isOpened()) {
            fabMenu.close(true);
        } else if (!"all".equals(postType)) {
            isLoading = true;
            postType = "all";
            setHomeTitle("Nimbus ");
            currentNavItemId = R.id.nav_all_posts;
            noConnLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            reloadPosts();
            MenuItem current_item = navigationView.getMenu().findItem(currentNavItemId);
            if (current_item != null) {
                current_item.setCheckable(true);
                current_item.setChecked(true);
            }
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Sets up preferences, the toolbar, the floating menu, the list with header and footer, the
     * drawer and all listeners, then starts the banner, badge-count, feed, profile and top-post
     * loads. With saved state it restores the feed selection and posts and fetches only if the
     * saved list is empty. A fresh start loads from the network online and shows the cache
     * offline.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme is set before setContentView, so the layout inflated below uses it.
        setTheme(R.style.AppTheme_NoActionBar);


        prefs = AppController.getDefaultPreferences(this);
        // prefsEditor is one editor shared by the whole class: puts stay pending until some apply,
        // so the unread counter reset just below is saved by the later apply that also stores
        // is_home_active.
        prefsEditor = AppController.getDefaultPreferences(this).edit();


        jobManager = AppController.getInstance().getJobManager();


        callbackManager = CallbackManager.Factory.create();
        shareCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onSuccess(Sharer.Result result) {

            }

            @Override
            public void onError(FacebookException error) {
            }
        };

        // Starting state for paging and the header blocks; a saved state overrides postType below.
        postType = "all";
        isLoading = false;
        canLoadMore = true;
        isLoadMoreRequest = false;
        isBannerVisible = false;
        isTopPostVisible = false;


        prefsEditor.putInt("gcm_unread_new_post", 0);
        NotificationManager notiMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the same notification id that refreshPosts cancels.
        notiMgr.cancel(10001);

        setContentView(R.layout.activity_xhome);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_xhome);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            notificationButton = (RelativeLayout) toolbar.findViewById(R.id.toolbar_notif);
            messageButton = (RelativeLayout) toolbar.findViewById(R.id.toolbar_msg);
            notificationCountView = (TextView) toolbar.findViewById(R.id.tv_notification_count);
            messageCountView = (TextView) toolbar.findViewById(R.id.tv_msg_count);
        }
        notificationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openNotifications();
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openInbox();
            }
        });
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_home_title);


        noConnLayout = (RelativeLayout) findViewById(R.id.home_no_conn);
        noConnMessageView = (FontTextView) findViewById(R.id.ftv_no_conn_msg_home);
        noConnImageView = (ImageView) findViewById(R.id.iv_no_conn_home);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_home);

        ShimmerRecyclerView shimmerRecycView = (ShimmerRecyclerView) findViewById(R.id.shimmer_recycler_view);
        shimmerRecycView.setLayoutManager(new LinearLayoutManager(this));
        shimmerRecycView.setDemoLayoutManager(ShimmerRecyclerView.LayoutMangerType.LINEAR_HORIZONTAL);
        shimmerRecycView.showShimmerAdapter();


        fabMenu = (FloatingActionMenu) findViewById(R.id.fab_menu_home);
        // The main button toggles the menu open or closed with animation.
        fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.toggle(true);
            }
        });
        fabPost = (FloatingActionButton) findViewById(R.id.fab_post);
        fabProfile = (FloatingActionButton) findViewById(R.id.fab_profile);
        fabInbox = (FloatingActionButton) findViewById(R.id.fab_inbox);

        fabPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each action closes the menu without animation before opening its screen.
                fabMenu.close(false);
                openCreatePost();
            }
        });
        fabProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.close(false);
                openProfileEdit();
            }
        });
        fabInbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.close(false);
                openInboxFromFab();
            }
        });
        fabMenu.setClosedOnTouchOutside(true);

        postListView = (ListView) findViewById(R.id.home_post_list);
        // Footer and header are inflated without a parent because the ListView attaches them
        // itself.
        footerView = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.home_post_footer, null);
        headerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.home_post_header, null);

        noMorePostView = (LinearLayout) footerView.findViewById(R.id.ll_no_more_post);
        loadMorePostView = (LinearLayout) footerView.findViewById(R.id.ll_load_more_post);
        errorLoadPostView = (LinearLayout) footerView.findViewById(R.id.ll_err_load_post);
        // Tapping the footer error retries the next page directly, skipping the isLoading and
        // canLoadMore checks of loadMorePosts.
        errorLoadPostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canLoadMore = true;
                isLoading = true;
                isLoadMoreRequest = true;
                fetchPosts(isLoadMoreRequest, false, false, false);
            }
        });
        loadMorePostView.setVisibility(View.GONE);

        bannerHolder = (LinearLayout) headerView.findViewById(R.id.ll_banner_holder);
        topPostHolder = (LinearLayout) headerView.findViewById(R.id.ll_top_post_holder);

        bannerTitleView = (TextView) headerView.findViewById(R.id.tv_title);
        bannerDescView = (TextView) headerView.findViewById(R.id.tv_desc);
        bannerPositiveButton = (Button) headerView.findViewById(R.id.btn_positive);
        bannerNegativeButton = (Button) headerView.findViewById(R.id.btn_negetive);
        // Both header blocks start hidden until their requests succeed.
        bannerHolder.setVisibility(View.GONE);
        topPostHolder.setVisibility(View.GONE);

        // The negative button only hides the banner for now; no preference is stored, so the next
        // banner request can show it again.
        bannerNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bannerHolder.setVisibility(View.GONE);
                isBannerVisible = false;
            }
        });
        setupRecentImages(headerView);

        topPostPicOne = (TopPostImageView) headerView.findViewById(R.id.tpi_post_pic_one);
        topPostPicTwo = (TopPostImageView) headerView.findViewById(R.id.tpi_post_pic_two);
        topPostPicThree = (TopPostImageView) headerView.findViewById(R.id.tpi_post_pic_three);
        topPostTextOne = (TextView) headerView.findViewById(R.id.tv_top_post_one);
        topPostTextTwo = (TextView) headerView.findViewById(R.id.tv_top_post_two);
        topPostTextThree = (TextView) headerView.findViewById(R.id.tv_top_post_three);
        topPostTitleView = (TextView) headerView.findViewById(R.id.tv_top_post_title);


        // Both are added with isSelectable false, so taps on them never count as post clicks.
        // Because the header is counted in totalItemCount and list positions, the scroll maths
        // below includes it.
        postListView.addFooterView(footerView, null, false);
        postListView.addHeaderView(headerView, null, false);

        // setAdapter comes after addHeaderView and addFooterView, the order older Android versions
        // require for a ListView.
        posts = new ArrayList<Venue>();
        postAdapter = new PostAdapter(this, posts, bottomSheet);
        postListView.setAdapter(postAdapter);


        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.ptr_layout_home);
        // A swipe calls refreshPosts, which keeps the current list until new data arrives.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refreshPosts();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.sw_color_one, R.color.sw_color_two, R.color.sw_color_three, R.color.sw_color_four);

        postListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Compares first visible positions to hide the floating menu button while scrolling
            // down and show it while scrolling up.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem > lastFirstVisibleItem) {
                    fabMenu.hideMenuButton(true);
                } else if (firstVisibleItem < lastFirstVisibleItem) {
                    fabMenu.showMenuButton(true);
                }
                lastFirstVisibleItem = firstVisibleItem;


                // The load-more check runs only when the pixel offset has changed, so layout
                // passes without scrolling do not trigger it.
                int scrollOffset = AppUtils.getListScrollOffset(postListView);
                if (lastScrollOffset - scrollOffset != 0) {
                    // lastInScreen is one past the last visible position, and totalItemCount
                    // counts the header and footer. With 10 posts the total is 12; first 5 with 6
                    // visible gives 12, so the next page is requested. Offline the footer error
                    // appears only on exact equality.
                    int lastInScreen = firstVisibleItem + visibleItemCount + 1;
                    if (AppUtils.isNetworkConnected()) {
                        if (lastInScreen >= totalItemCount && !isLoading && totalItemCount != 0) {
                            loadMorePosts();
                        }
                    } else {
                        if (lastInScreen == totalItemCount && !isLoading) {
                            showLoadError();
                        }
                    }
                }

                lastScrollOffset = scrollOffset;
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Hides the floating menu button while the drawer is open and shows it again when the
        // drawer closes.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            public void onDrawerOpened(View drawerView) {
                fabMenu.hideMenuButton(true);
            }

            public void onDrawerClosed(View drawerView) {
                fabMenu.showMenuButton(true);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // syncState here and again in onPostCreate sets the toggle icon to match the drawer's
        // state.
        drawerToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        disableNavigationScrollbar(navigationView);


        // The drawer header is the NavigationView's first header view; tapping its no-connection
        // view retries loadProfileDetails.
        View navHeader = navigationView.getHeaderView(0);
        navLoadingView = (LinearLayout) navHeader.findViewById(R.id.loading_nav);
        navNoConnView = (LinearLayout) navHeader.findViewById(R.id.no_conn_nav);
        navNoConnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadProfileDetails();
            }
        });
        navTitleView = (TextView) navHeader.findViewById(R.id.nav_head_title);

        // Title and subtitle open the profile only when online; offline they close the drawer and
        // show a Snackbar.
        navTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.isNetworkConnected()) {
                    openMyProfile(view);
                } else {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                    Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
                }
            }
        });
        navSubTitleView = (TextView) navHeader.findViewById(R.id.nav_head_sub_title);
        navSubTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.isNetworkConnected()) {
                    openMyProfile(view);
                } else {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }

                    Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
                }
            }
        });
        navAvatarView = (CircularNetworkImageView) navHeader.findViewById(R.id.nav_head_avatar);
        navAvatarView.setImageResource(R.drawable.default_avatar_thumb);
        navAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Concatenating with an empty string turns a stored null into the text null, so
                // the comparison cannot throw. The picture opens only when the id is not 0 and the
                // device is online.
                if (!("" + prefs.getString("logged_in_user_prof_pic_id", "0")).equalsIgnoreCase("0")) {
                    if (AppUtils.isNetworkConnected()) {
                        openProfilePic();
                    } else {
                        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }
                        Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                    Snackbar.make(findViewById(R.id.root_home), R.string.no_prof_pic, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        // Tapping the retry layout reloads page 1 with the list cleared, and only when a
        // connection is present.
        noConnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.isNetworkConnected()) {
                    noConnLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    fetchPosts(false, false, true, false);
                }
            }
        });
        // is_home_active stays true until onDestroy sets it false.
        prefsEditor.putBoolean("is_home_active", true);
        prefsEditor.apply();
        loadTopBanner();
        fetchNotificationCount();
        fetchMessageCount();

        // Restores the page, title, feed type, category and drawer item from the bundle. The
        // choice list's item is shown unchecked and any other item checked, matching what the
        // drawer showed before.
        if (savedInstanceState != null) {
            loadingLayout.setVisibility(View.GONE);
            currentPage = savedInstanceState.getInt("current_post_page");
            setHomeTitle(savedInstanceState.getString("current_home_title"));
            postType = savedInstanceState.getString("post_type");
            postCategory = savedInstanceState.getString("post_cat_type");
            currentNavItemId = savedInstanceState.getInt("current_nav_item");
            if (postType.equals("chc")) {
                MenuItem current_item = navigationView.getMenu().findItem(currentNavItemId);
                if (current_item != null) {
                    current_item.setCheckable(false);
                    current_item.setChecked(false);
                }
            } else {
                MenuItem current_item = navigationView.getMenu().findItem(currentNavItemId);
                if (current_item != null) {
                    current_item.setCheckable(true);
                    current_item.setChecked(true);
                }
            }
            isLoadMoreRequest = savedInstanceState.getBoolean("is_load_more_req");
            // The saved list becomes posts and is passed to the adapter through setItems. If the
            // bundle held an empty list, page 1 of the restored feed type is fetched.
            posts = savedInstanceState.getParcelableArrayList("post_list");
            postAdapter.setItems(posts);
            if (posts.size() == 0) {
                fetchPosts(false, false, false, false);
            }

            if (AppUtils.isNetworkConnected()) {
                loadProfileDetails();
            } else {
                showCachedProfile();
            }

        } else {
            // A fresh start fetches page 1 of the full feed when online; offline it shows the
            // cached feed and profile. Either way the all-posts item is checked and the home title
            // set.
            if (AppUtils.isNetworkConnected()) {
                fetchPosts(isLoadMoreRequest, false, false, false);
                loadProfileDetails();
            } else {
                loadCachedFeed();
                showCachedProfile();
            }
            currentNavItemId = R.id.nav_all_posts;
            setHomeTitle("Nimbus ");
            MenuItem current_item = navigationView.getMenu().findItem(currentNavItemId);
            if (current_item != null) {
                current_item.setCheckable(true);
                current_item.setChecked(true);
            }
        }


        // homeEventReceiver stays registered until onDestroy, so broadcasts keep updating the
        // badges while the screen is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(homeEventReceiver, new IntentFilter("home_event"));

        unregistrationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };


        registerUnregistrationReceiver();
        loadTopPosts();

        // The listener is registered and bandwidth is sampled between onResume and onPause.
        connectionQualityListener = new ConnectionQualityListener();
        connectionClassManager = ConnectionClassManager.getInstance();
        bandwidthSampler = DeviceBandwidthSampler.getInstance();


        // The starting image quality comes from the current bandwidth class: 90 only for
        // EXCELLENT, and 50 for every other class, UNKNOWN included.
        connectionQualityName = connectionClassManager.getCurrentBandwidthQuality().toString();
        if (connectionQualityName.equalsIgnoreCase("POOR")) {
            postAdapter.setImageQuality("50");
        } else if (connectionQualityName.equalsIgnoreCase("MODERATE")) {
            postAdapter.setImageQuality("50");
        } else if (connectionQualityName.equalsIgnoreCase("GOOD")) {
            postAdapter.setImageQuality("50");
        } else if (connectionQualityName.equalsIgnoreCase("EXCELLENT")) {
            postAdapter.setImageQuality("90");
        } else {
            postAdapter.setImageQuality("50");
        }


        // app_launch_count stops growing at 10. The Snackbar test uses the value read before this
        // launch's increment, so it fires on the sixth launch when new-post notifications are off.
        int app_launch_count = prefs.getInt("app_launch_count", 0);
        if (app_launch_count < 10) {
            prefsEditor.putInt("app_launch_count", app_launch_count + 1);
        }

        prefsEditor.apply();
        if (app_launch_count == 5 && !prefs.getBoolean("pref_key_new_post_notifi_enabled", false)) {
            showEnableNotificationSnackbar();
        }


        Tracker mTracker = ((AppController) getApplication()).getTracker();
        // Sends a screen-view hit whose name joins the stored user name with the screen and
        // version labels.
        mTracker.setScreenName(prefs.getString("logged_in_user_name", "") + " | Home | Ver 2.1.6");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


    }


    /**
     * Handles bandwidth class changes from the sampler. The adapter is updated through
     * runOnUiThread, which also works when the callback arrives off the main thread, using the
     * same mapping as onCreate.
     */
    private class ConnectionQualityListener implements ConnectionClassManager.ConnectionClassStateChangeListener {
        @Override
        public void onBandwidthStateChange(ConnectionQuality quality) {
            connectionQuality = quality;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectionQualityName = connectionQuality.toString();
                    if (connectionQualityName.equalsIgnoreCase("POOR")) {
                        postAdapter.setImageQuality("50");
                    } else if (connectionQualityName.equalsIgnoreCase("MODERATE")) {
                        postAdapter.setImageQuality("50");
                    } else if (connectionQualityName.equalsIgnoreCase("GOOD")) {
                        postAdapter.setImageQuality("50");
                    } else if (connectionQualityName.equalsIgnoreCase("EXCELLENT")) {
                        postAdapter.setImageQuality("90");
                    } else {
                        postAdapter.setImageQuality("50");
                    }
                }
            });
        }
    }

    /**
     * Clears isLoading, then fetches again any badge count whose refresh flag another screen set,
     * clearing each flag first so the fetch runs once. Bandwidth sampling and the unregistration
     * receiver start here and stop in onPause.
     */
    @Override
    protected void onResume() {
        isLoading = false;

        if (prefs.getBoolean("refresh_chat_badge", false)) {
            prefsEditor.putBoolean("refresh_chat_badge", false);
            prefsEditor.apply();
            fetchMessageCount();
        }

        if (prefs.getBoolean("refresh_notifi_badge", false)) {
            prefsEditor.putBoolean("refresh_notifi_badge", false);
            prefsEditor.apply();
            fetchNotificationCount();
        }

        connectionClassManager.register(connectionQualityListener);
        bandwidthSampler.startSampling();
        registerUnregistrationReceiver();
        super.onResume();
    }


    @Override
    protected void onPause() {
        // Unregisters the receiver and clears the flag so onResume can register it again, and
        // stops bandwidth sampling while the screen is not in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unregistrationReceiver);
        bandwidthSampler.stopSampling();
        connectionClassManager.remove(connectionQualityListener);
        isReceiverRegistered = false;
        super.onPause();
    }

    /**
     * EventBus registration lasts from onStart to onStop, so badge, upload and edit events reach
     * this screen only while it is visible; a failed register is logged.
     */
    @Override
    protected void onStart() {
        isLoading = false;
        super.onStart();

        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }


        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Marks the home screen inactive, unregisters the badge receiver, dismisses any open sheet or
     * dialog so none outlives the window, and removes pending handler messages so no delayed
     * screen opens afterwards.
     */
    @Override
    public void onDestroy() {
        prefsEditor.putBoolean("is_home_active", false);
        prefsEditor.apply();
        LocalBroadcastManager.getInstance(XHomeActivity.this).unregisterReceiver(homeEventReceiver);
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        handler.removeMessages(MSG_HELP);
        handler.removeMessages(MSG_ABOUT);
        handler.removeMessages(MSG_SEARCH);
        handler.removeMessages(MSG_INVITE_FEEDBACK);
        super.onDestroy();
    }


    /**
     * A badge event replaces the running total, while a broadcast only adds one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 3)
    public void onNotifiBadgeEvent(NotifiBadgeEvent notifiBadgeEvent) {
        notificationCount = notifiBadgeEvent.getCount();
        updateNotificationBadge(notificationCount);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = 3)
    public void onMsgBadgeEvent(MsgBadgeEvent msgBadgeEvent) {
        messageCount = msgBadgeEvent.getCount();
        updateMessageBadge(messageCount);
    }

    /**
     * These keys must match the ones read back in onCreate; the title is saved as plain text, and
     * setHomeTitle restyles it there.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("post_list", posts);
        outState.putInt("current_post_page", currentPage);
        outState.putInt("current_nav_item", currentNavItemId);
        outState.putString("current_home_title", "" + toolbarTitle.getText());
        outState.putString("post_type", postType);
        outState.putString("post_cat_type", postCategory);
        outState.putBoolean("is_load_more_req", isLoadMoreRequest);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle again once the activity's restored state is in place.
        drawerToggle.syncState();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here alone, so the framework does not call onBackPressed again on key up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * After a successful upload the screen switches to the full feed and fetches page 1 in refresh
     * mode, keeping the current list until the new one replaces it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadPostEvent(UploadPostEvent uploadPostEvent) {
        if (uploadPostEvent.isUploaded()) {
            currentNavItemId = R.id.nav_all_posts;
            MenuItem current_item = navigationView.getMenu().findItem(currentNavItemId);
            if (current_item != null) {
                current_item.setCheckable(true);
                current_item.setChecked(true);
            }
            postType = "all";
            setHomeTitle("Nimbus ");
            isLoading = true;
            currentPage = 1;
            canLoadMore = true;
            isLoadMoreRequest = false;
            fetchPosts(isLoadMoreRequest, true, false, false);
        }
    }

    /**
     * An edited post fetches page 1 of the current feed in refresh mode and clears the list first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditPostEvent(EditPostEvent editPostEvent) {
        if (editPostEvent.isEdited()) {
            currentPage = 1;
            isLoading = true;
            canLoadMore = true;
            isLoadMoreRequest = false;
            fetchPosts(isLoadMoreRequest, true, true, false);
        }
    }

    /**
     * Handles a new launch into the running activity. It resets the unread new-post counter and
     * closes the drawer, or else the menu. When online it reloads the full feed from page 1 with
     * the list cleared and scrolled to the top; offline it shows a Snackbar and restores the
     * drawer check.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (prefs == null) {
            prefs = AppController.getDefaultPreferences(this);
        }
        if (prefsEditor == null) {
            prefsEditor = AppController.getDefaultPreferences(this).edit();
        }
        prefsEditor.putInt("gcm_unread_new_post", 0);
        prefsEditor.apply();
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (fabMenu.isOpened()) {
            fabMenu.close(true);
        }
        if (AppUtils.isNetworkConnected()) {
            isLoading = true;
            postType = "all";
            setHomeTitle("Nimbus ");
            currentNavItemId = R.id.nav_all_posts;
            noConnLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            currentPage = 1;
            canLoadMore = true;
            isLoadMoreRequest = false;
            fetchPosts(isLoadMoreRequest, false, true, true);
        } else {
            Snackbar.make(findViewById(R.id.root_home), R.string.no_connection, Snackbar.LENGTH_LONG).show();
            restoreNavSelection(R.id.nav_all_posts);
        }
    }
}
