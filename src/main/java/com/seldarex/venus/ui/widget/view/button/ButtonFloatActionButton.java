package com.seldarex.venus.ui.widget.view.button;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.seldarex.venus.R;
import com.seldarex.venus.util.UiUtils;

/**
 * Round floating action button with a white plus. The colour comes from the background set in the
 * layout (a plain colour), which is then drawn as a circle instead of a square. show() and hide()
 * scale the button in and out.
 */
public class ButtonFloatActionButton extends View {

    private static final long ANIM_DURATION = 200;

    /**
     * When true, each click turns the plus into a cross and back, for a button that opens and
     * closes a menu. hide() turns it back into a plus.
     */
    public boolean toggleMode = false;

    private boolean toggled = false;

    /** False from hide() until the next show(), so a late hide animation leaves it visible. */
    private boolean shown = true;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ButtonFloatActionButton(Context context) {
        super(context);
        init();
    }

    public ButtonFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        int color = getResources().getColor(R.color.primary);
        Drawable background = getBackground();
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        }
        setBackgroundDrawable(null);
        circlePaint.setColor(color);
        pressedPaint.setColor(0x33000000);
        iconPaint.setColor(getResources().getColor(R.color.white));
        iconPaint.setStrokeWidth(UiUtils.dpToPx(2));
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        setClickable(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The shadow follows the circle.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    int size = Math.min(view.getWidth(), view.getHeight());
                    int left = (view.getWidth() - size) / 2;
                    int top = (view.getHeight() - size) / 2;
                    outline.setOval(left, top, left + size, top + size);
                }
            });
            setElevation(UiUtils.dpToPx(6));
        }
    }

    @Override
    public boolean performClick() {
        if (toggleMode) {
            toggled = !toggled;
            animate().rotation(toggled ? 45 : 0).setDuration(ANIM_DURATION);
        }
        return super.performClick();
    }

    /**
     * Scales the button in if it is not already showing.
     */
    public void show() {
        shown = true;
        if (getVisibility() != VISIBLE) {
            setScaleX(0);
            setScaleY(0);
            setVisibility(VISIBLE);
        }
        animate().scaleX(1).scaleY(1).setDuration(ANIM_DURATION);
    }

    /**
     * Scales the button out and then removes it from the layout. The plus is restored.
     */
    public void hide() {
        shown = false;
        toggled = false;
        setRotation(0);
        if (getVisibility() != VISIBLE) {
            return;
        }
        animate().scaleX(0).scaleY(0).setDuration(ANIM_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!shown) {
                    setVisibility(GONE);
                    setScaleX(1);
                    setScaleY(1);
                }
            }
        });
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        if (isPressed()) {
            canvas.drawCircle(cx, cy, radius, pressedPaint);
        }
        // A plus of 14dp, as in a 24dp icon.
        float arm = UiUtils.dpToPx(7);
        canvas.drawLine(cx - arm, cy, cx + arm, cy, iconPaint);
        canvas.drawLine(cx, cy - arm, cx, cy + arm, iconPaint);
    }
}
