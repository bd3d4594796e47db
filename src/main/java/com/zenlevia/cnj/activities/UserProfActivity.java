/*
 * Shows another user's profile. It is started with that user's id and a screen point for the
 * reveal. onCreate binds the views and disables the follow button, posts row and chat button, then
 * sends a POST for the profile, starts the circular reveal and scales in the floating button. The
 * response fills the counts, the name, the picture and the detail labels, and enables the controls
 * that need that data. Follow and block change local state and the UI at once, then queue a
 * background job. When the profile picture loads, a palette taken from it colors the toolbar scrim
 * and the status bar on Lollipop and later.
 */
package com.zenlevia.cnj.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.birbit.android.jobqueue.JobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.jobs.ProfileRequestJob;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.common.RevealBackgroundView;
import com.zenlevia.cnj.views.indicators.AVLoadingIndicatorView;
import com.zenlevia.cnj.views.volley.ProfImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the reveal view's listener so the background animation reports each state change to
 * onStateChange, which decides whether the content or the reveal layers are visible.
 */
public class UserProfActivity extends AppCompatActivity implements RevealBackgroundView.OnStateChangeListener {

    /* Application Specific */
    private SharedPreferences prefs;
    /**
     * Tag used only when logging a failed profile request.
     */
    private String logTag = "Xprezia";

    /* Views */
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Animated background that plays before the content is shown; it is hidden once the reveal
     * reports its finished state.
     */
    private RevealBackgroundView revealBackground;
    /**
     * Plain background that stays visible during the reveal and is hidden together with the reveal
     * view when content appears.
     */
    private LinearLayout whiteBackground;
    /**
     * Starts disabled and is enabled only when its image loads, so tapping it cannot open a
     * full-size picture that never arrived.
     */
    private ProfImageView profileImage;
    /**
     * Opens the chat with this user; it is enabled in loadProfileImage and again when the profile
     * response is parsed.
     */
    private FloatingActionButton fab;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Shown when the profile request fails; tapping it hides itself, shows the chat button again
     * and resends the request.
     */
    private LinearLayout errorLayout;
    /**
     * Holds all profile content; it is hidden while the reveal runs and is also the anchor view
     * for the no-connection snackbar.
     */
    private NestedScrollView scrollView;

    /* Statistics */
    private TextView postCountView;
    /**
     * Besides the response, toggleFollow rewrites this text from followerCount so the count
     * changes as soon as the button is tapped.
     */
    private TextView followersCountView;
    private TextView followingCountView;

    /* Profile Details */
    private CardView basicInfoCard;
    private TextView genderLabel;
    private TextView ageLabel;
    private TextView countryLabel;
    private TextView aboutMeLabel;
    private TextView aboutMeValue;
    private TextView hobbyValue;
    private TextView hobbyLabel;

    /* End Profile Details */

    /* Posts Holder */
    private LinearLayout postHolder;

    /* Follow Button */
    private Button followButton;

    /* Data */
    private String userId;
    /**
     * Null until the profile response arrives; passed to the chat and posts screens, whose
     * controls stay disabled until then.
     */
    private String userFullName;
    /**
     * Picture id returned by the server, formatted into the picture URL for both the header image
     * and the full-size view.
     */
    private String profPicId;
    /**
     * Kept as an int so toggleFollow can add or subtract one without another request.
     */
    private int followerCount;
    /**
     * Set from the response's is_following and flipped by toggleFollow; it decides which of the
     * two follow URLs is sent.
     */
    private boolean following;
    /**
     * Holds the most recent request; each retry from the error layout builds and queues a new one
     * in its place.
     */
    private JsonObjectRequest profileRequest;

    /* Background jobs and block state */
    private JobManager jobManager;
    /**
     * Starts false on every create and changes only in toggleBlock, so the menu title and URL
     * follow local taps rather than server data.
     */
    private boolean blocked;

    /* Menu */
    private Menu menu;

    /* Animation */
    private Animation fabAnimation;
    /**
     * Holds the last swatch color that applyPalette put on the status bar.
     */
    private int statusBarColor;

    /**
     * Capitalizes the first letter of a string
     *
     * @param string The string to be capitalized
     * @return Capitalized string, or an empty string on failure
     */
    private String capitalize(String string) {
        String status;
        try {
            // An empty string makes charAt throw and a null makes it throw too; both are caught
            // below and yield "". For example, "male" becomes "Male".
            status = Character.toUpperCase(string.charAt(0)) + string.substring(1);
        } catch (Exception ex) {
            status = "";
            ex.printStackTrace();
        }
        return status;
    }

    /**
     * Generate a palette for setting colors
     */
    private void generatePalette(Bitmap bitmap) {
        // Quantizes the bitmap to at most 32 colors on a background thread and hands the result
        // back on the UI thread, where window calls are allowed.
        Palette.from(bitmap).maximumColorCount(32).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                applyPalette(palette);
            }
        });
    }


    /**
     * Setup reveal animation
     */
    private void setupReveal(Bundle savedInstanceState) {
        // Registered before any animation starts, so onStateChange sees every state, including the
        // first.
        revealBackground.setOnStateChangeListener(this);
        if (savedInstanceState == null) {
            // Screen coordinates put in by launch; they set where the circular reveal grows from.
            final int[] revealStart = getIntent().getIntArrayExtra("reveal_start_location");
            revealBackground.getViewTreeObserver()
                    .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Removes itself on the first pre-draw, when the view has been
                            // measured, so the reveal is started only once.
                            revealBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                            revealBackground.startFromLocation(revealStart);
                            // Returning false cancels this frame, so the first frame drawn is the
                            // start of the reveal instead of a full background.
                            return false;
                        }
                    });
        } else {
            // On restore, show content directly and mark the reveal finished so onStateChange
            // does not hide it again.
            scrollView.setVisibility(View.VISIBLE);
            whiteBackground.setVisibility(View.VISIBLE);
            revealBackground.setVisibility(View.GONE);
            revealBackground.setToFinishedState();
        }
    }

    /**
     * Apply a palette
     *
     * @param palette Palette used for application.
     */
    @SuppressLint("NewApi")
    private void applyPalette(Palette palette) {
        // The light vibrant swatch can be null when the image has no such color; then only the
        // window flag below changes.
        Palette.Swatch swatch = palette.getLightVibrantSwatch();
        // The status bar color set below takes effect only while the window draws its own system
        // bar backgrounds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (swatch != null && collapsingToolbar != null) {
            // The collapsed toolbar uses a lightened version of the swatch, while the status bar
            // gets the unchanged color.
            collapsingToolbar.setContentScrimColor(AppUtils.lightenColor(swatch.getRgb()));
        }
        if (swatch != null) {
            statusBarColor = swatch.getRgb();
            // This call needs API 21; the lint suppression is covered by the only caller, which
            // runs this path only on Lollipop and later.
            getWindow().setStatusBarColor(swatch.getRgb());
        }
    }

    /**
     * Launches the profile of the given user
     *
     * @param revealFrom Location the reveal animation starts from
     * @param userId     Id of the user to show
     * @param context    Activity to launch from
     */
    public static void launch(int[] revealFrom, String userId, AppCompatActivity context) {
        // The two extras written here are read back by setupReveal and onCreate under the same
        // keys.
        Intent intent = new Intent(context, UserProfActivity.class);
        intent.putExtra("reveal_start_location", revealFrom);
        intent.putExtra("user_id", userId);
        context.startActivity(intent);
    }

    /**
     * Opens the profile picture in full size
     */
    private void openProfilePic() {
        Intent intent = new Intent(UserProfActivity.this,
                ProfilePicActivity.class);
        // Screen width in pixels is used for both the width and the height of the requested
        // picture, so the image is square.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Uses the same format and width as loadProfileImage, so both screens ask for the same
        // URL.
        intent.putExtra("image_url", String.format(ApiUrls.profPicUrl,
                profPicId, width, width));
        intent.putExtra("play_exit_anim", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The shared element name must match the one on the picture screen for the header
            // image to morph into it.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(UserProfActivity.this, profileImage, "prof_image_shared");
            ActivityCompat.startActivity(UserProfActivity.this, intent, options.toBundle());
        } else {
            // Before Lollipop there are no shared element transitions, so a plain fade is used
            // instead.
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        // The loading indicator is hidden only once the picture screen has been started.
        loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Show Fab
     */
    private void showFab() {
        // The animation is built once and reused by later calls.
        if (fabAnimation == null) {
            fabAnimation = AnimationUtils.loadAnimation(UserProfActivity.this, R.anim.fab_scale_up);
            fabAnimation.setDuration(500);
            fabAnimation.setInterpolator(new AccelerateInterpolator());
            fabAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The button is made visible when the scale-up begins, so it never appears at
                    // full size before animating.
                    fab.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        // Runs on every call, including after a restore, so the button always animates in.
        fab.startAnimation(fabAnimation);
    }

    /**
     * Follow/Unfollow
     */
    private void toggleFollow() {
        // The URL is chosen from the state before the flip: when already following, the unfollow
        // URL is sent.
        String url = following ? ApiUrls.unfollowProfileUrl : ApiUrls.followProfileUrl;
        // The UI updates before the job runs. With 10 followers while following, the tap shows 9
        // and the button reads "follow".
        if (following) {
            followButton.setText(R.string.label_follow);
            followerCount--;
            followersCountView.setText(followerCount + "");
        } else {
            followButton.setText(R.string.label_un_follow);
            followerCount++;
            followersCountView.setText(followerCount + "");
        }
        following = !following;
        // The job gets the URL, the viewed user's id, and the stored login id and token, which
        // default to empty strings.
        jobManager.addJobInBackground(new ProfileRequestJob(
                url, userId + "", prefs.getString("logged_in_user_id", ""),
                prefs.getString("logged_in_user_sec_token", "")));
    }

    /**
     * Block/Unblock
     */
    private void toggleBlock() {

        String url;
        // The menu field is set in onCreateOptionsMenu, and this method is reached only from that
        // menu's item.
        MenuItem md = menu.findItem(R.id.action_block);

        if (blocked) {
            url = ApiUrls.userUnBlockUrl;
        } else {
            url = ApiUrls.userBlockUrl;
        }

        // The job is queued before the flag flips, so its URL matches the state shown at the time
        // of the tap.
        jobManager.addJobInBackground(new ProfileRequestJob(
                url, userId + "", prefs.getString("logged_in_user_id", ""),
                prefs.getString("logged_in_user_sec_token", "")));
        blocked = !blocked;
        // After the flip the item shows the opposite action: once blocked, it offers unblock.
        if (blocked) {
            md.setTitle(AppController.getInstance().getString(R.string.action_unblock));
        } else {
            md.setTitle(AppController.getInstance().getString(R.string.action_block));
        }
    }

    /**
     * Opens the chat with this user
     */
    private void openChat() {
        Intent chatIntent = new Intent(
                UserProfActivity.this, MessageChatActivity.class);
        chatIntent.putExtra("r_user_id", userId);
        chatIntent.putExtra("r_user_prof_pic_id", profPicId);
        chatIntent.putExtra("r_user_name", userFullName);
        chatIntent.putExtra("launched_from_search", false);
        startActivity(chatIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Loads the user profile
     */
    public void loadProfile() {

        // POST with no JSON body; the form fields come from getParams, and Volley calls both
        // listeners on the main thread.
        profileRequest = new JsonObjectRequest(Request.Method.POST,
                ApiUrls.userProfileDetailsUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response != null) {
                        basicInfoCard.setVisibility(View.VISIBLE);

                        // Only the first entry of user_profile_details is read; an empty array
                        // throws JSONException and nothing below runs.
                        JSONObject jsonObject = (JSONObject) response.getJSONArray("user_profile_details").get(0);

                        // userId is replaced with the server's value, which the follow, block,
                        // chat and posts actions send on from then on.
                        userId = jsonObject.getString("user_id") + "";
                        userFullName = AppUtils.decodeHtml(jsonObject.getString("user_full_name") + "");
                        profPicId = jsonObject.getString("user_prof_pic_id") + "";

                        // Must follow the profPicId assignment, because loadProfileImage builds
                        // its URL from it.
                        loadProfileImage();
                        collapsingToolbar.setTitle(Html.fromHtml(userFullName));
                        postCountView.setText(jsonObject.getString("post_count") + "");

                        // The posts row becomes clickable only now, so ViewPostsActivity always
                        // receives a loaded name.
                        postHolder.setEnabled(true);
                        // getInt and getString throw on a missing key, which skips the rest of
                        // this block and leaves the follow button disabled.
                        followerCount = jsonObject.getInt("follower_count");
                        followersCountView.setText(followerCount + "");
                        followingCountView.setText(jsonObject.getInt("following_count") + "");

                        String gender = jsonObject.getString("user_gender") + "";

                        // Show gender
                        int hideLabelCount = 1;
                        // hideLabelCount starts at 1 and becomes -1 when a gender is shown. Each
                        // of the four later fields adds 1 when it is empty and subtracts 1 when it
                        // is shown.
                        if (TextUtils.isEmpty(gender) || gender == null) {
                            genderLabel.setVisibility(View.GONE);
                        } else {
                            genderLabel.setVisibility(View.VISIBLE);
                            // The gender is capitalized, put into the hint text, and the whole
                            // sentence is capitalized again so it starts with an uppercase letter.
                            genderLabel.setText(capitalize(String.format(getString(R.string.gup_gender_hint), capitalize(gender + ""))));
                            hideLabelCount = -1;
                        }

                        // Show dob
                        String dob = jsonObject.getString("user_dob") + "";
                        // An empty date of birth hides the age label and raises the count by one.
                        if (TextUtils.isEmpty(dob)) {
                            ageLabel.setVisibility(View.GONE);
                            hideLabelCount++;
                        } else {
                            ageLabel.setVisibility(View.VISIBLE);
                            ageLabel.setText(String.format(getString(R.string.gup_age_hint), dob + ""));
                            hideLabelCount--;
                        }

                        // Show country
                        String country = jsonObject.getString("user_country") + "";
                        // An empty country hides the country label and raises the count by one.
                        if (TextUtils.isEmpty(country)) {
                            countryLabel.setVisibility(View.GONE);
                            hideLabelCount++;
                        } else {
                            countryLabel.setVisibility(View.VISIBLE);
                            countryLabel.setText(String.format(getString(R.string.gup_country_hint), country + ""));
                            hideLabelCount--;
                        }

                        // Show About Me
                        String aboutMe = AppUtils.decodeHtml(jsonObject.getString("user_abt") + "");
                        // The label and the value are shown or hidden together, so a heading never
                        // appears without text.
                        if (TextUtils.isEmpty(aboutMe)) {
                            aboutMeLabel.setVisibility(View.GONE);
                            aboutMeValue.setVisibility(View.GONE);
                            hideLabelCount++;
                        } else {
                            aboutMeLabel.setVisibility(View.VISIBLE);
                            aboutMeValue.setVisibility(View.VISIBLE);
                            aboutMeValue.setText(Html.fromHtml(aboutMe));
                            hideLabelCount--;
                        }

                        // Show Hobbies
                        String hobby = AppUtils.decodeHtml(jsonObject.getString("user_hobby") + "");
                        // Hobbies follow the same pattern as About Me: decode HTML, hide both
                        // views when empty, otherwise render it.
                        if (TextUtils.isEmpty(hobby)) {
                            hobbyLabel.setVisibility(View.GONE);
                            hobbyValue.setVisibility(View.GONE);
                            hideLabelCount++;
                        } else {
                            hobbyLabel.setVisibility(View.VISIBLE);
                            hobbyValue.setVisibility(View.VISIBLE);
                            hobbyValue.setText(Html.fromHtml(hobby));
                            hideLabelCount--;
                        }

                        // Only all five fields empty gives 1+4=5 and hides the card. With a gender
                        // shown the most is -1+4=3; with no gender and one field shown it is
                        // 1+3-1=3.
                        if (hideLabelCount > 4) {
                            basicInfoCard.setVisibility(View.GONE);
                        }

                        // The button's text is the action a tap performs, so a followed user shows
                        // the unfollow label.
                        following = jsonObject.getBoolean("is_following");
                        if (following) {
                            followButton.setText(R.string.label_un_follow);
                        } else {
                            followButton.setText(R.string.label_follow);
                        }

                        // The follow button is enabled only after every field has been parsed, so
                        // toggleFollow starts from the server's is_following.
                        followButton.setEnabled(true);
                        fab.setEnabled(true);

                    }
                } catch (JSONException e) {
                    // A parse failure is only logged; the views already filled keep their values
                    // and the later controls stay disabled.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error layout offers the retry, which shows the FAB again.
                Log.e(logTag, "Error: " + error.getMessage());
                errorLayout.setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Sends the logged-in user's id and token from preferences, which default to empty
                // strings, with the id of the profile being viewed.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                // Before the first response this is the id from the launch intent.
                params.put("v_user_id", userId);
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }
        };

        // The request is queued and runs asynchronously, so the response is handled after onCreate
        // has returned.
        AppController.getInstance().addToRequestQueue(profileRequest);
    }

    @Override
    public void onStateChange(int state) {
        // State 2: the reveal has finished, show the content
        if (2 == state) {
            // The null checks let this callback run safely if it comes before the views are bound.
            if (scrollView != null) {
                scrollView.setVisibility(View.VISIBLE);
            }
            if (whiteBackground != null) {
                whiteBackground.setVisibility(View.INVISIBLE);
            }
            if (revealBackground != null) {
                revealBackground.setVisibility(View.INVISIBLE);
            }
            // Fades the profile image from 10% to full opacity over 600 ms; fillAfter keeps it
            // fully opaque once the fade ends.
            AlphaAnimation aa = new AlphaAnimation(0.1F, 1.0F);
            aa.setDuration(300 * 2);
            aa.setStartOffset(0);
            aa.setFillAfter(true);
            if (profileImage != null) {
                profileImage.startAnimation(aa);
            }
        } else {
            // Any state other than finished keeps the content hidden and both reveal layers
            // visible.
            if (scrollView != null) {
                scrollView.setVisibility(View.INVISIBLE);
            }
            if (whiteBackground != null) {
                whiteBackground.setVisibility(View.VISIBLE);
            }
            if (revealBackground != null) {
                revealBackground.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Loads the profile image sized to the screen width
     */
    public void loadProfileImage() {
        // Screen width in pixels is used for both sides of the square picture requested below.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        profileImage.setImageUrl(String.format(ApiUrls.profPicUrl, profPicId, width, width), AppController.getInstance().getImageLoader());
        // The default avatar is shown while the image loads and stays if the load fails.
        profileImage.setErrorImageResId(R.drawable.default_avatar);
        profileImage.setDefaultImageResId(R.drawable.default_avatar);
        profileImage.setResponseObserver(new ProfImageView.ResponseObserver() {
            @Override
            public void onError() {
                // A failed load disables the view, so its click listener cannot open the full-size
                // picture.
                profileImage.setEnabled(false);
            }

            @Override
            public void onSuccess() {
                // A successful load enables tapping through to the full-size picture.
                profileImage.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Palette needs a Bitmap, so the loaded drawable is cast to BitmapDrawable; it
                    // runs only on Lollipop because applyPalette sets the status bar color.
                    Bitmap imageBitmap = ((BitmapDrawable) profileImage.getDrawable()).getBitmap();
                    generatePalette(imageBitmap);
                }
            }
        });
        // The chat button is enabled as soon as the picture request is set up, before the
        // remaining response fields are parsed.
        fab.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Every back path (key, toolbar, menu, swipe) ends here, so each exit uses the same fade
        // transition.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set before super.onCreate and again in applyPalette; the status bar color is applied
            // only while this flag is on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        super.onCreate(savedInstanceState);
        // SwipeBackHelper needs onCreate, onPostCreate and onDestroy called in step with this
        // activity's lifecycle.
        SwipeBackHelper.onCreate(this);

        // Swiping from within 20% of the screen edge drags the page back toward closing.
        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(true)
                .setSwipeEdgePercent(0.2f)
                .addListener(new SwipeListener() {

                    @Override
                    public void onEdgeTouch() {
                    }

                    @Override
                    public void onScroll(float percentage, int edge) {
                    }

                    @Override
                    public void onScrollToClose() {
                        // Closing by swipe goes through onBackPressed so it finishes with the same
                        // fade.
                        onBackPressed();
                    }

                });

        setContentView(R.layout.activity_user_prof);

        // Both flags are reset here; following is overwritten by the response, while blocked
        // changes only through the menu.
        following = false;
        blocked = false;

        prefs = AppController.getDefaultPreferences(this);

        jobManager = AppController.getInstance().getJobManager();

        /* Get the user id*/
        userId = getIntent().getStringExtra("user_id");

        /* Setup the action bar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_user_prof);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        // White title in both states; it stays empty until the response sets the user's name.
        collapsingToolbar.setCollapsedTitleTextColor(Color.parseColor("#FFFFFF"));
        collapsingToolbar.setExpandedTitleColor(Color.parseColor("#FFFFFF"));
        collapsingToolbar.setTitle("");

        scrollView = (NestedScrollView) findViewById(R.id.nsv_my_prof);
        whiteBackground = (LinearLayout) findViewById(R.id.ll_white_bkg);
        revealBackground = (RevealBackgroundView) findViewById(R.id.rv_bkg);

        fab = (FloatingActionButton) findViewById(R.id.fab_user_prof);
        // Disabled until loadProfileImage runs, so the chat screen is never opened before the
        // profile request has been made.
        fab.setEnabled(false);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChat();
            }
        });

        profileImage = (ProfImageView) findViewById(R.id.piv_prof_pic);
        profileImage.setEnabled(false);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The connection is checked before opening the full-size picture; when offline, a
                // snackbar is shown instead.
                if (AppUtils.isNetworkConnected()) {
                    openProfilePic();
                } else {
                    Snackbar.make(scrollView,
                            R.string.no_connection, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.aiv_loading);
        errorLayout = (LinearLayout) findViewById(R.id.ll_err_user_prof);
        // Hidden at start and shown only by the request's error listener.
        errorLayout.setVisibility(View.GONE);
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry restores the chat button hidden on error and sends a fresh request.
                errorLayout.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);
                loadProfile();
            }
        });

        if (savedInstanceState == null) {
            fab.setEnabled(false);
        }

        postCountView = (TextView) findViewById(R.id.tv_event_count_my);
        followersCountView = (TextView) findViewById(R.id.tv_followers_count_my);
        followingCountView = (TextView) findViewById(R.id.tv_following_count_my);

        genderLabel = (TextView) findViewById(R.id.gender_label);
        ageLabel = (TextView) findViewById(R.id.age_label);
        countryLabel = (TextView) findViewById(R.id.country_label);
        aboutMeLabel = (TextView) findViewById(R.id.abt_me_label);
        aboutMeValue = (TextView) findViewById(R.id.abt_me_value);
        hobbyLabel = (TextView) findViewById(R.id.hobby_label);
        hobbyValue = (TextView) findViewById(R.id.hobby_value);

        basicInfoCard = (CardView) findViewById(R.id.crd_basic_info);
        // Hidden until a response arrives; the response then shows it unless all five detail
        // fields are empty.
        basicInfoCard.setVisibility(View.GONE);

        postHolder = (LinearLayout) findViewById(R.id.ll_post_holder);
        // Disabled so the posts screen cannot open before userFullName is known.
        postHolder.setEnabled(false);
        postHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(UserProfActivity.this, ViewPostsActivity.class);
                i.putExtra("user_id", userId);
                i.putExtra("user_name", userFullName);
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        /* Follow button */
        followButton = (Button) findViewById(R.id.btn_follow);
        // On the logged-in user's own profile the follow button is hidden; the "0" default is used
        // when no login id is stored.
        if (userId.equals(prefs.getString("logged_in_user_id", "0"))) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
        }
        // Stays disabled until the response has set following, which toggleFollow reads.
        followButton.setEnabled(false);

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFollow();
            }
        });

        // Load the profile
        loadProfile();

        // The request was queued just before, but its response is handled only after onCreate
        // returns, so the reveal setup runs first.
        setupReveal(savedInstanceState);
        // Called on both a fresh start and a restore, so the chat button animates in either way.
        showFab();

        // Sends a screen view hit whose screen name starts with the logged-in user's name.
        Tracker tracker = ((AppController) getApplication()).getTracker();
        tracker.setScreenName(prefs.getString("logged_in_user_name", "") + " | UserProf | Ver 2.1.6");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onDestroy() {
        // Lets the swipe helper release this page before the activity is torn down.
        SwipeBackHelper.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here alone; super would call onBackPressed again on key up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the block menu, whose block item toggleBlock finds by id.
        getMenuInflater().inflate(R.menu.menu_user_block, menu);
        // Kept so toggleBlock can change the block item's title after each tap.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's own click listener also calls onBackPressed, so either route gives the
        // same fade exit.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_block) {
            toggleBlock();
        }
        // Both handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The swipe helper's post-create step must follow super.onPostCreate, after the layout has
        // been set.
        SwipeBackHelper.onPostCreate(this);
    }
}
