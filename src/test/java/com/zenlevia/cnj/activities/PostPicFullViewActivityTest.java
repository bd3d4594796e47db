/*
 * Seeds the shared test ApiServer with a viewer, the post's creator, one post and its picture,
 * then logs the viewer in through the default preferences. It opens PostPicFullViewActivity with
 * the extras the post list passes. The test waits until the full-size image shows the seeded red
 * picture, taps like, and waits until the server records the viewer's like. It then checks the
 * result the screen hands back. waitFor drives both waits by advancing the main looper and
 * sleeping in turn.
 */
package com.zenlevia.cnj.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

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
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostPicFullViewActivityTest {

    private ApiServer server;
    private ApiServer.Post post;

    @Before
    public void setUp() {
        // Seeding takes the server's own monitor, the same lock the like check below holds when it
        // reads the post's likes.
        server = TestServer.get();
        synchronized (server) {
            ApiServer.User me = new ApiServer.User();
            me.id = 9101;
            me.token = "tok9101";
            me.name = "Viewer";
            me.email = "viewer9101@example.com";
            server.users.put(me.id, me);
            ApiServer.User creator = new ApiServer.User();
            creator.id = 9102;
            creator.name = "Creator";
            creator.email = "creator9102@example.com";
            server.users.put(creator.id, creator);
            post = new ApiServer.Post();
            post.id = 9103;
            post.userId = 9102;
            post.picId = 9104;
            post.title = "Sunset";
            server.posts.put(post.id, post);
            server.pictures.put(post.picId, redPng());
        }
        // The stored id and token match the seeded viewer. commit writes them at once, so the
        // activity already finds a logged-in user when it is created.
        AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("logged_in_user_id", "9101").putString("logged_in_user_sec_token", "tok9101").commit();
    }

    /**
     * Fills an 8 by 5 bitmap with red and returns its PNG bytes. PNG is lossless, so a decoded
     * pixel comes back exactly as Color.RED, which showsRedPicture relies on.
     */
    static byte[] redPng() {
        Bitmap bitmap = Bitmap.createBitmap(8, 5, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Polls the condition up to 200 times. Each round advances the Robolectric main looper by 50
     * ms so posted callbacks run, then sleeps 50 ms of real time for work on other threads. The
     * wait gives up after about 10 seconds, and the final assert then fails the test.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * True only once the view holds a bitmap whose pixel at (1, 1) is red, which tells the seeded
     * picture apart from an empty or placeholder drawable.
     */
    static boolean showsRedPicture(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) == Color.RED;
    }

    @Test
    public void showsThePictureAndALikeReachesTheServerAndTheResult() throws Exception {
        // As ViewPostsActivity.onPictureSelected starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostPicFullViewActivity.class);
        intent.putExtra("is_from_view_post", false);
        intent.putExtra("is_post_liked", false);
        // Ids go in as strings and the like count as an int. 9104 and 9103 are the seeded picture
        // and post, and 9102 is their creator.
        intent.putExtra("post_pic_id", "9104");
        intent.putExtra("post_id", "9103");
        intent.putExtra("post_creator_pf_id", "9102");
        intent.putExtra("post_like_count", 4);
        intent.putExtra("post_cmnt_txt", "2 comments");
        intent.putExtra("post_view_txt", "7 views");
        intent.putExtra("image_qlty", "50");
        final Activity activity = Robolectric.buildActivity(PostPicFullViewActivity.class, intent).setup().get();

        final ImageView picView = (ImageView) activity.findViewById(R.id.niv_post_pic_full);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return showsRedPicture(picView);
            }
        });

        // The wait reads the server's like set under its lock until it holds the viewer's id.
        activity.findViewById(R.id.tv_post_pic_like).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (server) {
                    return post.likes.contains(9101);
                }
            }
        });
        // After the like, the result carries RESULT_OK with is_user_liked_post set, and the like
        // button is disabled.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("is_user_liked_post", false));
        assertFalse(activity.findViewById(R.id.tv_post_pic_like).isEnabled());
    }
}
