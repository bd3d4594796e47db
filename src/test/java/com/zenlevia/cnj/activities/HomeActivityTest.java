/*
 * Robolectric tests run XHomeActivity against the ApiServer replacement. They cover the paged post
 * feed and its cached first page, the list header, the drawer header and badges, category and
 * choice-list filters, the back key, pull-to-refresh, an offline start, log-out, and a token
 * rejected by the server. setUp seeds a logged-in user and a post author and writes the
 * preferences log-in leaves behind, and the post helper stores posts owned by the author. open
 * builds every screen under the server lock and records its controller so tearDown can destroy it.
 * online flips the mobile network that AppUtils checks, and waits poll with waitForTicking on list
 * counts, texts or preferences.
 */
package com.zenlevia.cnj.activities;

import static com.zenlevia.cnj.TestServer.serverDown;
import static com.zenlevia.cnj.TestServer.waitForTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.zenlevia.cnj.R;
import com.zenlevia.cnj.TestServer;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.gcm.XUnregistrationIntentService;
import com.zenlevia.cnj.server.ApiServer;
import com.zenlevia.cnj.util.AppUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The home screen against the backend replacement: feed, header, drawer, log-out. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private ApiServer server;
    private ApiServer.User me, author;
    private SharedPreferences prefs;
    /**
     * Every controller that open creates is kept here; tearDown pauses, stops and destroys each
     * one.
     */
    private final List<ActivityController<XHomeActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        server = TestServer.get();
        synchronized (server) {
            server.reset();
            me = new ApiServer.User();
            me.id = 801;
            me.name = "Ivy Hart";
            me.email = "ivy@example.com";
            me.token = "tok801";
            me.referralCode = "IVY801";
            me.validated = true;
            server.users.put(me.id, me);
            author = new ApiServer.User();
            author.id = 802;
            author.name = "Max Ode";
            author.token = "tok802";
            server.users.put(author.id, author);
        }
        // What log-in stores.
        prefs = AppController.getDefaultPreferences(RuntimeEnvironment.getApplication());
        prefs.edit()
                .putString("logged_in_user_id", "801").putString("logged_in_user_name", "Ivy Hart")
                .putString("logged_in_user_email", "ivy@example.com").putString("logged_in_user_sec_token", "tok801")
                .putBoolean("logged_in_user_validated", true).commit();
    }

    /**
     * Each post belongs to the seeded author, and its desc is "About " plus its title, which the
     * top-post slots display.
     */
    private ApiServer.Post post(int id, String cat, String title) {
        ApiServer.Post p = new ApiServer.Post();
        p.id = id;
        p.userId = author.id;
        p.cat = cat;
        p.title = title;
        p.desc = "About " + title;
        // The time is now plus the id, so in the loops below a post added later with a higher id
        // is also newer. For example, post 512 ("Post 12") is the newest of the twelve and is
        // expected first.
        p.time = System.currentTimeMillis() + id;
        synchronized (server) {
            server.posts.put(id, p);
        }
        return p;
    }

    @After
    public void tearDown() {
        // The network is restored first so no later test starts offline, even when a test failed
        // while disconnected.
        online(true);
        // Screens left open would still take events from later tests.
        for (ActivityController<XHomeActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Runs main-looper work queued by the destruction before the next test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Switches the connection AppUtils.isNetworkConnected() reads. */
    static void online(boolean on) {
        // Reads AppUtils' private static ConnectivityManager by reflection and sets every mobile
        // network to CONNECTED or DISCONNECTED through its shadow; other network types are left as
        // they are.
        ConnectivityManager cm = ReflectionHelpers.getStaticField(AppUtils.class, "connectivityManager");
        for (NetworkInfo n : cm.getAllNetworkInfo()) {
            if (n.getType() == ConnectivityManager.TYPE_MOBILE) {
                shadowOf(n).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            }
        }
    }

    private static void drawer(XHomeActivity home, int itemId) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private XHomeActivity open() {
        // The replacement answers once the screen has started, as a real network would: the badge
        // jobs fired in onCreate post their events to subscribers registered in onStart.
        synchronized (server) {
            screens.add(Robolectric.buildActivity(XHomeActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), XHomeActivity.class)).setup());
        }
        return screens.get(screens.size() - 1).get();
    }

    /** Post rows in the list (header and footer left out). */
    private static int rows(XHomeActivity home) {
        ListView list = home.findViewById(R.id.home_post_list);
        // The count minus 2 removes the header row at position 0 and the footer row, so an empty
        // feed gives 0.
        return list.getAdapter().getCount() - 2;
    }

    private static String firstTitle(XHomeActivity home) {
        ListView list = home.findViewById(R.id.home_post_list);
        // Position 1 is the first post row after the header; getView inflates a fresh row to read
        // its title.
        return ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_post_title)).getText().toString();
    }

    @Test
    public void feedShowsTheServersPostsPagesOnAndKeepsTheFirstPage() throws Exception {
        for (int i = 1; i <= 12; i++) {
            post(500 + i, "art", "Post " + i);
        }
        XHomeActivity home = open();
        // Twelve posts are stored but the first page holds 10, newest first.
        waitForTicking(() -> rows(home) == 10);
        assertEquals("Post 12", firstTitle(home));
        // The first page is also kept as a JSON array under "post_feeds" in the "post_feeds_prefs"
        // file, with 512 as the first post_id.
        JSONArray cached = new JSONArray(RuntimeEnvironment.getApplication()
                .getSharedPreferences("post_feeds_prefs", Context.MODE_PRIVATE).getString("post_feeds", ""));
        assertEquals(10, cached.length());
        assertEquals(512, cached.getJSONObject(0).getInt("post_id"));

        ListView list = home.findViewById(R.id.home_post_list);
        // Selecting position 10, the last post row of the first page, must load the remaining 2
        // posts.
        list.setSelection(10);
        waitForTicking(() -> rows(home) == 12);
    }

    @Test
    public void headerShowsBannerTopPostsProfileAndBadges() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a 7 by 5 PNG, so the avatar check can recognise this picture by its width of 7.
        javax.imageio.ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        synchronized (server) {
            me.picId = 77;
            server.pictures.put(77, png.toByteArray());
            // Twelve notifications for the user must show "9+" on the badge, and the two messages
            // below must show "2".
            for (int i = 0; i < 12; i++) {
                ApiServer.Notification n = new ApiServer.Notification();
                n.id = 900 + i;
                n.userId = me.id;
                n.type = "LK";
                server.notifications.add(n);
            }
            for (int i = 0; i < 2; i++) {
                ApiServer.Message m = new ApiServer.Message();
                m.from = author.id;
                m.to = me.id;
                m.body = "Hi";
                server.messages.add(m);
            }
        }
        for (int i = 1; i <= 3; i++) {
            // post returns the object stored in the server map, so setting picId after it is
            // stored still changes what the server holds.
            post(600 + i, "art", "Top " + i).picId = 700 + i;
        }
        XHomeActivity home = open();
        ListView list = home.findViewById(R.id.home_post_list);
        // For header positions the list's header-wrapping adapter hands back the header view
        // itself, so this reference shows later updates.
        View header = list.getAdapter().getView(0, null, list);
        View nav = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        View bar = home.getWindow().getDecorView();
        // One wait covers all the asynchronous loads: feed, welcome title, top-posts title, drawer
        // name and both badges.
        waitForTicking(() -> rows(home) == 3 && "Welcome, Ivy Hart!".equals(text(header, R.id.tv_title))
                && "Top posts".equals(text(header, R.id.tv_top_post_title)) && "Ivy Hart".equals(text(nav, R.id.nav_head_title))
                && "9+".equals(text(bar, R.id.tv_notification_count)) && "2".equals(text(bar, R.id.tv_msg_count)));
        assertEquals(View.VISIBLE, header.findViewById(R.id.ll_banner_holder).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.ll_top_post_holder).getVisibility());
        // Top posts run newest first, so "Top 3" fills slot one, "Top 1" fills slot three and slot
        // two holds post 602, which the click must open.
        assertEquals("About Top 3", text(header, R.id.tv_top_post_one));
        assertEquals("About Top 1", text(header, R.id.tv_top_post_three));
        header.findViewById(R.id.tpi_post_pic_two).performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(602, view.getIntExtra("post_id", 0));

        assertEquals("ivy@example.com", text(nav, R.id.nav_head_sub_title));
        ImageView avatar = nav.findViewById(R.id.nav_head_avatar);
        waitForTicking(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 7);
    }

    @Test
    public void eachCategoryTrendingAndTheChoiceListFilterTheFeed() throws Exception {
        // There are nine categories with one post each, titled by its category, so every filter
        // must leave exactly that one row.
        String[] cats = {"art", "literature", "cuisine", "photography", "travel", "collection", "technology", "fashion", "others"};
        int[] items = {R.id.nav_art_posts, R.id.nav_literature_posts, R.id.nav_cuisine_posts, R.id.nav_photography_posts,
                R.id.nav_travel_posts, R.id.nav_collection_posts, R.id.nav_technology_posts, R.id.nav_fashion_posts,
                R.id.nav_others_posts};
        for (int i = 0; i < cats.length; i++) {
            post(520 + i, cats[i], cats[i]);
        }
        synchronized (server) {
            // Post 524 is the travel post, so the choice list must show only "travel".
            server.posts.get(524).choiceListed.add(me.id);
        }
        XHomeActivity home = open();
        waitForTicking(() -> rows(home) == 9);
        for (int i = 0; i < cats.length; i++) {
            String cat = cats[i];
            drawer(home, items[i]);
            waitForTicking(() -> rows(home) == 1 && cat.equals(firstTitle(home)));
        }
        drawer(home, R.id.nav_choice_list);
        waitForTicking(() -> rows(home) == 1 && "travel".equals(firstTitle(home)));
        // The toolbar title switches to the choice-list label while that filter is active.
        assertEquals(home.getString(R.string.nav_head_choice_list), text(home.getWindow().getDecorView(), R.id.toolbar_home_title));
        drawer(home, R.id.nav_trending_posts);
        // Trending brings all nine posts back.
        waitForTicking(() -> rows(home) == 9);
    }

    @Test
    public void oneBackKeyPressOnACategoryGoesBackToAllPostsAndStays() throws Exception {
        post(550, "art", "Art one");
        post(551, "travel", "Trip one");
        XHomeActivity home = open();
        waitForTicking(() -> rows(home) == 2);
        drawer(home, R.id.nav_art_posts);
        waitForTicking(() -> rows(home) == 1);
        // A down and up pair makes one complete back press; the screen must stay open and return
        // from the art filter to both posts.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(home.isFinishing());
        waitForTicking(() -> rows(home) == 2);
    }

    @Test
    public void pullToRefreshLoadsNewPosts() throws Exception {
        post(530, "art", "Old one");
        XHomeActivity home = open();
        waitForTicking(() -> rows(home) == 1);
        post(531, "art", "Fresh one");
        SwipeRefreshLayout swipe = home.findViewById(R.id.ptr_layout_home);
        // Calls SwipeRefreshLayout's private mListener directly, as a finished pull gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The post added after the first load must now head the list.
        waitForTicking(() -> rows(home) == 2 && "Fresh one".equals(firstTitle(home)));
    }

    @Test
    public void offlineTheKeptFirstPageShows() throws Exception {
        post(540, "art", "Kept one");
        XHomeActivity home = open();
        waitForTicking(() -> rows(home) == 1);
        synchronized (server) {
            // With the server's posts cleared and the network off, the second screen can show only
            // the first page cached by the first screen.
            server.posts.clear();
        }
        online(false);
        XHomeActivity offline = open();
        // Checked straight after setup without waiting, so the cached page and the stored name
        // must be shown during setup itself.
        assertEquals(1, rows(offline));
        assertEquals("Kept one", firstTitle(offline));
        assertEquals("Ivy Hart", text(((NavigationView) offline.findViewById(R.id.nav_view)).getHeaderView(0), R.id.nav_head_title));
    }

    @Test
    public void logoutClearsTheGcmIdAndPreferencesAndOpensLogin() throws Exception {
        synchronized (server) {
            me.gcmRegId = "reg801";
        }
        prefs.edit().putString("gcm_reg_id", "reg801").commit();
        XHomeActivity home = open();
        // The start-up work must have written logged_in_user_prof_pic_id before log-out is fired.
        waitForTicking(() -> rows(home) == 0 && prefs.contains("logged_in_user_prof_pic_id"));
        drawer(home, R.id.nav_logout);
        // Log-out clears the registration id on the server and removes the stored user id.
        waitForTicking(() -> me.gcmRegId.isEmpty() && prefs.getString("logged_in_user_id", null) == null);
        // The stored registration id is replaced with "n" rather than removed.
        assertEquals("n", prefs.getString("gcm_reg_id", null));
        Intent unregister = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(XUnregistrationIntentService.class.getName(), unregister.getComponent().getClassName());
        // An XUnregistrationIntentService start carrying clear_gcm_id=true is also expected.
        assertTrue(unregister.getBooleanExtra("clear_gcm_id", false));
        Intent login = shadowOf(home).getNextStartedActivity();
        // The started intent is turned into a real login screen to check that its email field is
        // showing.
        XLoginActivity loginScreen = Robolectric.buildActivity(XLoginActivity.class, login).setup().get();
        assertEquals(View.VISIBLE, loginScreen.findViewById(R.id.eact_login_email).getVisibility());
    }

    @Test
    public void logoutOfflineIsRefused() throws Exception {
        XHomeActivity home = open();
        waitForTicking(() -> prefs.contains("logged_in_user_prof_pic_id"));
        online(false);
        // With no connection, log-out is refused with the no-connection message and the session
        // stays.
        drawer(home, R.id.nav_logout);
        assertEquals(home.getString(R.string.no_connection), ForgetPwdActivityTest.snackbar(home));
        assertEquals("801", prefs.getString("logged_in_user_id", null));
    }

    @Test
    public void aFailedLogoutSaysSoAndKeepsTheSession() throws Throwable {
        XHomeActivity home = open();
        waitForTicking(() -> rows(home) == 0 && prefs.contains("logged_in_user_prof_pic_id"));
        // The drawer action runs while the server fails; waiting for loading_home to be GONE makes
        // sure the failed request has finished before the block returns.
        serverDown(() -> {
            drawer(home, R.id.nav_logout);
            waitForTicking(() -> home.findViewById(R.id.loading_home).getVisibility() == View.GONE);
        });
        assertEquals(home.getString(R.string.some_wrong_later), ForgetPwdActivityTest.snackbar(home));
        assertEquals("801", prefs.getString("logged_in_user_id", null));
    }

    @Test
    public void aTokenChangedElsewhereAsksToLogInAgainAndLogsOut() throws Exception {
        synchronized (server) {
            // The server token now differs from the stored "tok801", so the screen must show the
            // re-login dialog on start.
            me.token = "tok801b";
            me.gcmRegId = "reg801";
        }
        XHomeActivity home = open();
        waitForTicking(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.label_relogin_msg), text(dialog.getWindow().getDecorView(), R.id.content_text));
        dialog.findViewById(R.id.confirm_button).performClick();
        waitForTicking(() -> prefs.getString("logged_in_user_id", null) == null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(XLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Unlike a log-out from the drawer, confirming this dialog leaves the registration id on
        // the server unchanged.
        assertEquals("reg801", me.gcmRegId);
    }

    @Test
    public void aboutOpensFromTheDrawer() throws Exception {
        XHomeActivity home = open();
        drawer(home, R.id.nav_about);
        // Moves the main-looper clock on by 300 ms so work the drawer action delayed has run
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        XAboutPrefActivity about = Robolectric.buildActivity(XAboutPrefActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = about.findViewById(android.R.id.list);
        // The first preference's title is the app name and the second one's summary is the
        // version.
        assertEquals("Cnj", ((android.preference.Preference) list.getAdapter().getItem(0)).getTitle());
        assertEquals("2.1.6", ((android.preference.Preference) list.getAdapter().getItem(1)).getSummary());
    }
}
