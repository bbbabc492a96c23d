package com.seldarex.venus.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.util.ImageUrlUtils;

/**
 * Round avatar. The image is clipped to the largest circle that fits the view, with an optional
 * white ring around it.
 */
public class PortraitView extends ImageView {

    private final Path clipPath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int border;

    public PortraitView(Context context) {
        super(context);
        init();
    }

    public PortraitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(getResources().getColor(R.color.white));
        // Hardware canvases clip to a path only from API 18 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Shows the user's avatar in the medium size, or the default portrait when there is none.
     */
    public void setAvatar(ApiModels.UserBrief user) {
        if (user != null && !TextUtils.isEmpty(user.avatar)) {
            setImageDataSource(ImageUrlUtils.appendImageSuffix(user.avatar, "am"));
        } else {
            setImageDataSource(R.drawable.icon_reg_touxiang);
        }
    }

    /**
     * The default portrait shows while loading and when the load fails.
     */
    public void setImageDataSource(String url) {
        Glide.with(getContext())
                .load(url)
                .placeholder(R.drawable.icon_reg_touxiang)
                .error(R.drawable.icon_reg_touxiang)
                .into(this);
    }

    /**
     * Cancels a pending load first, so it cannot replace this image later.
     */
    public void setImageDataSource(int resId) {
        Glide.clear(this);
        setImageResource(resId);
    }

    /**
     * Width in px of the white ring; 0 draws none.
     */
    public void setBorder(int px) {
        border = px;
        borderPaint.setStrokeWidth(px);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (border > 0) {
            // The ring lies just inside the circle's edge.
            float radius = (Math.min(getWidth(), getHeight()) - border) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, borderPaint);
        }
    }
}
