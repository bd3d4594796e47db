// Small replacement of TedBottomPicker (gun0912.tedbottompicker): a bottom sheet with a camera tile, a
// gallery tile and the device's latest pictures; a tap on a picture hands its content Uri to the listener.
package gun0912.tedbottompicker;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TedBottomPicker extends BottomSheetDialogFragment {

    public interface OnImageSelectedListener {
        void onImageSelected(Uri uri);
    }

    public interface OnGalleryClickListener {
        void onGalleryClick();
    }

    public interface OnCameraClickListener {
        void onCameraClick();
    }

    public interface OnErrorListener {
        void onError(String message);
    }

    private Builder builder;

    public void show(FragmentManager fragmentManager) {
        fragmentManager.beginTransaction().add(this, getTag()).commitAllowingStateLoss();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        if (builder == null) {
            dismissAllowingStateLoss();
            return;
        }
        final List<Uri> pictures = new ArrayList<>();
        try {
            Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext() && pictures.size() < builder.previewMaxCount) {
                    pictures.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
                }
                cursor.close();
            }
        } catch (Exception e) {
            if (builder.onErrorListener != null) {
                builder.onErrorListener.onError(e.getMessage());
            }
        }
        final int spacing = builder.spacingResId == 0 ? 0 : getResources().getDimensionPixelSize(builder.spacingResId);
        final int tile = getResources().getDisplayMetrics().widthPixels / 3 - 2 * spacing;
        RecyclerView grid = new RecyclerView(getContext());
        grid.setLayoutManager(new GridLayoutManager(getContext(), 3));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                return position < 2 ? 0 : 1;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View cell;
                if (viewType == 0) {
                    TextView text = new TextView(parent.getContext());
                    text.setGravity(Gravity.CENTER);
                    text.setBackgroundColor(Color.DKGRAY);
                    text.setTextColor(Color.WHITE);
                    cell = text;
                } else {
                    ImageView image = new ImageView(parent.getContext());
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cell = image;
                }
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(tile, tile);
                lp.setMargins(spacing, spacing, spacing, spacing);
                cell.setLayoutParams(lp);
                return new RecyclerView.ViewHolder(cell) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (position == 0) {
                    ((TextView) holder.itemView).setText("Camera");
                } else if (position == 1) {
                    ((TextView) holder.itemView).setText("Gallery");
                } else {
                    ((ImageView) holder.itemView).setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(
                            getContext().getContentResolver(), ContentUris.parseId(pictures.get(position - 2)),
                            MediaStore.Images.Thumbnails.MINI_KIND, null));
                }
                final int at = position;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAllowingStateLoss();
                        if (at == 0) {
                            if (builder.onCameraClickListener != null) {
                                builder.onCameraClickListener.onCameraClick();
                            }
                        } else if (at == 1) {
                            if (builder.onGalleryClickListener != null) {
                                builder.onGalleryClickListener.onGalleryClick();
                            }
                        } else if (builder.onImageSelectedListener != null) {
                            builder.onImageSelectedListener.onImageSelected(pictures.get(at - 2));
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return 2 + pictures.size();
            }
        });
        dialog.setContentView(grid);
        if (builder.peekHeight > 0) {
            BottomSheetBehavior.from((View) grid.getParent()).setPeekHeight(builder.peekHeight);
        }
    }

    public static class Builder {

        private OnImageSelectedListener onImageSelectedListener;
        private OnGalleryClickListener onGalleryClickListener;
        private OnCameraClickListener onCameraClickListener;
        private OnErrorListener onErrorListener;
        private int previewMaxCount = 25;
        private int spacingResId;
        private int peekHeight;

        public Builder(Context context) {
        }

        public Builder setOnImageSelectedListener(OnImageSelectedListener listener) {
            onImageSelectedListener = listener;
            return this;
        }

        public Builder setOnGalleryClickListener(OnGalleryClickListener listener) {
            onGalleryClickListener = listener;
            return this;
        }

        public Builder setOnCameraClickListener(OnCameraClickListener listener) {
            onCameraClickListener = listener;
            return this;
        }

        public Builder setOnErrorListener(OnErrorListener listener) {
            onErrorListener = listener;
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
