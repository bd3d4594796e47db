/*
 * Robolectric tests that drive the post screens the way the home screen opens them, against the
 * in-process ApiServer. They cover the CreatePostActivity wizard with pictures from the picker
 * grid, the album, the camera, the home screen's recent pictures and other apps' shares, plus
 * ViewPostActivity, EditPostActivity and RetryPostActivity. setUp registers Media as the
 * MediaStore provider, resets and seeds the server with two users and one post with a picture, and
 * logs in user 701. Each test acts through the UI, then waits with waitForTicking until the server
 * or the screen shows the outcome. tearDown destroys any home screen that openHome started.
 */
package com.zenlevia.cnj.activities;

import static com.zenlevia.cnj.TestServer.waitForTicking;
import static com.zenlevia.cnj.activities.EditScreensTest.click;
import static com.zenlevia.cnj.activities.EditScreensTest.clickItem;
import static com.zenlevia.cnj.activities.EditScreensTest.find;
import static com.zenlevia.cnj.activities.EditScreensTest.fragmentView;
import static com.zenlevia.cnj.activities.EditScreensTest.jpeg;
import static com.zenlevia.cnj.activities.EditScreensTest.pictureFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.zenlevia.cnj.R;
import com.zenlevia.cnj.TestServer;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Create, view and edit a post, as the home screen opens them, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostScreensTest {

    private ApiServer server;
    private ApiServer.Post post;
    /**
     * Kept so tearDown can stop the home screen a test opened; it stays null in tests that never
     * call openHome.
     */
    private ActivityController<XHomeActivity> homeScreen;

    /** The device's pictures: MediaStore lists them and opens their files; the camera adds one. */
    public static class Media extends EditScreensTest.Pictures {
        /**
         * Maps a content URI to a file by its last segment, counted from 1: .../1 opens
         * paths.get(0), the picture setUp adds. MODE_CREATE lets the camera step hand out a URI
         * whose file does not exist yet.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1)),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        }

        /**
         * Adds a cache-dir file named after the inserted DISPLAY_NAME and returns a URI ending in
         * the new list size. With setUp's one picture, the first insert returns .../2, which
         * openFile resolves to index 1.
         */
        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            paths.add(new File(getContext().getCacheDir(), values.getAsString(MediaStore.Images.Media.DISPLAY_NAME)).getPath());
            return Uri.withAppendedPath(uri, "" + paths.size());
        }
    }

    @Before
    public void setUp() throws Exception {
        // Registers Media under the MediaStore authority, so the app's queries and file opens for
        // device pictures reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // paths is reached through the class, so it carries over between tests. It is emptied
        // before the one starting picture is added as entry 1.
        Media.paths.clear();
        Media.paths.add(pictureFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg")).getPath());
        server = TestServer.get();
        synchronized (server) {
            // reset drops what earlier tests left on the shared server before seeding user 701,
            // who is logged in, and user 702, who owns post 601.
            server.reset();
            user(701, "Mia Stone");
            user(702, "Otto Berg");
            post = new ApiServer.Post();
            post.id = 601;
            post.userId = 702;
            post.cat = "art";
            post.title = "Red barn";
            post.desc = "Oil on board";
            post.picId = 501;
            post.picRatio = 0.75;
            // Stores encoded picture bytes under picId 501, so screens showing the post can load
            // its image.
            server.pictures.put(post.picId, jpeg(Bitmap.Config.ARGB_8888, 64));
            server.posts.put(post.id, post);
        }
        // Clearing first removes preferences left by earlier tests. The id and token match
        // user(701), whose token is "token" followed by its id.
        AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).edit().clear()
                .putString("logged_in_user_id", "701").putString("logged_in_user_sec_token", "token701")
                .putString("logged_in_user_name", "Mia Stone").putString("logged_in_user_prof_pic_id", "0").commit();
        // Camera and storage are granted up front; the permission tests deny them again one at a
        // time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Every seeded user is validated and gets the token "token" followed by its id, the form the
     * logged-in preferences use.
     */
    private void user(int id, String name) {
        ApiServer.User u = new ApiServer.User();
        u.id = id;
        u.name = name;
        u.token = "token" + id;
        u.validated = true;
        server.users.put(id, u);
    }

    /**
     * True when EditScreensTest.find locates a TextView with this text anywhere under the
     * activity's decor view.
     */
    private static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text) != null;
    }

    /**
     * Searches the server's posts by title and returns the first match, or null while the upload
     * has not arrived.
     */
    private ApiServer.Post posted(String title) {
        return server.posts.values().stream().filter(p -> title.equals(p.title)).findFirst().orElse(null);
    }

    /** The home screen stops when the test ends, so it leaves no work behind for the next test. */
    @After
    public void tearDown() {
        if (homeScreen != null) {
            // Pausing, stopping and destroying in that order runs the home screen's full teardown.
            homeScreen.pause().stop().destroy();
        }
    }

    /**
     * setup runs create, start and resume. Waiting for the seeded post's title means the feed has
     * loaded from the server before the test acts.
     */
    private XHomeActivity openHome() throws Exception {
        homeScreen = Robolectric.buildActivity(XHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), XHomeActivity.class)).setup();
        XHomeActivity home = homeScreen.get();
        waitForTicking(() -> shows(home, "Red barn"));
        return home;
    }

    /** Steps 0 to 2 of the wizard: category, title, description; the picture step opens its picker. */
    private static void writePost(CreatePostActivity activity, int category, String title, String desc) {
        ((Spinner) activity.findViewById(R.id.sp_category)).setSelection(category);
        // Each Next leaves the current step after its field is set: category at step 0, title at
        // 1, description at 2.
        click(activity, R.id.toolbar_create_post_nxt);
        ((EditText) activity.findViewById(R.id.et_title)).setText(title);
        click(activity, R.id.toolbar_create_post_nxt);
        ((EditText) activity.findViewById(R.id.et_desc)).setText(desc);
        click(activity, R.id.toolbar_create_post_nxt);
        // Advances the main looper 600 ms so the picture step's bottom picker is showing before
        // tests look it up by its fragment tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static CreatePostActivity openCreate(Intent intent) {
        return Robolectric.buildActivity(CreatePostActivity.class, intent).setup().get();
    }

    /** The Intent the home screen's FAB opens the wizard with. */
    private static Intent fromFab() {
        // With FROM_RECENT_PIC false, the wizard starts with no picture preset, unlike the
        // recent-picture intent in the storage test.
        return new Intent(RuntimeEnvironment.getApplication(), CreatePostActivity.class).putExtra("FROM_RECENT_PIC", false);
    }

    private ApiServer.Post postAndWait(CreatePostActivity activity, String title) throws Exception {
        // On the last step Next submits and the activity finishes at once. The upload completes
        // after that, so the method waits until the server holds a post with this title.
        click(activity, R.id.toolbar_create_post_nxt);
        assertTrue(activity.isFinishing());
        waitForTicking(() -> posted(title) != null);
        synchronized (server) {
            return posted(title);
        }
    }

    @Test
    public void createPostWithAPictureFromThePickerShowsInTheFeed() throws Exception {
        XHomeActivity home = openHome();
        click(home, R.id.fab_post);
        // The FAB starts the wizard for a result, and the test builds the activity from that same
        // intent.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        CreatePostActivity activity = openCreate(intent);
        // Category index 4 ends up as travel on the server, as the assertion below checks.
        writePost(activity, 4, "Trip", "By the sea");
        // In this picker grid, item 0 opens the camera and item 1 the album, as the other tests
        // use them; item 2 picks a device picture.
        clickItem(find(fragmentView(activity, "TedBottomPicker"), GridView.class), 2);
        // The image holder turns visible once a picture is chosen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_image_holder).getVisibility());
        ApiServer.Post trip = postAndWait(activity, "Trip");
        synchronized (server) {
            assertEquals("travel", trip.cat);
            assertEquals("By the sea", trip.desc);
            assertTrue(server.pictures.containsKey(trip.picId));
        }
        waitForTicking(() -> shows(home, "Trip"));
    }

    @Test
    public void createPostWithAPictureFromTheAlbum() throws Exception {
        CreatePostActivity activity = openCreate(fromFab());
        writePost(activity, 2, "Soup", "Leek and potato");
        clickItem(find(fragmentView(activity, "TedBottomPicker"), GridView.class), 1);
        // pickFromAlbum answers the album request with a freshly written picture file.
        EditScreensTest.pickFromAlbum(activity, pictureFile(new File(activity.getCacheDir(), "soup.jpg")));
        assertNotEquals(0, postAndWait(activity, "Soup").picId);
    }

    @Test
    public void createPostWithAPictureFromTheCamera() throws Exception {
        ActivityController<CreatePostActivity> screen = Robolectric.buildActivity(CreatePostActivity.class, fromFab()).setup();
        CreatePostActivity activity = screen.get();
        writePost(activity, 6, "Robot", "Built it");
        clickItem(find(fragmentView(activity, "TedBottomPicker"), GridView.class), 0);
        // Item 0 starts an image-capture intent whose EXTRA_OUTPUT is a URI that Media.insert
        // created.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a picture at the file behind that URI, as the camera would, before RESULT_OK is
        // reported.
        pictureFile(new File(Media.paths.get(Integer.parseInt(photo.getLastPathSegment()) - 1)));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_image_holder).getVisibility());
        assertNotEquals(0, postAndWait(activity, "Robot").picId);
        // After posting, one file remains in the .temp folder under the app's external files;
        // destroying the activity empties that folder.
        File temp = new File(activity.getExternalFilesDir(null), ".temp");
        assertEquals(1, temp.list().length);
        screen.pause().stop().destroy();
        assertEquals(0, temp.list().length);
    }

    @Test
    public void createPostFromTheHomeScreensRecentPictures() throws Exception {
        XHomeActivity home = openHome();
        ((android.view.ViewGroup) home.findViewById(R.id.gridview_recent_img)).getChildAt(0).performClick();
        CreatePostActivity activity = openCreate(shadowOf(home).getNextStartedActivityForResult().intent);
        writePost(activity, 3, "Beach", "");
        assertNotEquals(0, postAndWait(activity, "Beach").picId);
    }

    @Test
    public void createPostWithoutAPictureFromTextSharedByAnotherApp() throws Exception {
        // The shared text arrives HTML-escaped. The title step shows it unescaped, so &amp;
        // becomes &.
        CreatePostActivity activity = openCreate(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(RuntimeEnvironment.getApplication(), CreatePostActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "Tom &amp; Jerry"));
        ((Spinner) activity.findViewById(R.id.sp_category)).setSelection(1);
        click(activity, R.id.toolbar_create_post_nxt);
        assertEquals("Tom & Jerry", ((EditText) activity.findViewById(R.id.et_title)).getText().toString());
        click(activity, R.id.toolbar_create_post_nxt);
        // step_skip leaves the picture step empty, so the post is sent with picId 0; category
        // index 1 maps to literature.
        click(activity, R.id.step_skip);
        ApiServer.Post shared = postAndWait(activity, "Tom & Jerry");
        assertEquals("literature", shared.cat);
        assertEquals(0, shared.picId);
    }

    @Test
    public void createPostFromAPictureSharedByAnotherAppOnceStorageIsAllowed() throws Exception {
        // With storage denied, opening a shared picture first requests that permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreatePostActivity activity = openCreate(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .setClass(RuntimeEnvironment.getApplication(), CreatePostActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Request code 4 is the one the activity uses for its storage request, as the rationale
        // test below asserts. Granting it lets the wizard load the shared picture.
        activity.onRequestPermissionsResult(4, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        writePost(activity, 3, "Shared shot", "");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_image_holder).getVisibility());
        assertNotEquals(0, postAndWait(activity, "Shared shot").picId);
    }

    @Test
    public void theBackKeyGoesBackOneStep() {
        CreatePostActivity activity = openCreate(fromFab());
        // Steps count from 0. Two Next clicks reach the description step, and back returns to the
        // title step, 1.
        click(activity, R.id.toolbar_create_post_nxt);
        ((EditText) activity.findViewById(R.id.et_title)).setText("Trip");
        click(activity, R.id.toolbar_create_post_nxt);
        EditScreensTest.pressBack(activity);
        assertEquals(1, EditScreensTest.step(activity));
    }

    @Test
    public void aCameraOrStoragePermissionDeniedOnceIsAskedForAgain() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // With the camera denied and a rationale due, the camera choice shows a snackbar instead
        // of asking; the snackbar's action then requests CAMERA.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        CreatePostActivity activity = openCreate(fromFab());
        writePost(activity, 6, "Robot", "");
        clickItem(find(fragmentView(activity, "TedBottomPicker"), GridView.class), 0);
        assertEquals(activity.getString(R.string.camera_permission), ForgetPwdActivityTest.snackbar(activity));
        click(activity, R.id.snackbar_action);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Storage behaves the same way when a shared picture arrives: the snackbar's action
        // requests it with code 4.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        CreatePostActivity shared = openCreate(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .setClass(RuntimeEnvironment.getApplication(), CreatePostActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        assertEquals(shared.getString(R.string.storage_permission), ForgetPwdActivityTest.snackbar(shared));
        click(shared, R.id.snackbar_action);
        assertEquals(4, shadowOf(shared).getLastRequestedPermission().requestCode);
    }

    @Test
    public void storageThatCannotTakeThePictureIsShownAndThePostStays() throws Exception {
        // The recent picture is preset to Media entry 1, so the wizard already has a picture when
        // it reaches the picture step.
        CreatePostActivity activity = openCreate(fromFab().putExtra("FROM_RECENT_PIC", true)
                .putExtra("URI_RECENT_PIC", Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1").toString()));
        writePost(activity, 3, "Beach", "");
        // storageRefuses makes both named folders fail, so editing the picture cannot save it.
        EditScreensTest.storageRefuses(".temp");
        EditScreensTest.storageRefuses("Vistamo");
        click(activity, R.id.iv_edit_image);
        assertEquals(activity.getString(R.string.failed_to_save), ForgetPwdActivityTest.snackbar(activity));
        // After the failed save, Next does not finish the activity and stays enabled.
        click(activity, R.id.toolbar_create_post_nxt);
        assertTrue(!activity.isFinishing());
        assertTrue(activity.findViewById(R.id.toolbar_create_post_nxt).isEnabled());
    }

    @Test
    public void anEmptyTitleIsRefused() {
        CreatePostActivity activity = openCreate(fromFab());
        // The second click tries to leave the title step with no title. The error switcher shows
        // the title error, and the step stays at 1.
        click(activity, R.id.toolbar_create_post_nxt);
        click(activity, R.id.toolbar_create_post_nxt);
        assertEquals(activity.getString(R.string.label_err_title), EditScreensTest.shown(activity, R.id.error_switcher));
        assertEquals(1, EditScreensTest.step(activity));
    }

    @Test
    public void artWithoutAPictureAsksForOneAndCanBePostedWithout() throws Exception {
        CreatePostActivity activity = openCreate(fromFab());
        writePost(activity, 0, "Sketch", "");
        // With category index 0 and no picture, Next asks through a SweetAlertDialog. Its cancel
        // button posts anyway, with picId 0.
        click(activity, R.id.toolbar_create_post_nxt);
        SweetAlertDialog ask = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        waitForTicking(() -> posted("Sketch") != null);
        assertEquals(0, posted("Sketch").picId);
    }

    @Test
    public void aFailedUploadOffersTheRetryWhichUploadsIt() throws Exception {
        // The port is kept so the server restarts at the address the app already uses. The finally
        // block restarts it even if the wait fails, so later tests still have a server.
        int port = server.getPort();
        server.stop();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification failure;
        try {
            CreatePostActivity activity = openCreate(fromFab());
            writePost(activity, 4, "Offline trip", "");
            click(activity, R.id.toolbar_create_post_nxt);
            // Notification 80001 is the one the failed upload posts, and its title is the
            // upload-failed string.
            waitForTicking(() -> shadowOf(nm).getNotification(80001) != null && activity.getString(R.string.label_post_upload_failed)
                    .equals("" + shadowOf(nm).getNotification(80001).extras.getCharSequence(Notification.EXTRA_TITLE)));
            failure = shadowOf(nm).getNotification(80001);
        } finally {
            server.start(port);
        }
        // The notification's content intent opens RetryPostActivity, which uploads the same post
        // once the server is back.
        Intent retry = shadowOf(failure.contentIntent).getSavedIntent();
        Robolectric.buildActivity(RetryPostActivity.class, retry).setup();
        waitForTicking(() -> posted("Offline trip") != null);
    }

    @Test
    public void aSharedPictureWhileLoggedOutOpensTheLogIn() {
        // With no logged-in user in preferences, a shared picture closes the wizard and starts
        // XLoginActivity.
        AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        CreatePostActivity activity = openCreate(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .setClass(RuntimeEnvironment.getApplication(), CreatePostActivity.class));
        assertTrue(activity.isFinishing());
        assertEquals(XLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private ViewPostActivity openPost() {
        // Opens post 601 directly; post_id is an int extra here, and post_type is empty.
        return Robolectric.buildActivity(ViewPostActivity.class, new Intent(RuntimeEnvironment.getApplication(), ViewPostActivity.class)
                .putExtra("post_name", "Red barn").putExtra("post_id", 601).putExtra("post_type", "")
                .putExtra("from_notifi", false)).setup().get();
    }

    @Test
    public void viewPostShowsItCountsTheViewAndItsMenusReachTheServer() throws Exception {
        // One seeded comment and a short link let the test check the comment list and the share
        // path.
        synchronized (server) {
            ApiServer.Comment comment = new ApiServer.Comment();
            comment.id = 611;
            comment.postId = 601;
            comment.userId = 702;
            comment.text = "Lovely light";
            server.comments.put(comment.id, comment);
            post.shortUrl = "http://127.0.0.1/p/gp";
        }
        // The test registers one app that accepts shared text, and the share sheet's entry 0 below
        // is that app.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.name = "org.example.chat.Share";
        chat.activityInfo.packageName = "org.example.chat";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.activityInfo.applicationInfo.packageName = "org.example.chat";
        chat.nonLocalizedLabel = "Chat";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);

        XHomeActivity home = openHome();
        View row = find(home.findViewById(R.id.home_post_list), TextView.class, "Red barn");
        // find returns the TextView inside the row. Climbing up to the post list's direct child
        // gives the row itself, and clicking it opens the post.
        while (row.getParent() != home.findViewById(R.id.home_post_list)) {
            row = (View) row.getParent();
        }
        row.performClick();
        ViewPostActivity activity = Robolectric.buildActivity(ViewPostActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.lv_show_comments);
        // Opening the post counts one view on the server. With the single comment, the list holds
        // two rows, and the wait also needs the picture to have loaded.
        waitForTicking(() -> post.views == 1 && list.getCount() == 2
                && ((ImageView) activity.findViewById(R.id.fiv_post_pic)).getDrawable() instanceof BitmapDrawable);
        // The idle lets the list settle. Selecting position 1 brings the comment row into view
        // before its text is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        list.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shows(activity, "Lovely light"));
        assertTrue(((TextView) activity.findViewById(R.id.tv_post_title)).getText().toString().startsWith("Red barn"));
        // The view count comes from the server's counter and reads "1 view" for one.
        assertEquals("1 view", ((TextView) activity.findViewById(R.id.tv_views)).getText().toString());

        // Like, save and report each reach the server. The wait checks that user 701 is in all
        // three sets, and the report label then shows.
        activity.findViewById(R.id.liv_likes).performClick();
        click(activity, R.id.iv_post_more);
        EditScreensTest.chooseInSheet(R.id.bs_post_save_choice);
        click(activity, R.id.iv_post_more);
        EditScreensTest.chooseInSheet(R.id.bs_post_report);
        waitForTicking(() -> post.likes.contains(701) && post.choiceListed.contains(701) && post.reports.contains(701));
        assertTrue(shows(activity, activity.getString(R.string.label_report_post)));

        click(activity, R.id.iv_post_more);
        EditScreensTest.chooseInSheet(R.id.bs_post_share);
        // Entry 0 of the share sheet is the registered app, so the started intent targets it and
        // its text ends with the post's short link.
        EditScreensTest.chooseInSheet(0);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.chat.Share", shared.getComponent().getClassName());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://127.0.0.1/p/gp"));
    }

    @Test
    public void aPostWithoutItsShortLinkYetIsNotShared() throws Exception {
        ViewPostActivity activity = openPost();
        // setUp gives the post no shortUrl, so share shows the post_processing toast and starts
        // nothing.
        waitForTicking(() -> post.views == 1);
        click(activity, R.id.iv_post_more);
        EditScreensTest.chooseInSheet(R.id.bs_post_share);
        assertEquals(activity.getString(R.string.post_processing), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void editPostFromItsMenuShowsTheChangesAfterTheEditJob() throws Exception {
        synchronized (server) {
            // The logged-in user is made the post's owner before its menu is used.
            post.userId = 701;
        }
        ViewPostActivity activity = openPost();
        waitForTicking(() -> post.views == 1);
        click(activity, R.id.iv_post_more);
        EditScreensTest.chooseInSheet(R.id.bs_post_edit);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        EditPostActivity editor = Robolectric.buildActivity(EditPostActivity.class, edit.intent).setup().get();
        // The editor first loads the post. Once the loading indicator is gone, the fields hold the
        // post's values.
        waitForTicking(() -> editor.findViewById(R.id.aiv_loading).getVisibility() == View.GONE);
        // Four Next clicks pass category, title (changed here), description and picture; the last
        // one submits and finishes the editor.
        click(editor, R.id.toolbar_create_post_nxt);
        ((EditText) editor.findViewById(R.id.et_title)).setText("Red barn at dusk");
        click(editor, R.id.toolbar_create_post_nxt);
        click(editor, R.id.toolbar_create_post_nxt);
        click(editor, R.id.toolbar_create_post_nxt);
        assertTrue(editor.isFinishing());
        // Hands the editor's result back to the post screen, as the framework would when the
        // editor returns.
        shadowOf(activity).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitForTicking(() -> shows(activity, "Red barn at dusk"));
        // Only the title changes; the category and picture stay as seeded.
        assertEquals("art", post.cat);
        assertEquals(501, post.picId);
    }
}
