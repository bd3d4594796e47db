// Small replacement of TedBottomPicker: a bottom sheet with a camera tile, a gallery tile and the
// device's latest pictures from MediaStore; a tap on a picture hands its Uri to the listener.
package gun0912.tedbottompicker;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a bottom sheet grid whose first two cells are text tiles for camera and gallery, followed
 * by up to previewMaxCount of the newest MediaStore image thumbnails; a tap dismisses the sheet
 * and calls the matching listener held by the Builder, which create() attaches to the fragment.
 */
public class TedBottomPicker extends BottomSheetDialogFragment {

    public interface OnImageSelectedListener {
        void onImageSelected(Uri uri);
    }

    public interface OnErrorListener {
        void onError(String message);
    }

    public interface OnCameraClickListener {
        void onCameraClick();
    }

    public interface OnGalleryClickListener {
        void onGalleryClick();
    }

    Builder builder;

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "TedBottomPicker");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), getTheme());
        final List<Long> ids = new ArrayList<>();
        try {
            Cursor c = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (c != null && c.moveToNext() && ids.size() < builder.previewMaxCount) ids.add(c.getLong(0));
            if (c != null) c.close();
        } catch (Exception e) {
            if (builder.onErrorListener != null) builder.onErrorListener.onError(e.getMessage());
        }
        GridView grid = new GridView(getContext());
        grid.setNumColumns(3);
        int space = builder.spacingResId != 0 ? getResources().getDimensionPixelSize(builder.spacingResId) : 0;
        grid.setHorizontalSpacing(space);
        grid.setVerticalSpacing(space);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return ids.size() + 2;
            }

            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                int size = parent.getWidth() / 3;
                if (position < 2) {
                    TextView tile = new TextView(parent.getContext());
                    tile.setText(position == 0 ? "Camera" : "Gallery");
                    tile.setGravity(android.view.Gravity.CENTER);
                    tile.setMinHeight(size);
                    return tile;
                }
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
                image.setLayoutParams(new GridView.LayoutParams(-1, size));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                try {
                    image.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(parent.getContext().getContentResolver(),
                            ids.get(position - 2), MediaStore.Images.Thumbnails.MINI_KIND, null));
                } catch (Exception e) {
                    image.setImageBitmap(null);
                }
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (position == 0) {
                    // With no camera listener set, a camera tap here only dismisses the sheet,
                    // unlike TedBottomPicker, which then starts the camera itself; the gallery
                    // tile below likewise does nothing more without its listener.
                    if (builder.onCameraClickListener != null) builder.onCameraClickListener.onCameraClick();
                } else if (position == 1) {
                    if (builder.onGalleryClickListener != null) builder.onGalleryClickListener.onGalleryClick();
                } else if (builder.onImageSelectedListener != null) {
                    builder.onImageSelectedListener.onImageSelected(
                            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ids.get(position - 2)));
                }
            }
        });
        dialog.setContentView(grid);
        if (builder.peekHeight > 0) {
            BottomSheetBehavior.from((View) grid.getParent()).setPeekHeight(builder.peekHeight);
        }
        return dialog;
    }

    public static class Builder {
        OnImageSelectedListener onImageSelectedListener;
        OnErrorListener onErrorListener;
        OnCameraClickListener onCameraClickListener;
        OnGalleryClickListener onGalleryClickListener;
        int previewMaxCount = 25;
        int spacingResId;
        int peekHeight;

        /**
         * The context is ignored in this stub; the fragment uses its own getContext() once shown.
         */
        public Builder(Context context) {
        }

        public Builder setOnImageSelectedListener(OnImageSelectedListener listener) {
            onImageSelectedListener = listener;
            return this;
        }

        public Builder setOnErrorListener(OnErrorListener listener) {
            onErrorListener = listener;
            return this;
        }

        public Builder setOnCameraClickListener(OnCameraClickListener listener) {
            onCameraClickListener = listener;
            return this;
        }

        public Builder setOnGalleryClickListener(OnGalleryClickListener listener) {
            onGalleryClickListener = listener;
            return this;
        }

        public Builder setPreviewMaxCount(int previewMaxCount) {
            this.previewMaxCount = previewMaxCount;
            return this;
        }

        public Builder setSpacingResId(int spacingResId) {
            this.spacingResId = spacingResId;
            return this;
        }

        public Builder setPeekHeight(int peekHeight) {
            this.peekHeight = peekHeight;
            return this;
        }

        public TedBottomPicker create() {
            TedBottomPicker picker = new TedBottomPicker();
            picker.builder = this;
            return picker;
        }
    }
}
