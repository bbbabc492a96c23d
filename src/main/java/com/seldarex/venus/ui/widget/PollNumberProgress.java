/*
 * The setters only record sizes and texts; what gets drawn is leftValue and rightValue. reset()
 * sets those at once to the full sizes, while setProgress and animateTo move them with
 * decelerating ValueAnimators that invalidate on each step. onDraw paints the bar and its text
 * first and the label box last, so the box covers the bar where they overlap. Leaving the window
 * ends any running animation at its final size.
 */
package com.seldarex.venus.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.seldarex.venus.R;
import com.seldarex.venus.util.UiUtils;

/**
 * One row of a poll result: a coloured label box on the left holding the percentage, then a bar
 * whose length shows the option's share, with the option text over it. Both parts can grow in
 * with an animation.
 *
 * Values are in px: the label box is leftGoalValue wide, the bar starts goalValue from the left
 * edge and is rightRect_right long. Both widths default to the screen width / 7.2 + 50 that the
 * callers use.
 */
public class PollNumberProgress extends View {

    /**
     * Durations in milliseconds for the label box and the bar.
     */
    private static final long LEFT_DURATION = 300;
    private static final long RIGHT_DURATION = 800;

    /**
     * Never null; the setters turn null into an empty string, so TextUtils.ellipsize and drawText
     * always get text.
     */
    private String leftTxt = "";
    private String rightTxt = "";

    /** Full width of the label box. */
    private int leftGoalValue;
    /** Where the bar starts. */
    private int goalValue;
    /** Full length of the bar. */
    private int rightRect_right;

    /** Width of the label box as drawn now. */
    private float leftValue;
    /** Length of the bar as drawn now. */
    private float rightValue;

    private ValueAnimator leftAnimator;
    private ValueAnimator rightAnimator;

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint leftTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint rightTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float corner;
    private int textPadding;

    public PollNumberProgress(Context context) {
        super(context);
        init();
    }

    public PollNumberProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // On a 1080px wide screen, 1080 / 7.2 = 150, and adding 50 gives a 200px label box.
        leftGoalValue = (int) (UiUtils.getScreenSize().width / 7.2) + 50;
        // Same value by default, so the bar starts exactly where the full label box ends.
        goalValue = leftGoalValue;
        corner = UiUtils.dpToPx(3);
        textPadding = UiUtils.dpToPx(8);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics());

        boxPaint.setColor(getResources().getColor(R.color.primary));
        barPaint.setColor(getResources().getColor(R.color.user_feed_bg));
        leftTextPaint.setColor(getResources().getColor(R.color.text_white));
        leftTextPaint.setTextSize(textSize);
        // Centre alignment makes the x given to drawText the middle of the text.
        leftTextPaint.setTextAlign(Paint.Align.CENTER);
        rightTextPaint.setColor(getResources().getColor(R.color.text_main));
        rightTextPaint.setTextSize(textSize);
    }

    /** The percentage shown in the label box. */
    public void setLeftTxt(String leftTxt) {
        this.leftTxt = leftTxt != null ? leftTxt : "";
        invalidate();
    }

    /** The option text shown over the bar. */
    public void setRightTxt(String rightTxt) {
        this.rightTxt = rightTxt != null ? rightTxt : "";
        invalidate();
    }

    /** Full length of the bar in px; drawn at once only after reset(), or reached by animateTo. */
    public void setRightRect_right(int rightRect_right) {
        this.rightRect_right = rightRect_right;
    }

    public int getRightRect_right() {
        return rightRect_right;
    }

    /** Full width of the label box in px, the end value of the left animation. */
    public void setLeftGoalValue(int leftGoalValue) {
        // No redraw happens here; a running left animation keeps heading for the old value, and
        // the new one is used by the next reset or setProgress.
        this.leftGoalValue = leftGoalValue;
    }

    /** Distance in px from the left edge to the start of the bar. */
    public void setGoalValue(int goalValue) {
        this.goalValue = goalValue;
        invalidate();
    }

    /**
     * Stops any animation and draws both parts at their full size.
     */
    public void reset() {
        cancelAnimators();
        // Reads the fields as they are now, so setLeftGoalValue and setRightRect_right must be
        // called first.
        leftValue = leftGoalValue;
        rightValue = rightRect_right;
        invalidate();
    }

    /**
     * Starts the label box at the given width and grows it to leftGoalValue.
     */
    public void setProgress(int progress) {
        // Cancelled first so two animators never write leftValue at once.
        if (leftAnimator != null) {
            leftAnimator.cancel();
        }
        // Set at once so a draw before the first update already uses the start width;
        // setProgress(0) with a 200px goal grows the box from 0 to 200px over 300 ms.
        leftValue = progress;
        leftAnimator = startAnimator(progress, leftGoalValue, LEFT_DURATION, true);
    }

    /**
     * Grows the bar from nothing to the given length.
     */
    public void animateTo(int right) {
        if (rightAnimator != null) {
            rightAnimator.cancel();
        }
        // The bar restarts from zero on every call; the target is not stored in rightRect_right,
        // so a later reset() jumps to that field instead.
        rightValue = 0;
        rightAnimator = startAnimator(0, right, RIGHT_DURATION, false);
    }

    private ValueAnimator startAnimator(int from, int to, long duration, final boolean left) {
        // ofFloat makes the animated values Float objects, which the update listener casts back.
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (left) {
                    leftValue = (Float) animation.getAnimatedValue();
                } else {
                    rightValue = (Float) animation.getAnimatedValue();
                }
                invalidate();
            }
        });
        animator.start();
        return animator;
    }

    private void cancelAnimators() {
        if (leftAnimator != null) {
            leftAnimator.cancel();
            leftAnimator = null;
        }
        if (rightAnimator != null) {
            rightAnimator.cancel();
            rightAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A row leaving the screen jumps to its final state instead of animating unseen.
        if (leftAnimator != null) {
            // end() rather than cancel(): end runs one last update at the final value, so
            // leftValue and rightValue land on their targets before the view goes.
            leftAnimator.end();
        }
        if (rightAnimator != null) {
            rightAnimator.end();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The height is 36dp unless the parent limits or fixes it: an AT_MOST of 30dp gives 30dp,
        // and an EXACTLY spec gives its own size.
        int height = resolveSize(UiUtils.dpToPx(36), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();

        // Bar, with the option text over it from the bar's start to the view's end.
        if (rightValue > 0) {
            rect.set(goalValue, 0, goalValue + rightValue, height);
            canvas.drawRoundRect(rect, corner, corner, barPaint);
        }
        // Text room runs from the bar start to the view end, minus padding on both sides: width
        // 1080, goalValue 200 and padding 24px (8dp at density 3) leave 832px, and longer text is
        // cut with an ellipsis.
        float rightTextWidth = getWidth() - goalValue - 2 * textPadding;
        // Nothing is drawn when the bar start leaves no room after the padding.
        if (rightTextWidth > 0) {
            CharSequence text = TextUtils.ellipsize(rightTxt, rightTextPaint, rightTextWidth,
                    TextUtils.TruncateAt.END);
            canvas.drawText(text, 0, text.length(), goalValue + textPadding,
                    baseline(rightTextPaint, height), rightTextPaint);
        }

        // Label box; the percentage is centred on the full box and shows as far as it has grown.
        if (leftValue > 0) {
            rect.set(0, 0, leftValue, height);
            canvas.drawRoundRect(rect, corner, corner, boxPaint);
            canvas.save();
            // save and restore keep the clip from affecting anything drawn later.
            canvas.clipRect(rect);
            // x is half the full box width, not half of leftValue, so the text stays still while
            // the box grows; a 200px box centres it at 100px.
            canvas.drawText(leftTxt, leftGoalValue / 2f, baseline(leftTextPaint, height), leftTextPaint);
            canvas.restore();
        }
    }

    /** Baseline that centres a line of the paint's text vertically in the given height. */
    private float baseline(Paint paint, int height) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative: with height 108, ascent -39 and descent 10, the baseline is (108 +
        // 39 - 10) / 2 = 68.5.
        return (height - metrics.ascent - metrics.descent) / 2f;
    }
}
