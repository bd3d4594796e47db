/*
 * Shows the logged-in user's own profile and lets the user replace or remove the profile photo. On
 * create it sends a Volley POST for the profile details, fills the counters and the optional info
 * card, caches the fields in shared preferences, and loads the photo by the image id stored there.
 * A new photo takes this path: FAB, storage permission, source bottom sheet, camera or gallery
 * (EasyImage or the FishBun album), onActivityResult, loadAndResizeBitmap, startCrop with uCrop,
 * handleCropResult, then an OkHttp multipart upload. The photoBitmap field carries the image
 * between these steps, and the stored picture id links upload, removal and display. profPicChanged
 * decides whether the caller gets RESULT_OK on exit.
 */
package com.zenlevia.cnj.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.sangcomz.fishbun.ui.album.AlbumActivity;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.common.RevealBackgroundView;
import com.zenlevia.cnj.views.indicators.AVLoadingIndicatorView;
import com.zenlevia.cnj.views.volley.ProfImageView;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives permission answers and the reveal view's state changes; onStateChange swaps between the
 * reveal layer and the scrolling content.
 */
public class MyProfActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, RevealBackgroundView.OnStateChangeListener {

    private String logTag = "Snapnest";
    private Animation fabAnimation;
    private RevealBackgroundView revealBackground;
    private CollapsingToolbarLayout collapsingToolbar;
    private FloatingActionButton fab;

    private ProfImageView profPicView;
    private LinearLayout updatingPicLayout;

    private AVLoadingIndicatorView loadingIndicator;
    private LinearLayout errorLayout;
    private TextView errorText;

    private NestedScrollView scrollView;
    private LinearLayout whiteBkgLayout;

    /**
     * Last status bar color taken from a photo palette; only applyPaletteColors writes it.
     */
    private int statusBarColor;

    /**
     * Set after a successful upload, a successful removal, or an OK result from the edit screen;
     * onBackPressed turns it into RESULT_OK for the caller.
     */
    private boolean profPicChanged = false;

    private BottomSheet bottomSheet;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    private LinearLayout postsHolder;
    private LinearLayout followingHolder;
    private LinearLayout followersHolder;
    private TextView eventCountView;
    private TextView followersCountView;
    private TextView followingCountView;
    private TextView genderLabel;
    private TextView ageLabel;
    private TextView countryLabel;
    private TextView abtMeLabel;
    private TextView abtMeValue;
    private TextView hobbyLabel;
    private TextView hobbyValue;

    private CardView basicInfoCard;

    /**
     * Crop source file written by saveTempBitmap; onDestroy deletes the one held here.
     */
    private File tempSourceFile = null;

    private JsonObjectRequest userDetailsRequest;

    /**
     * Image handed between steps: loadAndResizeBitmap fills it, startCrop writes it to a temp
     * file, handleCropResult replaces it with the cropped output, and postImageUpload compresses
     * that cropped output for upload.
     */
    private Bitmap photoBitmap = null;

    /**
     * JPEG written for the multipart body; deleted after a successful upload or in onDestroy.
     */
    private File uploadFile;
    public static final MediaType JPEG_TYPE = MediaType.parse("image/jpeg");

    /**
     * Read from preferences in onCreate and kept current by prefListener; true opens the EasyImage
     * gallery, false opens the FishBun album.
     */
    private boolean extImgPickerEnabled = false;

    /**
     * Sets up default runtime crop options
     *
     * @param uCrop Library UCrop instance
     * @return UCrop instance
     */
    private UCrop configureCrop(UCrop uCrop) {
        // Caps the crop output at 720 px per side and locks it to a square, so a 1440x1080 source
        // comes back as at most 720x720.
        uCrop = uCrop.withMaxResultSize(720, 720);
        uCrop = uCrop.withAspectRatio(1, 1);
        return uCrop;
    }

    /**
     * Method to capitalize String passed as its param.
     *
     * @param value : String to be capitalized
     * @return : Return capitalized String
     */
    private String capitalize(String value) {
        // Upper-cases only the first character, so "male" becomes "Male". For an empty or null
        // value the call inside the try throws, and the method returns "" instead.
        String returnValue = "";

        try {
            returnValue = Character.toUpperCase(value.charAt(0)) + value.substring(1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Posts photo to the server through OkHttp
     *
     * @param requestCallback Callback to notify the response
     */
    private okhttp3.Call postImageUpload(okhttp3.Callback requestCallback) {

        // A new client for each upload, with 30 s connect, write and read timeouts and no
        // automatic retry, so a dropped connection goes to the callback's onFailure.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        Random rnd = new Random();
        // The suffix is in 1..10000 and gives a name such as Img_42.jpeg; the same name is sent as
        // the multipart file name.
        String number = "" + (1 + rnd.nextInt(10000));

        String photoName = "Img" + "_" + number + ".jpeg";

        // Written under the external storage root; the photo flow reaches this point only after
        // the FAB's storage permission check.
        String parentPath = Environment.getExternalStorageDirectory() + "/Snapnest/upload/";

        File file = new File(parentPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        // Kept in the field so deleteUploadFile and onDestroy can remove it later.
        uploadFile = new File(file, photoName);

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(uploadFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Encodes the cropped bitmap at quality 95 into the upload file. If the stream could not
        // be opened, out is null, this call throws, and the exception reaches the catch in
        // uploadSelectedPhoto.
        photoBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);

        if (out != null) {
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Form parts: the stored user id (or "-1" if none), the session token, and the JPEG file
        // under the name built above.
        RequestBody requestBodyForImage = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", prefs.getString("logged_in_user_id", "-1"))
                .addFormDataPart("sec_token", prefs.getString("logged_in_user_sec_token", ""))
                .addFormDataPart("image_file", photoName,
                        RequestBody.create(JPEG_TYPE, uploadFile)
                )
                .build();

        Request request = new Request.Builder().url(ApiUrls.uploadProfPicUrl).post(requestBodyForImage).build();
        Call call = client.newCall(request);
        // Runs asynchronously. OkHttp calls the callback on its own thread, which is why
        // uploadSelectedPhoto posts every view change through runOnUiThread.
        call.enqueue(requestCallback);

        return call;
    }

    /**
     * Does post crop cleanup and process
     *
     * @param data Result intent
     */
    private void handleCropResult(Intent data) {

        // Errors while reading the crop output are caught and leave resultUri null, so a cancelled
        // or failed crop changes nothing on screen.
        Uri resultUri = null;
        try {
            resultUri = UCrop.getOutput(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != resultUri) {
            File photoFile = new File(resultUri.getPath());
            // The crop output, at most 720x720, replaces photoBitmap, so the upload sends the
            // cropped image and not the pre-crop one.
            photoBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
            profPicView.setImageBitmap(photoBitmap);
            profPicView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The upload starts at once; if it fails, its callbacks reset the view to the default
            // avatar.
            uploadSelectedPhoto();

            // Palette colors are applied only on Lollipop and later, because applyPaletteColors
            // calls Window.setStatusBarColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                extractPalette(photoBitmap);
            }
        }
    }

    /**
     * Initializes reveal change based on intent predefined data
     * passed by the calling activity
     *
     * @param savedInstanceState instance bundle
     */
    @SuppressWarnings("NullableProblems")
    private void setupReveal(Bundle savedInstanceState) {
        // Registered first so that state changes from the animation started below reach
        // onStateChange.
        revealBackground.setOnStateChangeListener(this);
        if (savedInstanceState == null) {
            // The coordinates that launch put into the intent.
            final int[] revealStartLocation = getIntent().getIntArrayExtra("reveal_start_location");
            //Starts the reveal animation once the view is about to be drawn
            revealBackground.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself, so the reveal starts only once.
                            // Returning false cancels this one draw pass, so the first frame drawn
                            // is already part of the animation.
                            revealBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                            revealBackground.startFromLocation(revealStartLocation);
                            return false;
                        }
                    }
            );
        } else { // scenario for handling activity restore
            // After a restore no reveal is played: the content is shown at once and the reveal
            // view is left in its finished state, hidden.
            scrollView.setVisibility(View.VISIBLE);
            whiteBkgLayout.setVisibility(View.VISIBLE);
            revealBackground.setVisibility(View.GONE);
            revealBackground.setToFinishedState();
        }

    }

    /**
     * Applies palette colors to different components
     *
     * @param palette Palette instance
     */
    @SuppressLint("NewApi")
    private void applyPaletteColors(Palette palette) {
        // Only the light vibrant swatch is used. When the palette has none, only the window flag
        // below changes.
        Palette.Swatch lightVibrantSwatch = palette.getLightVibrantSwatch();

        // The window must draw the system bar backgrounds for setStatusBarColor to take effect.
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (lightVibrantSwatch != null && collapsingToolbar != null) {
            // The collapsed toolbar scrim gets a lighter version of the swatch, while the status
            // bar gets the swatch color itself.
            collapsingToolbar.setContentScrimColor(AppUtils.lightenColor(lightVibrantSwatch.getRgb()));
        }
        if (lightVibrantSwatch != null) {
            statusBarColor = lightVibrantSwatch.getRgb();
            getWindow().setStatusBarColor(
                    lightVibrantSwatch.getRgb());
        }
    }

    /**
     * Shared entry for both pickers and the album result. It narrows wide images before cropping
     * and always ends in startCrop.
     */
    private void loadAndResizeBitmap(File selectedPhotoFile) {
        // decodeFile returns null for files it cannot decode; startCrop reports those as an
        // unsupported photo.
        photoBitmap = BitmapFactory.decodeFile(selectedPhotoFile.getAbsolutePath());
        if (photoBitmap == null) {
            startCrop();
            return;
        }

        double currentBitmapWidth = photoBitmap.getWidth();
        double currentBitmapHeight = photoBitmap.getHeight();

        // Only the width is capped. A 1440x1080 photo gives ratio 0.75 and becomes 720x540, while
        // a 600x2000 portrait keeps its size.
        if (currentBitmapWidth > 720) {
            float ratio = (float) currentBitmapHeight / (float) currentBitmapWidth;
            photoBitmap = Bitmap.createScaledBitmap(photoBitmap, 720, (int) (ratio * 720), true);
        } else {
            // Images 720 px wide or narrower get a same-size scaled copy.
            photoBitmap = Bitmap.createScaledBitmap(photoBitmap, (int) currentBitmapWidth, (int) currentBitmapHeight, true);
        }

        // Round-trips through an in-memory JPEG at quality 100, so photoBitmap becomes a freshly
        // decoded copy of the encoded image.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        photoBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));

        // Profile picture is cropped to a square aspect ratio
        startCrop();
    }

    /**
     * Initializes the my prof activity
     *
     * @param revealStartLocation coordinate array passed from previous similar activity
     * @param activity            previous activity instance
     */
    public static void launch(int[] revealStartLocation, AppCompatActivity activity) {
        // Started for result with code 102, so the caller receives the RESULT_OK or
        // RESULT_CANCELED that onBackPressed sets.
        Intent intent = new Intent(activity, MyProfActivity.class);
        intent.putExtra("reveal_start_location", revealStartLocation);
        activity.startActivityForResult(intent, 102);
    }

    /**
     * Sets up default runtime crop options
     *
     * @param uCrop Library UCrop instance
     * @return UCrop instance
     */
    private UCrop applyCropOptions(UCrop uCrop) {

        // Crop output is JPEG at quality 95, and the crop screen uses the app's primary colors for
        // its toolbar and status bar.
        UCrop.Options options = new UCrop.Options();

        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(95);

        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        return uCrop.withOptions(options);
    }

    /**
     * Extracts palette on completion of deserializing bitmap
     *
     * @param bitmap Deserialized final output bitmap
     */
    private void extractPalette(Bitmap bitmap) {
        // Generates the palette asynchronously, from up to 32 colors; when it is ready, the
        // listener applies the colors.
        Palette.from(bitmap).maximumColorCount(32).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                applyPaletteColors(palette);
            }
        });

    }

    /**
     * Handles camera permission check
     * and prompts user if not granted already
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

                // If the user has denied before, an indefinite snackbar explains why, and its OK
                // action asks again with code 2; otherwise the request is made directly. Either
                // way the answer arrives in onRequestPermissionsResult case 2.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Snackbar.make(scrollView, R.string.camera_permission, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(MyProfActivity.this, new String[]{Manifest.permission.CAMERA},
                                            2);
                                }
                            })
                            .setActionTextColor(Color.parseColor("#ffff00"))
                            .show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
                }
        } else {
            // Already granted: opens the camera. The photo comes back through
            // EasyImage.handleActivityResult in onActivityResult and then goes on to
            // loadAndResizeBitmap.
            pl.aprilapps.easyimage.EasyImage.openCamera(this, 0);
        }
    }

    /**
     * Handles storage permission check
     * and prompts user if not granted already
     */
    private void requestStoragePermission() {
        // Gate for the whole photo menu. The FAB lands here, and the image source sheet opens only
        // once storage access is granted, either right away or through case 1 of
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(scrollView, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(MyProfActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1);
                                }
                            })
                            .setActionTextColor(Color.parseColor("#ffff00"))
                            .show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }

        } else {
            showImageSourceDialog();
        }
    }

    /**
     * Handles gallery permission check
     * and prompts user if not granted already
     */
    private void requestGalleryPermission() {
        // Same check as requestStoragePermission, but with code 3; the answer is routed to case 3,
        // which opens the gallery picker.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(scrollView, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(MyProfActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            3);
                                }
                            })
                            .setActionTextColor(Color.parseColor("#ffff00"))
                            .show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            3);
                }

        } else {
            // The preference chooses the picker: EasyImage's gallery returns through
            // onImagePicked, the FishBun album returns with request code 27.
            if (extImgPickerEnabled) {
                pl.aprilapps.easyimage.EasyImage.openGallery(this, 0);
            } else {
                openAlbum();
            }

        }
    }

    @SuppressWarnings("deprecation")
    private void openAlbum() {
        // Starts the album with an empty list of preselected paths. onActivityResult handles code
        // 27 and takes the first returned path.
        ArrayList<String> imgList = new ArrayList<String>();
        Intent intent = new Intent(MyProfActivity.this, AlbumActivity.class);
        intent.putStringArrayListExtra(com.sangcomz.fishbun.config.Config.pathExtra, imgList);
        startActivityForResult(intent, 27);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Removes prof pic and send request to the server
     */
    private void removeProfilePic() {
        // The default avatar is shown before the server answers. Disabling the view stops taps
        // from opening the viewer for a picture that is being removed.
        profPicView.setImageResource(R.drawable.default_avatar);
        profPicView.setEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A fixed status bar color replaces any palette color taken from the old photo.
            getWindow().setStatusBarColor(Color.parseColor("#e64a19"));
        }

        final JsonObjectRequest removePicRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST,
                ApiUrls.removeProfPicUrl, null, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Only a "status" of "success" clears the stored id. Any other status shows the
                // failure snackbar but leaves the default avatar in place, and a missing status
                // key throws and is only logged.
                if (null != response) {
                    try {
                        if (response.getString("status").equals("success")) {
                            profPicChanged = true;
                            // "0" is the same fallback that showProfPic and openProfilePicViewer
                            // use when no id is stored.
                            prefsEditor.putString("logged_in_user_prof_pic_id", "0");
                            prefsEditor.apply();
                        } else {
                            Snackbar.make(scrollView, R.string.label_remove_prof_pic_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "Error: " + error.getMessage());
                Snackbar.make(scrollView, R.string.label_remove_prof_pic_failed, Snackbar.LENGTH_SHORT).show();
            }
        }) {
            // Here we are overriding Request parameters
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Sends the id still stored at send time; the success handler above overwrites it
                // only after the server replies.
                params.put("profile_image_id", prefs.getString("logged_in_user_prof_pic_id", ""));
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(removePicRequest);
    }

    /**
     * Initiates cropping activity
     */
    private void startCrop() {
        // A null photoBitmap, which is what loadAndResizeBitmap leaves for a file BitmapFactory
        // cannot decode, ends here with the unsupported-photo snackbar.
        if (null != photoBitmap) {
            // The source is a fresh temp copy, and the destination is a fixed cache file, so each
            // crop overwrites the previous output. uCrop returns through onActivityResult with
            // UCrop.REQUEST_CROP.
            UCrop uCrop = configureCrop(UCrop.of(saveTempBitmap(photoBitmap),
                    Uri.fromFile(new File(getCacheDir(), "x_crp_img.jpg"))));
            uCrop = applyCropOptions(uCrop);
            uCrop.start(this);
        } else {
            Snackbar.make(scrollView, R.string.photo_not_supported, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the photo file written for upload
     */
    private void deleteUploadFile() {
        try {
            // Does nothing before the first upload has created a file; any error from the delete
            // is only logged.
            if (uploadFile != null) {
                uploadFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open prof pic viewer activity for current user with shared element transition
     */
    private void openProfilePicViewer() {
        Intent intent = new Intent(this, ProfilePicActivity.class);

        // Passes the screen width twice, together with the stored id, into the picture URL format,
        // the same way showProfPic does.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        StringBuilder imageUrlBuilder = new StringBuilder(String.format(ApiUrls.profPicUrl, prefs.getString("logged_in_user_prof_pic_id", "0"),
                width, width));
        intent.putExtra("image_url", imageUrlBuilder.toString());
        intent.putExtra("play_exit_anim", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, profPicView is paired with the transition name
            // "prof_image_shared" for a shared element transition; older versions fade instead.
            ActivityOptionsCompat options = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(this, profPicView, "prof_image_shared");
            ActivityCompat.startActivity(this, intent, options.toBundle());
        } else {
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        // Hides the loading indicator once the viewer has been started.
        loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Initiates scaling animation
     */
    private void startFabAnimation() {
        // The animation is loaded and configured once, then reused on later calls.
        if (null == fabAnimation) {
            fabAnimation = AnimationUtils.loadAnimation(MyProfActivity.this, R.anim.fab_scale_up);
            fabAnimation.setDuration(500);
            fabAnimation.setInterpolator(new AccelerateInterpolator());
            fabAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The FAB becomes visible when the scale-up starts.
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
        fab.startAnimation(fabAnimation);
    }

    /**
     * Saves temporary bitmap and return {@link Uri} of it
     *
     * @param bitmap bitmap to save
     * @return {@link Uri} of temporary bitmap, or null when the file cannot be made or opened (uCrop
     * then ends with an error result)
     */
    public Uri saveTempBitmap(Bitmap bitmap) {
        //Create as hidden folder in external storage
        File filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/");
        // mkdir creates only this one folder and its result is ignored; if the folder is missing,
        // createTempFile fails and the method returns null.
        filePath.mkdir();

        //Create file under that directory
        try {
            // createTempFile adds a unique part between prefix and suffix. The field keeps this
            // file so onDestroy can delete it.
            tempSourceFile = File.createTempFile("x_crpsrc_img", ".jpg", filePath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        //Write byte array on to the file
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the crop input as close as possible to photoBitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        byte[] imageData = baos.toByteArray();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempSourceFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        try {
            fos.write(imageData);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A file-scheme Uri to the temp file, used as the uCrop source.
        return Uri.fromFile(tempSourceFile);
    }

    /**
     * Shows bottom sheet dialog for image source selection
     */
    @SuppressWarnings("deprecation")
    protected void showImageSourceDialog() {

        // Builds the sheet from the pic_select_list menu on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                bottomSheet = new BottomSheet.Builder(MyProfActivity.this)
                        .title(AppController.getInstance().getString(R.string.label_update_prof_pic))
                        .sheet(R.menu.pic_select_list)
                        .listener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the menu item id. Camera and gallery each go through
                                // their own permission check, while removal starts at once; any
                                // other id is ignored.
                                switch (which) {
                                    case R.id.bs_camera:
                                        requestCameraPermission();
                                        break;
                                    case R.id.bs_gallery:
                                        requestGalleryPermission();
                                        break;
                                    case R.id.bs_remove:
                                        removeProfilePic();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).show();
            }
        });

    }

    /**
     * Handles animation when reveal animation is in progress
     *
     * @param state State of the animation
     */
    @Override
    public void onStateChange(int state) {
        // State 2 shows the scrolling content and fades the picture in; every other state keeps
        // the reveal and white layers up and the content hidden.
        if (2 == state) {
            if (scrollView != null) {
                scrollView.setVisibility(View.VISIBLE);
            }
            if (whiteBkgLayout != null) {
                whiteBkgLayout.setVisibility(View.INVISIBLE);
            }
            if (revealBackground != null) {
                revealBackground.setVisibility(View.INVISIBLE);
            }

            // Fades from 0.1 to full opacity over 600 ms; fillAfter keeps the final alpha once the
            // animation ends.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
            alphaAnimation.setDuration(600);
            alphaAnimation.setStartOffset(0);
            alphaAnimation.setFillAfter(true);
            if (profPicView != null) {
                profPicView.startAnimation(alphaAnimation);
            }

        } else {
            if (scrollView != null) {
                scrollView.setVisibility(View.INVISIBLE);
            }
            if (whiteBkgLayout != null) {
                whiteBkgLayout.setVisibility(View.VISIBLE);
            }
            if (revealBackground != null) {
                revealBackground.setVisibility(View.VISIBLE);
            }

        }

    }

    //Loads user's details and their dynamic details
    //It stores the data in preferences
    //and also update text views
    public void loadUserDetails(final boolean refreshProfPic) {
        // Each call replaces the stored request. Success fills the screen and the preferences; an
        // error shows the retry layout.
        userDetailsRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, ApiUrls.myProfileDetailsUrl, null,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (null != response) {
                                basicInfoCard.setVisibility(View.VISIBLE);
                                // Only the first element of "user_profile_details" is read.
                                JSONObject jsonObject = (JSONObject) response.getJSONArray("user_profile_details").get(0);
                                collapsingToolbar.setTitle(Html.fromHtml(AppUtils.decodeHtml(jsonObject.getString("user_full_name"))));
                                eventCountView.setText("" + jsonObject.getString("post_count"));
                                followersCountView.setText("" + jsonObject.getString("follower_count"));
                                followingCountView.setText("" + jsonObject.getString("following_count"));
                                String gender = "" + jsonObject.getString("user_gender");
                                // hideLabelCount counts empty fields. It starts at 1, a present
                                // gender resets it to -1, and each later field adds 1 when empty
                                // or subtracts 1 when present.
                                int hideLabelCount = 1;
                                if (!TextUtils.isEmpty(gender) && null != gender) {
                                    genderLabel.setVisibility(View.VISIBLE);
                                    // Capitalizes the gender, inserts it into the hint format,
                                    // then capitalizes the first character of the whole string:
                                    // "female" becomes "Female" inside the hint.
                                    genderLabel.setText(capitalize(String.format(getString(R.string.gup_gender_hint), capitalize("" + gender))));
                                    hideLabelCount = -1;
                                } else {
                                    genderLabel.setVisibility(View.GONE);
                                }
                                String dob = "" + jsonObject.getString("user_dob");
                                if (TextUtils.isEmpty(dob)) {
                                    ageLabel.setVisibility(View.GONE);
                                    hideLabelCount++;
                                } else {
                                    ageLabel.setVisibility(View.VISIBLE);
                                    ageLabel.setText(String.format(getString(R.string.gup_age_hint), "" + dob));
                                    hideLabelCount--;
                                }
                                String country = "" + jsonObject.getString("user_country");
                                if (TextUtils.isEmpty(country)) {
                                    countryLabel.setVisibility(View.GONE);
                                    hideLabelCount++;
                                } else {
                                    countryLabel.setVisibility(View.VISIBLE);
                                    countryLabel.setText(String.format(getString(R.string.gup_country_hint), "" + country));
                                    hideLabelCount--;
                                }
                                String abtMe = AppUtils.decodeHtml("" + jsonObject.getString("user_abt"));
                                if (TextUtils.isEmpty(abtMe)) {
                                    abtMeLabel.setVisibility(View.GONE);
                                    abtMeValue.setVisibility(View.GONE);
                                    hideLabelCount++;
                                } else {
                                    abtMeLabel.setVisibility(View.VISIBLE);
                                    abtMeValue.setVisibility(View.VISIBLE);
                                    abtMeValue.setText(Html.fromHtml(abtMe));
                                    hideLabelCount--;
                                }
                                String hobby_1 = AppUtils.decodeHtml("" + jsonObject.getString("user_hobby"));
                                if (TextUtils.isEmpty(hobby_1)) {
                                    hobbyLabel.setVisibility(View.GONE);
                                    hobbyValue.setVisibility(View.GONE);
                                    hideLabelCount++;
                                } else {
                                    hobbyLabel.setVisibility(View.VISIBLE);
                                    hobbyValue.setVisibility(View.VISIBLE);
                                    hobbyValue.setText(Html.fromHtml(hobby_1));
                                    hideLabelCount--;
                                }
                                // Only when all five fields are empty does the count reach 5 (1,
                                // 2, 3, 4, 5) and pass 4. With gender present it starts at -1 and
                                // can reach only 3, so the card stays visible.
                                if (hideLabelCount > 4) {
                                    basicInfoCard.setVisibility(View.GONE);
                                }
                                // Caches the profile fields so other screens and onCreate can read
                                // them without a request; the name is HTML-decoded before it is
                                // stored.
                                prefsEditor.putString("logged_in_user_name", AppUtils.decodeHtml(jsonObject.getString("user_full_name")));
                                prefsEditor.putString("logged_in_user_dob", jsonObject.getString("user_dob"));
                                prefsEditor.putString("logged_in_user_gender", jsonObject.getString("user_gender"));
                                prefsEditor.putString("logged_in_user_country", jsonObject.getString("user_country"));
                                prefsEditor.putString("logged_in_user_abt", jsonObject.getString("user_abt"));
                                prefsEditor.apply();

                                // True only after an OK result from the edit screen; onCreate and
                                // the retry pass false and keep the picture that is already shown.
                                if (refreshProfPic) {
                                    // getInt means the id is stored as a decimal string.
                                    prefsEditor.putString("logged_in_user_prof_pic_id", "" + jsonObject.getInt("user_prof_pic_id"));
                                    prefsEditor.apply();
                                    showProfPic();
                                }
                                // The FAB is enabled once a non-null response has been parsed
                                // without a JSON error.
                                fab.setEnabled(true);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "Error: " + error.getMessage());
                // The error layout offers the retry, which shows the FAB again.
                errorLayout.setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
            }
        }) {
            // Here we are overriding Request parameters
            @Override
            protected Map<String, String> getParams() {
                // Fields read from preferences when Volley builds the request body.
                Map<String, String> params = new HashMap<String, String>();

                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(userDetailsRequest);
    }

    /**
     * Uploads photo to the server through OkHttp asynchronously
     */
    protected void uploadSelectedPhoto() {
        // The progress layout stays visible until one of the branches below hides it again.
        updatingPicLayout.setVisibility(View.VISIBLE);
        try {
            postImageUpload(new okhttp3.Callback() {


                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            profPicView.setImageResource(R.drawable.default_avatar);
                            profPicView.setEnabled(false);
                            Snackbar.make(scrollView, R.string.label_update_prof_pic_failed, Snackbar.LENGTH_SHORT).show();
                            updatingPicLayout.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    try {
                        // Read on OkHttp's thread; only the string is passed to the UI runnable.
                        final String resStr = response.body().string();

                        try {

                            // The returned image_id is stored before success is checked. If the
                            // body is not JSON or has no image_id, the error is logged and the
                            // earlier id stays.
                            JSONObject responseJson = new JSONObject(resStr);
                            String imageId = responseJson.getString("image_id");
                            prefsEditor.putString("logged_in_user_prof_pic_id", "" + imageId);
                            prefsEditor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Success needs an HTTP success code and a body containing the
                                // text "success"; anything else falls back to the default avatar.
                                if (response.isSuccessful()) {
                                    if (resStr.contains("success")) {
                                        profPicView.setEnabled(true);

                                        Snackbar.make(scrollView, R.string.label_update_prof_pic_success,
                                                Snackbar.LENGTH_SHORT).show();
                                        profPicChanged = true;
                                        // The upload file is deleted only after success; otherwise
                                        // onDestroy removes it.
                                        deleteUploadFile();
                                    } else {
                                        profPicView.setImageResource(R.drawable.default_avatar);
                                        profPicView.setEnabled(false);
                                        Snackbar.make(scrollView, R.string.label_update_prof_pic_failed,
                                                Snackbar.LENGTH_SHORT).show();
                                    }
                                } else {
                                    profPicView.setImageResource(R.drawable.default_avatar);
                                    profPicView.setEnabled(false);
                                    Snackbar.make(scrollView, R.string.label_update_prof_pic_failed, Snackbar.LENGTH_SHORT).show();
                                }
                                updatingPicLayout.setVisibility(View.GONE);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                profPicView.setImageResource(R.drawable.default_avatar);
                                profPicView.setEnabled(false);
                                Snackbar.make(scrollView, R.string.label_update_prof_pic_failed, Snackbar.LENGTH_SHORT).show();
                                updatingPicLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                    // Closes the body after every response, whichever branch ran.
                    response.body().close();
                }

            });
        } catch (Exception e) {
            // The upload file could not be written, so the upload fails as onFailure does.
            e.printStackTrace();
            profPicView.setImageResource(R.drawable.default_avatar);
            profPicView.setEnabled(false);
            Snackbar.make(scrollView, R.string.label_update_prof_pic_failed, Snackbar.LENGTH_SHORT).show();
            updatingPicLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Show Profile pic based on configuration stored in prefs
     */
    public void showProfPic() {
        // Uses the screen width for both size arguments of the picture URL, with the stored id or
        // "0".
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        profPicView.setImageUrl(String.format(ApiUrls.profPicUrl, prefs.getString("logged_in_user_prof_pic_id", "0"),
                width, width), AppController.getInstance().getImageLoader());
        profPicView.setErrorImageResId(R.drawable.default_avatar);
        profPicView.setDefaultImageResId(R.drawable.default_avatar);
        // A successful load enables the viewer tap and, on Lollipop and later, colors the bars
        // from the image; an error leaves the tap disabled.
        profPicView.setResponseObserver(new ProfImageView.ResponseObserver() {

            @Override
            public void onError() {
                profPicView.setEnabled(false);

            }

            @Override
            public void onSuccess() {
                profPicView.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Reads back the bitmap that the image loader just set, to derive the palette
                    // from it.
                    Bitmap bitmap = ((BitmapDrawable) profPicView.getDrawable()).getBitmap();
                    extractPalette(bitmap);
                }
            }
        });
        // Enables the FAB whether or not the image loads.
        fab.setEnabled(true);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to EasyImage first; a camera or gallery pick arrives in
        // onImagePicked, and the request code checks below handle the rest.
        pl.aprilapps.easyimage.EasyImage.handleActivityResult(requestCode, resultCode, data, this, new pl.aprilapps.easyimage.DefaultCallback() {
            @Override
            public void onCanceled(pl.aprilapps.easyimage.EasyImage.ImageSource source, int type) {
                //Cancel handling, you might wanna remove taken photo if it was canceled
                if (source == pl.aprilapps.easyimage.EasyImage.ImageSource.CAMERA) {
                    // A cancelled camera shot can leave a file behind, so it is deleted here.
                    File photoFile = pl.aprilapps.easyimage.EasyImage.lastlyTakenButCanceledPhoto(MyProfActivity.this);
                    if (photoFile != null) {
                        photoFile.delete();
                    }
                }
            }

            @Override
            public void onImagePicked(File imageFile, pl.aprilapps.easyimage.EasyImage.ImageSource source, int type) {
                // Photo Selected
                loadAndResizeBitmap(imageFile);
            }

            @Override
            public void onImagePickerError(Exception e, pl.aprilapps.easyimage.EasyImage.ImageSource source, int type) {
            }
        });
        // 300: returned from the profile edit screen
        if (requestCode == 300) {
            // A successful edit reloads the details and also refreshes the picture and its stored
            // id.
            if (resultCode == RESULT_OK) {
                profPicChanged = true;
                loadUserDetails(true);
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // Handled for any result code; handleCropResult does nothing when no output can be
            // read.
            handleCropResult(data);
        } else if (requestCode == 27) {
            if (resultCode == RESULT_OK) {
                // Only the first selected path is used.
                ArrayList<String> path = data.getStringArrayListExtra(com.sangcomz.fishbun.config.Config.pathExtra);

                loadAndResizeBitmap(new File(path.get(0)));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the caller whether the picture changed during this visit.
        if (profPicChanged) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate, on Lollipop and later, so the window draws the status bar
        // background from the start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        super.onCreate(savedInstanceState);

        // Swiping from within 20% of the screen edge closes the screen through onBackPressed, so
        // the caller gets the same result as with the back key.
        SwipeBackHelper.onCreate(this);
        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(true)
                .setSwipeEdgePercent(0.2f)
                .addListener(new SwipeListener() {
                    @Override
                    public void onEdgeTouch() {
                    }

                    @Override
                    public void onScroll(float percent, int edge) {
                    }

                    @Override
                    public void onScrollToClose() {
                        onBackPressed();
                    }
                });
        setContentView(R.layout.activity_my_prof);
        prefs = AppController.getDefaultPreferences(MyProfActivity.this);
        // One editor is shared by every handler in this class; each group of puts ends in apply,
        // which writes asynchronously.
        prefsEditor = AppController.getDefaultPreferences(MyProfActivity.this).edit();
        extImgPickerEnabled = prefs.getBoolean("pref_key_ext_img_picker_enabled", false);
        // SharedPreferences keeps listeners only weakly, so the field holds this one for as long
        // as the activity lives.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if ("pref_key_ext_img_picker_enabled".equals(key)) {
                    extImgPickerEnabled = prefs.getBoolean("pref_key_ext_img_picker_enabled", false);
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_my_prof);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        collapsingToolbar.setCollapsedTitleTextColor(Color.parseColor("#FFFFFF"));
        collapsingToolbar.setExpandedTitleColor(Color.parseColor("#FFFFFF"));
        // The stored name is set and then replaced by an empty title; the real name arrives with
        // loadUserDetails.
        collapsingToolbar.setTitle(prefs.getString("logged_in_user_name", ""));
        collapsingToolbar.setTitle("");
        scrollView = (NestedScrollView) findViewById(R.id.nsv_my_prof);
        whiteBkgLayout = (LinearLayout) findViewById(R.id.ll_white_bkg);
        revealBackground = (RevealBackgroundView) findViewById(R.id.rv_bkg);
        fab = (FloatingActionButton) findViewById(R.id.fab_my_prof);
        // Disabled here; showProfPic, called later in onCreate, enables it again at its end.
        fab.setEnabled(false);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoragePermission();
            }
        });
        profPicView = (ProfImageView) findViewById(R.id.piv_prof_pic);
        updatingPicLayout = (LinearLayout) findViewById(R.id.ll_updating_prof_pic);
        // Stays disabled until the picture loads, so tapping an empty picture does not open the
        // viewer.
        profPicView.setEnabled(false);
        profPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer loads the picture from the network, so without a connection only a
                // snackbar is shown.
                if (AppUtils.isNetworkConnected()) {
                    openProfilePicViewer();
                } else {
                    Snackbar.make(scrollView, R.string.no_connection,
                            Snackbar.LENGTH_LONG).show();
                }

            }
        });
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.aiv_loading);
        errorLayout = (LinearLayout) findViewById(R.id.ll_err_my_prof);
        errorText = (TextView) findViewById(R.id.ftv_err_my_prof);
        errorLayout.setVisibility(View.GONE);
        // Tapping the error layout retries the details request and shows the FAB again.
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorLayout.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);
                //Load logged in user basic details
                loadUserDetails(false);
            }
        });
        if (null == savedInstanceState) {
            fab.setEnabled(false);
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        //                                    Dynamic Data                                   //
        ///////////////////////////////////////////////////////////////////////////////////////
        eventCountView = (TextView) findViewById(R.id.tv_event_count_my);
        followersCountView = (TextView) findViewById(R.id.tv_followers_count_my);
        followingCountView = (TextView) findViewById(R.id.tv_following_count_my);
        genderLabel = (TextView) findViewById(R.id.gender_label);
        ageLabel = (TextView) findViewById(R.id.age_label);
        countryLabel = (TextView) findViewById(R.id.country_label);
        abtMeLabel = (TextView) findViewById(R.id.abt_me_label);
        abtMeValue = (TextView) findViewById(R.id.abt_me_value);
        hobbyLabel = (TextView) findViewById(R.id.hobby_label);
        hobbyValue = (TextView) findViewById(R.id.hobby_value);
        basicInfoCard = (CardView) findViewById(R.id.crd_basic_info);
        basicInfoCard.setVisibility(View.GONE);
        postsHolder = (LinearLayout) findViewById(R.id.ll_post_holder);
        followersHolder = (LinearLayout) findViewById(R.id.ll_followers_holder);
        followingHolder = (LinearLayout) findViewById(R.id.ll_following_holder);

        // The posts, followers and following screens each receive the stored user id and name.
        postsHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfActivity.this, ViewPostsActivity.class);
                intent.putExtra("user_id", prefs.getString("logged_in_user_id", ""));
                intent.putExtra("user_name", prefs.getString("logged_in_user_name", ""));
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        followersHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfActivity.this, XFollowerActivity.class);
                intent.putExtra("user_id", prefs.getString("logged_in_user_id", ""));
                intent.putExtra("user_name", prefs.getString("logged_in_user_name", ""));
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        followingHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfActivity.this, XFollowingActivity.class);
                intent.putExtra("user_id", prefs.getString("logged_in_user_id", ""));
                intent.putExtra("user_name", prefs.getString("logged_in_user_name", ""));
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });


        // setupReveal runs after every view has been found, because it may change their visibility
        // at once on restore.
        loadUserDetails(false);
        showProfPic();
        setupReveal(savedInstanceState);
        startFabAnimation();
        // EasyImage stores camera photos in a ".temp" folder in the app's external files
        // directory; onDestroy clears its temp files and configuration.
        pl.aprilapps.easyimage.EasyImage.configuration(this).setImagesFolderName(".temp").saveInAppExternalFilesDir();

        // The analytics screen name includes the stored user name.
        Tracker tracker = ((AppController) getApplication()).getTracker();
        tracker.setScreenName(prefs.getString("logged_in_user_name", "") + " | MyProf | Ver 2.1.6");
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_prof, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Each cleanup step is wrapped in try, so super.onDestroy always runs. The nested try
        // keeps a failed file delete from skipping the EasyImage and swipe-back cleanup.
        try {
            if (null != bottomSheet && bottomSheet.isShowing()) {
                bottomSheet.dismiss();
            }
            try {
                deleteUploadFile();
                if (null != tempSourceFile) {
                    tempSourceFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            pl.aprilapps.easyimage.EasyImage.clearPublicTemp(this);
            pl.aprilapps.easyimage.EasyImage.clearConfiguration(this);
            SwipeBackHelper.onDestroy(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onBackPressed, so the result code is set before the activity
        // finishes.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean returnVal = false;
        // Code 300 brings the edit result back to onActivityResult, which reloads the details with
        // the picture.
        if (id == R.id.action_edit) {
            Intent intent = new Intent(MyProfActivity.this, MyProfEditActivity.class);
            startActivityForResult(intent, 300);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            returnVal = true;
        }
        else if (id == R.id.action_chnge_pwd) {
            Intent intent = new Intent(this, ChangePwdActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            returnVal = true;
        }
        else {
            returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 1, 2 and 3 match the requests made by the storage, camera and gallery permission
        // methods; an empty grant array counts as denied.
        switch (requestCode) {
            case 1: // storage, requested from the FAB
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showImageSourceDialog();
                } else {
                    Snackbar.make(scrollView, R.string.perm_gallery_denied, Snackbar.LENGTH_LONG).show();
                }
                break;
            case 2: // camera
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pl.aprilapps.easyimage.EasyImage.openCamera(this, 0);
                } else {
                    Snackbar.make(scrollView, R.string.perm_camera_denied, Snackbar.LENGTH_LONG).show();
                }
                break;
            case 3: { // storage, requested for the gallery
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (extImgPickerEnabled) {
                        pl.aprilapps.easyimage.EasyImage.openGallery(this, 0);
                    } else {
                        openAlbum();
                    }
                } else {
                    Snackbar.make(scrollView, R.string.perm_gallery_denied, Snackbar.LENGTH_LONG).show();
                }
                break;
            }
        }


    }
}
