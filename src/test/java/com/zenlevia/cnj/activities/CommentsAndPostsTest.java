package com.zenlevia.cnj.activities;

import static com.zenlevia.cnj.activities.PostPicFullViewActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.TestServer;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.server.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Comments (own screen and inline), a user's posts and the full-size picture, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentsAndPostsTest {

    private ApiServer server;
    private ApiServer.Post post;
    private ApiServer.Comment otto;

    @Before
    public void setUp() {
        server = TestServer.get();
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
        AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).edit().clear()
                .putString("logged_in_user_id", "601").putString("logged_in_user_sec_token", "tok601")
                .putString("logged_in_user_name", "Mia Stone").commit();
    }

    private void user(int id, String name) {
        ApiServer.User u = new ApiServer.User();
        u.id = id;
        u.name = name;
        u.email = id + "@example.com";
        u.token = "tok" + id;
        server.users.put(id, u);
    }

    private ApiServer.Post post(int id, int userId, String title) {
        ApiServer.Post p = new ApiServer.Post();
        p.id = id;
        p.userId = userId;
        p.cat = "travel";
        p.title = title;
        p.desc = "";
        p.time = System.currentTimeMillis() - id;
        server.posts.put(id, p);
        return p;
    }

    private void until(final Callable<Boolean> condition) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                synchronized (server) {
                    return condition.call();
                }
            }
        });
    }

    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** The screen the activity started last, opened with the Intent it was started with; the caller goes to the background. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        screens.get(from).pause().stop();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private static ViewPostActivity openPost(int postId) {
        // As ViewPostsActivity.onVenueSelected starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPostActivity.class)
                .putExtra("post_name", "Harbour at dawn").putExtra("post_id", postId)
                .putExtra("post_type", "").putExtra("from_notifi", false);
        return open(ViewPostActivity.class, intent);
    }

    /** The shown comment row whose text is this, or null. */
    private static View row(Activity activity, int listId, String text) {
        ListView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = list.getChildAt(i).findViewById(R.id.emj_tv_row_comments);
            if (body != null && text.contentEquals(body.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The emoji panel's page of emojis (the page of recent ones is empty). */
    private static GridView emojiGrid(View view) {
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

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commentsScreenFromAPostListsAddsWithAnEmojiEditsLikesAndDeletes() throws Exception {
        final ViewPostActivity postScreen = openPost(post.id);
        waitFor(() -> ((TextView) postScreen.findViewById(R.id.tv_comments)).getText().toString().startsWith("1"));
        click(postScreen.findViewById(R.id.tv_comments));
        final ShowCommentsActivity activity = next(postScreen, ShowCommentsActivity.class);
        waitFor(() -> row(activity, R.id.listview_show_comments, "First!") != null);

        EditText input = activity.findViewById(R.id.et_write_comment);
        input.setText("Lovely ");
        input.setSelection(7);
        click(activity.findViewById(R.id.liv_show_emg));
        waitFor(() -> activity.findViewById(R.id.holder_emojicons).isShown());
        GridView emojis = emojiGrid(activity.findViewById(R.id.holder_emojicons));
        emojis.performItemClick(emojis.getAdapter().getView(0, null, emojis), 0, 0);
        final String sent = "Lovely " + ((Emojicon) emojis.getAdapter().getItem(0)).getEmoji();
        assertEquals(sent, input.getText().toString());
        click(activity.findViewById(R.id.liv_comment));
        until(() -> server.comments.size() == 2);
        waitFor(() -> row(activity, R.id.listview_show_comments, sent) != null);
        final ApiServer.Comment mine;
        synchronized (server) {
            mine = server.comments.values().stream().filter(c -> c.userId == 601).findFirst().get();
            assertEquals(sent, mine.text);
        }

        click(row(activity, R.id.listview_show_comments, sent).findViewById(R.id.ltv_edit));
        assertEquals(sent, input.getText().toString());
        input.setText("Lovely light");
        click(activity.findViewById(R.id.liv_comment));
        until(() -> mine.text.equals("Lovely light"));
        View ottoRow = row(activity, R.id.listview_show_comments, "First!");
        click(ottoRow.findViewById(R.id.ib_likes));
        until(() -> otto.likes.contains(601));
        assertEquals("1 " + activity.getString(R.string.label_like), ((TextView) row(activity, R.id.listview_show_comments, "First!").findViewById(R.id.tv_likes)).getText().toString());

        click(row(activity, R.id.listview_show_comments, "Lovely light").findViewById(R.id.ltv_delete));
        click(ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button));
        until(() -> !server.comments.containsKey(mine.id));
        assertTrue(row(activity, R.id.listview_show_comments, "Lovely light") == null);
    }
}
