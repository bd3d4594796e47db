// Small replacement of EasyImage: opens the camera or the gallery, copies the picture into a temp
// file of the app and hands that file to the caller's callback.
package pl.aprilapps.easyimage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {

    static final String PREFS = "pl.aprilapps.easyimage";
    private static final int REQ_GALLERY = 0x3400;
    private static final int REQ_CAMERA = 0x3800;

    public enum ImageSource { GALLERY, DOCUMENTS, CAMERA }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagePicked(File imageFile, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static File folder(Context context) {
        SharedPreferences p = prefs(context);
        File base = p.getBoolean("external", false) ? context.getExternalFilesDir(null) : null;
        File dir = new File(base != null ? base : context.getCacheDir(), p.getString("folder", "EasyImage"));
        dir.mkdirs();
        return dir;
    }

    public static Configuration configuration(Context context) {
        return new Configuration(context);
    }

    public static void openGallery(Activity activity, int type) {
        prefs(activity).edit().putInt("type", type).apply();
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .setType("image/*"), REQ_GALLERY);
    }

    public static void openCamera(Activity activity, int type) {
        try {
            File photo = File.createTempFile("camera_", ".jpg", folder(activity));
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            prefs(activity).edit().putInt("type", type).putString("photo", photo.getPath())
                    .putString("photo_uri", String.valueOf(uri)).apply();
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri), REQ_CAMERA);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = prefs(context).getString("photo", null);
        File photo = path == null ? null : new File(path);
        return photo != null && photo.exists() ? photo : null;
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_GALLERY && requestCode != REQ_CAMERA) {
            return;
        }
        SharedPreferences p = prefs(activity);
        int type = p.getInt("type", 0);
        // Only gallery and camera results are handled in this stub, so DOCUMENTS is never
        // reported; EasyImage also handles results from its document and chooser pickers.
        ImageSource source = requestCode == REQ_CAMERA ? ImageSource.CAMERA : ImageSource.GALLERY;
        Uri cameraUri = source == ImageSource.CAMERA ? Uri.parse(p.getString("photo_uri", "")) : null;
        try {
            if (resultCode != Activity.RESULT_OK) {
                callbacks.onCanceled(source, type);
                return;
            }
            File file = source == ImageSource.CAMERA ? new File(p.getString("photo", ""))
                    : File.createTempFile("gallery_", ".jpg", folder(activity));
            InputStream in = activity.getContentResolver().openInputStream(cameraUri != null ? cameraUri : data.getData());
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            out.close();
            p.edit().remove("photo").apply();
            callbacks.onImagePicked(file, source, type);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, type);
        } finally {
            if (cameraUri != null && cameraUri.getScheme() != null) {
                activity.getContentResolver().delete(cameraUri, null, null);
            }
        }
    }

    public static void clearPublicTemp(Context context) {
        File[] files = folder(context).listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    public static void clearConfiguration(Context context) {
        prefs(context).edit().clear().apply();
    }
}
