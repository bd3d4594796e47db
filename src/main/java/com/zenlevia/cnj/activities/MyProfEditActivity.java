/*
 * Runs a seven-step wizard for editing the signed-in user's profile: picture, full name, date of
 * birth, gender, country, about-me and hobby, with stored values from the default
 * SharedPreferences filled in. currentStep selects the inputSwitcher child and indexes the title
 * and message lists. The next and skip buttons validate the current step, then either advance or,
 * on the last step, submit. A new picture comes from the camera, EasyImage's gallery or the
 * FishBun album activity; it is scaled, passed through uCrop and ends up in profileBitmap. Saving
 * posts every field as an OkHttp multipart form, attaches profileBitmap as a JPEG when one is set,
 * and finishes with RESULT_OK on success.
 */
package com.zenlevia.cnj.activities;

import android.Manifest.permission;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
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
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewAnimator;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.android.volley.VolleyError;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.juanpabloprado.countrypicker.CountryPicker;
import com.juanpabloprado.countrypicker.CountryPickerListener;
import com.sangcomz.fishbun.ui.album.AlbumActivity;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.network.JsonObjectRequest;
import com.zenlevia.cnj.ui.DobPickerDialog;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.volley.ProfImageView;
import com.yalantis.ucrop.UCrop;
import com.sangcomz.fishbun.config.Config;

import pl.aprilapps.easyimage.DefaultCallback;
import pl.aprilapps.easyimage.EasyImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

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
 * Permission requests made by the check methods return to onRequestPermissionsResult under code 1
 * (storage, for the picture sheet), 2 (camera) or 3 (storage, for the gallery or album).
 */
public class MyProfEditActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Content type of the prof_image_file part built in uploadProfile, which writes that file as
     * JPEG.
     */
    public static final MediaType jpegMediaType = MediaType.parse("image/jpeg");
    private FrameLayout anchorLayout;
    /**
     * Overlay shown by saveProfile while a save runs; every saveProfile callback hides it again.
     */
    private LinearLayout loadingLayout;
    private ScrollView scrollView;
    private TextSwitcher titleSwitcher;
    private TextSwitcher errorSwitcher;
    private TextSwitcher detailsSwitcher;
    private ViewAnimator inputSwitcher;
    private TextView nextButton;
    private TextView skipButton;
    private TextView imageLabel;
    private FrameLayout imageHolder;
    /**
     * Kept so onDestroy can dismiss it; a new dialog is created on each back press from step 0
     * when the form is not empty.
     */
    private SweetAlertDialog discardDialog;
    /**
     * The last picture-option sheet shown by showProfPicSheet; onDestroy dismisses it if it is
     * still showing.
     */
    private BottomSheet bottomSheet;
    private String[] genderList;
    /**
     * Flags sent to the server as "Y" or "N". hasAbtMe and hasHobby are recomputed from their
     * fields on every upload. hasDob is set to "Y" only by onDateSet and back to "N" by the remove
     * icon, so a date filled in from preferences does not change it.
     */
    private String hasAbtMe;
    private String hasHobby;
    private String hasDob;
    /**
     * Indexed by currentStep in the same order as the inputSwitcher children; updateStepViews
     * reads stepTitles and stepMessages, so each needs stepCount entries.
     */
    private List<String> stepTitles, stepAddLabels, stepMessages;
    private ProfImageView profImage;
    /**
     * Picture to upload; null means none has been chosen or the stored one was removed.
     * handleGalleryImage and handleCropResult replace it, removeProfilePic clears it, and
     * uploadProfile attaches a file part only when it is non-null.
     */
    private Bitmap profileBitmap;
    private AppCompatEditText dobEditText, abtMeEditText, hobbyEditText, nameEditText;
    private ImageView removeDobIcon;
    /**
     * imageSet stops step 0 from prompting again once a picture has been picked. profPicChanged
     * records a server-side removal, so leaving the screen still returns RESULT_OK. saving is true
     * while an upload is in flight; it blocks back navigation and a second upload.
     */
    private boolean hasError, imageSet, profPicChanged, saving;
    private ArrayAdapter<String> genderAdapter;
    private Spinner genderSpinner;
    private SharedPreferences prefs;
    /**
     * Editor opened once in onCreate; removeProfilePic writes the cleared picture id through it
     * with apply().
     */
    private SharedPreferences.Editor prefsEditor;
    private String logTag = "Lumapp";
    private TextView countryText;
    /**
     * Country name sent as the country field. onCreate replaces it from preferences and the
     * country picker replaces it on selection; it holds no leading space, unlike the text shown in
     * countryText.
     */
    private String country = "";
    /**
     * JPEG written by uploadProfile for the file part; it is deleted after a successful save and
     * in onDestroy.
     */
    private File uploadFile = null;
    /**
     * Source file handed to uCrop by saveBitmapToTempUri; onDestroy deletes it.
     */
    private File tempCropSource = null;
    /**
     * Must match the number of inputSwitcher children, the entries in the step lists and the cases
     * in updateStepFocus and validateCurrentStep; validateCurrentStep reports an error for any
     * step it does not list.
     */
    private int stepCount = 7; // Change step count here
    /**
     * Zero-based step index. updateStepViews and the back handling keep it between 0 and stepCount
     * - 1.
     */
    private int currentStep = 0;
    /**
     * Chooses EasyImage's gallery over the album activity. It is read in onCreate and kept current
     * by prefListener.
     */
    private boolean useExtImgPicker = false;
    /**
     * Fill-in guards: the stored date of birth and gender are copied into their inputs only on the
     * first visit, so later visits keep what the user changed.
     */
    private boolean firstDobFill = true;
    private boolean firstGenderFill = true;
    /**
     * Held in a field because SharedPreferences keeps registered listeners only through weak
     * references; without this strong reference the listener could be garbage-collected and stop
     * updating useExtImgPicker.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Parts of the last picked date, with a one-based month; the remove icon sets all three to
     * zero.
     */
    int dobYear;
    int dobMonth;
    int dobDay;
    /**
     * onCreate also attaches this listener to a picker that survived recreation, so the dialog
     * reports to the current activity.
     */
    DobPickerDialog.DobPickerListener dobListener = new DobPickerDialog.DobPickerListener() {
        @Override
        public void onCancel() {
            // Listener when dialog cancelled
        }

        @Override
        public void onDateSet(int selectedYear, int selectedMonth,
                          int selectedDay, int hourOfDay, int minute,
                          SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                          String recurrenceRule) {
            // Show the picked date as dd-MM-yyyy
            dobDay = selectedDay;
            // The picker's month counts from zero. For example, 5 March 1990 arrives as
            // selectedMonth 2 and is stored as 3, which gives "05-03-1990" below.
            dobMonth = selectedMonth + 1;
            dobYear = selectedYear;

            // Only a picked date marks the date of birth as present for the upload.
            hasDob = "Y";

            dobEditText.setText(String.format(Locale.getDefault(), "%02d", dobDay) + "-"
                    + String.format(Locale.getDefault(), "%02d", dobMonth) + "-" + String.format(Locale.getDefault(), "%04d", dobYear));
        }
    };
    /**
     * Written on the OkHttp callback thread in saveProfile and read in the Runnable that thread
     * posts to the UI thread.
     */
    String responseBody = "";

    /*
    Loads an animation with a decelerating or accelerating interpolator
     */
    private Animation createAnimation(int animType, boolean accelerated) {
        // In-animations pass true and so get the decelerating interpolator; out-animations pass
        // false and get the accelerating one.
        BaseInterpolator interpolator = accelerated
                ? new DecelerateInterpolator(1f) : new AccelerateInterpolator(1f);
        Animation animation = AnimationUtils.loadAnimation(this, animType);
        animation.setInterpolator(interpolator);
        return animation;
    }

    /**
     * Limits the cropped output to 720 by 720 pixels and fixes a square aspect ratio.
     */
    private UCrop configureCropSize(UCrop uCrop) {
        uCrop = uCrop.withMaxResultSize(720, 720);
        uCrop.withAspectRatio(1, 1);
        return uCrop;
    }

    /**
     * Builds and enqueues the save request and returns the Call at once; the callback runs later
     * on an OkHttp worker thread, not on the UI thread.
     */
    private Call uploadProfile(okhttp3.Callback callback) {
        // A new client is built for each call, with 30-second connect, write and read limits and
        // no automatic retry, so a dropped connection goes to onFailure instead of being resent.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false).build();
        RequestBody requestBody;
        String img_file_name = "";
        String is_img_uploaded;
        if (profileBitmap != null) {
            // Random name between ImgUp_1.jpeg and ImgUp_10000.jpeg, written under the upload
            // folder on external storage.
            img_file_name = "ImgUp_" + (new Random().nextInt(10000) + 1) + ".jpeg";
            String upload_path = Environment.getExternalStorageDirectory() + "/Lumapp/upload/";
            File folder = new File(upload_path);
            FileOutputStream stream = null;
            // mkdirs creates any missing parents. Its result is not checked, so a failure shows up
            // only when the stream is opened.
            if (!folder.exists()) {
                folder.mkdirs();
            }
            uploadFile = new File(folder, img_file_name);
            try {
                stream = new FileOutputStream(uploadFile);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Quality 80 for the upload, compared with 100 for the in-memory and temp copies made
            // while picking.
            profileBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            if (stream != null) {
                try {
                    stream.flush();
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Selects which of the two form layouts below is sent.
            is_img_uploaded = "Y";
        } else {
            is_img_uploaded = "N";
        }

        // The field holds dd-MM-yyyy and a fixed time is appended, e.g. "05-03-1990 02:02:02"; an
        // empty field sends " 02:02:02" together with whatever hasDob holds.
        String dob_data = dobEditText.getText() + " 02:02:02";
        hasAbtMe = "N";
        // Appending "" turns the Editable into a String for isEmpty; text made only of spaces
        // still counts as present.
        if (TextUtils.isEmpty(abtMeEditText.getText() + "")) {
            hasAbtMe = "N";
        } else {
            hasAbtMe = "Y";
        }

        hasHobby = "N";
        if (TextUtils.isEmpty(hobbyEditText.getText() + "")) {
            hasHobby = "N";
        } else {
            hasHobby = "Y";
        }

        // The same emptiness rule applies to the name; validateCurrentStep has already rejected
        // names with characters outside its pattern.
        String has_name = "N";
        if (TextUtils.isEmpty(nameEditText.getText() + "")) {
            has_name = "N";
        } else {
            has_name = "Y";
        }

        // Construct the multi-part request body.
        if ("Y".equals(is_img_uploaded)) {
            // Both builders send the same thirteen text fields; this one also adds the JPEG file
            // part. user_id falls back to "0" and sec_token to an empty string when no login is
            // stored.
            requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", prefs.getString("logged_in_user_id", "0"))
                    .addFormDataPart("sec_token", prefs.getString("logged_in_user_sec_token", ""))
                    .addFormDataPart("has_fullname", has_name)
                    .addFormDataPart("fullname", nameEditText.getText() + "")
                    .addFormDataPart("has_dob", hasDob)
                    .addFormDataPart("dob", dob_data)
                    .addFormDataPart("gender", genderSpinner.getSelectedItem() + "")
                    .addFormDataPart("country", country)
                    .addFormDataPart("has_abt_me", hasAbtMe)
                    .addFormDataPart("abt_me", abtMeEditText.getText() + "")
                    .addFormDataPart("has_hobby", hasHobby)
                    .addFormDataPart("hobby", hobbyEditText.getText() + "")
                    .addFormDataPart("is_img_uploaded", is_img_uploaded)
                    .addFormDataPart("prof_image_file", img_file_name, RequestBody.create(jpegMediaType, uploadFile))
                    .build();
        } else {
            // Same fields without a file part; is_img_uploaded is "N" here.
            requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", prefs.getString("logged_in_user_id", "0"))
                    .addFormDataPart("sec_token", prefs.getString("logged_in_user_sec_token", ""))
                    .addFormDataPart("has_fullname", has_name)
                    .addFormDataPart("fullname", nameEditText.getText() + "")
                    .addFormDataPart("has_dob", hasDob)
                    .addFormDataPart("dob", dob_data)
                    .addFormDataPart("gender", genderSpinner.getSelectedItem() + "")
                    .addFormDataPart("country", country)
                    .addFormDataPart("has_abt_me", hasAbtMe)
                    .addFormDataPart("abt_me", abtMeEditText.getText() + "")
                    .addFormDataPart("has_hobby", hasHobby)
                    .addFormDataPart("hobby", hobbyEditText.getText() + "")
                    .addFormDataPart("is_img_uploaded", is_img_uploaded)
                    .build();
        }

        // Build the request.
        Request request = new Request.Builder()
                .url(ApiUrls.profileEditUrl)
                .post(requestBody)
                .build();
        // Catch the response
        Call callResp = client.newCall(request);
        // enqueue does not block; the outcome reaches the callback passed in by saveProfile.
        callResp.enqueue(callback);
        return callResp;
    }

    /**
     * Reads uCrop's output file and shows it. It runs for every REQUEST_CROP result. For a
     * cancelled crop, getOutput either yields no URI or throws; both cases leave profileBitmap as
     * handleGalleryImage set it, so the scaled, uncropped picture is the one uploaded.
     */
    private void handleCropResult(Intent data) {
        Uri resultUri = null;
        try {
            resultUri = UCrop.getOutput(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (resultUri != null) {
            File imgFile = new File(resultUri.getPath());
            profileBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            profImage.setImageBitmap(profileBitmap);
            // FIT_XY stretches the bitmap to the view, whose height onCreate derives from the
            // screen width.
            profImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Focuses the view, then toggles the soft keyboard. toggleSoftInput shows the keyboard when it
     * is hidden and hides it when it is already visible, so the result depends on the keyboard's
     * state before the call.
     */
    private void showKeyboard(View view) {
        Context context = view.getContext();
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(INPUT_METHOD_SERVICE);
            view.requestFocus();
            // The HIDE_IMPLICIT_ONLY flag passed as the second argument
            // applies when the same toggle later hides the keyboard.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Scales a picked or captured image to at most 720 pixels wide, shows it, marks the picture
     * step done and hands it to uCrop. Example: 1440 by 1080 gives ratio 0.75 and a 720 by 540
     * bitmap, while 600 by 800 keeps its size.
     */
    private void handleGalleryImage(File imgFile) {
        // decodeFile returns null for a file it cannot read; the picture chosen before stays.
        Bitmap decoded = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        if (decoded == null) {
            Snackbar.make(anchorLayout, R.string.photo_not_supported, Snackbar.LENGTH_LONG).show();
            return;
        }
        profileBitmap = decoded;
        float ratio;
        double width, height;
        width = profileBitmap.getWidth();
        height = profileBitmap.getHeight();
        // ratio is height over width, so the scaled height keeps the aspect ratio; the int cast
        // drops any fraction.
        ratio = (float) height / (float) width;
        if (width > 720) {
            profileBitmap = Bitmap.createScaledBitmap(profileBitmap,
                    720, (int) (720 * ratio), true);
        } else {
            profileBitmap = Bitmap.createScaledBitmap(profileBitmap,
                    (int) width, (int) height, true);
        }
        // Round-trips through an in-memory JPEG at quality 100, so the shown and cropped bitmap is
        // a decoded JPEG rather than the scaled original.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        ByteArrayInputStream is2 = new ByteArrayInputStream(stream.toByteArray());
        profileBitmap = BitmapFactory.decodeStream(is2);
        profImage.setImageBitmap(profileBitmap);
        profImage.setScaleType(ImageView.ScaleType.FIT_XY);
        imageHolder.setVisibility(View.VISIBLE);
        imageSet = true;
        // cropImage writes profileBitmap to a temp file and starts uCrop; the result comes back to
        // onActivityResult under UCrop.REQUEST_CROP.
        cropImage();
    }

    /**
     * uCrop writes its output as JPEG at quality 86 and colours its toolbar and status bar with
     * the app's primary colours.
     */
    private UCrop applyCropOptions(UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(86);
        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        return uCrop.withOptions(options);
    }

    /**
     * Shows the stored picture and fills in name, about-me and hobby from preferences. Date of
     * birth, gender and country are filled in elsewhere: buildDobPickerOptions, step 3 and
     * onCreate.
     */
    private void loadProfileData() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // profPicUrl is filled with the stored picture id and the screen width twice, for a square
        // image as wide as the screen, e.g. 1080 by 1080. Locale.US keeps the digits ASCII, and a
        // missing id is formatted as "0".
        profImage.setImageUrl(String.format(Locale.US, ApiUrls.profPicUrl,
                prefs.getString("logged_in_user_prof_pic_id", "0"), width, width),
                AppController.getInstance().getImageLoader());
        // The avatar is shown while loading and on failure; the observer below does nothing on
        // either outcome.
        profImage.setErrorImageResId(R.drawable.default_avatar);
        profImage.setDefaultImageResId(R.drawable.default_avatar);
        profImage.setResponseObserver(new ProfImageView.ResponseObserver() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

            }
        });
        // Stored text passes through AppUtils.decodeHtml and then Html.fromHtml before display; a
        // missing value gives an empty field.
        nameEditText.setText(Html.fromHtml(AppUtils.decodeHtml(prefs.getString("logged_in_user_name", ""))));
        abtMeEditText.setText(Html.fromHtml(AppUtils.decodeHtml(prefs.getString("logged_in_user_abt", ""))));
        hobbyEditText.setText(Html.fromHtml(AppUtils.decodeHtml(prefs.getString("logged_in_user_hobby", ""))));
    }

    /**
     * Only the next and skip buttons call this, after validation passes and only before the last
     * step.
     */
    private void goToNextStep() {
        currentStep++;
        updateStepViews();
    }

    /**
     * Called only when currentStep is above 0, from onBackPressed and the toolbar navigation, so
     * the index never goes below zero.
     */
    private void goToPreviousStep() {
        currentStep--;
        updateStepViews();
    }

    /**
     * Shows the input, title and message for currentStep and labels the button Save on the last
     * step. A step at or past stepCount is pulled back by one. Focus and keyboard handling follow
     * in updateStepFocus.
     */
    private void updateStepViews() {
        // Update the views according to selected step if step/page count is not exceeded
        if (currentStep < stepCount) {
            inputSwitcher.setDisplayedChild(currentStep);
            titleSwitcher.setText(stepTitles.get(currentStep));
            detailsSwitcher.setText(stepMessages.get(currentStep));
            // With stepCount 7, step 6 is the last: the button reads Save there, and the button
            // handlers submit instead of advancing.
            if ((currentStep + 1) == stepCount) {
                nextButton.setText(R.string.label_save);
            } else {
                nextButton.setText(R.string.label_next);
            }
        } else {
            currentStep--;
        }
        // Update step Focus according to selected step
        updateStepFocus();
    }

    /**
     * Applies the side effects of each step: picture holder visibility, focus, keyboard, skip
     * button and one-time fill-ins. It runs on every step change, including the first call from
     * onCreate.
     */
    private boolean updateStepFocus() {
        switch (currentStep) {
            case 0:
                AppUtils.hideKeyboard(dobEditText);
                skipButton.setVisibility(View.VISIBLE);
                // Both branches show the holder. Without a newly picked picture, the label reads
                // "add" or "edit" depending on whether a picture id is stored.
                if (imageSet) {
                    imageHolder.setVisibility(View.VISIBLE);
                } else {
                    imageHolder.setVisibility(View.VISIBLE);
                    if ("0".equals(prefs.getString("logged_in_user_prof_pic_id", "0"))) {
                        imageLabel.setText(" " + AppController.getInstance().getString(R.string.label_add_prof_pic));
                        // With no stored picture, entering step 0 (including at start-up) asks for
                        // storage access or opens the picture sheet straight away.
                        checkStoragePermission();
                    } else {
                        imageLabel.setText(" " + AppController.getInstance().getString(R.string.label_edit_prof_pic));
                    }
                }
                break;
            case 1:
                skipButton.setVisibility(View.VISIBLE);
                imageHolder.setVisibility(View.GONE);
                nameEditText.requestFocus();
                // Posting moves the caret to the end after the queued focus work has run; a
                // filled-in name of 8 characters gets the caret at 8.
                nameEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        int position = nameEditText.getText().length();
                        nameEditText.setSelection(position);
                    }
                });
                showKeyboard(nameEditText);
                break;
            case 2:
                skipButton.setVisibility(View.VISIBLE);
                imageHolder.setVisibility(View.GONE);
                abtMeEditText.requestFocus();
                AppUtils.hideKeyboard(dobEditText);
                // Opens the date picker only while the field is empty. On its first call, building
                // the picker options may itself fill the field from preferences.
                if (TextUtils.isEmpty(dobEditText.getText())) {
                    showDobPicker();
                }
                break;
            case 3:
                skipButton.setVisibility(View.VISIBLE);
                AppUtils.hideKeyboard(dobEditText);
                imageHolder.setVisibility(View.GONE);
                // Gender is copied from preferences once, defaulting to "Male". getPosition
                // matches only an exact entry of gender_list_value.
                if (firstGenderFill) {
                    firstGenderFill = false;
                    String gender = prefs.getString("logged_in_user_gender", "Male");
                    int spinnerPosition = genderAdapter.getPosition(gender);
                    genderSpinner.setSelection(spinnerPosition);
                }
                break;
            // The country step has no focused input; tapping the country text opens its picker.
            case 4:
                skipButton.setVisibility(View.VISIBLE);
                AppUtils.hideKeyboard(dobEditText);
                imageHolder.setVisibility(View.GONE);
                break;
            case 5:
                showKeyboard(abtMeEditText);
                skipButton.setVisibility(View.VISIBLE);
                abtMeEditText.requestFocus();
                abtMeEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        int position = abtMeEditText.getText().length();
                        abtMeEditText.setSelection(position);
                    }
                });
                imageHolder.setVisibility(View.GONE);
                break;
            case 6:
                showKeyboard(hobbyEditText);
                // INVISIBLE hides skip on the last step but keeps its space in the layout.
                skipButton.setVisibility(View.INVISIBLE);
                hobbyEditText.requestFocus();
                hobbyEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        int position = hobbyEditText.getText().length();
                        hobbyEditText.setSelection(position);
                    }
                });
                imageHolder.setVisibility(View.GONE);
                break;
            default:
        }
        return hasError;
    }

    /**
     * Returns true when the current step's input is invalid, after showing the message in
     * errorSwitcher; every valid step clears the message. Only the name step can fail.
     */
    private boolean validateCurrentStep() {
        hasError = false;
        switch (currentStep) {
            case 0:
                errorSwitcher.setText("");
                hasError = false;
                break;
            case 1:
                String nameText = nameEditText.getText() + "";
                if (TextUtils.isEmpty(nameText)) {
                    errorSwitcher.setText("");
                    hasError = false;
                } else {
                    // Allows ASCII letters, space, dot, slash and hyphen: "a.b c-d" passes, while
                    // "x'y" or any accented letter fails. An empty name is accepted and sent with
                    // has_fullname "N".
                    if (!Pattern.matches("[a-zA-Z \\./-]*", nameText)) {
                        errorSwitcher.setText(getString(R.string.sign_up_username_err_wrong));
                        hasError = true;
                    } else {
                        errorSwitcher.setText("");
                        hasError = false;
                    }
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
            case 4:
                errorSwitcher.setText("");
                hasError = false;
                break;
            case 5:
                errorSwitcher.setText("");
                hasError = false;
                break;
            case 6:
                errorSwitcher.setText("");
                hasError = false;
                break;
            // A step outside 0 to 6 counts as an error, so the buttons neither advance nor submit.
            default:
                hasError = true;
        }
        return hasError;
    }

    /**
     * Opens the date dialog with options built from the stored date of birth; a picked date comes
     * back through dobListener.
     */
    private void showDobPicker() {
        DobPickerDialog pickerDialogFragment = new DobPickerDialog();
        pickerDialogFragment.setDobListener(dobListener);
        Pair<Boolean, SublimeOptions> optionsPair = this.buildDobPickerOptions();

        // Valid options
        if (optionsPair.first) {
            // Bundle for SublimePickerFragment
            Bundle bundle = new Bundle();
            bundle.putParcelable("SUBLIME_OPTIONS", optionsPair.second);
            pickerDialogFragment.setArguments(bundle);

            pickerDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            // The tag lets onCreate find this dialog again after recreation and reattach
            // dobListener.
            pickerDialogFragment.show(this.getSupportFragmentManager(), "DOB_PICKER");
        }
    }

    /**
     * Opens the camera through EasyImage when CAMERA is granted. Otherwise it requests the
     * permission with code 2, and onRequestPermissionsResult opens the camera if it is granted.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // After a denial the reason is shown first, and its OK asks again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.CAMERA)) {
                    Snackbar.make(anchorLayout, R.string.camera_permission, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(MyProfEditActivity.this, new String[]{permission.CAMERA}, 2);
                                }
                            }).setActionTextColor(Color.parseColor("#ffff00")).show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{permission.CAMERA}, 2);
                }
        } else {
            EasyImage.openCamera(this, 0);
        }
    }

    /**
     * Same pattern for the gallery, with request code 3. Once storage access is granted, it opens
     * EasyImage's gallery or the album activity depending on useExtImgPicker.
     */
    private void checkGalleryPermission() {
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(anchorLayout, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(MyProfEditActivity.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, 3);
                                }
                            }).setActionTextColor(Color.parseColor("#ffff00")).show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, 3);
                }
        } else if (useExtImgPicker) {
            EasyImage.openGallery(this, 0);
        } else {
            openAlbum();

        }
    }

    /**
     * Starts the album picker with an empty preselection under request code 27; onActivityResult
     * takes the first path returned.
     */
    private void openAlbum() {
        ArrayList<String> selectedPhotos = new ArrayList<>();
        Intent intent = new Intent(this, AlbumActivity.class);
        intent.putStringArrayListExtra(Config.pathExtra, selectedPhotos);
        startActivityForResult(intent, 27);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Gate for the picture sheet, using request code 1. If access is granted,
     * onRequestPermissionsResult shows the sheet.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(anchorLayout, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(MyProfEditActivity.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            }).setActionTextColor(Color.parseColor("#ffff00")).show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
        } else {
            showProfPicSheet();
        }
    }

    /**
     * The crop output goes to one fixed cache file, x_crp_img.jpg, so each crop overwrites the
     * previous one. handleGalleryImage sets profileBitmap before calling this, so the null branch
     * applies only to other callers.
     */
    private void cropImage() {
        if (profileBitmap != null) {
            UCrop uCrop = UCrop.of(saveBitmapToTempUri(profileBitmap),
                    Uri.fromFile(new File(getCacheDir(), "x_crp_img.jpg")));
            uCrop = configureCropSize(uCrop);
            uCrop = applyCropOptions(uCrop);
            uCrop.start(this);
        } else {
            Snackbar.make(anchorLayout, R.string.photo_not_supported, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Disables the next button before saving so a second tap cannot start another upload; each
     * saveProfile outcome enables it again. When offline, only a message is shown and the button
     * stays enabled.
     */
    private void submitProfile() {
        if (AppUtils.isNetworkConnected()) {
            nextButton.setEnabled(false);
            saveProfile();
        } else {
            Snackbar.make(anchorLayout, R.string.no_connection, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the default avatar at once, then asks the server to delete the stored picture. On
     * success the local picture is cleared and the stored id becomes "0"; on failure only a
     * message is shown and the avatar stays the default.
     */
    private void removeProfilePic() {
        // Show the default avatar
        profImage.setImageResource(R.drawable.default_avatar);
        // Remove profile image from the server
        JsonObjectRequest remProfRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, ApiUrls.removeProfPicUrl,
                null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response changes nothing, and a missing status key ends in the
                // JSONException, which is only logged.
                if (response != null) {
                    try {
                        // Parse the JSON response
                        if (response.getString("status").equals("success")) {
                            profileBitmap = null;
                            // profPicChanged makes leaving return RESULT_OK; the "0" id makes step
                            // 0 and onCreate show the add label next time.
                            profPicChanged = true;
                            prefsEditor.putString("logged_in_user_prof_pic_id", "0");
                            prefsEditor.apply();
                        } else {
                            Snackbar.make(anchorLayout, R.string.label_remove_prof_pic_failed, Snackbar.LENGTH_SHORT).show();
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
                Snackbar.make(anchorLayout, R.string.label_remove_prof_pic_failed, Snackbar.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Values are read from preferences when the request builds its parameters, so they
                // reflect the login stored at send time.
                params.put("profile_image_id", prefs.getString("logged_in_user_prof_pic_id", ""));
                params.put("user_id", prefs.getString("logged_in_user_id", ""));
                params.put("sec_token", prefs.getString("logged_in_user_sec_token", ""));
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(remProfRequest);
    }

    /**
     * Deletes the last upload JPEG if one was written; the result of delete is ignored.
     */
    private void deleteUploadFile() {
        try {
            if (uploadFile != null) {
                uploadFile.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to a new temp file under ".temp" on external
     * storage and returns its file URI, or null when the file cannot be made or opened (uCrop then
     * ends with an error result). The file is kept in tempCropSource so onDestroy can delete it.
     */
    public Uri saveBitmapToTempUri(Bitmap bitmap) {

        // Uses a .temp folder at the root of external storage. The result of mkdir is ignored; if
        // the folder is missing, createTempFile throws and null is returned.
        File folder = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/.temp/");
        folder.mkdir();
        try {
            // createTempFile adds a unique part to the name, so each crop writes a new file;
            // tempCropSource points at the latest one.
            tempCropSource = File.createTempFile(
                    "x_crpsrc_img", ".jpg", folder);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        byte[] imageByte = bytes.toByteArray();
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(tempCropSource);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        try {
            fileOutputStream.write(imageByte);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Uri.fromFile(tempCropSource);
    }

    /**
     * Builds date-only picker options from the stored date of birth, read as year-month-day. On
     * the first call it also copies that date into the field as dd-MM-yyyy.
     */
    Pair<Boolean, SublimeOptions> buildDobPickerOptions() {
        SublimeOptions options = new SublimeOptions();

        int displayOptions = 0;
        displayOptions |= SublimeOptions.ACTIVATE_DATE_PICKER;

        options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);

        try {
            String dobDate = prefs.getString("logged_in_user_dob", "08-08-1988");
            // A stored value without a hyphen, including an empty one, sets neither a preset date
            // nor a range.
            if (!TextUtils.isEmpty(dobDate) && ("" + dobDate).contains("-")) {
                // Splits on the first and last hyphen: "1990-03-05" gives year 1990, month 03 and
                // day 05. The picker gets month 2 because its months count from 0, and the field
                // shows "05-03-1990".
                String year = dobDate.substring(0, dobDate.indexOf("-"));
                String month = dobDate.substring(dobDate.indexOf("-") + 1, dobDate.lastIndexOf("-"));
                String day = dobDate.substring(dobDate.lastIndexOf("-") + 1);
                // An all-zero part means no date is stored, so the picker is limited to dates up
                // to now instead of being preset.
                if ("00".equals(day) || "00".equals(month) || "0000".equals(year)) {
                    options.setDateRange(Long.MIN_VALUE, new Date().getTime());
                } else {
                    int intMonth = Integer.parseInt(month) - 1;
                    options.setDateParams(Integer.parseInt(year), intMonth, Integer.parseInt(day));
                    if (firstDobFill) {
                        firstDobFill = false;
                        dobEditText.setText(String.format(Locale.getDefault(), "%02d", Integer.parseInt(day)) + "-"
                                + String.format(Locale.getDefault(), "%02d", Integer.parseInt(month))
                                + "-" + String.format(Locale.getDefault(), "%04d", Integer.parseInt(year)));
                    }
                }
            }
        } catch (Exception ex) {
            // A part that is not a number ends up here and falls back to the same range ending
            // now.
            ex.printStackTrace();
            options.setDateRange(Long.MIN_VALUE, new Date().getTime());
        }

        options.setDisplayOptions(displayOptions);

        // displayOptions always contains ACTIVATE_DATE_PICKER here, so the flag is always true.
        return new Pair<>(displayOptions != 0, options);
    }

    /**
     * Shows the camera, gallery and remove options. runOnUiThread lets callers use this from any
     * thread; on the UI thread the Runnable runs at once.
     */
    protected void showProfPicSheet() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                bottomSheet = new BottomSheet.Builder(MyProfEditActivity.this)
                        .title(AppController.getInstance().getString(R.string.label_update_prof_pic))
                        .sheet(R.menu.pic_select_list)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the id of the tapped item from the pic_select_list
                                // menu.
                                switch (which) {
                                    case R.id.bs_camera:
                                        checkCameraPermission();
                                        break;
                                    case R.id.bs_gallery:
                                        checkGalleryPermission();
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
     * Treats the form as changed when the date or about-me field has text or a new picture is set.
     * Name, hobby, gender and country are not checked, so edits only there leave without the
     * discard dialog.
     */
    protected boolean isFormEmpty() {
        boolean empty = true;
        empty = TextUtils.isEmpty(dobEditText.getText() + "");
        if (!empty) {
            return empty;
        }
        empty = TextUtils.isEmpty(abtMeEditText.getText() + "");
        if (!empty) {
            return empty;
        }
        return profileBitmap == null;
    }

    /**
     * Starts one upload at a time: saving stays true until a callback resets it on the UI thread.
     * The loading overlay is shown whether or not a new upload started.
     */
    protected void saveProfile() {
        try {
            if (!saving) {
                saving = true;
                uploadProfile(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // OkHttp callbacks run off the UI thread, so view changes are posted back
                        // to it.
                        MyProfEditActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nextButton.setEnabled(true);
                                saving = false;
                                loadingLayout.setVisibility(View.GONE);
                                Snackbar.make(anchorLayout, R.string.failed_to_save, Snackbar.LENGTH_LONG).show();
                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, final Response response) {
                        try {
                            // string() reads the whole body on this worker thread and can be
                            // called only once; the body is closed after the UI update is posted.
                            responseBody = response.body().string();
                        } catch (IOException e) {
                            MyProfEditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    nextButton.setEnabled(true);
                                    Snackbar.make(anchorLayout, R.string.failed_to_save, Snackbar.LENGTH_LONG)
                                            .show();
                                    saving = false;
                                    loadingLayout.setVisibility(View.GONE);
                                    e.printStackTrace();
                                }
                            });
                        }
                        MyProfEditActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saving = false;
                                loadingLayout.setVisibility(View.GONE);
                                nextButton.setEnabled(true);
                                if (response.isSuccessful()) {
                                    // Success needs an HTTP 2xx status and the text "success"
                                    // anywhere in the body; the JSON is not parsed.
                                    if (responseBody.contains("success")) {
                                        // The upload copy is deleted once the server has accepted
                                        // it, and RESULT_OK reports the save to the starting
                                        // activity.
                                        deleteUploadFile();
                                        Intent resultIntent = new Intent();
                                        setResult(RESULT_OK, resultIntent);
                                        finish();
                                    } else {
                                        Snackbar.make(anchorLayout, R.string.failed_to_save, Snackbar.LENGTH_LONG).show();
                                    }
                                } else {
                                    Snackbar.make(anchorLayout, R.string.failed_to_save, Snackbar.LENGTH_LONG).show();
                                }
                            }
                        });
                        response.body().close();
                    }
                });
            }
            loadingLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // uploadProfile failed before sending, e.g. the upload file could not be written.
            nextButton.setEnabled(true);
            saving = false;
            e.printStackTrace();
        }
    }

    /**
     * Every result is offered to EasyImage first; its callback covers camera captures and
     * EasyImage gallery picks. Crop results and album results (code 27) are then handled here.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Handle the image captured and saved on the device
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                if (source == EasyImage.ImageSource.CAMERA) {
                    // Cleaning up
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(MyProfEditActivity.this);
                    // The file created for a cancelled capture is deleted when one exists.
                    if (photoFile != null) photoFile.delete();
                }
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                // Camera and EasyImage gallery picks take the same scale-and-crop path as album
                // picks.
                handleGalleryImage(imageFile);
            }

            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
            }
        });
        // Handled for any result code; handleCropResult tolerates a cancelled crop.
        if (requestCode == UCrop.REQUEST_CROP) {
            handleCropResult(data);
        } else if (requestCode == 27 && resultCode == RESULT_OK) {
            // GET IMAGES FROM THE INTENT
            ArrayList<String> selectedPaths = data.getStringArrayListExtra(Config.pathExtra);
            // Only the first selected path is used.
            File imgFile = new File(selectedPaths.get(0));
            // supported only one image selection
            handleGalleryImage(imgFile);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Handle device back key press
    @Override
    public void onBackPressed() {
        // Back does nothing while an upload runs, so the activity cannot finish with a request in
        // flight.
        if (saving) {
            return;
        }
        // Only step 0 leaves the screen; later steps go back one step.
        if (currentStep == 0) {
            // No more step, process back step
            AppUtils.hideKeyboard(dobEditText);
            if (!isFormEmpty()) {
                discardDialog = new SweetAlertDialog(this);
                discardDialog.setTitleText(AppController.getInstance().getString(R.string.label_discard_changes));
                discardDialog.setContentText(AppController.getInstance().getString(R.string.label_leave_page));
                discardDialog.setConfirmText(AppController.getInstance().getString(R.string.bs_delete_event_yes));
                discardDialog.showCancelButton(true);
                discardDialog.setCancelText(AppController.getInstance().getString(R.string.bs_delete_event_no));
                discardDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                    }
                });
                discardDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // A removed picture has already been applied on the server, so leaving
                        // still reports RESULT_OK. onDestroy dismisses the dialog on this branch.
                        if (profPicChanged) {
                            setResult(RESULT_OK);
                            finish();
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        } else {
                            setResult(RESULT_CANCELED);
                            sDialog.dismiss();
                            finish();
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }

                    }
                });
                discardDialog.show();
            } else {
                // Same result rule without asking, because isFormEmpty found nothing to lose.
                if (profPicChanged) {
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
            return;
        }
        goToPreviousStep();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation; hasDob starts as "N" and becomes "Y" only when a date is picked.
        imageSet = false;
        profPicChanged = false;
        saving = false;
        hasDob = "N";

        this.setContentView(R.layout.activity_my_prof_edit);
        prefs = AppController.getDefaultPreferences(this);
        prefsEditor = AppController.getDefaultPreferences(this).edit();
        // Picker choice at start; prefListener keeps it in step with later changes to the same
        // key.
        useExtImgPicker = prefs.getBoolean("pref_key_ext_img_picker_enabled", false);
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String keyChanged) {
                if ("pref_key_ext_img_picker_enabled".equals(keyChanged)) {
                    useExtImgPicker = sharedPreferences.getBoolean("pref_key_ext_img_picker_enabled", false);
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        // The toolbar carries the title and the next button. Its up arrow mirrors the back key: it
        // steps back, leaves from step 0, and does nothing while saving.
        Toolbar toolbar = findViewById(R.id.toolbar_edit_prof);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.setTitle("");

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            ((TextView) toolbar.findViewById(R.id.toolbar_edit_prof_title)).
                    setText(AppController.getInstance().getString(R.string.label_comp_prof_title));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (saving) {
                        return;
                    }
                    if (currentStep == 0) {
                        onBackPressed();
                        return;
                    }
                    goToPreviousStep();
                }
            });
        }

        anchorLayout = findViewById(R.id.edit_prof_anchor);
        nextButton = toolbar.findViewById(R.id.toolbar_edit_prof_nxt);
        // Validates the step, then submits on the last step or advances otherwise; an invalid step
        // stays put with its message shown.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validateCurrentStep()) {
                    if ((currentStep + 1) == stepCount) {
                        AppUtils.hideKeyboard(dobEditText);
                        submitProfile();

                    } else {
                        goToNextStep();
                    }
                }
            }
        });

        loadingLayout = findViewById(R.id.ll_loading_edit_prof);
        scrollView = findViewById(R.id.container_sv);
        titleSwitcher = findViewById(R.id.title_switcher);
        // Titles use slide animations, while details and inputs fade; each switcher animates
        // whenever updateStepViews changes its content.
        titleSwitcher.setInAnimation(createAnimation(R.anim.slide_in_to_bottom, true));
        titleSwitcher.setOutAnimation(createAnimation(R.anim.slide_out_to_top, false));

        errorSwitcher = findViewById(R.id.error_switcher);
        errorSwitcher.setInAnimation(createAnimation(android.R.anim.slide_in_left, true));
        errorSwitcher.setOutAnimation(createAnimation(android.R.anim.slide_out_right, false));

        detailsSwitcher = findViewById(R.id.details_switcher);
        detailsSwitcher.setInAnimation(createAnimation(R.anim.alpha_in, true));
        detailsSwitcher.setOutAnimation(createAnimation(R.anim.alpha_out, false));

        inputSwitcher = findViewById(R.id.input_switcher);
        inputSwitcher.setInAnimation(createAnimation(R.anim.alpha_in, true));
        inputSwitcher.setOutAnimation(createAnimation(R.anim.alpha_out, false));

        skipButton = findViewById(R.id.step_skip);
        // Skip runs the same validation and navigation as next. It does not clear the field, so
        // whatever was typed is still sent on save.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validateCurrentStep()) {
                    if ((currentStep + 1) == stepCount) {
                        AppUtils.hideKeyboard(dobEditText);
                        submitProfile();

                    } else {
                        goToNextStep();
                    }
                }
            }
        });

        // Filled in step order — picture, name, date of birth, gender, country, about-me, hobby —
        // matching the cases in updateStepFocus and validateCurrentStep.
        stepTitles = new ArrayList<>();
        stepAddLabels = new ArrayList<>();
        stepMessages = new ArrayList<>();
        stepTitles.add(AppController.getInstance().getString(R.string.label_prof_pic));
        stepTitles.add(AppController.getInstance().getString(R.string.label_full_name));
        stepTitles.add(AppController.getInstance().getString(R.string.label_dob));
        stepTitles.add(AppController.getInstance().getString(R.string.label_gender));
        stepTitles.add(AppController.getInstance().getString(R.string.label_country));
        stepTitles.add(AppController.getInstance().getString(R.string.label_abt_me));
        stepTitles.add(AppController.getInstance().getString(R.string.label_hobby));

        stepAddLabels.add(AppController.getInstance().getString(R.string.label_prof_pic_add));
        stepAddLabels.add(AppController.getInstance().getString(R.string.label_full_name_add));
        stepAddLabels.add(AppController.getInstance().getString(R.string.label_dob_add));
        stepAddLabels.add(AppController.getInstance().getString(R.string.label_gender_add));
        stepAddLabels.add(AppController.getInstance().getString(R.string.label_country_add));
        stepAddLabels.add(AppController.getInstance().getString(R.string.label_abt_me_add));
        stepAddLabels.add(AppController.getInstance().getString(R.string.label_hobby_add));

        stepMessages.add(AppController.getInstance().getString(R.string.label_prof_pic_msg));
        stepMessages.add(AppController.getInstance().getString(R.string.label_full_name_msg));
        stepMessages.add(AppController.getInstance().getString(R.string.label_dob_msg));
        stepMessages.add(AppController.getInstance().getString(R.string.label_gender_msg));
        stepMessages.add(AppController.getInstance().getString(R.string.label_country_msg));
        stepMessages.add(AppController.getInstance().getString(R.string.label_abt_me_msg));
        stepMessages.add(AppController.getInstance().getString(R.string.label_hobby_msg));
        imageLabel = findViewById(R.id.tv_image);
        // The label reads "add" when the stored picture id is "0" or missing and "edit" otherwise;
        // updateStepFocus makes the same choice again on step 0.
        if ("0".equals(prefs.getString("logged_in_user_prof_pic_id", "0"))) {
            imageLabel.setText(" " + AppController.getInstance().getString(R.string.label_add_prof_pic));
        } else {
            imageLabel.setText(" " + AppController.getInstance().getString(R.string.label_edit_prof_pic));
        }
        imageLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label or the picture goes through the storage check to the picture
                // sheet.
                checkStoragePermission();
            }
        });
        imageHolder = findViewById(R.id.fl_image_holder);
        profImage = findViewById(R.id.iv_image);
        profImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // dpToPx(0) is 0 on any density, so padding and margins are cleared and the image fills
        // its holder.
        int dp0 = AppUtils.dpToPx(0.0F);

        profImage.setPadding(dp0, dp0, dp0, dp0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) profImage.getLayoutParams();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The height is the screen width minus dpToPx(40), so with FIT_XY the picture shows as a
        // near-square spanning the width.
        int height = displaymetrics.widthPixels - AppUtils.dpToPx(40.0F);
        layoutParams.height = height;

        layoutParams.setMargins(dp0, dp0, dp0, dp0);
        profImage.setLayoutParams(layoutParams);
        profImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStoragePermission();
            }
        });

        dobEditText = findViewById(R.id.et_time);
        // Tapping the date field opens the picker; the remove icon clears the date and marks it
        // absent for the upload.
        dobEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDobPicker();
            }
        });
        removeDobIcon = findViewById(R.id.iv_remove_time);
        removeDobIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dobEditText.setText("");
                hasDob = "N";
                dobYear = 0;
                dobMonth = 0;
                dobDay = 0;
            }
        });

        genderList = getResources().getStringArray(R.array.gender_list_value);
        countryText = findViewById(R.id.et_country);
        // Country falls back to "India" when none is stored; an empty stored value shows the
        // select prompt and is sent as empty.
        country = prefs.getString("logged_in_user_country", "India");
        countryText.setText(TextUtils.isEmpty(country) ? " Select your Country" : " " +
                this.country);
        countryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen name replaces country, and the dialog is found again by its show tag
                // and dismissed.
                CountryPicker.getInstance("Select your Country", new CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code) {
                        country = name;
                        countryText.setText(" " + country);
                        ((DialogFragment) getSupportFragmentManager().findFragmentByTag("CountryPicker")).dismiss();
                    }
                }).show(getSupportFragmentManager(), "CountryPicker");

            }
        });

        genderSpinner = findViewById(R.id.sp_gender);
        genderAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, genderList);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Selections need no listener because uploadProfile reads getSelectedItem when saving.
        genderSpinner.setAdapter(genderAdapter);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        abtMeEditText = findViewById(R.id.et_abt_me);

        hobbyEditText = findViewById(R.id.et_hobby);

        nameEditText = findViewById(R.id.et_full_name);

        // Runs after every view is bound, because step 0 uses the image label, the holder and the
        // date field.
        updateStepViews();

        // After recreation the date dialog may already exist under DOB_PICKER; it is given this
        // instance's listener.
        DobPickerDialog pickerDialogFragment = (DobPickerDialog)
                getSupportFragmentManager().findFragmentByTag("DOB_PICKER");
        if (pickerDialogFragment != null) {
            pickerDialogFragment.setDobListener(dobListener);
        }
        loadProfileData();
        // EasyImage saves captured images in a .temp folder in the app's external files directory;
        // onDestroy clears its temp files and configuration.
        EasyImage.configuration(this).setImagesFolderName(".temp").saveInAppExternalFilesDir();

        // Obtain the analytics tracker.
        Tracker tracker = ((AppController) getApplication()).getTracker();

        // Set screen name.
        tracker.setScreenName(prefs.getString("logged_in_user_name",
                "") + " | MyProfEdit | Ver 2.1.6");

        // Send a screen view hit on this page.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Releases dialogs and temp files. The outer try makes sure super.onDestroy runs even if
     * cleanup throws.
     */
    @Override
    public void onDestroy() {
        try {
            if (bottomSheet != null && bottomSheet.isShowing()) {
                bottomSheet.dismiss();
            }
            if (discardDialog != null) {
                discardDialog.dismiss();
            }
            EasyImage.clearPublicTemp(this);
            EasyImage.clearConfiguration(this);
            try {
                deleteUploadFile();
                if (tempCropSource != null)
                    tempCropSource.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here alone; super would call onBackPressed again on key up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps request codes: 1 is storage for the picture sheet, 2 is the camera, 3 is storage for
     * the gallery or album. An empty result array, as after an interrupted request, counts as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showProfPicSheet();
            } else {
                Snackbar.make(anchorLayout, R.string.perm_gallery_denied, Snackbar.LENGTH_LONG).show();
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EasyImage.openCamera(this, 0);
            } else {
                Snackbar.make(anchorLayout, R.string.perm_camera_denied, Snackbar.LENGTH_LONG).show();
            }
        } else if (requestCode == 3) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (useExtImgPicker) {
                    EasyImage.openGallery(this, 0);
                } else {
                    openAlbum();
                }
            } else {
                Snackbar.make(anchorLayout, R.string.perm_gallery_denied, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
