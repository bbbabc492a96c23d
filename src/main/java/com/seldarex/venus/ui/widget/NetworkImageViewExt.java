/*
 * setImageUrl tells the listener that a load began, then has Glide decode the URL as a bitmap into
 * a BitmapImageViewTarget on this view, and reports the outcome from Glide's callbacks. onMeasure
 * lets the normal measuring run and then, when a ratio is set, replaces the height with one
 * derived from the width.
 */
package com.seldarex.venus.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;

/**
 * ImageView that can keep a fixed height-to-width ratio and load a URL with Glide, reporting the
 * start and end of each load to a listener.
 */
public class NetworkImageViewExt extends ImageView {

    /**
     * Height divided by width; 0 or less leaves the measured size alone.
     */
    private float ratio;

    /**
     * Optional; it is read again in each callback, so a listener swapped during a load gets that
     * load's end.
     */
    private NetworkImageListener imageListener;

    public NetworkImageViewExt(Context context) {
        super(context);
    }

    public NetworkImageViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 1.0f gives a square; the height follows the measured width.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    public void setImageListener(NetworkImageListener imageListener) {
        this.imageListener = imageListener;
    }

    /**
     * Loads the image as a bitmap, so the view ends up holding a BitmapDrawable. The listener hears
     * the start at once and the end with the outcome.
     */
    public void setImageUrl(String url) {
        // With no listener the load still runs; only the notifications are skipped.
        if (imageListener != null) {
            imageListener.onImageLoadStart(this);
        }
        Glide.with(getContext())
                .load(url)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target,
                                               boolean isFirstResource) {
                        if (imageListener != null) {
                            imageListener.onImageLoadEnd(NetworkImageViewExt.this, false);
                        }
                        // Returning false leaves the failure to Glide's default handling of the
                        // target instead of claiming it here.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        if (imageListener != null) {
                            imageListener.onImageLoadEnd(NetworkImageViewExt.this, true);
                        }
                        // Returning false lets Glide go on and set the bitmap into the target;
                        // true would stop it from being shown.
                        return false;
                    }
                })
                .into(new BitmapImageViewTarget(this));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's height spec is ignored here: width 1080 with ratio 0.75 gives 810, and 1080
        // × 0.333 gives 359 because the cast truncates.
        if (ratio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) (width * ratio));
        }
    }

    public interface NetworkImageListener {
        void onImageLoadStart(ImageView v);

        void onImageLoadEnd(ImageView v, boolean isSuccess);
    }
}
