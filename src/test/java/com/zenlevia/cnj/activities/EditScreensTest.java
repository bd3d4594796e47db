/*
 * Robolectric tests drive the profile edit and post edit screens through their steps by pressing
 * each screen's toolbar next button, with TestServer's in-process ApiServer as the backend.
 * Afterwards they check the server's user and post records. setUp resets that shared server under
 * its lock, seeds one user with one post and its picture, writes matching login preferences,
 * grants permissions, and installs the Pictures provider, whose path list pickFromAlbum extends.
 * Helpers idle the main looper after each click so posted UI work has run before an assertion.
 * waitForTicking polls for results that arrive after network calls.
 */
package com.zenlevia.cnj.activities;

import static com.zenlevia.cnj.TestServer.waitForTicking;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.sangcomz.fishbun.config.Config;
import com.sangcomz.fishbun.ui.album.AlbumActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The edit profile and edit post screens against the backend replacement, with their pickers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditScreensTest {

    /**
     * One shared server for all tests; reset() in setUp wipes what earlier tests left in it.
     */
    private ApiServer server;
    /**
     * These objects are the ones placed in the server's maps, so tests read the activity's changes
     * straight from them, inside synchronized(server).
     */
    private ApiServer.User me;
    private ApiServer.Post post;

    @Before
    public void setUp() {
        // Registering under MediaStore's authority makes every MediaStore query the album screen
        // makes reach Pictures.
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        // paths is static and outlives each test, so it is emptied first; one unrelated picture is
        // always present so the album lists more than the picked one.
        Pictures.paths.clear();
        Pictures.paths.add("/sdcard/DCIM/other.jpg");
        server = TestServer.get();
        // The lock matches the one the tests take when reading me and post, since the server
        // updates them from its own threads.
        synchronized (server) {
            server.reset();
            me = new ApiServer.User();
            me.id = 701;
            me.name = "Mia Stone";
            me.token = "token701";
            me.dob = "1990-03-05";
            server.users.put(me.id, me);
            post = new ApiServer.Post();
            post.id = 601;
            post.userId = me.id;
            post.cat = "travel";
            post.title = "Old title";
            post.desc = "Old text";
            post.picId = 501;
            // Picture 501 is stored so the post edit screen has bytes to load when opened with
            // post_pic_id "501".
            server.pictures.put(post.picId, jpeg(Bitmap.Config.ARGB_8888, 64));
            server.posts.put(post.id, post);
        }
        // Preferences are cleared and then set to the seeded user; a picture id of "0" means no
        // profile picture, so the profile screen opens its picture sheet at step 0. commit()
        // writes before the activity is built.
        AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).edit().clear()
                .putString("logged_in_user_id", "701").putString("logged_in_user_sec_token", "token701")
                .putString("logged_in_user_name", "Mia Stone").putString("logged_in_user_dob", "1990-03-05")
                .putString("logged_in_user_gender", "Male").putString("logged_in_user_prof_pic_id", "0").commit();
        // Granting these up front keeps the pickers from stopping at permission prompts; the
        // permission test denies some again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Encodes a solid-colour JPEG at 4:3, for example size 64 gives 64×48 and size 200 gives 150
     * rows; a JPEG starts with the bytes FF D8, which the profile test checks.
     */
    static byte[] jpeg(Bitmap.Config config, int size) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(size, size * 3 / 4, config);
        bitmap.eraseColor(0xff3366cc);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The stream is closed by try-with-resources before the file is returned, so the whole 200×150
     * JPEG is on disk when a reader opens it.
     */
    static File pictureFile(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(Bitmap.Config.ARGB_8888, 200));
        }
        return file;
    }

    /**
     * Idling after the click runs the handlers and transactions the click posted, so the next
     * assertion sees their effect.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the switcher holds: the shown one and the blank one it replaced. */
    static String shown(Activity activity, int switcherId) {
        TextSwitcher switcher = activity.findViewById(switcherId);
        // Leading "" makes + string concatenation of the two CharSequences; because one child is
        // blank, the result is the message whichever child is current.
        return "" + ((TextView) switcher.getChildAt(0)).getText() + ((TextView) switcher.getChildAt(1)).getText();
    }

    static int step(Activity activity) {
        // The input switcher shows one child per step, so its displayed index is the current step
        // number.
        return ((ViewAnimator) activity.findViewById(R.id.input_switcher)).getDisplayedChild();
    }

    static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, null);
    }

    /**
     * Depth-first search in pre-order that returns the first match or null; a non-null text is
     * compared through a TextView cast, so it is only given for TextView types such as Button.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A real back key press: down, then up. */
    static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling lets whatever the back press posted run before the step is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** External storage where a folder of this name cannot be made: a plain file holds the name. */
    static void storageRefuses(String folder) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder);
        file.getParentFile().mkdirs();
        // createNewFile returns false when the name already exists, so this fails if the name is
        // already taken, unlike blockFolder, which deletes first.
        assertTrue(file.createNewFile());
    }

    static void clickItem(AdapterView<?> list, int position) {
        // A null view and the position as row id are enough for the list's item click listener to
        // receive the position.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's pictures, as MediaStore lists them. */
    public static class Pictures extends ContentProvider {
        static final List<String> paths = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < paths.size(); i++) {
                cursor.addRow(new Object[]{MediaStore.Images.Media.DATA.equals(projection[0]) ? paths.get(i) : i + 1});
            }
            return cursor;
        }

        /**
         * onCreate returns true so the provider counts as started; the other methods store
         * nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The caller opened the album; the device holds two pictures; the user picks one. */
    static void pickFromAlbum(Activity caller, File picture) throws Exception {
        // Takes the start-for-result the caller made, which must be the album screen.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(AlbumActivity.class.getName(), request.intent.getComponent().getClassName());
        Pictures.paths.add(picture.getPath());
        // Building the album from the caller's own intent keeps the extras the caller configured
        // it with.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, request.intent).setup().get();
        ListView list = find(album.getWindow().getDecorView(), ListView.class);
        // Item 1 follows the seeded other.jpg, since the picked path was added second; the result
        // must then name only that path.
        clickItem(list, 1);
        // The first Button in the album's window confirms the choice and should finish the album
        // with its result.
        find(album.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(album.isFinishing());
        Intent result = shadowOf(album).getResultIntent();
        assertEquals(new ArrayList<>(Arrays.asList(picture.getPath())), result.getStringArrayListExtra(Config.pathExtra));
        // Returning the result under the original request intent lets the caller match it to its
        // request code.
        shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View fragmentView(FragmentActivity activity, String tag) {
        // Idling first commits any pending fragment transaction so findFragmentByTag can find the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()
                .getWindow().getDecorView();
    }

    private MyProfEditActivity openProfileEdit() {
        return Robolectric.buildActivity(MyProfEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyProfEditActivity.class)).setup().get();
    }

    static void chooseInSheet(int itemId) {
        // The bottom sheet is taken to be the most recent dialog; its grid items are MenuItems,
        // scanned by id, and a missing id fails the test.
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView grid = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == itemId) {
                clickItem(grid, i);
                return;
            }
        }
        throw new AssertionError("no such item");
    }

    @Test
    public void editProfileSendsEveryFieldAndANewPicture() throws Exception {
        MyProfEditActivity activity = openProfileEdit();
        // Step 0: no picture yet, so the picture sheet opens; the gallery leads to the album, then uCrop.
        chooseInSheet(R.id.bs_gallery);
        pickFromAlbum(activity, pictureFile(new File(activity.getCacheDir(), "me.jpg")));
        // After the album result, the next start-for-result is uCrop; a JPEG is written at its
        // output URI and that URI is returned with RESULT_OK, as a finished crop would.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        pictureFile(new File(cropped.getPath()));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // The steps run 0 picture, 1 name, 2 birth date, 3 gender, 4 country, 5 about, 6 hobby;
        // the seventh next press (below) saves.
        click(activity, R.id.toolbar_edit_prof_nxt);
        ((EditText) activity.findViewById(R.id.et_full_name)).setText("Mia Rose-Stone");
        click(activity, R.id.toolbar_edit_prof_nxt);
        // Step 2: the date picker opens with the stored date; a new one is picked.
        View picker = fragmentView(activity, "DOB_PICKER");
        DatePicker date = find(picker, DatePicker.class);
        assertEquals(1990, date.getYear());
        // DatePicker months are zero-based, so 6 is July: the field then reads 09-07-1991
        // (day-month-year) and the server receives 1991-07-09.
        date.updateDate(1991, 6, 9);
        find(picker, Button.class, activity.getString(android.R.string.ok)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("09-07-1991", ((EditText) activity.findViewById(R.id.et_time)).getText().toString());
        click(activity, R.id.toolbar_edit_prof_nxt);
        ((Spinner) activity.findViewById(R.id.sp_gender)).setSelection(1);
        click(activity, R.id.toolbar_edit_prof_nxt);
        // Step 4: the country picker lists the countries by name.
        click(activity, R.id.et_country);
        ListView countries = find(fragmentView(activity, "CountryPicker"), ListView.class);
        int france = 0;
        // Walks the adapter until the country name matches, since the list is ordered by name and
        // France's index is not fixed here.
        while (!"France".equals(countries.getAdapter().getItem(france))) {
            france++;
        }
        clickItem(countries, france);
        // The country field shows the name with a leading space.
        assertEquals(" France", ((TextView) activity.findViewById(R.id.et_country)).getText().toString());
        click(activity, R.id.toolbar_edit_prof_nxt);
        ((EditText) activity.findViewById(R.id.et_abt_me)).setText("Painter");
        click(activity, R.id.toolbar_edit_prof_nxt);
        ((EditText) activity.findViewById(R.id.et_hobby)).setText("Hiking");
        click(activity, R.id.toolbar_edit_prof_nxt);
        // Saving waits for the server, so the test polls until the screen finishes.
        waitForTicking(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        synchronized (server) {
            assertEquals("Mia Rose-Stone", me.name);
            assertEquals("1991-07-09", me.dob);
            assertEquals("Female", me.gender);
            assertEquals("France", me.country);
            assertEquals("Painter", me.abt);
            assertEquals("Hiking", me.hobby);
            byte[] picture = server.pictures.get(me.picId);
            // me.picId was set by the server on upload; checking the FF D8 start confirms JPEG
            // bytes were stored.
            assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(picture, 2));
        }
    }

    @Test
    public void removingThePictureCallsTheServer() throws Exception {
        // Giving the user picture 502, in both the server and preferences, makes the screen start
        // with a picture to remove.
        synchronized (server) {
            me.picId = 502;
            server.pictures.put(me.picId, jpeg(Bitmap.Config.ARGB_8888, 64));
        }
        AppController.getDefaultPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("logged_in_user_prof_pic_id", "502").commit();
        MyProfEditActivity activity = openProfileEdit();
        click(activity, R.id.tv_image);
        chooseInSheet(R.id.bs_remove);
        // Removal is asynchronous, so the test waits for the server to clear the id, then checks
        // the bytes were deleted too.
        waitForTicking(() -> me.picId == 0);
        assertTrue(!server.pictures.containsKey(502));
        // The local preference is updated after the server replies, so it is polled separately.
        waitForTicking(() -> "0".equals(AppController.getDefaultPreferences(activity).getString("logged_in_user_prof_pic_id", "")));
    }

    @Test
    public void aNameWithDigitsIsRefused() {
        MyProfEditActivity activity = openProfileEdit();
        // With no picture the sheet opens on its own; dismissing it leaves step 0 so next can be
        // pressed.
        ShadowDialog.getLatestDialog().dismiss();
        click(activity, R.id.toolbar_edit_prof_nxt);
        ((EditText) activity.findViewById(R.id.et_full_name)).setText("Ann2");
        click(activity, R.id.toolbar_edit_prof_nxt);
        assertEquals(activity.getString(R.string.sign_up_username_err_wrong), shown(activity, R.id.error_switcher));
        // The refused name keeps the screen on step 1 with the error shown.
        assertEquals(1, step(activity));
    }

    /** A file on the card that stands where a folder the screens write to should be, as on a card that is full or missing. */
    static File blockFolder(String name) throws Exception {
        File block = new File(android.os.Environment.getExternalStorageDirectory(), name);
        block.getParentFile().mkdirs();
        // Deleting first makes createNewFile succeed even when an earlier run left the file
        // behind.
        block.delete();
        assertTrue(block.createNewFile());
        return block;
    }

    @Test
    public void aPictureTheDecoderCannotReadIsRefused() throws Exception {
        MyProfEditActivity activity = openProfileEdit();
        chooseInSheet(R.id.bs_gallery);
        File notes = new File(activity.getCacheDir(), "notes.jpg");
        // Text bytes under a .jpg name get through the album but not the image decoder.
        java.nio.file.Files.write(notes.toPath(), "not a picture".getBytes());
        pickFromAlbum(activity, notes);
        assertEquals(activity.getString(R.string.photo_not_supported), ForgetPwdActivityTest.snackbar(activity));
    }

    @Test
    public void aPictureThatCannotBeCopiedForCroppingLeavesTheScreenWorking() throws Exception {
        // A file named .temp takes the place of that folder; finally removes it so later tests get
        // normal storage.
        File block = blockFolder(".temp");
        try {
            MyProfEditActivity activity = openProfileEdit();
            chooseInSheet(R.id.bs_gallery);
            pickFromAlbum(activity, pictureFile(new File(activity.getCacheDir(), "me.jpg")));
            // Even with .temp blocked, uCrop is still started; the screen must then still advance
            // from step 0 to 1.
            assertEquals(UCropActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
            click(activity, R.id.toolbar_edit_prof_nxt);
            assertEquals(1, step(activity));
        } finally {
            block.delete();
        }
    }

    @Test
    public void aSaveThatCannotWriteThePictureLetsTheUserGoBack() throws Exception {
        File block = blockFolder("Lumapp");
        try {
            MyProfEditActivity activity = openProfileEdit();
            chooseInSheet(R.id.bs_gallery);
            pickFromAlbum(activity, pictureFile(new File(activity.getCacheDir(), "me.jpg")));
            // Six presses reach step 6 and the seventh tries to save; with Lumapp blocked the save
            // cannot write the picture, leaving the screen on step 6.
            for (int i = 0; i < 7; i++) {
                click(activity, R.id.toolbar_edit_prof_nxt);
            }
            // Back from step 6 lands on step 5, showing the screen was left usable.
            activity.onBackPressed();
            assertEquals(5, step(activity));
        } finally {
            block.delete();
        }
    }

    @Test
    public void theBackKeyGoesBackOneStep() {
        MyProfEditActivity activity = openProfileEdit();
        ShadowDialog.getLatestDialog().dismiss();
        // Three presses reach step 3; one back press should return to step 2.
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.toolbar_edit_prof_nxt);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, step(activity));
    }

    /**
     * Extras mirror the seeded post; picId "0" opens with no picture and "501" makes the screen
     * load picture 501; 0.75 matches jpeg's 4:3 shape.
     */
    private EditPostActivity openEditPost(String picId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPostActivity.class)
                .putExtra("post_id", "601").putExtra("post_cat", "travel").putExtra("post_title", "Old title")
                .putExtra("post_desc", "Old text").putExtra("post_pic_id", picId).putExtra("post_pic_ar", 0.75)
                .putExtra("image_qlty", "50");
        return Robolectric.buildActivity(EditPostActivity.class, intent).setup().get();
    }

    /** The post's category kept, title and description through the steps, up to the picture step. */
    private void editText(EditPostActivity activity) {
        // Position 4 of the category spinner is the travel category passed in; the steps are 0
        // category, 1 title, 2 description, 3 picture.
        assertEquals(4, ((Spinner) activity.findViewById(R.id.sp_category)).getSelectedItemPosition());
        click(activity, R.id.toolbar_create_post_nxt);
        ((EditText) activity.findViewById(R.id.et_title)).setText("New title");
        click(activity, R.id.toolbar_create_post_nxt);
        ((EditText) activity.findViewById(R.id.et_desc)).setText("New text");
        click(activity, R.id.toolbar_create_post_nxt);
    }

    private void save(EditPostActivity activity) throws Exception {
        // The press from the picture step saves; the screen finishes at once and the server update
        // is awaited by polling the title.
        click(activity, R.id.toolbar_create_post_nxt);
        assertTrue(activity.isFinishing());
        waitForTicking(() -> "New title".equals(post.title));
        synchronized (server) {
            assertEquals("travel", post.cat);
            assertEquals("New text", post.desc);
        }
    }

    @Test
    public void editPostKeepsThePicture() throws Exception {
        EditPostActivity activity = openEditPost("501");
        // Waiting until the loading indicator is gone ensures picture 501 has loaded before the
        // steps start.
        waitForTicking(() -> activity.findViewById(R.id.aiv_loading).getVisibility() == View.GONE);
        editText(activity);
        save(activity);
        assertEquals(501, post.picId);
    }

    @Test
    public void editPostReplacesThePictureFromTheAlbum() throws Exception {
        EditPostActivity activity = openEditPost("0");
        editText(activity);
        // The picture sheet is not open right after reaching step 3, so the clock is advanced 400
        // ms before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        View sheet = fragmentView(activity, "TedBottomPicker");
        // Grid item 1 opens the album, which pickFromAlbum then checks.
        clickItem(find(sheet, GridView.class), 1);
        pickFromAlbum(activity, pictureFile(new File(activity.getCacheDir(), "new.jpg")));
        save(activity);
        synchronized (server) {
            // The uploaded picture gets an id that is neither 0 nor the old 501.
            assertNotEquals(0, post.picId);
            assertNotEquals(501, post.picId);
        }
    }

    @Test
    public void editPostRemovesThePicture() throws Exception {
        EditPostActivity activity = openEditPost("501");
        waitForTicking(() -> activity.findViewById(R.id.aiv_loading).getVisibility() == View.GONE);
        editText(activity);
        // Removing the image before saving makes the save clear the post's picture id and delete
        // picture 501 from the server.
        click(activity, R.id.iv_remove_image);
        save(activity);
        synchronized (server) {
            assertEquals(0, post.picId);
            assertTrue(!server.pictures.containsKey(501));
        }
    }

    @Test
    public void anEmptyTitleIsRefused() {
        EditPostActivity activity = openEditPost("0");
        // From step 0 to step 1; the title is then emptied and next must refuse it.
        click(activity, R.id.toolbar_create_post_nxt);
        ((EditText) activity.findViewById(R.id.et_title)).setText("");
        click(activity, R.id.toolbar_create_post_nxt);
        assertEquals(activity.getString(R.string.label_err_title), shown(activity, R.id.error_switcher));
        assertEquals(1, step(activity));
    }

    @Test
    public void editPostBackKeyGoesBackOneStep() {
        EditPostActivity activity = openEditPost("0");
        // Two presses reach step 2; back returns to 1.
        click(activity, R.id.toolbar_create_post_nxt);
        click(activity, R.id.toolbar_create_post_nxt);
        pressBack(activity);
        assertEquals(1, step(activity));
    }

    @Test
    public void editPostAsksAgainForStorageAndCameraDeniedOnce() throws Exception {
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Denied with a rationale due, tapping the image shows the storage snackbar, and its
        // action requests permission with request code 1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        EditPostActivity activity = openEditPost("0");
        click(activity, R.id.tv_image);
        assertEquals(activity.getString(R.string.storage_permission), ForgetPwdActivityTest.snackbar(activity));
        click(activity, R.id.snackbar_action);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The second screen has storage but not camera; grid item 0 of the picker asks for the
        // camera, which shows the camera snackbar and then requests CAMERA.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        EditPostActivity camera = openEditPost("0");
        click(camera, R.id.tv_image);
        clickItem(find(fragmentView(camera, "TedBottomPicker"), GridView.class), 0);
        assertEquals(camera.getString(R.string.camera_permission), ForgetPwdActivityTest.snackbar(camera));
        click(camera, R.id.snackbar_action);
        assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void editPostTellsWhenStorageCannotTakeThePicture() throws Exception {
        EditPostActivity activity = openEditPost("501");
        waitForTicking(() -> activity.findViewById(R.id.aiv_loading).getVisibility() == View.GONE);
        editText(activity);
        // Files named .temp and Lumora stop both folders from being made, so editing the image
        // fails with the failed_to_save snackbar.
        storageRefuses(".temp");
        storageRefuses("Lumora");
        click(activity, R.id.iv_edit_image);
        assertEquals(activity.getString(R.string.failed_to_save), ForgetPwdActivityTest.snackbar(activity));
        // After the failure, next must neither finish the screen nor leave its button disabled.
        click(activity, R.id.toolbar_create_post_nxt);
        assertTrue(!activity.isFinishing());
        assertTrue(activity.findViewById(R.id.toolbar_create_post_nxt).isEnabled());
    }
}
