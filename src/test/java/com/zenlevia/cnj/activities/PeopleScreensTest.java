/*
 * Robolectric tests with native graphics that drive the user's own profile, another user's
 * profile, the follower and following lists and the user search against the shared ApiServer.
 * setUp registers EditScreensTest.Pictures as the MediaStore provider with one album path, resets
 * the server with users 711, 712 and 713 and their follow pairs, logs in 711 and grants camera and
 * storage permissions. Tests open a screen with the extras its callers would send, wait for its
 * asynchronous load through waitFor, which evaluates each condition while holding the server's
 * monitor, then act on views and check both the views and the server's lists and user fields.
 * Picture picking, sheet choices and snackbar reading reuse helpers from EditScreensTest and
 * ForgetPwdActivityTest, and server outages come from TestServer.serverDown or stopping the
 * server.
 */
package com.zenlevia.cnj.activities;

import static com.zenlevia.cnj.TestServer.serverDown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.TestServer;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.events.SearchResultEvent;
import com.zenlevia.cnj.model.Badge;
import com.zenlevia.cnj.server.ApiServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** My profile, another user's profile, the follower and following lists and the user search, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleScreensTest {

    private ApiServer server;
    /**
     * These are the same User objects stored in server.users, so tests read or change server-side
     * fields through them directly.
     */
    private ApiServer.User me, ann, bob;

    @Before
    public void setUp() {
        // Resets the fake album to one known path so every test starts with the same MediaStore
        // contents.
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
            me.gender = "male";
            ann = user(712, "Ann Lee");
            ann.abt = "Painter";
            ann.gender = "female";
            bob = user(713, "Bob Annson");
            bob.dob = "";
            // Each pair is {follower, followed}: Ann and Bob follow Mia and Mia follows Bob, so
            // Mia has 2 followers and 1 following, Ann 0 and 1, Bob 1 follower.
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

    /**
     * Runs the condition inside synchronized (server) on each poll, so reads of server lists and
     * user fields take the same monitor as the tests' writes.
     */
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
        // Concatenating with "" turns a missing title into the string "null" instead of throwing,
        // so a waitFor on it simply keeps polling.
        return "" + ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar_layout)).getTitle();
    }

    /** The reveal has ended and the profile's content shows. */
    private static boolean shows(Activity activity) {
        // True only when the profile content is visible and the reveal background is not.
        return activity.findViewById(R.id.nsv_my_prof).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.rv_bkg).getVisibility() != View.VISIBLE;
    }

    private String pref(String key) {
        return AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /**
     * Waits for both the loaded name and the end of the reveal before returning, so callers can
     * use the content views at once.
     */
    private MyProfActivity openMyProf() throws Exception {
        // As MyProfActivity.launch starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyProfActivity.class)
                .putExtra("reveal_start_location", new int[]{10, 10});
        MyProfActivity activity = Robolectric.buildActivity(MyProfActivity.class, intent).setup().get();
        waitFor(() -> "Mia Stone".equals(title(activity)) && shows(activity));
        return activity;
    }

    /** A new picture: the FAB's sheet, the album, then uCrop's result, which uploads. */
    private static void pickAndCrop(MyProfActivity activity) throws Exception {
        activity.findViewById(R.id.fab_my_prof).performClick();
        // Runs the main looper so the sheet is shown before chooseInSheet looks for its item.
        shadowOf(Looper.getMainLooper()).idle();
        EditScreensTest.chooseInSheet(R.id.bs_gallery);
        EditScreensTest.pickFromAlbum(activity, EditScreensTest.pictureFile(new File(activity.getCacheDir(), "me.jpg")));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        EditScreensTest.pictureFile(new File(cropped.getPath()));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
    }

    @Test
    public void myProfileShowsUploadsAndRemovesThePicture() throws Exception {
        MyProfActivity activity = openMyProf();
        // Counts come from setUp's follow pairs: 2 followers, 1 followed user, and no events.
        assertEquals("0", text(activity, R.id.tv_event_count_my));
        assertEquals("2", text(activity, R.id.tv_followers_count_my));
        assertEquals("1", text(activity, R.id.tv_following_count_my));
        assertEquals("Male", text(activity, R.id.gender_label));
        assertEquals("Born on 1990-03-05", text(activity, R.id.age_label));
        assertEquals("Lives in France", text(activity, R.id.country_label));
        assertEquals("Hiking", text(activity, R.id.hobby_value));
        pickAndCrop(activity);
        // The upload is done when the server has given Mia a picture id and the same id is stored
        // in the preferences.
        waitFor(() -> me.picId != 0 && ("" + me.picId).equals(pref("logged_in_user_prof_pic_id")));
        // The stored bytes start with the JPEG start-of-image marker, showing the cropped file
        // itself was sent.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(server.pictures.get(me.picId), 2));
        assertEquals(activity.getString(R.string.label_update_prof_pic_success), ForgetPwdActivityTest.snackbar(activity));
        // The full-size picture opens with the new picture's id.
        activity.findViewById(R.id.piv_prof_pic).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfilePicActivity.class.getName(), full.getComponent().getClassName());
        // The picture id must sit in the URL as a parameter value followed by another parameter.
        assertTrue(full.getStringExtra("image_url").contains("=" + me.picId + "&"));
        // Removing it.
        int picId = me.picId;
        activity.findViewById(R.id.fab_my_prof).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditScreensTest.chooseInSheet(R.id.bs_remove);
        // Removal sets the server id and the stored preference both back to 0.
        waitFor(() -> me.picId == 0 && "0".equals(pref("logged_in_user_prof_pic_id")));
        assertFalse(server.pictures.containsKey(picId));
        // Edit profile and change password open from the menu.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        assertEquals(MyProfEditActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_chnge_pwd);
        assertEquals(ChangePwdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private UserProfActivity openUserProf(ApiServer.User user) throws Exception {
        // As UserProfActivity.launch starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfActivity.class)
                .putExtra("reveal_start_location", new int[]{10, 10}).putExtra("user_id", "" + user.id);
        UserProfActivity activity = Robolectric.buildActivity(UserProfActivity.class, intent).setup().get();
        waitFor(() -> user.name.equals(title(activity)) && shows(activity));
        return activity;
    }

    @Test
    public void anotherProfileShowsAndFollowBlockAndChatReachTheServer() throws Exception {
        // Ann follows Mia but nobody follows Ann, hence 0 followers, 1 following and a Follow
        // button.
        UserProfActivity activity = openUserProf(ann);
        assertEquals("0", text(activity, R.id.tv_followers_count_my));
        assertEquals("1", text(activity, R.id.tv_following_count_my));
        assertEquals("Painter", text(activity, R.id.abt_me_value));
        assertEquals("Female", text(activity, R.id.gender_label));
        assertEquals("Follow", text(activity, R.id.btn_follow));
        activity.findViewById(R.id.btn_follow).performClick();
        // The count and label change right on the click, before the server is checked.
        assertEquals("1", text(activity, R.id.tv_followers_count_my));
        assertEquals("Unfollow", text(activity, R.id.btn_follow));
        // Following Ann adds the pair {711, 712} to server.follows.
        waitFor(() -> server.follows.stream().anyMatch(f -> f[0] == me.id && f[1] == ann.id));
        activity.findViewById(R.id.btn_follow).performClick();
        assertEquals("0", text(activity, R.id.tv_followers_count_my));
        waitFor(() -> server.follows.stream().noneMatch(f -> f[0] == me.id && f[1] == ann.id));
        shadowOf(activity).clickMenuItem(R.id.action_block);
        // Blocking adds {711, 712} to server.blocks and relabels the menu item, and the second
        // click removes the block.
        waitFor(() -> server.blocks.stream().anyMatch(b -> b[0] == me.id && b[1] == ann.id));
        assertEquals("Unblock", "" + ((Toolbar) activity.findViewById(R.id.toolbar_user_prof)).getMenu().findItem(R.id.action_block).getTitle());
        shadowOf(activity).clickMenuItem(R.id.action_block);
        waitFor(() -> server.blocks.isEmpty());
        activity.findViewById(R.id.fab_user_prof).performClick();
        // The FAB opens a chat with Ann, passing her id and name.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("712", chat.getStringExtra("r_user_id"));
        assertEquals("Ann Lee", chat.getStringExtra("r_user_name"));
    }

    private static View row(ListView list, int position) {
        list.measure(0, 0);
        // Lays out the list before building a fresh row view from the adapter.
        list.layout(0, 0, 480, 800);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void followerRowsToggleFollowAndOpenTheProfile() throws Exception {
        // As MyProfActivity's followers holder starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XFollowerActivity.class)
                .putExtra("user_id", "711").putExtra("user_name", "Mia Stone");
        XFollowerActivity activity = Robolectric.buildActivity(XFollowerActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listview_follower);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Bob is expected at position 0 and Ann at 1; Mia follows Bob but not Ann, hence Unfollow
        // and Follow.
        View annRow = row(list, 1);
        assertEquals("Ann Lee", "" + ((TextView) annRow.findViewById(R.id.tv_user_name_follower)).getText());
        Button annButton = annRow.findViewById(R.id.btn_follow_unfollow);
        assertEquals("Follow", "" + annButton.getText());
        assertEquals("Unfollow", "" + ((Button) row(list, 0).findViewById(R.id.btn_follow_unfollow)).getText());
        annButton.performClick();
        // The button label flips on the click itself, before the server has the new pair.
        assertEquals("Unfollow", "" + annButton.getText());
        waitFor(() -> server.follows.stream().anyMatch(f -> f[0] == me.id && f[1] == ann.id));
        row(list, 0).findViewById(R.id.btn_follow_unfollow).performClick();
        // Unfollowing Bob removes {711, 713} from server.follows.
        waitFor(() -> server.follows.stream().noneMatch(f -> f[0] == me.id && f[1] == bob.id));
        annRow.findViewById(R.id.ll_follower_parent).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("712", profile.getStringExtra("user_id"));
    }

    @Test
    public void followingRowsShowAndOpenTheProfile() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XFollowingActivity.class)
                .putExtra("user_id", "711").putExtra("user_name", "Mia Stone");
        XFollowingActivity activity = Robolectric.buildActivity(XFollowingActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listview_following);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View bobRow = row(list, 0);
        assertEquals("Bob Annson", "" + ((TextView) bobRow.findViewById(R.id.tv_user_name_following)).getText());
        // Bob's one follower is Mia.
        assertEquals("1 followers", "" + ((TextView) bobRow.findViewById(R.id.tv_user_following_count)).getText());
        bobRow.findViewById(R.id.ll_following_parent).performClick();
        assertEquals("713", shadowOf(activity).getNextStartedActivity().getStringExtra("user_id"));
    }

    private SearchUserActivity search(boolean global, String typed) throws Exception {
        // As the home drawer (global) or the inbox menu starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchUserActivity.class)
                .putExtra("is_global_search", global);
        SearchUserActivity activity = Robolectric.buildActivity(SearchUserActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_search_user)).setText(typed);
        ListView list = activity.findViewById(R.id.listview_search_user);
        // Returns once the list has any rows, so callers assert the exact count themselves.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return activity;
    }

    @Test
    public void searchListsTheMatchesDropsAnOlderAnswerAndOpensTheProfile() throws Exception {
        SearchUserActivity activity = search(true, "ann");
        ListView list = activity.findViewById(R.id.listview_search_user);
        // "ann" brings both Ann Lee and Bob Annson.
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Ann Lee", "" + ((TextView) first.findViewById(R.id.tv_user_name_search_chat)).getText());
        assertEquals("Bob Annson", "" + ((TextView) row(list, 1).findViewById(R.id.tv_user_name_search_chat)).getText());
        // An answer to an older request is dropped.
        EventBus.getDefault().post(new SearchResultEvent(false, "older", Arrays.asList(new Badge())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        first.findViewById(R.id.ll_search_chat_parent).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("712", profile.getStringExtra("user_id"));
    }

    @Test
    public void searchFromTheInboxOpensTheChat() throws Exception {
        SearchUserActivity activity = search(false, "bob");
        ListView list = activity.findViewById(R.id.listview_search_user);
        assertEquals(1, list.getAdapter().getCount());
        row(list, 0).findViewById(R.id.ll_search_chat_parent).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("713", chat.getStringExtra("r_user_id"));
        assertEquals("Bob Annson", chat.getStringExtra("r_user_name"));
        // Searches that do not start from the home drawer open a chat instead of a profile and
        // mark it with launched_from_search.
        assertTrue(chat.getBooleanExtra("launched_from_search", false));
    }

    // Rules and error paths

    @Test
    public void aRefusedRemovalSaysSoAndKeepsTheStoredPicture() throws Exception {
        synchronized (server) {
            // The server holds picture 77 while the preferences hold 76; with these values the
            // removal is refused.
            me.picId = 77;
        }
        AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("logged_in_user_prof_pic_id", "76").commit();
        MyProfActivity activity = openMyProf();
        activity.findViewById(R.id.fab_my_prof).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditScreensTest.chooseInSheet(R.id.bs_remove);
        assertEquals(activity.getString(R.string.label_remove_prof_pic_failed), ForgetPwdActivityTest.snackbar(activity));
        // After the refusal neither the stored preference nor the server's id has changed.
        assertEquals("76", pref("logged_in_user_prof_pic_id"));
        assertEquals(77, me.picId);
    }

    @Test
    public void aRemovalThatCannotReachTheServerSaysSo() throws Throwable {
        MyProfActivity activity = openMyProf();
        // The sheet and removal run while the server is down, and the same failure snackbar must
        // show.
        serverDown(() -> {
            activity.findViewById(R.id.fab_my_prof).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            EditScreensTest.chooseInSheet(R.id.bs_remove);
            assertEquals(activity.getString(R.string.label_remove_prof_pic_failed), ForgetPwdActivityTest.snackbar(activity));
        });
    }

    @Test
    public void aRefusedUploadSaysSoAndShowsTheDefaultAvatar() throws Exception {
        MyProfActivity activity = openMyProf();
        // A token the server does not know makes the upload refused.
        AppController.getDefaultPreferences(activity).edit().putString("logged_in_user_sec_token", "stale").commit();
        pickAndCrop(activity);
        assertEquals(activity.getString(R.string.label_update_prof_pic_failed), ForgetPwdActivityTest.snackbar(activity));
        // After the refusal the picture view is disabled and the server keeps no picture for Mia.
        assertFalse(activity.findViewById(R.id.piv_prof_pic).isEnabled());
        assertEquals(0, me.picId);
    }

    @Test
    public void anEditedProfileReloadsThePictureIdAndTellsTheCaller() throws Exception {
        MyProfActivity activity = openMyProf();
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        synchronized (server) {
            me.name = "Mia Rose";
            me.picId = 78;
        }
        // The edit screen's RESULT_OK makes the profile load again, taking the new name and
        // picture id 78 from the server.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        waitFor(() -> "Mia Rose".equals(title(activity)) && "78".equals(pref("logged_in_user_prof_pic_id")));
        activity.onBackPressed();
        // Going back then passes RESULT_OK on to whoever opened the profile.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aFollowedProfileWithNoDetailsShowsUnfollowAndNoCardAndMyOwnHasNoFollowButton() throws Exception {
        UserProfActivity activity = openUserProf(bob);
        // Mia follows Bob, so his button reads Unfollow; his empty details leave the basic-info
        // card hidden.
        assertEquals("Unfollow", text(activity, R.id.btn_follow));
        assertEquals(View.GONE, activity.findViewById(R.id.crd_basic_info).getVisibility());
        // The logged-in user's own profile has no follow button.
        assertEquals(View.GONE, openUserProf(me).findViewById(R.id.btn_follow).getVisibility());
    }

    @Test
    public void profilesThatFailToLoadOfferTheRetry() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfActivity.class)
                .putExtra("reveal_start_location", new int[]{10, 10}).putExtra("user_id", "" + ann.id);
        // The port is kept so the server can start again on the same address the app was set up to
        // call.
        int port = server.getPort();
        server.stop();
        UserProfActivity activity;
        MyProfActivity mine;
        try {
            activity = Robolectric.buildActivity(UserProfActivity.class, intent).setup().get();
            mine = Robolectric.buildActivity(MyProfActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    MyProfActivity.class).putExtra("reveal_start_location", new int[]{10, 10})).setup().get();
            waitFor(() -> activity.findViewById(R.id.ll_err_user_prof).getVisibility() == View.VISIBLE
                    && mine.findViewById(R.id.ll_err_my_prof).getVisibility() == View.VISIBLE);
        } finally {
            server.start(port);
        }
        // Each error panel reloads its profile when tapped, so both titles show once the server is
        // back.
        activity.findViewById(R.id.ll_err_user_prof).performClick();
        mine.findViewById(R.id.ll_err_my_prof).performClick();
        waitFor(() -> "Ann Lee".equals(title(activity)) && "Mia Stone".equals(title(mine)));
    }

    @Test
    public void aPictureTheDecoderCannotReadIsRefused() throws Exception {
        MyProfActivity activity = openMyProf();
        activity.findViewById(R.id.fab_my_prof).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditScreensTest.chooseInSheet(R.id.bs_gallery);
        File notes = new File(activity.getCacheDir(), "notes.jpg");
        // A .jpg file holding text, which the decoder cannot read.
        java.nio.file.Files.write(notes.toPath(), "not a picture".getBytes());
        EditScreensTest.pickFromAlbum(activity, notes);
        assertEquals(activity.getString(R.string.photo_not_supported), ForgetPwdActivityTest.snackbar(activity));
    }

    @Test
    public void anUploadThatCannotWriteThePictureSaysSo() throws Exception {
        // The failing upload is driven by EditScreensTest.blockFolder on "Snapnest"; the returned
        // file is deleted afterwards so later tests are unaffected.
        File block = EditScreensTest.blockFolder("Snapnest");
        try {
            MyProfActivity activity = openMyProf();
            pickAndCrop(activity);
            assertEquals(activity.getString(R.string.label_update_prof_pic_failed), ForgetPwdActivityTest.snackbar(activity));
            // The updating indicator must also be hidden after the failure.
            assertEquals(View.GONE, activity.findViewById(R.id.ll_updating_prof_pic).getVisibility());
        } finally {
            block.delete();
        }
    }

    /** The snackbar's text, then its OK, which it answers with a permission request. */
    private static int reasonThenRequest(Activity activity, int reason) throws Exception {
        assertEquals(activity.getString(reason), ForgetPwdActivityTest.snackbar(activity));
        activity.findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    @Test
    public void aPermissionDeniedOnceIsAskedForAgainAfterItsReason() throws Exception {
        MyProfActivity activity = openMyProf();
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage, Manifest.permission.CAMERA);
        // With the rationale flags set, each denied permission shows its reason before it is asked
        // for.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.findViewById(R.id.fab_my_prof).performClick();
        // The FAB needs storage first, and that request uses code 1.
        assertEquals(1, reasonThenRequest(activity, R.string.storage_permission));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Reports storage as granted so the sheet opens; the camera choice then asks for the
        // camera with code 2.
        activity.onRequestPermissionsResult(1, new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        EditScreensTest.chooseInSheet(R.id.bs_camera);
        assertEquals(2, reasonThenRequest(activity, R.string.camera_permission));
        // The sheet's gallery after storage was taken back meanwhile.
        activity.findViewById(R.id.fab_my_prof).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Storage is denied again after the sheet is open, so choosing the gallery asks once more
        // with code 3.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        EditScreensTest.chooseInSheet(R.id.bs_gallery);
        assertEquals(3, reasonThenRequest(activity, R.string.storage_permission));
    }

    @Test
    public void emptyListsAndSearchesSaySo() throws Exception {
        synchronized (server) {
            // With no follow pairs, both lists end on their empty-state texts.
            server.follows.clear();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XFollowerActivity.class).putExtra("user_id", "711");
        Activity followers = Robolectric.buildActivity(XFollowerActivity.class, intent).setup().get();
        waitFor(() -> followers.getString(R.string.label_no_follower).equals(text(followers, R.id.ll_follower_no_conn_msg)));
        intent = new Intent(RuntimeEnvironment.getApplication(), XFollowingActivity.class).putExtra("user_id", "711");
        Activity following = Robolectric.buildActivity(XFollowingActivity.class, intent).setup().get();
        waitFor(() -> following.getString(R.string.label_follow_people).equals(text(following, R.id.ll_following_no_conn_msg)));
        Activity search = Robolectric.buildActivity(SearchUserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchUserActivity.class)).setup().get();
        ((EditText) search.findViewById(R.id.et_search_user)).setText("zed");
        waitFor(() -> search.getString(R.string.label_no_result).equals(text(search, R.id.ll_search_user_no_conn_msg))
                && search.findViewById(R.id.ll_search_user_no_conn).getVisibility() == View.VISIBLE);
    }

    @Test
    public void followerCountsShowWholeInTheListsAndTheSearch() throws Exception {
        synchronized (server) {
            for (int i = 0; i < 120; i++) {
                // 120 extra followers for Bob plus Mia makes 121, and every list must show the
                // whole number, "121 followers".
                server.follows.add(new int[]{9000 + i, bob.id});
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XFollowerActivity.class).putExtra("user_id", "711");
        XFollowerActivity followers = Robolectric.buildActivity(XFollowerActivity.class, intent).setup().get();
        ListView list = followers.findViewById(R.id.listview_follower);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("121 followers", "" + ((TextView) row(list, 0).findViewById(R.id.tv_user_follower_count)).getText());
        intent = new Intent(RuntimeEnvironment.getApplication(), XFollowingActivity.class).putExtra("user_id", "711");
        XFollowingActivity following = Robolectric.buildActivity(XFollowingActivity.class, intent).setup().get();
        ListView followingList = following.findViewById(R.id.listview_following);
        waitFor(() -> followingList.getAdapter().getCount() == 1);
        assertEquals("121 followers", "" + ((TextView) row(followingList, 0).findViewById(R.id.tv_user_following_count)).getText());
        ListView found = search(true, "bob").findViewById(R.id.listview_search_user);
        assertEquals("121 followers", "" + ((TextView) row(found, 0).findViewById(R.id.tv_user_rating)).getText());
    }

    /** Pages 1 and 2 load; page 3 fails and comes on the next try; page 4 fails and the retry panel reloads page 1. */
    private void pagesAfterFailures(Activity activity, int listId, int panelId, int loadingId, Runnable loadMore) throws Throwable {
        ListView list = activity.findViewById(listId);
        View panel = activity.findViewById(panelId);
        waitFor(() -> list.getAdapter().getCount() == 20);
        loadMore.run();
        waitFor(() -> list.getAdapter().getCount() == 40);
        // Two outages: only the first is followed by a successful load of page 3, so the second
        // leaves the retry panel shown.
        for (int failed = 0; failed < 2; failed++) {
            serverDown(() -> {
                loadMore.run();
                waitFor(() -> panel.getVisibility() == View.VISIBLE);
            });
            if (failed == 0) {
                loadMore.run();
                waitFor(() -> list.getAdapter().getCount() == 45);
            }
        }
        // The panel reloads from page one, so 45 rows drop to 20 once loading ends.
        panel.performClick();
        waitFor(() -> activity.findViewById(loadingId).getVisibility() == View.GONE);
        assertEquals(20, list.getAdapter().getCount());
    }

    @Test
    public void aFailedFollowerPageComesNextAndTheRetryPanelStartsAtPageOne() throws Throwable {
        synchronized (server) {
            // 43 fans plus Ann and Bob give Mia 45 followers.
            for (int id = 900; id < 943; id++) {
                user(id, "Fan " + id);
                server.follows.add(new int[]{id, me.id});
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XFollowerActivity.class).putExtra("user_id", "711");
        XFollowerActivity activity = Robolectric.buildActivity(XFollowerActivity.class, intent).setup().get();
        pagesAfterFailures(activity, R.id.listview_follower, R.id.ll_follower_no_conn, R.id.ll_follower_loading, activity::loadMoreFollowers);
    }

    @Test
    public void aFailedFollowingPageComesNextAndTheRetryPanelStartsAtPageOne() throws Throwable {
        synchronized (server) {
            // 44 stars plus Bob give Mia 45 followed users.
            for (int id = 900; id < 944; id++) {
                user(id, "Star " + id);
                server.follows.add(new int[]{me.id, id});
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XFollowingActivity.class).putExtra("user_id", "711");
        XFollowingActivity activity = Robolectric.buildActivity(XFollowingActivity.class, intent).setup().get();
        pagesAfterFailures(activity, R.id.listview_following, R.id.ll_following_no_conn, R.id.ll_following_loading, activity::loadMoreFollowing);
    }

    /** Counts the exceptions the bus caught in subscribers. */
    public static class Failures {
        final List<Throwable> seen = new ArrayList<>();

        @Subscribe
        public void on(SubscriberExceptionEvent event) {
            seen.add(event.throwable);
        }
    }

    @Test
    public void anAnswerBeforeThisScreenSearchedIsDropped() throws Exception {
        SearchUserActivity activity = Robolectric.buildActivity(SearchUserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchUserActivity.class)).setup().get();
        Failures failures = new Failures();
        EventBus.getDefault().register(failures);
        // As an earlier search screen's job answers
        EventBus.getDefault().post(new SearchResultEvent(false, "earlier", Arrays.asList(new Badge())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), failures.seen);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_search_user_no_conn).getVisibility());
    }
}
