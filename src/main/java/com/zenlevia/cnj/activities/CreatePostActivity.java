/*
 * Runs a four-step wizard for composing a post (category, title, description, picture) and queues
 * the finished post for upload. currentStep decides which input the ViewAnimator shows, which
 * title, hint and button label appear, and whether the keyboard or image picker opens. The toolbar
 * next button validates a step before advancing, and back steps down until step 0, where it offers
 * to discard. Images arrive from the bottom picker, an album screen, camera or crop results, a
 * share intent or a recent-picture extra; each path decodes into selectedBitmap, caps its width at
 * 720 pixels and sizes the preview to the screen. Submitting writes selectedBitmap to a JPEG,
 * enqueues an UploadPostJob and finishes with RESULT_OK without waiting for the upload, while
 * permission request codes 1 to 4 tell onRequestPermissionsResult which flow to resume.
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

import com.birbit.android.jobqueue.JobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sangcomz.fishbun.config.Config;
import com.sangcomz.fishbun.ui.album.AlbumActivity;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.jobs.UploadPostJob;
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
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Also receives permission results through onRequestPermissionsResult, where the request code
 * tells which image flow to continue.
 */
public class CreatePostActivity extends AppCompatActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback {
	
	
	/**
	 * Obtained from AppController in onCreate; submitPost hands it the UploadPostJob and does not
	 * wait for it.
	 */
	private JobManager jobManager;
	
	/**
	 * Each pair holds a display label (getFirst, shown by CategoryAdapter) and a value (getSecond,
	 * checked by imageRequired and sent by submitPost); the spinner position indexes both this
	 * list and stepBackgrounds.
	 */
	public List<com.zenlevia.cnj.model.StringPair> categories;
	private XprSpinner categorySpinner;
	private AppCompatEditText titleInput;
	private AppCompatEditText descInput;
	private TedBottomPicker bottomPicker;
	private FrameLayout anchorLayout;
    private LinearLayout loadingLayout;
	
	private TextView addImageLabel;
	private FrameLayout imageHolder;
	private AVLoadingIndicatorView loadingIndicator;
	private ImageView imageView;
	private ImageView removeImageView;
	private ImageView editImageView;
	
	private SweetAlertDialog dialog;
	/**
	 * The single current image shared by every loading path, the crop flow, imageRequired,
	 * isPostEmpty and submitPost; null means no picture, and the remove button sets it back to
	 * null.
	 */
	private Bitmap selectedBitmap;
	
	private TextSwitcher titleSwitcher;
	private TextSwitcher errorSwitcher;
	private TextSwitcher detailsSwitcher;
	private ScrollView scrollView;
	private ViewAnimator inputSwitcher;
	private TextView nextButton;
	private TextView skipButton;
	
	private String brandName = "Vistamo";
	/**
	 * Set in onCreate and replaced with a fresh UUID in submitPost just before it is passed to the
	 * upload job.
	 */
	private String postRequestId;

	/**
	 * Holds the file most recently written by saveBitmapToTempUri; each call replaces it, so
	 * onDestroy deletes only the latest crop source.
	 */
	private File tempSourceFile = null;

	/**
	 * Number of wizard steps; showCurrentStep indexes stepTitles and stepHints with currentStep
	 * and holds it below this value, so it must equal the four entries added to each list in
	 * onCreate.
	 */
	private int stepCount = 4;
    /**
     * Zero-based index of the visible step: 0 category, 1 title, 2 description, 3 picture.
     */
    private int currentStep = 0;
    
    private List<String> stepTitles;
    private List<String> stepErrors;
    private List<String> stepHints;

    /**
     * Written by validateCurrentStep; updateStepVisibility returns it without changing it.
     */
    private boolean hasStepError;
    
    /**
     * One background per category, in the same order as populateCategories adds them; the spinner
     * listener indexes this array by position, so every category needs an entry here at the same
     * index.
     */
    private int[] stepBackgrounds = new int[]{ R.drawable.ts_sp_bkg_art, R.drawable.ts_sp_bkg_lite
    		, R.drawable.ts_sp_bkg_cusine, R.drawable.ts_sp_bkg_phtgrphy, R.drawable.ts_sp_bkg_trav
    		, R.drawable.ts_sp_bkg_cltn, R.drawable.ts_sp_bkg_tch, R.drawable.ts_sp_bkg_fshn
    		, R.drawable.ts_sp_bkg_othrs };
	
	private SharedPreferences prefs;
	/**
	 * Kept in a field because SharedPreferences does not hold registered listeners strongly; a
	 * listener held only locally could be collected and stop updating extPickerEnabled.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

	/**
	 * Decides, in openAlbumPicker, between EasyImage.openGallery and launchAlbum; read in onCreate and kept
	 * current by prefListener.
	 */
	private boolean extPickerEnabled = false;
	
	/**
	 * Used only to start cropping from the edit button through message 5111; onDestroy removes any
	 * pending 5111 message.
	 */
	CreatePostActivity.MessageHandler messageHandler = new CreatePostActivity.MessageHandler(this);
	
	private boolean fromRecentPic = false;
	private Uri recentPicUri;
	
	/**
	 * Holds the activity through a WeakReference so a queued message does not keep a destroyed
	 * activity alive; once the reference is cleared the message does nothing.
	 */
	static class MessageHandler extends Handler {

		WeakReference<CreatePostActivity> activityRef;

		MessageHandler(CreatePostActivity activity) {

			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {

			CreatePostActivity activity = activityRef.get();

			switch (message.what) {

				// Message 5111 is sent only by the edit button; any other code falls through the
				// switch unhandled.
				case 5111: {
					if (activity != null) {
						activity.cropSelectedImage();
					}
					break;
				}
			}
		}
	}

	/**
	 * Entering animations decelerate and leaving ones accelerate, both with factor 1, so a
	 * switcher's outgoing content speeds away while the incoming content settles.
	 */
	private Animation createAnimation(int resId, boolean isIn) {
		BaseInterpolator interpolator = isIn ? new DecelerateInterpolator(1f) :
				new AccelerateInterpolator(1f);

		Animation animation = AnimationUtils.loadAnimation(this, resId);
		animation.setInterpolator(interpolator);
		return animation;
	}

	/**
	 * Caps the crop output at 720 x 1080 pixels, matching the 720-pixel width limit the other
	 * loading paths apply.
	 */
	private UCrop applyMaxSize(UCrop uCrop) {
		return uCrop.withMaxResultSize(720, 1080);
	}

	/**
	 * Focuses the view first so the forced soft input is shown for it; nothing happens if the view
	 * has no context.
	 */
	private void showKeyboard(View view) {
		Context context = view.getContext();

		if(context != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

			view.requestFocus();
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Decodes a file delivered through onActivityResult into selectedBitmap, normalises it and
	 * shows it in the preview. Any exception, including one from a file that does not decode, is
	 * caught, printed and reported with a snackbar.
	 */
	private void loadSelectedImage(File imagePath) {
		try {
			selectedBitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath());

			double w = selectedBitmap.getWidth();
			double h = selectedBitmap.getHeight();
			// Aspect ratio height over width, used both for the scaled height and for the preview
			// height.
			float r = (float) h / (float) w;

			// Wider images are scaled to 720 pixels keeping the ratio: 1440 x 1920 gives r = 1.333
			// and a 720 x 960 bitmap. Images 720 pixels wide or narrower are copied at their own
			// size.
			if (w > 720) {

				selectedBitmap = Bitmap.createScaledBitmap(
						selectedBitmap, 720, (int) (720 * r), true);
			} else {

				selectedBitmap = Bitmap.createScaledBitmap(
						selectedBitmap, (int) w, (int) h, true);
			}

			// The JPEG round trip at quality 90 makes selectedBitmap hold exactly what the
			// compressed image decodes to, before it is shown or saved again.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			byte[] imageBytes = baos.toByteArray();
			selectedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes));

			loadingIndicator.setVisibility(View.GONE);
			imageView.setImageBitmap(selectedBitmap);

			imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			int p = AppUtils.dpToPx(2);
			imageView.setPadding(p, p, p, p);

			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();

			DisplayMetrics metrics = new DisplayMetrics();

			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Preview height follows the image ratio over the screen width less 40dp; on a
			// 1080-pixel-wide screen where 40dp is 120 pixels and r is 1.333, this gives (1080 -
			// 120) * 1.333 = 1280 pixels.
			lp.height = (int) ((metrics.widthPixels - AppUtils.dpToPx(40)) * r);
			imageView.setLayoutParams(lp);

			imageHolder.setVisibility(View.VISIBLE);
			removeImageView.setVisibility(View.VISIBLE);
			editImageView.setVisibility(View.VISIBLE);
		} catch (Exception ex) {

			ex.printStackTrace();

			Snackbar.make(anchorLayout, R.string.label_get_pic_failed, Snackbar.LENGTH_SHORT).show();
		}
	}

	/**
	 * Crop output is written as JPEG at quality 90, the crop frame can take any shape, and the
	 * crop screen's toolbar and status bar use the app's primary colours.
	 */
	private UCrop applyCropOptions(UCrop uCrop) {
		UCrop.Options options = new UCrop.Options();
		options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
		options.setCompressionQuality(90);
		options.setFreeStyleCropEnabled(true);

		options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
		options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

		return uCrop.withOptions(options);
	}

	/**
	 * Writes selectedBitmap to a temp file as the crop source and sends the output to a fixed
	 * cache file, so each crop replaces the previous result; the outcome returns to
	 * onActivityResult under UCrop.REQUEST_CROP. With no image, or when the temp file cannot be
	 * written, only a snackbar is shown.
	 */
	private void cropSelectedImage() {
		if (selectedBitmap != null) {

			Uri bitmapUri = saveBitmapToTempUri(selectedBitmap);
			if (bitmapUri == null) {
				Snackbar.make(anchorLayout, R.string.failed_to_save, Snackbar.LENGTH_LONG).show();
				return;
			}
			UCrop uCrop = UCrop.of(bitmapUri, Uri.fromFile(new File(getCacheDir(), "x_crp_img.jpg")));

			applyCropOptions(applyMaxSize(uCrop)).start(CreatePostActivity.this);
		} else Snackbar.make(anchorLayout, R.string.photo_not_supported, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * Reads the crop output path from the result; a failure there is printed and leaves resultUri
	 * null, in which case the current image and preview stay as they are.
	 */
	private void handleCropResult(Intent result) {
		Uri resultUri = null;

		try {
			resultUri = UCrop.getOutput(result);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (resultUri != null) {

			// No rescale or JPEG round trip here, since applyMaxSize and applyCropOptions already
			// bound the crop output to 720 x 1080 at quality 90.
			selectedBitmap = BitmapFactory.decodeFile(new File(resultUri.getPath()).getAbsolutePath());

			double w = selectedBitmap.getWidth();
			double h = selectedBitmap.getHeight();
			float r = (float) h / (float) w;

			loadingIndicator.setVisibility(View.GONE);
			imageView.setImageBitmap(selectedBitmap);

			imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			int p = AppUtils.dpToPx(2);
			imageView.setPadding(p, p, p, p);

			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();

			DisplayMetrics metrics = new DisplayMetrics();

			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			lp.height = (int) ((metrics.widthPixels - AppUtils.dpToPx(40)) * r);
			imageView.setLayoutParams(lp);

			imageHolder.setVisibility(View.VISIBLE);
			removeImageView.setVisibility(View.VISIBLE);
			editImageView.setVisibility(View.VISIBLE);
		}
	}

	private void onStoragePermissionGranted() {
	}

	/**
	 * Both step methods only move currentStep; showCurrentStep applies the change to the views.
	 */
	private void nextStep() {
    	++currentStep;
        showCurrentStep();
    }

    /**
     * Callers reach this only above step 0, because onBackPressed and the toolbar navigation both
     * check currentStep first.
     */
    private void previousStep() {
    	--currentStep;
        showCurrentStep();
    }

    /**
     * Shows the input, title and hint for currentStep and labels the button as post on the last
     * step and next otherwise. An index past the end is pulled back by one, so an extra nextStep
     * leaves the wizard on the last step.
     */
    private void showCurrentStep() {
        if (currentStep < stepCount) {

            inputSwitcher.setDisplayedChild(currentStep);

            titleSwitcher.setText(stepTitles.get(currentStep));
            detailsSwitcher.setText(stepHints.get(currentStep));

            if (currentStep + 1 == stepCount) {

            	nextButton.setText(AppController.getInstance().getString(R.string.label_post));
            } else {

				nextButton.setText(AppController.getInstance().getString(R.string.label_next));
			}
        } else {

        	--currentStep;
        }

        updateStepVisibility();
    }

    /**
     * Sets the skip button, image holder and keyboard for each step. Only step 2 (description)
     * offers skip. Step 3 (picture) hides the keyboard, scrolls to the top and, when no image is
     * chosen yet, opens the picker after 500 ms.
     */
    private boolean updateStepVisibility() {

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
            	break;

            case 2:

                skipButton.setVisibility(View.VISIBLE);
				imageHolder.setVisibility(View.GONE);
				showKeyboard(descInput);
            	break;

				case 3:

				new Handler().post(new Runnable() {
					@Override
					public void run() {
						scrollView.smoothScrollTo(0, 0);
					}
				});

					AppUtils.hideKeyboard(titleInput);
	            	
	            skipButton.setVisibility(View.GONE);

                // Without an image the picker opens after a delay. With one, the holder is made
                // visible here, which is where images loaded by loadSharedImage or the
                // recent-picture extra first get their holder shown.
                if (selectedBitmap == null) {

                	new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							pickImageFromGallery();
						}
					}, 500);

					imageHolder.setVisibility(View.GONE);
                } else {

					imageHolder.setVisibility(View.VISIBLE);
                }
            	break;
		}

		return hasStepError;
    }

    /**
     * Returns true when the step fails, and the next and skip handlers advance only on false. Only
     * step 1 can fail, when the title is empty, showing that step's message from stepErrors; other
     * steps clear the error text, and an index outside 0 to 3 counts as failing.
     */
    private boolean validateCurrentStep() {

		hasStepError = false;

		switch (currentStep) {

			case 0:

				errorSwitcher.setText("");
				hasStepError = false;
				break;

			case 1:

				if (TextUtils.isEmpty(titleInput.getText())) {

					errorSwitcher.setText(stepErrors.get(currentStep));
					hasStepError = true;
				} else {

					errorSwitcher.setText("");
					hasStepError = false;
				}
				break;

			case 2:

				errorSwitcher.setText("");
				hasStepError = false;
				break;

			case 3:

				errorSwitcher.setText("");
				hasStepError = false;
				break;

			default:

				hasStepError = true;
				break;
		}

		return hasStepError;
    }
    
    /**
     * Labels appear in the spinner, and the lower-case values are what imageRequired compares and
     * submitPost sends; this order must stay aligned with stepBackgrounds.
     */
    private void populateCategories() {
    	
    	categories.add(new com.zenlevia.cnj.model.StringPair("Art", "art"));
		categories.add(new com.zenlevia.cnj.model.StringPair("Literature", "literature"));
		categories.add(new com.zenlevia.cnj.model.StringPair("Cuisine", "cuisine"));
		categories.add(new com.zenlevia.cnj.model.StringPair("Photography", "photography"));
		categories.add(new com.zenlevia.cnj.model.StringPair("Travel", "travel"));
		categories.add(new com.zenlevia.cnj.model.StringPair("Collection", "collection"));
		categories.add(new com.zenlevia.cnj.model.StringPair("Technology", "technology"));
		categories.add(new com.zenlevia.cnj.model.StringPair("Fashion", "fashion"));
		categories.add(new com.zenlevia.cnj.model.StringPair("Others", "others"));
    }

	/**
	 * True once WRITE_EXTERNAL_STORAGE is known to be held, either at requestStoragePermission or
	 * from a code 4 result; onCreate reads it straight after asking, so a shared image loads there
	 * only when permission was already held.
	 */
	private boolean storageGranted;

	/**
	 * Asks for storage with request code 4, which is used for shared images; for that code
	 * onRequestPermissionsResult updates storageGranted and, when granted, loads the shared image.
	 */
	private void requestStoragePermission() {

		if (ContextCompat.checkSelfPermission(CreatePostActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

					Snackbar snackbar = Snackbar.make(anchorLayout, R.string.storage_permission,
							Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							ActivityCompat.requestPermissions(CreatePostActivity.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									4);

						}
					});

					snackbar.setActionTextColor(Color.parseColor("#ffff00")).show();

				} else {

					ActivityCompat.requestPermissions(CreatePostActivity.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							4);
				}
		} else {

			storageGranted = true;
		}
	}
    
    /**
     * Asks for the camera with request code 2; when permission is already granted it makes the
     * same EasyImage.openCamera call that a granted code 2 result makes.
     */
    private void requestCameraPermission() {
		
		if (ContextCompat.checkSelfPermission(CreatePostActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						
				if (ActivityCompat.shouldShowRequestPermissionRationale(CreatePostActivity.this, Manifest.permission.CAMERA)) {
					
					Snackbar snackbar = Snackbar.make(anchorLayout, R.string.camera_permission,
				                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
				                            
				                            @Override
				                            public void onClick(View view) {
				                                
				                                ActivityCompat.requestPermissions(CreatePostActivity.this,
				                                		new String[]{Manifest.permission.CAMERA}, 
				                                        2);
				                            
				                            }
				                        });
					
					snackbar
				    .setActionTextColor(Color.parseColor("#ffff00"))
				    .show();
				
				} else {
					
					ActivityCompat.requestPermissions(CreatePostActivity.this,
							new String[]{Manifest.permission.CAMERA},
	                        2);
				}
		} else {

			EasyImage.openCamera(this, 0);
		}
	}
    
    /**
     * Common entry point for choosing an image, used by the add-image label, step 3, the remove
     * button, the image-required dialog and cancelled results. Without storage permission it asks
     * with code 1, through a snackbar first when a rationale is due. A granted code 1 result opens
     * the bottom picker, just as the granted branch here does.
     */
    private void pickImageFromGallery() {
		
		if (ContextCompat.checkSelfPermission(CreatePostActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(CreatePostActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				Snackbar snackbar = Snackbar.make(anchorLayout, R.string.storage_permission,
				                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
				                            
				                            @Override
				                            public void onClick(View view) {
				                                
				                                ActivityCompat.requestPermissions(CreatePostActivity.this,
				                                		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
				                                        1);
				                            
				                            }
				                        });
					
					snackbar
				    .setActionTextColor(Color.parseColor("#ffff00"))
				    .show();
				
			} else {
				
				ActivityCompat.requestPermissions(CreatePostActivity.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
			}
		} else {

			openBottomPicker();
		}
	}

	/**
	 * Reached from the bottom picker's album action and uses code 3. A granted code 3 result calls
	 * launchAlbum directly, while the already-granted path here chooses between EasyImage.openGallery and
	 * launchAlbum by extPickerEnabled.
	 */
	private void openAlbumPicker() {

		if (ContextCompat.checkSelfPermission(CreatePostActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
				if (ActivityCompat.shouldShowRequestPermissionRationale(CreatePostActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					
					Snackbar snackbar = Snackbar.make(anchorLayout, R.string.storage_permission,
				                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
				                            
				                            @Override
				                            public void onClick(View view) {
				                                
				                                ActivityCompat.requestPermissions(CreatePostActivity.this,
				                                		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
				                                        3);
				                            
				                            }
				                        });
					
					snackbar
				    .setActionTextColor(Color.parseColor("#ffff00"))
				    .show();
				
				} else {
					
					ActivityCompat.requestPermissions(CreatePostActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
				}
		} else {

			if(extPickerEnabled) {

				EasyImage.openGallery(this, 0);
			}
			else {

				launchAlbum();
			}
		}
	}

	/**
	 * Starts the album screen with an empty path list under the same key that onActivityResult
	 * later reads for request code 27, where the first returned path becomes the image.
	 */
	private void launchAlbum() {

		List<String> paths = new ArrayList<>();

		Intent intent = new Intent(CreatePostActivity.this, AlbumActivity.class);

		intent.putStringArrayListExtra(Config.pathExtra, (ArrayList<String>)paths);
		startActivityForResult(intent, 27);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
	
	/**
	 * Writes the bitmap as a quality-100 JPEG to a new temp file in a .temp folder on external
	 * storage and returns its file URI, which cropSelectedImage uses as the crop source, or null
	 * when the file cannot be made or opened; the file is kept in tempSourceFile for deletion in
	 * onDestroy.
	 */
	public Uri saveBitmapToTempUri(final Bitmap bmp) {

		File tempFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/");

		tempFolder.mkdir();

		try {
			tempSourceFile = File.createTempFile("x_crpsrc_img", ".jpg", tempFolder);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		byte[]imageToWriteBytes = bytes.toByteArray();

		FileOutputStream fileOutputStream = null;

		try {
			fileOutputStream = new FileOutputStream(tempSourceFile);
		} catch(FileNotFoundException ex) { ex.printStackTrace(); return null; }

		try {
			fileOutputStream.write(imageToWriteBytes);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException ex) { ex.printStackTrace(); }

		return Uri.fromFile(tempSourceFile);
	}
	
	/**
	 * Only the shared text is used, decoded from HTML, and it fills the title, not the
	 * description.
	 */
	void fillSharedText(Intent intent) {
		
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            titleInput.setText(AppUtils.decodeHtml(sharedText));
        }
	}
	
	/**
	 * True only when the title and description are both empty and no image is chosen; any one of
	 * them makes the post non-empty, and then onBackPressed asks before discarding.
	 */
	protected boolean isPostEmpty() {

		boolean emptyPost = TextUtils.isEmpty("" + titleInput.getText());

		emptyPost = !TextUtils.isEmpty("" + descInput.getText()) ? false : emptyPost;

		emptyPost = selectedBitmap != null ? false : emptyPost;
		
		return emptyPost;
	}
	
	/**
	 * Decodes the image URI from a share intent like the other paths but leaves imageHolder
	 * hidden; step 3 in updateStepVisibility shows it because selectedBitmap is then set. A read
	 * error shows a snackbar and returns early.
	 */
	void loadSharedImage(Intent intent) {

		try {

			Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

			if (imageUri != null) {

				try {

					selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
				} catch (IOException ex) {

					ex.printStackTrace();

					Snackbar.make(anchorLayout, R.string.label_get_pic_failed, Snackbar.LENGTH_SHORT).show();
					return;
				}

				double w = selectedBitmap.getWidth();
				double h = selectedBitmap.getHeight();
				float r = (float) h / (float) w;

				if (w > 720) {

					selectedBitmap = Bitmap.createScaledBitmap(
							selectedBitmap, 720, (int) (720 * r), true);
				} else {

					selectedBitmap = Bitmap.createScaledBitmap(
							selectedBitmap, (int) w, (int) h, true);
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
				byte[] imageBytes = baos.toByteArray();
				selectedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes));

				loadingIndicator.setVisibility(View.GONE);
				imageView.setImageBitmap(selectedBitmap);

				imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				int p = AppUtils.dpToPx(2);
				imageView.setPadding(p, p, p, p);

				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();

				DisplayMetrics metrics = new DisplayMetrics();

				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				lp.height = (int) ((metrics.widthPixels - AppUtils.dpToPx(40)) * r);
				imageView.setLayoutParams(lp);

				removeImageView.setVisibility(View.VISIBLE);
				editImageView.setVisibility(View.VISIBLE);


			}
		} catch (Exception ex) {

			ex.printStackTrace();

			Snackbar.make(anchorLayout, R.string.label_get_pic_failed, Snackbar.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * An image is required only when none is chosen and the category value is art or photography;
	 * for example, photography with selectedBitmap null gives true, and travel gives false.
	 */
	protected boolean imageRequired() {

		boolean requirePic = false;
		
		String categ = "" + categories.get(categorySpinner.getSelectedItemPosition()).getSecond();
		
		requirePic = selectedBitmap == null
                ? (categ.equals("art") || categ.equals("photography"))
                        ? true : false
                : false;
				
		
		return requirePic;
	}
	
	/**
	 * Builds and shows a new bottom picker on every call, replacing bottomPicker, which onDestroy
	 * tears down. A picked URI goes through the same decode, 720-pixel cap and JPEG round trip as
	 * the other paths. The picker's album action leads to openAlbumPicker and its camera action to
	 * requestCameraPermission.
	 */
	protected void openBottomPicker() {
		
		bottomPicker = new TedBottomPicker.Builder(this)
		.setOnImageSelectedListener(new TedBottomPicker.OnImageSelectedListener() {
			
			@Override
			public void onImageSelected(Uri uri) {

				try {

					try {
						selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
					} catch (IOException ex) {

						ex.printStackTrace();

						Snackbar.make(anchorLayout, R.string.label_get_pic_failed, Snackbar.LENGTH_SHORT).show();
						return;
					}

				double w = selectedBitmap.getWidth();
				double h = selectedBitmap.getHeight();
				float r = (float) h / (float) w;

				if (w > 720) {

					selectedBitmap = Bitmap.createScaledBitmap(
							selectedBitmap, 720, (int) (720 * r), true);
				} else {

					selectedBitmap = Bitmap.createScaledBitmap(
							selectedBitmap, (int) w, (int) h, true);
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
				byte[] imageBytes = baos.toByteArray();
				selectedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes));

				loadingIndicator.setVisibility(View.GONE);
				imageView.setImageBitmap(selectedBitmap);

				imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				int p = AppUtils.dpToPx(2);
				imageView.setPadding(p, p, p, p);

				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();

				DisplayMetrics metrics = new DisplayMetrics();

				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				lp.height = (int) ((metrics.widthPixels - AppUtils.dpToPx(40)) * r);
				imageView.setLayoutParams(lp);

				imageHolder.setVisibility(View.VISIBLE);
				removeImageView.setVisibility(View.VISIBLE);
				editImageView.setVisibility(View.VISIBLE);
				} catch (Exception ex) {

					ex.printStackTrace();

					Snackbar.make(anchorLayout, R.string.label_get_pic_failed, Snackbar.LENGTH_SHORT).show();
				}
			}
		})
		.setOnGalleryClickListener(new TedBottomPicker.OnGalleryClickListener() {
			
			@Override
			public void onGalleryClick() {
				
				openAlbumPicker();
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
			public void onError(String message) {

				Snackbar.make(anchorLayout, R.string.label_get_pic_failed, Snackbar.LENGTH_SHORT).show();
			}
		})
		.setPreviewMaxCount(2002)
		.setSpacingResId(R.dimen.item_space)
		.setPeekHeight(getResources().getDisplayMetrics().heightPixels / 2)
		.create();
		
		
		
		bottomPicker.show(getSupportFragmentManager());
	}

    /**
     * Called on the last step. When imageRequired holds, a dialog offers two paths: one listener
     * submits without a picture and the other reopens the picker. Otherwise the post is submitted
     * at once.
     */
    private void confirmSubmitOrAddImage() {

		if(imageRequired()) {

			dialog = new SweetAlertDialog(this);
			dialog.setTitleText(AppController.getInstance().getString(R.string.label_add_pic));
			dialog.setContentText(AppController.getInstance().getString(R.string.label_add_pic_msg));
			dialog.setConfirmText(AppController.getInstance().getString(R.string.bs_delete_event_yes));
			dialog.showCancelButton(true);
			dialog.setCancelText(AppController.getInstance().getString(R.string.bs_delete_event_no));
			dialog.setCancelable(true);

			dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {

					sweetAlertDialog.dismiss();

					submitPost();
				}
			});

			dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {

					sweetAlertDialog.dismiss();

					pickImageFromGallery();
				}
			});

			dialog.show();
		} else {

			submitPost();
		}
	}
	
	
	/*------------------------- POST UPLOAD ------------------------------*/

	protected void submitPost() {

		// The next button is disabled first, so a second tap on it cannot submit again before
		// finish takes effect.
		nextButton.setEnabled(false);

		postRequestId = UUID.randomUUID().toString();
		
		File tempFile = null;
		// Concatenating with an empty string turns the category value and the editable texts into
		// plain Strings for the job.
		String categ = "" + categories.get(categorySpinner.getSelectedItemPosition()).getSecond();
		String title = ""+titleInput.getText();
		String description = ""+descInput.getText();
		String attachment = null;
		String postWithImage = null;
		
		if(selectedBitmap != null) {

			// The attachment name is ImgUp_ plus a random number from 1 to 10000, because
			// nextInt(10000) gives 0 to 9999 before the +1; for example, a draw of 41 gives
			// ImgUp_42.jpeg.
			attachment = "ImgUp_" + (1 + new Random().nextInt(10000)) + ".jpeg";
			
			String imagesFolder = Environment.getExternalStorageDirectory() + "/Vistamo/upload/";
			
			File f = new File(imagesFolder);
			
			if(!f.exists()){
				
				f.mkdirs();
			}
			
			// A .nomedia file in the upload folder keeps Android's media scanner from listing
			// these upload copies in galleries.
			File nomedia = new File(imagesFolder, ".nomedia");
			
			if(!nomedia.exists()){
				
				try {
					
					nomedia.createNewFile();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
			
			tempFile = new File(f, attachment);
			
			FileOutputStream fOut = null;
			
			try {
				
				fOut = new FileOutputStream(tempFile);
			} catch (FileNotFoundException e1) {

				e1.printStackTrace();
				// Nothing is queued, so the user can try again.
				nextButton.setEnabled(true);
				Snackbar.make(anchorLayout, R.string.failed_to_save, Snackbar.LENGTH_LONG).show();
				return;
			}

			// The image is written to the upload folder at JPEG quality 90, and tempFile and its
			// name are then passed to the job.
			selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			
			if(fOut != null) {
				
				try {
					
					fOut.flush();
					fOut.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
			
			// Y or N tells the job whether an attachment comes with the post; for N, tempFile and
			// attachment stay null.
			postWithImage = "Y";
		} else {
			
			postWithImage = "N";
		}

		// The stored user id (default 0) and security token (default empty) go with the post. The
		// job is only enqueued here, and the activity finishes right after with RESULT_OK.
		jobManager.addJobInBackground(
				new UploadPostJob(tempFile, attachment,
						postWithImage, categ,
						title, description, postRequestId, prefs.getString("logged_in_user_id", "0"),
						prefs.getString("logged_in_user_sec_token", "")));
		
		setResult(RESULT_OK, new Intent());
		
		finish();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every result first goes through EasyImage.handleActivityResult with three callbacks. A delivered file is
		// loaded through loadSelectedImage. The other two reopen the picker while no image is
		// shown, and for the camera source the leftover photo file is deleted first. The crop and
		// album codes are handled after that.
		EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
			
			@Override
			public void onCanceled(EasyImage.ImageSource imageSource, int type) {
				
				if(imageSource == EasyImage.ImageSource.CAMERA) {
					
					// Remove the photo left behind by the cancelled camera capture
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(CreatePostActivity.this);
                    
                    if(photoFile != null) photoFile.delete();
				}

				// The picker reopens only while no image is shown, so an existing image stays when
				// a later pick ends without a result.
				if (imageHolder.getVisibility() == View.GONE) {

					pickImageFromGallery();
				}
			}
			
			@Override
			public void onImagePicked(File imageFile, EasyImage.ImageSource imageSource, int type) {
				
				loadSelectedImage(imageFile);
			}
			
			@Override
			public void onImagePickerError(Exception e, EasyImage.ImageSource imageSource, int type) {
				
				if (imageHolder.getVisibility() == View.GONE) {

					pickImageFromGallery();
				}
			}
		});

		// Crop results are passed on whatever the result code; handleCropResult ignores a missing
		// output.
		if(requestCode == UCrop.REQUEST_CROP) {

			handleCropResult(data);
		} else if(requestCode == 27) {

			// For code 27 the first returned path becomes the image; a cancelled album screen
			// reopens the picker while no image is shown.
			if(resultCode == RESULT_OK) {

				List<String> imagePaths = data.getStringArrayListExtra(Config.pathExtra);

				loadSelectedImage(new File(imagePaths.get(0)));
			} else if (imageHolder.getVisibility() == View.GONE) {

				pickImageFromGallery();
			}
		}
	}

    /**
     * At step 0 a non-empty draft needs confirmation: the first listener only closes the dialog,
     * and the second cancels the activity with a fade. An empty draft leaves at once, and later
     * steps go back one step.
     */
    @Override
    public void onBackPressed() {
    	
    	//Go back to previous step until first step of the input is reached
    	
        if (currentStep == 0) {

			AppUtils.hideKeyboard(titleInput);

        	if(!isPostEmpty()) {
    			
    			dialog = new SweetAlertDialog(this);
    			dialog.setTitleText(AppController.getInstance().getString(R.string.label_discard_post));
    			dialog.setContentText(AppController.getInstance().getString(R.string.label_leave_page));
    			dialog.setConfirmText(AppController.getInstance().getString(R.string.bs_delete_event_yes));
    			dialog.showCancelButton(true);
    			dialog.setCancelText(AppController.getInstance().getString(R.string.bs_delete_event_no));
    			dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

    				@Override
    				public void onClick(SweetAlertDialog sweetAlertDialog) {

    					sweetAlertDialog
                        .dismiss();
    				}
    			});
    			
    			dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

    				@Override
    				public void onClick(SweetAlertDialog sweetAlertDialog) {

    					setResult(RESULT_CANCELED);
						sweetAlertDialog.dismiss();
						finish();
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    				}
    			});
    			
    			dialog.show();
            } else {
    			
            	setResult(RESULT_CANCELED);
        		finish();
        		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    		}
        } else {

			previousStep();
        }
    }

	/**
	 * Sets up views and listeners, builds the step lists and categories, then handles share and
	 * recent-picture intents before showing step 0. showCurrentStep must run after those lists and
	 * views exist, since it indexes stepTitles and touches the keyboard, skip button and image
	 * holder.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		storageGranted = false;
		
		setContentView(R.layout.activity_create_post);

		prefs = AppController.getDefaultPreferences(this);

		// Read once here; prefListener keeps it current while the activity is open.
		extPickerEnabled = prefs.getBoolean("pref_key_ext_img_picker_enabled", false);

		prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			                                      String key) {

				// Only the external-picker key is handled; other preference changes are ignored.
				if("pref_key_ext_img_picker_enabled".equals(key)) {

					extPickerEnabled = sharedPreferences.getBoolean("pref_key_ext_img_picker_enabled", false);
				}
			}
		};

		prefs.registerOnSharedPreferenceChangeListener(prefListener);
		
		jobManager = AppController.getInstance().getJobManager();
		postRequestId = UUID.randomUUID().toString();
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_create_post);

		if (toolbar != null) {

			toolbar.getMenu().clear();

			toolbar.setTitle("");

			setSupportActionBar(toolbar);

			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			TextView tv_toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_create_post_title);
			tv_toolbar_title.setText(AppController.getInstance().getString(R.string.label_create_post_title));

			// The navigation arrow mirrors onBackPressed: at step 0 it runs the discard check, and
			// otherwise it steps back.
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (currentStep == 0) {

						onBackPressed();
					} else {

						previousStep();
					}
				}
			});
		}
		
		anchorLayout = (FrameLayout) findViewById(R.id.create_post_anchor);
		nextButton = (TextView) toolbar.findViewById(R.id.toolbar_create_post_nxt);
		// Advances only when validateCurrentStep reports no error; on the last step it calls
		// confirmSubmitOrAddImage instead of nextStep.
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (!validateCurrentStep()) {

					if (currentStep + 1 == stepCount) {

						confirmSubmitOrAddImage();
					} else {

						nextStep();
					}
				}
			}
		});

		loadingLayout = (LinearLayout) findViewById(R.id.ll_loading_create_post);

		scrollView = (ScrollView) findViewById(R.id.container_sv);

		titleSwitcher = (TextSwitcher) findViewById(R.id.title_switcher);

		titleSwitcher.setInAnimation(createAnimation(R.anim.slide_in_to_bottom, true));
		titleSwitcher.setOutAnimation(createAnimation(R.anim.slide_out_to_top, false));

		errorSwitcher = (TextSwitcher) findViewById(R.id.error_switcher);

		errorSwitcher.setInAnimation(createAnimation(android.R.anim.slide_in_left, true));
		errorSwitcher.setOutAnimation(createAnimation(android.R.anim.slide_out_right, false));

		detailsSwitcher = (TextSwitcher)findViewById(R.id.details_switcher);

		detailsSwitcher.setInAnimation(createAnimation(R.anim.alpha_in, true));
		detailsSwitcher.setOutAnimation(createAnimation(R.anim.alpha_out, false));

		inputSwitcher = (ViewAnimator)findViewById(R.id.input_switcher);

		inputSwitcher.setInAnimation(createAnimation(R.anim.alpha_in, true));
		inputSwitcher.setOutAnimation(createAnimation(R.anim.alpha_out, false));

		skipButton = (TextView) findViewById(R.id.step_skip);
		// Skip runs the same checks as next. It is visible only on the description step, where
		// validation never fails, so there it always advances.
		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (!validateCurrentStep()) {

					if (currentStep + 1 == stepCount) {

						confirmSubmitOrAddImage();
					} else {

						nextStep();
					}
				}
			}
		});
		
		categories = new ArrayList<>();
		populateCategories();

		// The three lists are indexed by step in the order category, title, description, picture;
		// stepCount relies on each having exactly four entries.
		stepTitles = new ArrayList<String>();
		stepErrors = new ArrayList<String>();
		stepHints = new ArrayList<String>();

		stepTitles.add(AppController.getInstance().getString(R.string.label_category));
		stepTitles.add(AppController.getInstance().getString(R.string.label_title));
		stepTitles.add(AppController.getInstance().getString(R.string.label_description));
		stepTitles.add(AppController.getInstance().getString(R.string.label_picture));

		stepErrors.add(AppController.getInstance().getString(R.string.label_err_category));
		stepErrors.add(AppController.getInstance().getString(R.string.label_err_title));
		stepErrors.add(AppController.getInstance().getString(R.string.label_err_description));
		stepErrors.add(AppController.getInstance().getString(R.string.label_err_picture));

		stepHints.add(AppController.getInstance().getString(R.string.label_category_msg));
		stepHints.add(AppController.getInstance().getString(R.string.label_title_msg));
		stepHints.add(AppController.getInstance().getString(R.string.label_description_msg));
		stepHints.add(AppController.getInstance().getString(R.string.label_picture_msg));

		categorySpinner = (XprSpinner)findViewById(R.id.sp_category);

		CategoryAdapter categoryAdapter = new CategoryAdapter(this,
		                                                      R.layout.category_spinner_items, categories);
		// Starts with the first category's background to match the spinner's initial position 0.
		categorySpinner.setBackgroundResource(stepBackgrounds[0]);
		categorySpinner.setAdapter(categoryAdapter);
		
		// Each selection swaps the spinner background to the drawable at the same position in
		// stepBackgrounds.
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

				categorySpinner.setBackgroundResource(stepBackgrounds[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
        
		titleInput = (AppCompatEditText) findViewById(R.id.et_title);
		descInput = (AppCompatEditText) findViewById(R.id.et_desc);

		descInput.clearComposingText();

        addImageLabel = (TextView) findViewById(R.id.tv_image);
        addImageLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
                pickImageFromGallery();
			}
		});
        
        imageHolder = (FrameLayout) findViewById(R.id.fl_image_holder);
        
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.aiv_loading);
        imageView = (ImageView) findViewById(R.id.iv_image);
        removeImageView = (ImageView) findViewById(R.id.iv_remove_image);
		editImageView = (ImageView) findViewById(R.id.iv_edit_image);
		// Removing clears the preview and selectedBitmap, then reopens the picker after 300 ms so
		// a replacement can be chosen.
		removeImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				imageHolder.setVisibility(View.GONE);
				removeImageView.setVisibility(View.GONE);
				editImageView.setVisibility(View.GONE);
				loadingIndicator.setVisibility(View.GONE);
				imageView.setImageBitmap(null);
				selectedBitmap = null;

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						pickImageFromGallery();
					}
				}, 300);
			}
		});

		// Editing sends message 5111 with no delay; MessageHandler then calls cropSelectedImage
		// from the main looper if the activity is still referenced.
		editImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Cropping runs through the handler
				messageHandler.sendEmptyMessageDelayed(5111, 0);
			}
		});
		
		
		EasyImage.configuration(this).setImagesFolderName(".temp").saveInAppExternalFilesDir();
		
		/*---------------------Check if the intent was sent from other apps to share data -------------------*/
        
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // For a share intent the user must have both a stored id and a stored token, or else the
        // login screen opens and this activity finishes. A user whose validated flag is false goes
        // to email validation instead, and a missing flag counts as true.
        if (Intent.ACTION_SEND.equals(action)  &&  type != null) {

        	if (prefs.getString("logged_in_user_id", null) == null
					|| prefs.getString("logged_in_user_sec_token", null) == null) {

				startActivity(new Intent(CreatePostActivity.this, XLoginActivity.class));
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			} else {

				boolean uservalidated = prefs.getBoolean("logged_in_user_validated", true);

				if(uservalidated) {

					// Plain text fills the title; any image type goes through the storage check
					// first.
					if ("text/plain".equals(type)) {

						fillSharedText(intent);
					} else if (type.startsWith("image/")) {

						// The image loads now only if permission was already held; when a request
						// is needed, a granted code 4 result sets storageGranted and loads the
						// image.
						requestStoragePermission();

						if (storageGranted) loadSharedImage(intent);
					}
				} else {

					finish();
					startActivity(new Intent(CreatePostActivity.this, EmailValidationActivity.class));
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
        }

		// A recent picture URI passed as a string extra is decoded like the other paths, and step
		// 3 shows its holder later. A read error shows a snackbar and returns from onCreate early,
		// which skips showCurrentStep and the analytics hit.
		fromRecentPic = getIntent().getBooleanExtra("FROM_RECENT_PIC", false);

		if(fromRecentPic) {

			try {

				recentPicUri = Uri.parse(getIntent().getStringExtra("URI_RECENT_PIC"));

				try {

					selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), recentPicUri);
				} catch (IOException ex) {

					ex.printStackTrace();

					Snackbar.make(anchorLayout, R.string.label_get_pic_failed, Snackbar.LENGTH_SHORT).show();
					return;
				}

				double w = selectedBitmap.getWidth();
				double h = selectedBitmap.getHeight();
				float r = (float) h / (float) w;

				if (w > 720) {

					selectedBitmap = Bitmap.createScaledBitmap(
							selectedBitmap, 720, (int) (720 * r), true);
				} else {

					selectedBitmap = Bitmap.createScaledBitmap(
							selectedBitmap, (int) w, (int) h, true);
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
				byte[] imageBytes = baos.toByteArray();
				selectedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes));

				imageView.setImageBitmap(selectedBitmap);

				imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				int p = AppUtils.dpToPx(2);
				imageView.setPadding(p, p, p, p);

				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();

				DisplayMetrics metrics = new DisplayMetrics();

				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				lp.height = (int) ((metrics.widthPixels - AppUtils.dpToPx(40)) * r);
				imageView.setLayoutParams(lp);

				removeImageView.setVisibility(View.VISIBLE);
				editImageView.setVisibility(View.VISIBLE);
			} catch (Exception ex) {

				ex.printStackTrace();

				Snackbar.make(anchorLayout, R.string.label_get_pic_failed, Snackbar.LENGTH_SHORT).show();
			}
		}

        // Step 0 is applied only after every view and list above exists.
        showCurrentStep();

		// Sends a screen-view hit after passing the tracker a label that includes the stored user
		// name.
		Tracker tracker = ((AppController)getApplication()).getTracker();
		tracker.setScreenName(prefs.getString("logged_in_user_name", "") + " | CreatePost | Ver 2.1.6");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * All cleanup sits in one try so that a failure still reaches super.onDestroy. It dismisses
	 * the picker and dialog, drops a pending crop message and deletes the last crop source file.
	 */
	@Override
	public void onDestroy() {

		try {

			if (bottomPicker != null) bottomPicker.dismiss();
			if (dialog != null) dialog.dismiss();

			messageHandler.removeMessages(5111);

			EasyImage.clearPublicTemp(this);
			EasyImage.clearConfiguration(this);

			try {

				if (tempSourceFile != null) tempSourceFile.delete();
			} catch (Exception ex) {

				ex.printStackTrace();
			}
		} catch(Exception ex) {

			ex.printStackTrace();
		}
		
		super.onDestroy();
	}

	/**
	 * Routes the back key to onBackPressed and consumes it, so the framework's key-up does not go
	 * back a second time; other keys return whatever super.onKeyDown returns.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent k){
		if(k.getKeyCode() == k.KEYCODE_BACK) {
			
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, k);
	}

	/**
	 * Feeds categories to the spinner and inflates a new view on every call instead of reusing
	 * convertView. The closed spinner and the drop-down use different layouts, and both show the
	 * pair's getFirst label.
	 */
	public class CategoryAdapter extends ArrayAdapter<com.zenlevia.cnj.model.StringPair>{
		
		List<com.zenlevia.cnj.model.StringPair> items;
		
		public CategoryAdapter(Context context, int resource, List<com.zenlevia.cnj.model.StringPair> items) {
			super(context, resource, items);
			this.items = items;
			}
			
			public View buildSpinnerView(final int position, View convertView,
			ViewGroup parent) {
				
			View spinnerElement = getLayoutInflater().inflate(R.layout.category_spinner_items, parent, false);
			
			TextView category = (TextView)spinnerElement.findViewById(R.id.tv_spinner_category);
			category.setText(items.get(position).getFirst());
			category.setSelected(true);
			
			return spinnerElement;
		    }
			
			@Override 
			public View getDropDownView(final int position, View convertView,
			    ViewGroup parent) {
				
				return buildDropDownView(position, convertView, parent);
		    }

		    @Override 
		    public View getView(final int position, View convertView, ViewGroup parent) {
		    	
		        return buildSpinnerView(position, convertView, parent);
		    }
		    
		    public View buildDropDownView(final int position, View convertView, ViewGroup parent) {
				
		    	final View spinnerDropDownElement = getLayoutInflater().inflate(R.layout.cat_spinner_drp_view, parent, false);
			
				TextView category = (TextView)spinnerDropDownElement.findViewById(R.id.tv_spinner_cat);
				category.setText(items.get(position).getFirst());
				category.setSelected(true);
			
		        return spinnerDropDownElement;
		    }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Request codes map back to the flow that asked: 1 opens the bottom picker, 2 repeats the
	 * camera call, 3 opens the album screen, and 4 records storageGranted. Empty grantResults, as
	 * when a request is interrupted, count as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 1) {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				openBottomPicker();
				onStoragePermissionGranted();
			} else {

				Snackbar.make(anchorLayout, R.string.perm_gallery_denied, Snackbar.LENGTH_LONG).show();
			}
		} else if(requestCode == 2) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				EasyImage.openCamera(this, 0);
			} else {

				Snackbar.make(anchorLayout, R.string.perm_camera_denied, Snackbar.LENGTH_LONG).show();
			}
		} else if(requestCode == 3) {

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				launchAlbum();
				onStoragePermissionGranted();
			} else {

				Snackbar.make(anchorLayout, R.string.perm_gallery_denied, Snackbar.LENGTH_LONG).show();
			}
		} else if(requestCode == 4) {

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				storageGranted = true;
				loadSharedImage(getIntent());
			} else {

				storageGranted = false;

				Snackbar.make(anchorLayout, R.string.perm_gallery_denied, Snackbar.LENGTH_LONG).show();
			}
		}
	}
}
