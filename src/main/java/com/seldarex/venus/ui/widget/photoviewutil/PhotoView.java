package com.seldarex.venus.ui.widget.photoviewutil;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.seldarex.venus.ui.widget.NetworkImageViewExt;

/**
 * Network image that can be pinch-zoomed and dragged. The zoom is reset whenever a new image
 * arrives or the view changes size.
 */
public class PhotoView extends NetworkImageViewExt {

    private PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        super(context);
        attacher = new PhotoViewAttacher(this);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new PhotoViewAttacher(this);
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        attacher.setOnPhotoTapListener(listener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a drawable before the attacher exists.
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        attacher.update();
    }
}
