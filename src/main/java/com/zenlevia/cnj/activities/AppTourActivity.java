/*
 * Shows a six-page swipeable introduction and sends the user on to sign-up, login, home or email
 * validation. Every route runs through TourHandler: the saved session check in onCreate, the two
 * buttons and reaching the last page each post a message, and the handler calls one goTo method,
 * which finishes this activity. The pager takes its pages from TourPagerAdapter and animates them
 * with ParallaxPageTransformer. A page-change listener keeps the indicator dots and the pager
 * background in step. pageCount is read by the adapter, the dots and the listener, so all three
 * follow it together.
 */
package com.zenlevia.cnj.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewHelper;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.ui.WelcomeFragment;

import java.lang.ref.WeakReference;

public class AppTourActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Message codes for TourHandler, each mapped to one destination in handleMessage. Senders post
     * them with zero delay, so navigation runs on a later pass of the main loop rather than inside
     * the caller.
     */
    private static final int SIGNUP = 1001;
    private static final int LOGIN = 1002;
    private static final int MAIN_ACTIVITY = 1003;
    private static final int EMAIL_VALIDATION = 1004;

    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private LinearLayout circles;
    private Button signUpButton;
    private Button logInButton;
    /**
     * Page total reported by the adapter, which also sets the dot count (pageCount - 1) and the
     * indices that trigger the background change and the automatic sign-up. Raising it needs
     * matching cases in getItem, which returns null past index 5.
     */
    private int pageCount = 6;
    private SharedPreferences prefs;
    /**
     * Records whether the pager has its light background, so onPageScrolled calls
     * setBackgroundColor only when the state flips, not on every scroll frame.
     */
    private boolean isBackgroundSet = true;

    TourHandler handler = new TourHandler(this);
    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * activity in memory; once the reference is cleared, every case does nothing.
     */
    static class TourHandler extends Handler {

        WeakReference<AppTourActivity> activityRef;

        TourHandler(AppTourActivity activity) {
            activityRef = new WeakReference<AppTourActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            final AppTourActivity activity = activityRef.get();
            // Once a route has finished the tour, a second queued tap opens nothing more.
            if (activity != null && activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case LOGIN:
                    if (activity != null) {
                        activity.goToLogin();
                    }
                    break;
                case SIGNUP:
                    if (activity != null) {
                        activity.goToSignUp();
                    }
                    break;
                case MAIN_ACTIVITY:
                    if (activity != null) {
                        activity.goToHome();
                    }
                    break;
                case EMAIL_VALIDATION:
                    if (activity != null) {
                        activity.goToEmailValidation();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Requests a translucent status bar; any exception is printed and onCreate carries on.
        Window window = getWindow();
        try {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            );
        }catch (Exception e){
            e.printStackTrace();
        }

        prefs = AppController.getDefaultPreferences(this);

        // A stored user id and token count as an existing session. A missing validated flag
        // defaults to true and goes home; false goes to email validation. Because the message is
        // queued, the layout below is still built before the handler finishes the activity.
        if (prefs.getString("logged_in_user_id", null) != null &&
                prefs.getString("logged_in_user_sec_token", null) != null) {
            if (prefs.getBoolean("logged_in_user_validated", true))
                handler.sendEmptyMessageDelayed(MAIN_ACTIVITY, 0);
            else
                handler.sendEmptyMessageDelayed(EMAIL_VALIDATION, 0);
        }

        setContentView(R.layout.activity_app_tour);

        signUpButton = (Button) findViewById(R.id.sign_up_btn);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons post to the handler rather than calling goToSignUp or goToLogin
                // directly, so every destination is reached the same way.
                handler.sendEmptyMessageDelayed(SIGNUP, 0);
            }
        });
        logInButton = (Button) findViewById(R.id.log_in_btn);
        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessageDelayed(LOGIN, 0);
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new TourPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, new ParallaxPageTransformer());

        pager.addOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // With six pages, position 4 with an offset above 0 means a drag from the fifth
                // page toward the sixth. The background turns transparent (color 0) for that drag.
                // It is restored as soon as any other position, or a zero offset, is reported.
                if (position == pageCount - 2 && positionOffset > 0) {
                    if (isBackgroundSet) {
                        pager.setBackgroundColor(0);
                        isBackgroundSet = false;
                    }
                } else {
                    if (!isBackgroundSet) {
                        pager.setBackgroundColor(getResources().getColor(R.color.primary_material_light));
                        isBackgroundSet = true;
                    }
                }
            }

            @Override
            public void onPageSelected(final int position) {

                updateIndicators(position);
                // Selecting index 4 does nothing, and the else-if acts only at index 5, the last
                // page.
                if (position == pageCount - 2) {

                } else if(position >= pageCount - 2) {
                    if(position == pageCount - 1) {
                        // Landing on the last page opens sign-up 30 ms later through a new
                        // Handler, which then posts SIGNUP to TourHandler.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // OPEN SIGNUP PAGE
                                handler.sendEmptyMessageDelayed(SIGNUP, 0);
                            }
                        }, 30);
                    }
                }
            }
        });

        addIndicators();

        requestAccountPermission();
    }

    private void addIndicators() {

        circles = (LinearLayout) findViewById(R.id.circles);
        float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to whole pixels, rounded to nearest: at density 2.0, 5 * 2 + 0.5 = 10.5
        // becomes 10 px; at density 1.5 it gives 8 px.
        int dpAsPixels = (int) (5 * scale + 0.5f);
        // Builds only pageCount - 1 dots (five for six pages); the final page has no dot of its
        // own.
        for (int i = 0; i < pageCount - 1; i++) {
            ImageView circle = new ImageView(this);
            circle.setImageResource(R.drawable.ic_swipe_indicator_white_18dp);
            circle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            circle.setAdjustViewBounds(true);
            circle.setPadding(dpAsPixels, 0, dpAsPixels, 0);
            circles.addView(circle);
        }
        // Highlights the first dot to match the pager's starting page.
        updateIndicators(0);
    }

    private void updateIndicators(int position) {
        // Pager positions here run 0 to 5. On page 5 no dot index equals the position, so all five
        // dots turn grey.
        if (position < pageCount) {
            for (int i = 0; i < pageCount - 1; i++) {
                ImageView circle = (ImageView) circles.getChildAt(i);
                if (i == position) {
                    circle.setColorFilter(getResources().getColor(R.color.white));
                } else {
                    circle.setColorFilter(getResources().getColor(R.color.text_deep_grey));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

        }
    }

    /**
     * Finishes first, then starts email validation with a fade.
     */
    private void goToEmailValidation(){
        finish();
        Intent i = new Intent(AppTourActivity.this, EmailValidationActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Finishes, disables the transition animation, then opens the home screen.
     */
    private void goToHome(){
        finish();
        overridePendingTransition(0, 0);
        Intent intent = new Intent(AppTourActivity.this, XHomeActivity.class);
        startActivity(intent);
    }

    /**
     * Starts sign-up, then finishes this screen and applies a fade.
     */
    private void goToSignUp(){
        Intent intent = new Intent(AppTourActivity.this, XSignUpActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void goToLogin() {
        Intent intent = new Intent(AppTourActivity.this, XLoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous tour page and only leaves the activity from the first page.
        if (pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    /**
     * Builds a new WelcomeFragment with its own layout for each index from 0 to 5. Being a state
     * pager adapter, it may destroy off-screen fragments and recreate them through getItem.
     */
    private class TourPagerAdapter extends FragmentStatePagerAdapter {
        public TourPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /** Returns the fragment to display for that page */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return WelcomeFragment.newInstance(R.layout.welcome_fragment01);
                case 1:
                    return WelcomeFragment.newInstance(R.layout.welcome_fragment02);
                case 2:
                    return WelcomeFragment.newInstance(R.layout.welcome_fragment03);
                case 3:
                    return WelcomeFragment.newInstance(R.layout.welcome_fragment04);
                case 4:
                    return WelcomeFragment.newInstance(R.layout.welcome_fragment05);
                case 5:
                    return WelcomeFragment.newInstance(R.layout.welcome_fragment06);
                default:
                    return null;
            }
        }

        /** Returns the number of pages */
        @Override
        public int getCount() {
            return pageCount;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any SIGNUP message still waiting in TourHandler's queue, and detaches the page
        // listeners from the pager.
        handler.removeMessages(SIGNUP);
        if (pager != null) {
            pager.clearOnPageChangeListeners();
        }
    }

    /**
     * position is the page's offset from the centre: 0 is centred, -1 is one width to the left and
     * 1 is one width to the right. For -1 < position < 1 the page is shifted by -pageWidth *
     * position, which cancels the pager's slide so the page stays put while its children move and
     * fade. Example with pageWidth 1000 and position 0.25: page translationX -250; heading +250
     * and alpha 0.75; items 500 * 0.25 = 125 and alpha 0.75. pageWidth / 2 is integer division, so
     * 1001 gives 500.
     */
    public class ParallaxPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {

            int pageWidth = view.getWidth();

            View welcomeFragmentView = view.findViewById(R.id.welcome_fragment);
            View headingView = view.findViewById(R.id.heading);

            View item01View = view.findViewById(R.id.welcome_01);
            View item02View = view.findViewById(R.id.welcome_02);
            View item03View = view.findViewById(R.id.welcome_03);
            View item04View = view.findViewById(R.id.welcome_04);
            View item05View = view.findViewById(R.id.welcome_05);

            if (0 <= position && position < 1) {
                ViewHelper.setTranslationX(view, pageWidth * -position);
            }
            if(-1 < position && position < 0) {
                ViewHelper.setTranslationX(view, pageWidth * -position);
            }

            // Pages one width or more away, and the exactly centred page, are not changed here;
            // only pages partly on screen get alpha and offsets.
            if (position <= -1 || position >= 1) {

            } else if (position == 0) {

            } else {

                if(welcomeFragmentView != null) {
                    ViewHelper.setAlpha(welcomeFragmentView, 1 - Math.abs(position));
                }

                if (headingView != null) {
                    ViewHelper.setTranslationX(headingView, pageWidth * position);
                    ViewHelper.setAlpha(headingView, 1 - Math.abs(position));
                }

                if (item01View != null) {
                    ViewHelper.setTranslationX(item01View, pageWidth / 2 * position);
                    ViewHelper.setAlpha(item01View, 1 - Math.abs(position));
                }

                if (item02View != null) {
                    ViewHelper.setTranslationX(item02View, pageWidth / 2 * position);
                    ViewHelper.setAlpha(item02View, 1 - Math.abs(position));
                }

                if (item03View != null) {
                    ViewHelper.setTranslationX(item03View, pageWidth / 2 * position);
                    ViewHelper.setAlpha(item03View, 1 - Math.abs(position));
                }

                if (item04View != null) {
                    ViewHelper.setTranslationX(item04View, pageWidth / 2 * position);
                    ViewHelper.setAlpha(item04View, 1 - Math.abs(position));
                }

                if (item05View != null) {
                    ViewHelper.setTranslationX(item05View, pageWidth / 2 * position);
                    ViewHelper.setAlpha(item05View, 1 - Math.abs(position));
                }
            }
        }
    }

    /**
     * Asks for GET_ACCOUNTS with request code 7001 only when it is not yet granted and
     * shouldShowRequestPermissionRationale returns false for READ_CONTACTS.
     */
    private void requestAccountPermission() {
        if (ContextCompat.checkSelfPermission(AppTourActivity.this,
                Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)){
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        7001);
            }
        }
    }
}
