/*
 * Robolectric tests that drive the post screen, the comments screen, a user's posts list, the home
 * feed and the full-size picture against the backend replacement. setUp seeds Mia (601) as the
 * logged-in user, Otto (602), one post by Otto and one comment by Otto. open records each
 * ActivityController in screens, so next can stop the caller and open the intent it started. row
 * scrolls a list until a row with a given text is on screen. until runs its check under the
 * server's monitor, so reads of the server's maps take the same lock as any code that synchronizes
 * on the server.
 */
package com.zenlevia.cnj.activities;

import static com.zenlevia.cnj.TestServer.serverDown;
import static com.zenlevia.cnj.activities.PostPicFullViewActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import android.support.v4.widget.SwipeRefreshLayout;

import com.rockerhieu.emojicon.emoji.Emojicon;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.TestServer;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.events.CommentResultEvent;
import com.zenlevia.cnj.events.EditPostEvent;
import com.zenlevia.cnj.model.Post;
import com.zenlevia.cnj.server.ApiServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Comments (own screen and inline), a user's posts and the full-size picture, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentsAndPostsTest {

    /**
     * The server instance is shared through TestServer and is reset in setUp, so each test starts
     * from the same data.
     */
    private ApiServer server;
    private ApiServer.Post post;
    private ApiServer.Comment otto;
    /**
     * Set only by the feed test, so tearDown can destroy the home screen it built.
     */
    private ActivityController<XHomeActivity> home;

    @Before
    public void setUp() {
        // get() also clears the static EventBus and AppController preferences. It must run before
        // anything registers on the bus or reads preferences.
        server = TestServer.get();
        // Reset and seeding hold the server's lock, so requests left over from an earlier test
        // never see a half-built state.
        synchronized (server) {
            server.reset();
            user(601, "Mia Stone");
            user(602, "Otto Berg");
            post = post(611, 602, "Harbour at dawn");
            otto = new ApiServer.Comment();
            otto.id = 621;
            otto.postId = post.id;
            otto.userId = 602;
            otto.text = "First!";
            server.comments.put(otto.id, otto);
        }
        // The stored token is the one user() gives id 601. The stale-token test swaps it to make
        // loading fail.
        AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).edit().clear()
                .putString("logged_in_user_id", "601").putString("logged_in_user_sec_token", "tok601")
                .putString("logged_in_user_name", "Mia Stone").commit();
    }

    /** The home screen stops when the test ends, so it leaves no work behind for the next test. */
    @After
    public void tearDown() {
        if (home != null) {
            // Runs the remaining lifecycle steps in order, so the feed's work does not carry over
            // into the next test.
            home.pause().stop().destroy();
        }
    }

    private void user(int id, String name) {
        ApiServer.User u = new ApiServer.User();
        u.id = id;
        u.name = name;
        u.email = id + "@example.com";
        u.token = "tok" + id;
        u.validated = true;
        server.users.put(id, u);
    }

    private ApiServer.Post post(int id, int userId, String title) {
        ApiServer.Post p = new ApiServer.Post();
        p.id = id;
        p.userId = userId;
        p.cat = "travel";
        p.title = title;
        p.desc = "";
        // Subtracting the id makes lower ids newer. For example, post 611 is 20 ms newer than post
        // 631.
        p.time = System.currentTimeMillis() - id;
        server.posts.put(id, p);
        return p;
    }

    /**
     * Runs the condition while holding the server's monitor on each poll of waitFor.
     */
    private void until(final Callable<Boolean> condition) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                synchronized (server) {
                    return condition.call();
                }
            }
        });
    }

    /**
     * Maps each opened activity to its controller, so next and likeInFullView can move an earlier
     * screen through its lifecycle.
     */
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, as when it is shown.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** The screen the activity started last, opened with the Intent it was started with; the caller goes to the background. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Pausing and stopping the caller matches what happens when a new screen covers it.
        screens.get(from).pause().stop();
        // Takes the most recent intent the caller started, then checks it targets the expected
        // class before opening it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private static ViewPostActivity openPost(int postId) {
        // As ViewPostsActivity.onPostSelected starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPostActivity.class)
                .putExtra("post_name", "Harbour at dawn").putExtra("post_id", postId)
                .putExtra("post_type", "").putExtra("from_notifi", false);
        return open(ViewPostActivity.class, intent);
    }

    /** The row of the list whose view textId shows this text, scrolled into view and seen on the screen, or null. */
    private static View row(Activity activity, int listId, int textId, String text) {
        // For each position in turn, the list is scrolled to it, laid out, and the looper is
        // idled, so that row is attached. The child index is the position minus the first visible
        // position. The first match whose row is on screen is returned, and the list stays
        // scrolled there. Other tests rely on this to scroll back to a row.
        ListView list = activity.findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            list.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            View child = list.getChildAt(i - list.getFirstVisiblePosition());
            TextView body = child == null ? null : child.findViewById(textId);
            if (body != null && text.contentEquals(body.getText()) && child.getGlobalVisibleRect(new Rect())) {
                return child;
            }
        }
        return null;
    }

    private static View comment(Activity activity, String text) {
        return row(activity, activity instanceof ViewPostActivity ? R.id.lv_show_comments : R.id.listview_show_comments, R.id.emj_tv_row_comments, text);
    }

    /** The emoji panel's page of emojis (the page of recent ones is empty). */
    private static GridView emojiGrid(View view) {
        // Depth-first search that returns the first GridView holding items, which skips the empty
        // page of recent emojis.
        if (view instanceof GridView && ((GridView) view).getCount() > 0) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = emojiGrid(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Idling after the click runs whatever the click posted.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commentsScreenFromAPostListsAddsWithAnEmojiEditsLikesAndDeletes() throws Exception {
        final ViewPostActivity postScreen = openPost(post.id);
        // Waits until the comment count reads 1, which means the post's details have loaded.
        waitFor(() -> ((TextView) postScreen.findViewById(R.id.tv_comments)).getText().toString().startsWith("1"));
        click(postScreen.findViewById(R.id.tv_comments));
        final ShowCommentsActivity activity = next(postScreen, ShowCommentsActivity.class);
        waitFor(() -> comment(activity, "First!") != null);

        EditText input = activity.findViewById(R.id.et_write_comment);
        input.setText("Lovely ");
        // The cursor is placed after "Lovely ", so the emoji is inserted at the end of the text.
        input.setSelection(7);
        click(activity.findViewById(R.id.liv_show_emg));
        waitFor(() -> activity.findViewById(R.id.holder_emojicons).isShown());
        GridView emojis = emojiGrid(activity.findViewById(R.id.holder_emojicons));
        // Clicks the first emoji. The expected text uses the adapter's own emoji rather than a
        // fixed character.
        emojis.performItemClick(emojis.getAdapter().getView(0, null, emojis), 0, 0);
        final String sent = "Lovely " + ((Emojicon) emojis.getAdapter().getItem(0)).getEmoji();
        assertEquals(sent, input.getText().toString());
        click(activity.findViewById(R.id.liv_comment));
        // The server's count reaching 2 proves the send arrived; the next wait proves the list
        // shows it.
        until(() -> server.comments.size() == 2);
        waitFor(() -> comment(activity, sent) != null);
        final ApiServer.Comment mine;
        synchronized (server) {
            // Mia's comment is found by her user id, and its stored text must match what was
            // typed.
            mine = server.comments.values().stream().filter(c -> c.userId == 601).findFirst().get();
            assertEquals(sent, mine.text);
        }

        // Edit puts the comment's text back into the input, and sending again updates the same
        // comment on the server.
        click(comment(activity, sent).findViewById(R.id.ltv_edit));
        assertEquals(sent, input.getText().toString());
        input.setText("Lovely light");
        click(activity.findViewById(R.id.liv_comment));
        until(() -> mine.text.equals("Lovely light"));
        View ottoRow = comment(activity, "First!");
        // Liking Otto's comment must add Mia to its likes and turn the row's label into "1 like".
        click(ottoRow.findViewById(R.id.ib_likes));
        until(() -> otto.likes.contains(601));
        assertEquals("1 " + activity.getString(R.string.label_like), ((TextView) comment(activity, "First!").findViewById(R.id.tv_likes)).getText().toString());

        click(comment(activity, "Lovely light").findViewById(R.id.ltv_delete));
        // Confirms the SweetAlert dialog that delete opened.
        click(ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button));
        until(() -> !server.comments.containsKey(mine.id));
        // The row is looked up again after deletion and must be gone.
        assertTrue(comment(activity, "Lovely light") == null);
    }

    @Test
    public void inlineCommentsOnAPostAddLikeEditAndDeleteAndTheCountFollows() throws Exception {
        final ViewPostActivity activity = openPost(post.id);
        final EditText input = activity.findViewById(R.id.et_write_comment);
        // The input must be enabled before typing, because the test below sends from it.
        waitFor(() -> comment(activity, "First!") != null && input.isEnabled());
        input.setText("Calm water");
        click(activity.findViewById(R.id.liv_comment));
        final SwipeRefreshLayout spinner = activity.findViewById(R.id.ptr_view_post);
        // The refresh spinner has to stop as well, so the count read next is the one after the
        // send.
        waitFor(() -> !spinner.isRefreshing() && comment(activity, "Calm water") != null);
        TextView count = activity.findViewById(R.id.tv_comments);
        // The label is plural at 2 and singular at 1, as checked at the end.
        assertEquals("2 comments", count.getText().toString());
        final ApiServer.Comment mine;
        synchronized (server) {
            mine = server.comments.values().stream().filter(c -> c.userId == 601).findFirst().get();
            assertEquals("Calm water", mine.text);
        }
        click(comment(activity, "First!").findViewById(R.id.ib_likes));
        until(() -> otto.likes.contains(601));

        click(comment(activity, "Calm water").findViewById(R.id.ltv_edit));
        input.setText("Calm sea");
        click(activity.findViewById(R.id.liv_comment));
        until(() -> mine.text.equals("Calm sea"));
        assertTrue(comment(activity, "Calm sea") != null);

        click(comment(activity, "Calm sea").findViewById(R.id.ltv_delete));
        // Cancel must keep the comment, because the following delete looks its row up again.
        click(ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button));
        click(comment(activity, "Calm sea").findViewById(R.id.ltv_delete));
        click(ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button));
        // Only Otto's original comment remains on the server, and the label follows.
        until(() -> server.comments.size() == 1);
        assertEquals("1 comment", count.getText().toString());
    }

    @Test
    public void commentRulesLoadRetryBlankRefusedAndDraftKept() throws Exception {
        // The stale token makes the first load fail, so the screen shows its no-connection view.
        AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).edit().putString("logged_in_user_sec_token", "stale").commit();
        // As ViewPostsActivity.onCommentsSelected(post) starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowCommentsActivity.class)
                .putExtra("post_id", post.id).putExtra("post_creator_id", 602);
        final ShowCommentsActivity activity = open(ShowCommentsActivity.class, intent);
        final View noConn = activity.findViewById(R.id.ll_show_comments_no_conn);
        waitFor(() -> noConn.isShown());
        AppController.getDefaultPreferences(activity).edit().putString("logged_in_user_sec_token", "tok601").commit();
        // With the right token back, tapping the no-connection view retries the load.
        click(noConn);
        final EditText input = activity.findViewById(R.id.et_write_comment);
        waitFor(() -> comment(activity, "First!") != null && input.isEnabled());

        // Whitespace only is refused with a snackbar, and nothing is sent.
        input.setText("   ");
        click(activity.findViewById(R.id.liv_comment));
        assertEquals("Plaese write something", ForgetPwdActivityTest.snackbar(activity));

        input.setText("Draft");
        // Going back and opening the screen again with the same intent must show the unsent draft.
        activity.onBackPressed();
        final EditText again = open(ShowCommentsActivity.class, intent).findViewById(R.id.et_write_comment);
        assertEquals("Draft", again.getText().toString());
    }

    /**
     * Set by the subscriber below and polled by a wait in the test.
     */
    private volatile boolean sendAnswered;

    /**
     * MAIN mode delivers on the main looper, which waitFor idles, so the flag is set while the
     * wait polls.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendAnswered(CommentResultEvent event) {
        sendAnswered = true;
    }

    @Test
    public void backClosesTheEmojiPanelAndASendAnsweredAfterARefreshKeepsTheOtherIds() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowCommentsActivity.class)
                .putExtra("post_id", post.id).putExtra("post_creator_id", 602);
        final ShowCommentsActivity activity = open(ShowCommentsActivity.class, intent);
        final EditText input = activity.findViewById(R.id.et_write_comment);
        waitFor(() -> comment(activity, "First!") != null && input.isEnabled());
        click(activity.findViewById(R.id.liv_show_emg));
        waitFor(() -> activity.findViewById(R.id.holder_emojicons).isShown());
        // Back with the emoji panel open must only close the panel; the screen stays open.
        EditScreensTest.pressBack(activity);
        assertFalse(activity.findViewById(R.id.holder_emojicons).isShown());
        assertFalse(activity.isFinishing());

        // The send fails at first and is retried a second later; meanwhile Otto comments and a pull refreshes.
        int port = server.getPort();
        // With the server down, the first try of the send fails.
        server.stop();
        input.setText("Me too");
        click(activity.findViewById(R.id.liv_comment));
        Thread.sleep(500); // the first try fails meanwhile
        // Otto's second comment is added while the server is down, so only the refresh shows it.
        synchronized (server) {
            ApiServer.Comment second = new ApiServer.Comment();
            second.id = 622;
            second.postId = post.id;
            second.userId = 602;
            second.text = "Second";
            server.comments.put(second.id, second);
        }
        // Restarting on the same port keeps the app's base URL valid.
        server.start(port);
        // Registered before the refresh, so the CommentResultEvent of the retried send is not
        // missed.
        EventBus.getDefault().register(this);
        try {
            SwipeRefreshLayout pull = activity.findViewById(R.id.ptr_show_comments);
            // setRefreshing does not notify the listener, so the private listener is taken by
            // reflection and called as a pull would call it.
            pull.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
            waitFor(() -> comment(activity, "Second") != null);
            waitFor(() -> sendAnswered);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        ListView list = activity.findViewById(R.id.listview_show_comments);
        // After the retried send's answer, position 1 must still hold the comment with id 622; the
        // answer must not change the ids of other rows.
        assertEquals(622, ((Post) list.getItemAtPosition(1)).getCommentId());
    }

    @Test
    public void aUsersPostsListPageAndRefreshAndOpenAPostAndItsPicture() throws Exception {
        synchronized (server) {
            // Together with the seeded post, Otto has 12 posts: 611 and 631 to 641.
            for (int i = 1; i <= 11; i++) {
                post(630 + i, 602, "Walk " + i);
            }
            server.posts.put(post.id, server.posts.remove(post.id)); // the newest
            post.picId = 640;
            post.picRatio = 1.5;
            // Picture bytes are stored under the post's picId, 640.
            server.pictures.put(640, PostPicFullViewActivityTest.redPng());
        }
        // As UserProfActivity's posts count opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPostsActivity.class)
                .putExtra("user_id", "602").putExtra("user_name", "Otto Berg");
        final ViewPostsActivity activity = open(ViewPostsActivity.class, intent);
        final ListView list = activity.findViewById(R.id.view_posts_post_list);
        // The first page gives 11 rows, and the post must be among them.
        waitFor(() -> list.getCount() == 11 && row(activity, R.id.view_posts_post_list, R.id.tv_post_title, "Harbour at dawn") != null);
        scrollToEnd(list);
        // Scrolling to the end loads the next page, which brings the count to 13, and a second
        // scroll shows the no-more-posts view.
        waitFor(() -> list.getCount() == 13);
        scrollToEnd(list);
        waitFor(() -> activity.findViewById(R.id.ll_no_more_post).isShown());

        synchronized (server) {
            post(650, 602, "Fresh one");
        }
        // Called only for its scrolling side effect.
        row(activity, R.id.view_posts_post_list, R.id.tv_post_title, "Harbour at dawn"); // back at the top, where a pull refreshes
        // Calls the refresh handler directly, as a pull would.
        activity.onRefresh();
        // After the refresh the list is back to one page of 11 rows and includes the new post.
        waitFor(() -> list.getCount() == 11 && row(activity, R.id.view_posts_post_list, R.id.tv_post_title, "Fresh one") != null);

        click(row(activity, R.id.view_posts_post_list, R.id.tv_post_title, "Harbour at dawn"));
        final ViewPostActivity postScreen = next(activity, ViewPostActivity.class);
        // Opening the post must count one view on the server.
        until(() -> post.views == 1);
        waitFor(() -> ((TextView) postScreen.findViewById(R.id.tv_post_title)).getText().toString().startsWith("Harbour at dawn"));
        // The list is resumed again, so its picture can be tapped.
        screens.get(activity).resume();
        click(row(activity, R.id.view_posts_post_list, R.id.tv_post_title, "Harbour at dawn").findViewById(R.id.niv_post_pic));
        final PostPicFullViewActivity picture = next(activity, PostPicFullViewActivity.class);
        waitFor(() -> PostPicFullViewActivityTest.showsRedPicture(picture.findViewById(R.id.niv_post_pic_full)));
    }

    @Test
    public void fullSizePictureFromTheFeedAndFromAPostWithItsLike() throws Exception {
        synchronized (server) {
            post.picId = 640;
            post.picRatio = 1.5;
            ApiServer.Post other = post(612, 602, "Pier");
            other.picId = 641;
            other.picRatio = 1.5;
            server.pictures.put(640, PostPicFullViewActivityTest.redPng());
            server.pictures.put(641, PostPicFullViewActivityTest.redPng());
        }
        // The controller is kept in home, so tearDown can destroy the feed.
        home = Robolectric.buildActivity(XHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), XHomeActivity.class)).setup();
        screens.put(home.get(), home);
        waitFor(() -> row(home.get(), R.id.home_post_list, R.id.tv_post_title, "Harbour at dawn") != null);
        click(row(home.get(), R.id.home_post_list, R.id.tv_post_title, "Harbour at dawn").findViewById(R.id.niv_post_pic));
        likeInFullView(next(home.get(), PostPicFullViewActivity.class), home.get(), post);
        View feedRow = row(home.get(), R.id.home_post_list, R.id.tv_post_title, "Harbour at dawn");
        // After the like in the full-size view, the feed row shows one like and disables its like
        // button.
        assertEquals(home.get().getString(R.string.views_post_likes, 1), ((TextView) feedRow.findViewById(R.id.tv_post_likes)).getText().toString());
        assertFalse(feedRow.findViewById(R.id.tv_post_like).isEnabled());

        final ViewPostActivity postScreen = openPost(612);
        waitFor(() -> PostPicFullViewActivityTest.showsRedPicture(postScreen.findViewById(R.id.fiv_post_pic)));
        click(postScreen.findViewById(R.id.fiv_post_pic));
        likeInFullView(next(postScreen, PostPicFullViewActivity.class), postScreen, server.posts.get(612));
        // The post screen shows its likes in a TextSwitcher, so the current child's text is read.
        assertEquals("1", ((TextView) ((TextSwitcher) postScreen.findViewById(R.id.tv_likes)).getCurrentView()).getText().toString());
        assertFalse(postScreen.findViewById(R.id.liv_likes).isEnabled());
    }

    /** Likes the post on the full-size picture, then goes back to the caller with the result. */
    private void likeInFullView(final PostPicFullViewActivity picture, Activity caller, final ApiServer.Post liked) throws Exception {
        // The like button is tapped only once the picture has loaded.
        waitFor(() -> PostPicFullViewActivityTest.showsRedPicture(picture.findViewById(R.id.niv_post_pic_full)));
        click(picture.findViewById(R.id.tv_post_pic_like));
        until(() -> liked.likes.contains(601));
        // Hands the picture screen's result to the caller as if the caller had started it for a
        // result, using the request intent. The caller is then brought back to the front so it can
        // apply the result.
        shadowOf(caller).receiveResult(picture.getIntent(), shadowOf(picture).getResultCode(), shadowOf(picture).getResultIntent());
        screens.get(caller).start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aUserWithoutPostsSeesNoPostsAndACommentCountComesBackToTheRow() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPostsActivity.class)
                .putExtra("user_id", "601").putExtra("user_name", "Mia Stone");
        final ViewPostsActivity empty = open(ViewPostsActivity.class, intent);
        // Mia has no posts, so the no-connection view shows the no-posts text without its icon.
        waitFor(() -> empty.findViewById(R.id.view_posts_no_conn).isShown());
        assertEquals(empty.getString(R.string.label_no_post), ((TextView) empty.findViewById(R.id.ftv_no_conn_msg_view_posts)).getText().toString());
        assertFalse(empty.findViewById(R.id.iv_no_conn_view_posts).isShown());
        SwipeRefreshLayout pull = empty.findViewById(R.id.ptr_layout_view_posts);
        pull.setRefreshing(true);
        empty.onRefresh();
        // Advancing the clock by 100 ms runs delayed posts that a plain idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> empty.findViewById(R.id.view_posts_no_conn).isShown());
        // A refresh that finds no posts must still stop the spinner.
        assertFalse(pull.isRefreshing());

        // putExtra replaces user_id on the same intent, so this opens Otto's list.
        final ViewPostsActivity activity = open(ViewPostsActivity.class, intent.putExtra("user_id", "602"));
        waitFor(() -> row(activity, R.id.view_posts_post_list, R.id.tv_post_title, "Harbour at dawn") != null);
        click(row(activity, R.id.view_posts_post_list, R.id.tv_post_title, "Harbour at dawn").findViewById(R.id.tv_post_comments));
        final ShowCommentsActivity comments = next(activity, ShowCommentsActivity.class);
        final EditText input = comments.findViewById(R.id.et_write_comment);
        waitFor(() -> input.isEnabled());
        input.setText("Me too");
        click(comments.findViewById(R.id.liv_comment));
        // Sends a comment from the comments screen opened from the row, so the server holds two.
        until(() -> server.comments.size() == 2);
        comments.onBackPressed();
        // Delivers the comments screen's result, so the row's count of 2 must come from that
        // result.
        shadowOf(activity).receiveResult(comments.getIntent(), shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        screens.get(activity).start().resume();
        View row = row(activity, R.id.view_posts_post_list, R.id.tv_post_title, "Harbour at dawn");
        assertEquals(activity.getString(R.string.views_post_comments, 2), ((TextView) row.findViewById(R.id.tv_post_comments)).getText().toString());
    }

    private static void scrollToEnd(ListView list) {
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolls at most 50 list heights, and stops once the last item is visible.
        for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEditedPostWhoseReloadFailsOffersTheRetry() throws Throwable {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPostsActivity.class)
                .putExtra("user_id", "602").putExtra("user_name", "Otto Berg");
        final ViewPostsActivity activity = open(ViewPostsActivity.class, intent);
        waitFor(() -> row(activity, R.id.view_posts_post_list, R.id.tv_post_title, "Harbour at dawn") != null);
        serverDown(() -> {
            // The edited-post event arrives while the server is down, so the reload fails. The
            // screen must offer the retry view and hide its loading view, and serverDown restarts
            // the server afterwards.
            EventBus.getDefault().post(new EditPostEvent(true));
            waitFor(() -> activity.findViewById(R.id.view_posts_no_conn).isShown());
            assertFalse(activity.findViewById(R.id.loading_view_posts).isShown());
        });
    }
}
