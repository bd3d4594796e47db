package com.zenlevia.cnj.views.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView of a post picture inside a FrameLayout: once the picture loads it takes the
 * picture's aspect ratio at its width and tells an observer the size and the result.
 */
public class FrameFeedImageView extends NetworkImageView {

    /**
     * Told once the picture of the last set URL has loaded (with the size it takes) or failed.
     */
    public interface ResponseObserver {
        void onSuccess();

        void onSizeResolved(FrameLayout.LayoutParams params);

        void onError();
    }

    private ResponseObserver responseObserver;

    public FrameFeedImageView(Context context) {
        super(context);
    }

    public FrameFeedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResponseObserver(ResponseObserver responseObserver) {
        this.responseObserver = responseObserver;
    }

    /**
     * Also loads the full picture itself, to size the view, show it and tell the observer.
     */
    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        super.setImageUrl(url, imageLoader);
        imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                if (bitmap == null) {
                    return;
                }
                // Before the first layout (a picture from the cache) the screen width stands in.
                int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, width * bitmap.getHeight() / bitmap.getWidth());
                setLayoutParams(params);
                setImageBitmap(bitmap);
                if (responseObserver != null) {
                    responseObserver.onSizeResolved(params);
                    responseObserver.onSuccess();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (responseObserver != null) {
                    responseObserver.onError();
                }
            }
        });
    }
}
