/*
 * Runs a four-step wizard for editing an existing post: category, title, description and picture.
 * It is seeded from intent extras and ends by queuing an EditPostJob on the app's job manager.
 * currentStep drives the screen: nextStep and previousStep change it, updateStep swaps the input
 * page, title, hint and the Next/Save label, and updateSkipVisibility sets the keyboard, Skip
 * button and image holder for that step, while validateStep gates each advance. A new picture can
 * come from a bottom-sheet picker, the camera, a gallery or an album screen, and each one ends in
 * selectedBitmap with imagePreview sized to the screen width minus 40dp by the bitmap's aspect
 * ratio. Runtime permission requests carry request codes that onRequestPermissionsResult uses to
 * resume the matching action.
 */
package com.zenlevia.cnj.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewAnimator;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.birbit.android.jobqueue.JobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sangcomz.fishbun.config.Config;
import com.sangcomz.fishbun.ui.album.AlbumActivity;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.jobs.EditPostJob;
import com.zenlevia.cnj.model.StringPair;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.common.XprSpinner;
import com.zenlevia.cnj.views.indicators.AVLoadingIndicatorView;
import com.yalantis.ucrop.UCrop;

import gun0912.tedbottompicker.TedBottomPicker;
import pl.aprilapps.easyimage.DefaultCallback;
import pl.aprilapps.easyimage.EasyImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class EditPostActivity extends AppCompatActivity
        implements
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Key of a boolean in the default preferences. When true, the gallery button opens the
     * EasyImage gallery instead of the album screen. onCreate reads it once and then keeps
     * useExternalPicker in step through preferenceListener, so a change made while this screen is
     * open takes effect on the next pick.
     */
    private static final String PREF_KEY_EXT_PICKER = "pref_key_ext_img_picker_enabled";

    /**
     * Written only by validateStep, true when the current step's input is rejected.
     * updateSkipVisibility returns it unchanged.
     */
    private boolean hasError;
    /**
     * stepTitles, stepErrors and stepUploadMessages are indexed by currentStep. onCreate fills
     * them in step order, four entries each to match stepCount, and updateStep and validateStep
     * read them with get(currentStep), so adding a step means adding an entry to every list.
     */
    private List<String> stepTitles;
    private List<String> stepErrors;
    private List<String> stepUploadMessages;
    /**
     * These come from intent extras in onCreate. A postPicId of "0" is treated as a post without a
     * picture. imageSource starts as "U", becomes "I" when a picture is picked or cropped and "R"
     * when it is removed, and is passed unchanged to EditPostJob.
     */
    private String postCategory, postTitle, postDesc, postId, postPicId, imageSource;
    /**
     * Treated as width over height: populateFields sets the placeholder height to imageWidth /
     * postPicRatio, e.g. 960 / 0.75 = 1280. It defaults to 0.6 when the extra is absent.
     */
    private double postPicRatio;
    /**
     * Shared job manager from AppController. submitPost hands it the edit job, and the job runs
     * after this activity finishes.
     */
    private JobManager uploadManager;
    /**
     * Held in a field because SharedPreferences keeps registered listeners only through weak
     * references, so an anonymous listener with no other reference could be collected and stop
     * receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private SharedPreferences prefs;
    private FrameLayout anchorLayout;
    private LinearLayout loadingLayout;
    private ScrollView scrollContainer;
    private TextSwitcher titleSwitcher;
    private TextSwitcher errorSwitcher;
    private TextSwitcher detailsSwitcher;
    /**
     * Holds one child per step, in step order, shown with setDisplayedChild(currentStep).
     */
    private ViewAnimator inputSwitcher;
    private TextView nextButton, skipButton;
    private XprSpinner categorySpinner;
    private CategoryAdapter categoryAdapter;
    private AppCompatEditText titleInput, descInput;
    private TextView imageLabel;
    private FrameLayout imageHolder;
    private AVLoadingIndicatorView imageLoader;
    private ImageView imagePreview, removeImageButton, editImageButton;
    private TedBottomPicker imagePicker;
    private SweetAlertDialog discardDialog;
    /**
     * The picture that submitPost writes out and uploads, or null for none (picType "N"). It is
     * set from the server download in populateFields, from any picker or crop, and cleared by the
     * remove button. isFormEmpty and step 3 also test it.
     */
    private Bitmap selectedBitmap;
    /**
     * Name of the folder under the external storage root where submitPost writes the upload JPEG.
     */
    private String brandName = "Lumora";
    /**
     * Source file of the latest crop. saveBitmapToTempFile replaces it on each crop, and onDestroy
     * deletes only the last one.
     */
    private File tempSourceFile = null;
    /**
     * Steps run from 0 to stepCount - 1. updateStep never lets currentStep stay at stepCount.
     */
    private int stepCount = 4, currentStep = 0;
    /**
     * Nine spinner backgrounds, indexed by spinner position in the same order as initCategories
     * and getCategoryIndex. onItemSelected indexes this array directly, so the three must keep the
     * same order and count.
     */
    private int[] stepBackgrounds = new int[]
            {
                    R.drawable.ts_sp_bkg_art, R.drawable.ts_sp_bkg_lite,
                    R.drawable.ts_sp_bkg_cusine, R.drawable.ts_sp_bkg_phtgrphy, R.drawable.ts_sp_bkg_trav,
                    R.drawable.ts_sp_bkg_cltn, R.drawable.ts_sp_bkg_tch, R.drawable.ts_sp_bkg_fshn,
                    R.drawable.ts_sp_bkg_othrs
            };
    /**
     * Each pair holds a display label (getFirst, used by CategoryAdapter) and the value sent to
     * the server (getSecond, used by submitPost).
     */
    public List<StringPair> categories;
    /**
     * Second format argument of ApiUrls.postPicUrl when populateFields downloads the current
     * picture.
     */
    private String imageQuality;
    /**
     * Preview width in pixels, set by populateFields only when the post already has a picture;
     * otherwise it stays 0.
     */
    private int imageWidth = 0;
    private boolean useExternalPicker = false;
    /**
     * Carries message 5111 to startCrop. The handler holds this activity only weakly, and
     * onDestroy removes pending 5111 messages.
     */
    ActivityHandler handler = new ActivityHandler(this);

    /**
     * Copies the extras into the widgets. When the post has a picture, it reserves a preview
     * height from postPicRatio before the download so the layout does not jump, then replaces it
     * with the real bitmap's ratio once loaded. Example: a 1080px screen at density 3 gives
     * imageWidth 1080 - 120 = 960; with a ratio of 0.75 the placeholder is 1280px high, and an
     * 800x600 bitmap then gives ar 0.75 and a height of 720.
     */
    private void populateFields() {
        // Unknown or null categories select position 0.
        categorySpinner.setSelection(getCategoryIndex(postCategory));
        // The stored text is HTML-decoded by AppUtils and then parsed with Html.fromHtml, so
        // entities and markup show as formatted text in the editors.
        titleInput.setText(Html.fromHtml(AppUtils.decodeHtml(postTitle)));
        descInput.setText(Html.fromHtml(AppUtils.decodeHtml(postDesc)));
        if ("0".equals(postPicId)) {
            imageHolder.setVisibility(View.GONE);
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            imageWidth = displayMetrics.widthPixels - AppUtils.dpToPx(40.0F);
            int padding = AppUtils.dpToPx(2.0F);
            imagePreview.setPadding(padding, padding, padding, padding);
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) imagePreview.getLayoutParams();
            param.height = (int) (imageWidth / postPicRatio);
            imagePreview.setLayoutParams(param);
            // Volley's ImageLoader calls onResponse once immediately, with a null bitmap when the
            // image is not cached, and again when it arrives. The null check skips that first
            // empty call.
            AppController.getInstance().getImageLoader().get(String.format(ApiUrls.postPicUrl, ("" + postPicId), imageQuality), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Storing the download in selectedBitmap means an unchanged server picture
                    // counts as present for step 3, isFormEmpty and submitPost.
                    selectedBitmap = response.getBitmap();
                    if (selectedBitmap != null) {
                        double iw = selectedBitmap.getWidth();
                        // Height-over-width ratio, the inverse of postPicRatio, so the height is
                        // ar * imageWidth.
                        float ar = (float) (selectedBitmap.getHeight()) / (float) (iw);
                        imageLoader.setVisibility(View.GONE);
                        imagePreview.setImageBitmap(selectedBitmap);
                        imagePreview.setScaleType(ImageView.ScaleType.FIT_XY);
                        int padding = AppUtils.dpToPx(2.0F);
                        imagePreview.setPadding(padding, padding, padding, padding);
                        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) imagePreview.getLayoutParams();
                        param.height = (int) (ar * imageWidth);
                        imagePreview.setLayoutParams(param);
                    }
                }

                // Download errors are ignored. The loading indicator stays visible and
                // selectedBitmap stays null, so step 3 then falls to its hasImage check.
                @Override
                public void onErrorResponse(VolleyError err) {
                }
            });
        }
    }

    /**
     * No bounds check here; updateStep reverts currentStep when it passes the last step.
     */
    private void nextStep() {
        currentStep++;
        updateStep();
    }

    /**
     * There is no lower bound. Both callers, onBackPressed and the toolbar navigation, reach this
     * only when currentStep is not 0.
     */
    private void previousStep() {
        currentStep--;
        updateStep();
    }

    /**
     * On the last step (3 of 4) the Next button reads Save, because the Next click handler then
     * calls submitPost instead of nextStep. If currentStep reaches stepCount, it is pulled back
     * without touching the views, and the step's side effects are reapplied.
     */
    private void updateStep() {
        if (currentStep < stepCount) {
            inputSwitcher.setDisplayedChild(currentStep);
            titleSwitcher.setText(stepTitles.get(currentStep));
            detailsSwitcher.setText(stepUploadMessages.get(currentStep));
            if (currentStep + 1 == stepCount) {
                nextButton.setText(AppController.getInstance().getString(R.string.label_save));
            } else {
                nextButton.setText(AppController.getInstance().getString(R.string.label_next));
            }
        } else {
            currentStep--;
        }
        updateSkipVisibility();
    }

    /**
     * Applies each step's side effects: keyboard, caret, Skip visibility and image holder. On step
     * 3 it also decides whether to open the picker. Steps outside 0 to 3 match no case and change
     * nothing.
     */
    private boolean updateSkipVisibility() {
        switch (currentStep) {
            case 0:
                skipButton.setVisibility(View.INVISIBLE);
                imageHolder.setVisibility(View.GONE);
                AppUtils.hideKeyboard(titleInput);
                break;
            case 1:
                skipButton.setVisibility(View.INVISIBLE);
                imageHolder.setVisibility(View.GONE);
                showKeyboard(titleInput);
                // Posted so that the caret moves to the end only after focus and the current text
                // have settled in the view.
                titleInput.post(new Runnable() {
                    @Override
                    public void run() {
                        int pos = titleInput.getText().length();
                        titleInput.setSelection(pos);
                    }
                });
                break;
            case 2:
                skipButton.setVisibility(View.VISIBLE);
                imageHolder.setVisibility(View.GONE);
                showKeyboard(descInput);
                // Queued on the UI thread through titleInput's handler; the runnable moves the
                // caret to the end of the description.
                titleInput.post(new Runnable() {
                    @Override
                    public void run() {
                        int pos = descInput.getText().length();
                        descInput.setSelection(pos);
                    }
                });
                break;
            case 3:
                // Posted so the scroll runs after the page switch has been laid out, bringing the
                // picture area to the top.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        scrollContainer.smoothScrollTo(0, 0);
                    }
                });
                AppUtils.hideKeyboard(titleInput);
                skipButton.setVisibility(View.GONE);
                // With no bitmap, the picker opens after 300 ms if the post had no picture or if
                // the server picture never reached the preview. The delay lets the page switch
                // finish first. With a bitmap, the holder and remove button are shown instead.
                if (selectedBitmap == null) {
                    if ("0".equals(postPicId)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestStoragePermission();
                            }
                        }, 300);
                        imageHolder.setVisibility(View.GONE);
                    } else {
                        if (hasImage(imagePreview)) {
                            imageHolder.setVisibility(View.VISIBLE);
                            removeImageButton.setVisibility(View.VISIBLE);
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestStoragePermission();
                                }
                            }, 300);
                            imageHolder.setVisibility(View.GONE);
                            removeImageButton.setVisibility(View.GONE);
                        }
                    }

                } else {
                    imageHolder.setVisibility(View.VISIBLE);
                    removeImageButton.setVisibility(View.VISIBLE);
                }
                break;
        }
        return hasError;
    }

    /**
     * Returns true when the current step must not advance. Only step 1 can fail, on an empty
     * title, showing that step's error. Any other step clears the error line, and a step outside 0
     * to 3 counts as an error.
     */
    private boolean validateStep() {
        hasError = false;
        switch (currentStep) {
            case 0:
                errorSwitcher.setText("");
                hasError = false;
                break;
            case 1:
                if (TextUtils.isEmpty(titleInput.getText())) {
                    errorSwitcher.setText(stepErrors.get(currentStep));
                    hasError = true;
                } else {
                    errorSwitcher.setText("");
                    hasError = false;
                }
                break;
            case 2:
                errorSwitcher.setText("");
                hasError = false;
                break;
            case 3:
                errorSwitcher.setText("");
                hasError = false;
                break;
            default:
                hasError = true;
        }
        return hasError;
    }

    /**
     * Order here sets spinner positions and must match getCategoryIndex and stepBackgrounds.
     */
    private void initCategories() {
        categories.add(new StringPair("Art", "art"));
        categories.add(new StringPair("Literature", "literature"));
        categories.add(new StringPair("Cuisine", "cuisine"));
        categories.add(new StringPair("Photography", "photography"));
        categories.add(new StringPair("Travel", "travel"));
        categories.add(new StringPair("Collection", "collection"));
        categories.add(new StringPair("Technology", "technology"));
        categories.add(new StringPair("Fashion", "fashion"));
        categories.add(new StringPair("Others", "others"));
    }

    /**
     * Opens the EasyImage camera when CAMERA is already granted. Otherwise it asks for it with
     * request code 2, first through an indefinite snackbar when the system says a rationale should
     * be shown, and onRequestPermissionsResult opens the camera on grant.
     */
    private void requestCameraPermission() {
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(EditPostActivity.this, Manifest.permission.CAMERA);
        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(EditPostActivity.this, Manifest.permission.CAMERA)) {
                    Snackbar.make(anchorLayout, R.string.camera_permission, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(EditPostActivity.this, new String[]{Manifest.permission.CAMERA}, 2);
                                }
                            })
                            .setActionTextColor(Color.parseColor("#ffff00"))
                            .show();
                } else {
                    ActivityCompat.requestPermissions(EditPostActivity.this, new String[]{Manifest.permission.CAMERA}, 2);
                }
        } else {
            EasyImage.openCamera(EditPostActivity.this, 0);
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE, asked for with request code 1. Once granted, useExternalPicker
     * chooses between the EasyImage gallery and the album screen, and both results come back
     * through onActivityResult.
     */
    private void pickImageWithPermission() {
        int pickImageCheck = ContextCompat.checkSelfPermission(EditPostActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (pickImageCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(EditPostActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(anchorLayout, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(EditPostActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            })
                            .setActionTextColor(Color.parseColor("#ffff00"))
                            .show();
                } else {
                    ActivityCompat.requestPermissions(EditPostActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
        } else {
            if (useExternalPicker) {
                EasyImage.openGallery(EditPostActivity.this, 0);
            } else {
                openAlbum();
            }
        }
    }

    /**
     * Starts the album screen with an empty path list. Request code 27 is matched in
     * onActivityResult, which loads the first returned path.
     */
    private void openAlbum() {
        ArrayList<String> imagePaths = new ArrayList<>();
        Intent intent = new Intent(EditPostActivity.this, AlbumActivity.class);
        intent.putStringArrayListExtra(Config.pathExtra, imagePaths);
        EditPostActivity.this.startActivityForResult(intent, 27);
        EditPostActivity.this.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    /**
     * Same storage check as pickImageWithPermission, with request code 1, but on success it shows
     * the bottom-sheet picker.
     */
    private void requestStoragePermission() {
        int storagePermissionCheck = ContextCompat.checkSelfPermission(EditPostActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(EditPostActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(anchorLayout, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(EditPostActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            })
                            .setActionTextColor(Color.parseColor("#ffff00"))
                            .show();
                } else {
                    ActivityCompat.requestPermissions(EditPostActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
        } else {
            showImagePicker();
        }
    }

    /**
     * Storage check for cropping, with request code 4. On grant here or in
     * onRequestPermissionsResult, it sends message 5111 so ActivityHandler calls startCrop on a
     * later turn of the main loop.
     */
    private void requestCropWithPermission() {
        int storagePermissionCheck = ContextCompat.checkSelfPermission(EditPostActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(EditPostActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(anchorLayout, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(EditPostActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                                }
                            })
                            .setActionTextColor(Color.parseColor("#ffff00"))
                            .show();
                } else {
                    ActivityCompat.requestPermissions(EditPostActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                }
        } else {
            handler.sendEmptyMessageDelayed(5111, 0L);
        }
    }

    /**
     * UCrop takes URIs, so the in-memory bitmap is first written to a temp file. The output goes
     * to a fixed file in the cache directory, overwritten by each crop, and the result returns
     * through onActivityResult with UCrop.REQUEST_CROP.
     */
    private void startCrop() {
        if (selectedBitmap != null) {
            Uri sourceFileUri = saveBitmapToTempFile(selectedBitmap);
            if (sourceFileUri == null) {
                Snackbar.make(anchorLayout, R.string.failed_to_save, Snackbar.LENGTH_LONG).show();
                return;
            }
            Uri destFileUri = Uri.fromFile(new File(getCacheDir(), "x_crp_img.jpg"));
            UCrop crop = UCrop.of(sourceFileUri, destFileUri);
            crop = withCropSize(crop);
            crop = withCropOptions(crop);
            crop.start(EditPostActivity.this);
        } else {
            Snackbar.make(anchorLayout, R.string.photo_not_supported, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 into a ".temp" folder on external storage and
     * returns its file URI, or null when the file cannot be made or opened. Only the latest file is
     * kept in tempSourceFile, and onDestroy deletes that one.
     */
    public Uri saveBitmapToTempFile(Bitmap bitmap) {
        // Folder ".temp" at the external storage root. mkdir quietly does nothing if it already
        // exists.
        File outputDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/");
        outputDir.mkdir(); // Create the directory if not there.
        try {
            tempSourceFile = File.createTempFile("x_crpsrc_img", ".jpg", outputDir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // The whole JPEG is built in memory before the file is opened.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempSourceFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        // A failed write is only logged; the URI is still returned.
        try {
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Uri.fromFile(tempSourceFile);
    }

    private UCrop withCropSize(UCrop uCrop) {
        // Limits the cropped output to 720 by 1080 pixels, so handleCropResult needs no scaling of
        // its own.
        return uCrop.withMaxResultSize(720, 1080);
    }

    private UCrop withCropOptions(UCrop uCrop) {
        // JPEG at quality 90 with free-form crop handles, and the toolbar and status bar in the
        // app's primary colours.
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(90);
        options.setFreeStyleCropEnabled(true);
        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        return uCrop.withOptions(options);
    }

    /**
     * Maps a category value, as the server sends it ("travel" gives 4), to its spinner position;
     * any unknown or null key falls back to 0, the first category.
     */
    private int getCategoryIndex(String key) {
        int value = 0;
        // The map is rebuilt on every call. It is a raw Map, so the value is unboxed with an int
        // cast.
        Map categoryCodes = new HashMap<>();
        categoryCodes.put("art", 0);
        categoryCodes.put("literature", 1);
        categoryCodes.put("cuisine", 2);
        categoryCodes.put("photography", 3);
        categoryCodes.put("travel", 4);
        categoryCodes.put("collection", 5);
        categoryCodes.put("technology", 6);
        categoryCodes.put("fashion", 7);
        categoryCodes.put("others", 8);

        if (categoryCodes.containsKey(key)) {
            value = (int) categoryCodes.get(key);
        }
        return value;
    }

    /**
     * reverse true gives a decelerating curve, which onCreate uses for the in animations; false
     * gives an accelerating curve for the out animations.
     */
    private Animation createAnimation(int anim, boolean reverse) {
        BaseInterpolator interpolator = reverse ? new DecelerateInterpolator(1.0f) : new AccelerateInterpolator(1.0f);
        Animation inAnimation = AnimationUtils.loadAnimation(this, anim);
        inAnimation.setInterpolator(interpolator);
        return inAnimation;
    }

    /**
     * Called for every crop result, including a cancelled one. Any exception while reading the
     * output leaves resultUri null, and then nothing changes. On success the cropped file replaces
     * selectedBitmap and marks the picture as new.
     */
    private void handleCropResult(Intent data) {
        Uri resultUri = null;
        try {
            resultUri = UCrop.getOutput(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (resultUri != null) {
            this.imageSource = "I";
            File pickedFile = new File(resultUri.getPath());
            selectedBitmap = BitmapFactory.decodeFile(pickedFile.getAbsolutePath());

            double iw = selectedBitmap.getWidth();
            float ar = (float) (selectedBitmap.getHeight()) / (float) (iw);

            imageLoader.setVisibility(View.GONE);
            imagePreview.setImageBitmap(selectedBitmap);
            imagePreview.setScaleType(ImageView.ScaleType.FIT_XY);
            int padding = AppUtils.dpToPx(2.0F);
            imagePreview.setPadding(padding, padding, padding, padding);
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) imagePreview.getLayoutParams();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The preview height follows the crop's ratio: a 720x540 crop on a 960px-wide area
            // gives 0.75 * 960 = 720.
            param.height = (int) (ar * (displayMetrics.widthPixels - AppUtils.dpToPx(40.0F)));
            imagePreview.setLayoutParams(param);
            imageHolder.setVisibility(View.VISIBLE);
            removeImageButton.setVisibility(View.VISIBLE);
            editImageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Focus is requested before forcing the soft keyboard, so input goes to this view. A view with
     * no context is skipped.
     */
    private void showKeyboard(View view) {
        Context mContext = view.getContext();
        if (mContext != null) {
            InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            view.requestFocus();
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Decodes the file and scales anything wider than 720px down to 720 wide, keeping the ratio:
     * 4000x3000 gives ar 0.75 and 720x540. It then re-encodes as JPEG 90 and shows the result.
     * BitmapFactory returns null for unreadable files, and the resulting exception, like any
     * other, ends in a snackbar.
     */
    private void loadPickedImage(File pickedFile) {
        try {
            imageSource = "I";
            selectedBitmap = BitmapFactory.decodeFile(pickedFile.getAbsolutePath());

            double iw = selectedBitmap.getWidth();
            double ih = selectedBitmap.getHeight();
            float ar = (float) (ih) / (float) (iw);

            if (iw > 720.0) {
                selectedBitmap = Bitmap.createScaledBitmap(selectedBitmap, 720, (int) (720.0F * ar), true);
            } else {
                // Narrower images are copied at their own size.
                selectedBitmap = Bitmap.createScaledBitmap(selectedBitmap, (int) iw, (int) ih, true);
            }

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            // After the JPEG round trip, the preview shows the compressed image. submitPost
            // compresses it again at quality 90.
            selectedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(outStream.toByteArray()));

            imageLoader.setVisibility(View.GONE);
            imagePreview.setImageBitmap(selectedBitmap);
            imagePreview.setScaleType(ImageView.ScaleType.FIT_XY);
            int padding = AppUtils.dpToPx(2.0F);
            imagePreview.setPadding(padding, padding, padding, padding);
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) imagePreview.getLayoutParams();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            param.height = (int) ((displayMetrics.widthPixels - AppUtils.dpToPx(40.0F)) * ar);
            imagePreview.setLayoutParams(param);
            imageHolder.setVisibility(View.VISIBLE);
            removeImageButton.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
            Snackbar.make(anchorLayout, R.string.label_get_pic_failed, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * True when the view has a drawable, and for a BitmapDrawable only when it still holds a
     * bitmap.
     */
    private boolean hasImage(ImageView view) {
        Drawable drawable = view.getDrawable();
        boolean hasImage = (drawable != null);

        if (hasImage && (drawable instanceof BitmapDrawable)) {
            hasImage = ((BitmapDrawable) drawable).getBitmap() != null;
        }

        return hasImage;
    }

    /**
     * The form counts as empty only when the title and description are both empty and there is no
     * bitmap; the category is ignored. Because a downloaded server picture sets selectedBitmap, a
     * post with a picture is never empty here. The "" + turns a null Editable into the text
     * "null", which is not empty.
     */
    protected boolean isFormEmpty() {
        boolean isFormEmpty = true;
        isFormEmpty = TextUtils.isEmpty("" + titleInput.getText());
        isFormEmpty = TextUtils.isEmpty("" + descInput.getText()) ? isFormEmpty : false;
        isFormEmpty = (selectedBitmap == null) ? isFormEmpty : false;
        return isFormEmpty;
    }

    /**
     * Builds and shows a bottom-sheet picker each time, peeking at half the screen height. Its
     * gallery and camera buttons go through the permission methods, and a tapped thumbnail is
     * loaded, scaled and shown here with the same 720px rule as loadPickedImage.
     */
    protected void showImagePicker() {
        imagePicker = new TedBottomPicker.Builder(EditPostActivity.this)
                .setOnImageSelectedListener(new TedBottomPicker.OnImageSelectedListener() {
                    @Override
                    public void onImageSelected(Uri uri) {
                        try {
                            try {
                                // A read failure shows the snackbar and returns before any view
                                // changes. The outer catch covers other failures, such as a null
                                // bitmap.
                                selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                                imageSource = "I";
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                Snackbar.make(anchorLayout, R.string.label_get_pic_failed, Snackbar.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                            double iw = selectedBitmap.getWidth();
                            double ih = selectedBitmap.getHeight();
                            float ar = (float) (ih) / (float) (iw);
                            // Same width cap as loadPickedImage: wider than 720 goes to 720 wide,
                            // anything else keeps its size.
                            if (iw > 720.0) {
                                selectedBitmap = Bitmap.createScaledBitmap(selectedBitmap, 720, (int) (720.0F * ar), true);
                            } else {
                                selectedBitmap = Bitmap.createScaledBitmap(selectedBitmap, (int) iw, (int) ih, true);
                            }
                            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                            selectedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(outStream.toByteArray()));

                            imageLoader.setVisibility(View.GONE);
                            imagePreview.setImageBitmap(selectedBitmap);
                            imagePreview.setScaleType(ImageView.ScaleType.FIT_XY);
                            int padding = AppUtils.dpToPx(2.0F);
                            imagePreview.setPadding(padding, padding, padding, padding);
                            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) imagePreview.getLayoutParams();
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            param.height = (int) ((displayMetrics.widthPixels - AppUtils.dpToPx(40.0F)) * ar);
                            imagePreview.setLayoutParams(param);
                            imageHolder.setVisibility(View.VISIBLE);
                            removeImageButton.setVisibility(View.VISIBLE);
                            editImageButton.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Snackbar.make(anchorLayout, R.string.label_get_pic_failed, Snackbar.LENGTH_SHORT)
                                    .show();
                        }
                    }
                })
                .setOnGalleryClickListener(new TedBottomPicker.OnGalleryClickListener() {
                    @Override
                    public void onGalleryClick() {
                        pickImageWithPermission();
                    }
                })
                .setOnCameraClickListener(new TedBottomPicker.OnCameraClickListener() {
                    @Override
                    public void onCameraClick() {
                        requestCameraPermission();
                    }
                })
                .setOnErrorListener(new TedBottomPicker.OnErrorListener() {
                    @Override
                    public void onError(String s) {
                        Snackbar.make(anchorLayout, R.string.label_get_pic_failed, Snackbar.LENGTH_SHORT)
                                .show();
                    }
                })
                .setPreviewMaxCount(2002)
                .setSpacingResId(R.dimen.item_space)
                .setPeekHeight(getResources().getDisplayMetrics().heightPixels / 2)
                .create();
        imagePicker.show(getSupportFragmentManager());
    }

    /**
     * Disables Next so the post cannot be queued twice, queues the edit job and finishes with
     * RESULT_OK. The upload runs in the job after this activity has closed. When the picture
     * cannot be written for upload, it stays open with a message and Next enabled again.
     */
    protected void submitPost() {
        File uploadFile = null;
        String title;
        String desc;
        String category;
        String picType;
        String picFileName;
        nextButton.setEnabled(false);

        // The category value sent is the second element of the pair at the spinner's current
        // position.
        category = "" + categories.get(categorySpinner.getSelectedItemPosition()).getSecond();
        title = "" + titleInput.getText();
        desc = "" + descInput.getText();
        if (selectedBitmap != null) {
            picType = "Y";
            // The file name gets a random number from 1 to 10000.
            String imageName = "ImgUp_" + (new Random().nextInt(10000) + 1);
            picFileName = imageName + ".jpeg";
            // The upload copy goes under the brandName folder on external storage. A .nomedia file
            // there keeps the media scanner from listing these images in galleries.
            String fileOut = Environment.getExternalStorageDirectory() + "/" + brandName + "/upload/";
            File dir = new File(fileOut);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(fileOut, ".nomedia");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            uploadFile = new File(dir, picFileName);
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(uploadFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Nothing is queued, so the user can try again.
                nextButton.setEnabled(true);
                Snackbar.make(anchorLayout, R.string.failed_to_save, Snackbar.LENGTH_LONG).show();
                return;
            }
            // Compresses straight into the file at quality 90.
            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            if (fOut != null) {
                try {
                    fOut.flush();
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            picType = "N";
            picFileName = null;
        }
        // The user id and token come from preferences, with defaults "0" and "". postPicId and
        // imageSource go along so the job can tell the server what changed.
        EditPostJob editPostJob = new EditPostJob(uploadFile, picFileName, picType, imageSource,
                postPicId, category, title, desc, postId, prefs.getString("logged_in_user_id", "0"),
                prefs.getString("logged_in_user_sec_token", "")
        );
        // Queues the job without waiting, so finish() below runs at once.
        uploadManager.addJobInBackground(editPostJob);
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * EasyImage first handles its own camera and gallery results. The code then routes crop
     * results, whatever their result code, and successful album results with request code 27.
     */
    @Override
    protected void onActivityResult(int aCode, int aRes, Intent aData) {
        EasyImage.handleActivityResult(aCode, aRes, aData, EditPostActivity.this, new DefaultCallback() {
            @Override
            public void onCanceled(EasyImage.ImageSource source, int i) {
                // A cancelled camera capture can leave an empty file behind, so it is deleted.
                if (source == EasyImage.ImageSource.CAMERA) {
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(EditPostActivity.this);
                    if (photoFile != null) {
                        photoFile.delete();
                    }
                }
            }

            @Override
            public void onImagePicked(File file, EasyImage.ImageSource source, int i) {
                loadPickedImage(file);
            }

            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int i) {

            }
        });
        if (aCode == UCrop.REQUEST_CROP) {
            handleCropResult(aData);
        } else if (aCode == 27 && aRes == RESULT_OK) {
            // Only the first returned path is used.
            ArrayList<String> imagePaths = aData.getStringArrayListExtra(Config.pathExtra);
            loadPickedImage(new File(imagePaths.get(0)));
        }
    }

    /**
     * Back on step 0 asks before leaving when the form has content. On later steps it only steps
     * back.
     */
    @Override
    public void onBackPressed() {
        if (currentStep == 0) {
            AppUtils.hideKeyboard(titleInput);
            if (!isFormEmpty()) {
                discardDialog = new SweetAlertDialog(EditPostActivity.this);
                discardDialog.setTitleText(AppController.getInstance().getString(R.string.label_discard_post));
                discardDialog.setContentText(AppController.getInstance().getString(R.string.label_leave_page));
                discardDialog.setConfirmText(AppController.getInstance().getString(R.string.bs_delete_event_yes));
                discardDialog.showCancelButton(true);
                discardDialog.setCancelText(AppController.getInstance().getString(R.string.bs_delete_event_no));
                discardDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                });
                discardDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Discarding returns RESULT_CANCELED, so the caller can tell it apart from
                        // a queued edit.
                        setResult(RESULT_CANCELED);
                        sweetAlertDialog.dismiss();
                        finish();
                        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                    }
                });
                discardDialog.show();
            } else {
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
            }
        } else {
            previousStep();
        }
    }

    /**
     * Order matters: preferences and extras come first, then the views and step lists, and only
     * then updateStep and populateFields, which need all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The initial source, before any pick or removal changes it.
        imageSource = "U";
        setContentView(R.layout.activity_create_post);
        prefs = AppController.getDefaultPreferences(this);

        useExternalPicker = prefs.getBoolean(PREF_KEY_EXT_PICKER, false);
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences aPrefs, String aKey) {
                if (PREF_KEY_EXT_PICKER.equals(aKey)) {
                    useExternalPicker = aPrefs.getBoolean(PREF_KEY_EXT_PICKER, false);
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        uploadManager = AppController.getInstance().getJobManager();
        Intent intent = getIntent();
        postId = intent.getStringExtra("post_id");
        postCategory = intent.getStringExtra("post_cat");
        postTitle = intent.getStringExtra("post_title");
        postDesc = intent.getStringExtra("post_desc");
        postPicId = intent.getStringExtra("post_pic_id");
        // Falls back to 0.6 when the caller sends no ratio.
        postPicRatio = intent.getDoubleExtra("post_pic_ar", 0.6f);
        imageQuality = intent.getStringExtra("image_qlty");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_create_post);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            TextView pageHeader = (TextView) toolbar.findViewById(R.id.toolbar_create_post_title);
            pageHeader.setText(AppController.getInstance().getString(R.string.label_edit_post_title));
            // The toolbar arrow acts like back: on step 0 it goes through the discard check,
            // otherwise it steps back.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (0 == currentStep) {
                        onBackPressed();
                    } else {
                        previousStep();
                    }
                }
            });
        }
        anchorLayout = (FrameLayout) findViewById(R.id.create_post_anchor);
        nextButton = (TextView) toolbar.findViewById(R.id.toolbar_create_post_nxt);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateStep returns false on success. On the last step the click submits
                // instead of advancing.
                if (!validateStep()) { // Validation success.
                    if (currentStep + 1 == stepCount) {
                        submitPost();
                    } else {
                        nextStep();
                    }
                }
            }
        });
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading_create_post);

        scrollContainer = (ScrollView) findViewById(R.id.container_sv);

        titleSwitcher = (TextSwitcher) findViewById(R.id.title_switcher);
        titleSwitcher.setInAnimation(createAnimation(R.anim.slide_in_to_bottom, true));
        titleSwitcher.setOutAnimation(createAnimation(R.anim.slide_out_to_top, false));

        errorSwitcher = (TextSwitcher) findViewById(R.id.error_switcher);
        errorSwitcher.setInAnimation(createAnimation(android.R.anim.slide_in_left, true));
        errorSwitcher.setOutAnimation(createAnimation(android.R.anim.slide_out_right, false));

        detailsSwitcher = (TextSwitcher) findViewById(R.id.details_switcher);
        detailsSwitcher.setInAnimation(createAnimation(R.anim.alpha_in, true));
        detailsSwitcher.setOutAnimation(createAnimation(R.anim.alpha_out, false));

        inputSwitcher = (ViewAnimator) findViewById(R.id.input_switcher);
        inputSwitcher.setInAnimation(createAnimation(R.anim.alpha_in, true));
        inputSwitcher.setOutAnimation(createAnimation(R.anim.alpha_out, false));

        skipButton = (TextView) findViewById(R.id.step_skip);
        // Skip runs the same path as Next. updateSkipVisibility shows it only on the description
        // step, which never fails validation.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!validateStep()) { // Validation success.
                    if (currentStep + 1 == stepCount) {
                        submitPost();
                    } else {
                        nextStep();
                    }
                }
            }
        });

        categories = new ArrayList<>();
        initCategories();
        stepTitles = new ArrayList<>();
        stepErrors = new ArrayList<>();
        stepUploadMessages = new ArrayList<>();
        // The index in each list is the step number.
        stepTitles.add(0, AppController.getInstance().getString(R.string.label_category));
        stepTitles.add(1, AppController.getInstance().getString(R.string.label_title));
        stepTitles.add(2, AppController.getInstance().getString(R.string.label_description));
        stepTitles.add(3, AppController.getInstance().getString(R.string.label_picture));

        stepErrors.add(AppController.getInstance().getString(R.string.label_err_category));
        stepErrors.add(AppController.getInstance().getString(R.string.label_err_title));
        stepErrors.add(AppController.getInstance().getString(R.string.label_err_description));
        stepErrors.add(AppController.getInstance().getString(R.string.label_err_picture));

        stepUploadMessages.add(AppController.getInstance().getString(R.string.label_category_upmsg));
        stepUploadMessages.add(AppController.getInstance().getString(R.string.label_title_upmsg));
        stepUploadMessages.add(AppController.getInstance().getString(R.string.label_description_upmsg));
        stepUploadMessages.add(AppController.getInstance().getString(R.string.label_pic_upmsg));

        categorySpinner = (XprSpinner) findViewById(R.id.sp_category);
        categoryAdapter = new CategoryAdapter(EditPostActivity.this, R.layout.category_spinner_items, categories);
        // Matches position 0, the spinner's initial selection.
        categorySpinner.setBackgroundResource(stepBackgrounds[0]);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes stepBackgrounds directly, so each category must have a
                // background.
                categorySpinner.setBackgroundResource(stepBackgrounds[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        titleInput = (AppCompatEditText) findViewById(R.id.et_title);
        descInput = (AppCompatEditText) findViewById(R.id.et_desc);
        descInput.clearComposingText();
        imageLabel = (TextView) findViewById(R.id.tv_image);
        imageLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestStoragePermission();
            }
        });
        imageHolder = (FrameLayout) findViewById(R.id.fl_image_holder);
        imageLoader = (AVLoadingIndicatorView) findViewById(R.id.aiv_loading);
        imagePreview = (ImageView) findViewById(R.id.iv_image);
        removeImageButton = (ImageView) findViewById(R.id.iv_remove_image);
        editImageButton = (ImageView) findViewById(R.id.iv_edit_image);
        // Removal clears the preview and bitmap and sets imageSource to "R" so the job knows the
        // picture was dropped. After 300 ms it reopens the picker.
        removeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageHolder.setVisibility(View.GONE);
                removeImageButton.setVisibility(View.GONE);
                imagePreview.setImageBitmap(null);
                imageSource = "R";
                selectedBitmap = null;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestStoragePermission();
                    }
                }, 300);
            }
        });
        editImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCropWithPermission();
            }
        });

        // EasyImage saves camera and gallery copies into a ".temp" folder in the app's external
        // files directory. onDestroy clears both the files and the configuration.
        EasyImage.configuration(this)
                .setImagesFolderName(".temp")
                .saveInAppExternalFilesDir();

        // Shows step 0 before populateFields fills the inputs.
        updateStep();
        populateFields();

        // Reports the screen to analytics, named with the logged-in user name.
        Tracker tracker = ((AppController) getApplication()).getTracker();
        tracker.setScreenName(
                "" + prefs.getString("logged_in_user_name", "") + " | " + "EditPost | Ver 2.1.6"
        );
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Dismisses open dialogs, drops any pending crop message, and removes the EasyImage temp files
     * and the last crop source. The outer try keeps super.onDestroy running even if cleanup
     * throws.
     */
    @Override
    public void onDestroy() {
        try {
            if (imagePicker != null) {
                imagePicker.dismiss();
            }
            if (discardDialog != null) {
                discardDialog.dismiss();
            }
            handler.removeMessages(5111);
            EasyImage.clearPublicTemp(this);
            EasyImage.clearConfiguration(this);
            try {
                if (tempSourceFile != null) {
                    tempSourceFile.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed to onBackPressed and consumed, so step navigation and the discard
        // dialog apply.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resumes the action behind each request code: 1 opens the bottom-sheet picker, 2 the camera,
     * 3 the EasyImage gallery, and 4 the crop. A denial, or an empty result from an interrupted
     * request, shows a snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showImagePicker();
            } else {
                Snackbar.make(anchorLayout, R.string.perm_gallery_denied, Snackbar.LENGTH_LONG)
                        .show();
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EasyImage.openCamera(EditPostActivity.this, 0);
            } else {
                Snackbar.make(anchorLayout, R.string.perm_camera_denied, Snackbar.LENGTH_LONG)
                        .show();
            }
        } else if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EasyImage.openGallery(this, 0);
            } else {
                Snackbar.make(anchorLayout, R.string.perm_gallery_denied, Snackbar.LENGTH_LONG)
                        .show();
            }
        } else if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handler.sendEmptyMessageDelayed(5111, 0L);
            } else {
                Snackbar.make(anchorLayout, R.string.perm_gallery_denied, Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows each category's display label. A new view is inflated for every position, because
     * convertView is not reused.
     */
    public class CategoryAdapter extends ArrayAdapter<StringPair> {
        List<StringPair> items;

        public CategoryAdapter(Context context, int resourceId, List<StringPair> items) {
            super(context, resourceId, items);
            this.items = items;
        }

        public View createDropDownView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.cat_spinner_drp_view, parent, false);
            TextView tv_spinner_cat = (TextView) view.findViewById(R.id.tv_spinner_cat);
            tv_spinner_cat.setText(items.get(position).getFirst());
            // Selected state lets the TextView run a marquee, if its layout enables one, for long
            // labels.
            tv_spinner_cat.setSelected(true);
            return view;
        }

        public View createItemView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.category_spinner_items, parent, false);
            TextView tv_cat_info = (TextView) view.findViewById(R.id.tv_spinner_category);
            tv_cat_info.setText(items.get(position).getFirst());
            tv_cat_info.setSelected(true);
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createDropDownView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }
    }

    /**
     * Static, holding the activity through a WeakReference, so a queued message does not keep a
     * destroyed activity alive.
     */
    static class ActivityHandler extends Handler {
        WeakReference<EditPostActivity> activityRef;

        ActivityHandler(EditPostActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EditPostActivity activity = activityRef.get();
            switch (msg.what) {
                // Message 5111 starts the crop, but only if the activity has not been collected.
                case 5111:
                    if (activity != null) {
                        activity.startCrop();
                    }
                    break;
            }
        }
    }

}
