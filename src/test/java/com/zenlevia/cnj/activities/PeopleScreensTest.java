package com.zenlevia.cnj.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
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

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** My profile, another user's profile, the follower and following lists and the user search, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleScreensTest {

    private ApiServer server;
    private ApiServer.User me, ann, bob;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(EditScreensTest.Pictures.class, MediaStore.AUTHORITY);
        EditScreensTest.Pictures.paths.clear();
        EditScreensTest.Pictures.paths.add("/sdcard/DCIM/other.jpg");
        server = TestServer.get();
        synchronized (server) {
            server.reset();
            me = user(711, "Mia Stone");
            me.dob = "1990-03-05";
            me.country = "France";
            me.hobby = "Hiking";
            ann = user(712, "Ann Lee");
            ann.abt = "Painter";
            bob = user(713, "Bob Annson");
            server.follows.add(new int[]{ann.id, me.id});
            server.follows.add(new int[]{bob.id, me.id});
            server.follows.add(new int[]{me.id, bob.id});
        }
        AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).edit().clear()
                .putString("logged_in_user_id", "711").putString("logged_in_user_sec_token", "token711")
                .putString("logged_in_user_name", "Mia Stone").putString("logged_in_user_prof_pic_id", "0").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private ApiServer.User user(int id, String name) {
        ApiServer.User user = new ApiServer.User();
        user.id = id;
        user.name = name;
        user.token = "token" + id;
        server.users.put(id, user);
        return user;
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        PostPicFullViewActivityTest.waitFor(() -> {
            synchronized (server) {
                return condition.call();
            }
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String title(Activity activity) {
        return "" + ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar_layout)).getTitle();
    }

    private String pref(String key) {
        return AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    private MyProfActivity openMyProf() throws Exception {
        // As MyProfActivity.start2 starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyProfActivity.class)
                .putExtra("reveal_start_location", new int[]{10, 10});
        MyProfActivity activity = Robolectric.buildActivity(MyProfActivity.class, intent).setup().get();
        waitFor(() -> "Mia Stone".equals(title(activity)));
        return activity;
    }

    @Test
    public void myProfileShowsUploadsAndRemovesThePicture() throws Exception {
        MyProfActivity activity = openMyProf();
        assertEquals("0", text(activity, R.id.tv_event_count_my));
        assertEquals("2", text(activity, R.id.tv_followers_count_my));
        assertEquals("1", text(activity, R.id.tv_following_count_my));
        assertEquals("Born on 1990-03-05", text(activity, R.id.age_label));
        assertEquals("Lives in France", text(activity, R.id.country_label));
        assertEquals("Hiking", text(activity, R.id.hobby_value));
        // A new picture: the FAB's sheet, the album, then uCrop's result, which uploads.
        activity.findViewById(R.id.fab_my_prof).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditScreensTest.chooseInSheet(R.id.bs_gallery);
        EditScreensTest.pickFromAlbum(activity, EditScreensTest.pictureFile(new File(activity.getCacheDir(), "me.jpg")));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        EditScreensTest.pictureFile(new File(cropped.getPath()));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        waitFor(() -> me.picId != 0 && ("" + me.picId).equals(pref("logged_in_user_prof_pic_id")));
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(server.pictures.get(me.picId), 2));
        assertEquals(activity.getString(R.string.label_update_prof_pic_success), ForgetPwdActivityTest.snackbar(activity));
        // The full-size picture opens with the new picture's id.
        activity.findViewById(R.id.piv_prof_pic).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfilePicActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getStringExtra("image_url").contains("=" + me.picId + "&"));
        // Removing it.
        int picId = me.picId;
        activity.findViewById(R.id.fab_my_prof).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditScreensTest.chooseInSheet(R.id.bs_remove);
        waitFor(() -> me.picId == 0 && "0".equals(pref("logged_in_user_prof_pic_id")));
        assertFalse(server.pictures.containsKey(picId));
        // Edit profile and change password open from the menu.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        assertEquals(MyProfEditActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_chnge_pwd);
        assertEquals(ChangePwdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
