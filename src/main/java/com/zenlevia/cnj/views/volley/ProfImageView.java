package com.zenlevia.cnj.views.volley;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView of a profile picture that tells an observer whether the picture loaded.
 */
public class ProfImageView extends NetworkImageView {

    /**
     * Told once the picture of the last set URL has loaded or failed.
     */
    public interface ResponseObserver {
        void onError();

        void onSuccess();
    }

    private ResponseObserver responseObserver;

    public ProfImageView(Context context) {
        super(context);
    }

    public ProfImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResponseObserver(ResponseObserver responseObserver) {
        this.responseObserver = responseObserver;
    }

    /**
     * Also loads the full picture itself, to show it and tell the observer.
     */
    @Override
    public void setImageUrl(final String url, ImageLoader imageLoader) {
        super.setImageUrl(url, imageLoader);
        imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                    if (responseObserver != null) {
                        responseObserver.onSuccess();
                    }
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
