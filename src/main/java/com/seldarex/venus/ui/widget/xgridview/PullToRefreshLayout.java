/*
 * Wraps one scrollable child between a text head above it and a text foot below it, and turns
 * overscroll drags into refresh and load-more requests. Touches pass through onInterceptTouchEvent
 * until the finger moves past the slop in a direction the child can no longer scroll; from then on
 * onTouchEvent shifts head, child and foot together by translation at half the finger's distance.
 * On release, release either starts the work and parks the bar in view or slides back, and the
 * state field blocks new pulls until a result has shown and the slide back to 0 has ended.
 */
package com.seldarex.venus.ui.widget.xgridview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Container around one pullable child (a PullableGridView in the layouts). Pulling the child down
 * past the head's height while it is at its top calls onRefresh; pulling it up past the foot's
 * height while it is at its bottom calls onLoadMore. The head or foot then stays in view until
 * refreshFinish or loadMoreFinish reports the result.
 */
public class PullToRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout l);

        void onLoadMore(PullToRefreshLayout l);
    }

    /**
     * Cycle of a pull: INIT, then REFRESHING or LOADING after a long enough release, then DONE
     * once a result is reported, and INIT again when the offset has animated back to 0.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_REFRESHING = 1;
    private static final int STATE_LOADING = 2;
    private static final int STATE_DONE = 3;

    private static final int PULL_NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    // The content moves half as far as the finger
    private static final float PULL_RESISTANCE = 0.5f;
    // How long the result text stays before the head or foot goes back
    private static final long RESULT_DELAY = 800;

    private final TextView headView;
    private final TextView footView;
    private View contentView;
    private final int barHeight;
    private final int touchSlop;

    private OnRefreshListener listener;
    private int state = STATE_INIT;
    private int pullMode = PULL_NONE;
    /**
     * Reference point for the pull: the down position at first, then moved to where the slop was
     * crossed so the offset starts from 0.
     */
    private float downY;
    // Vertical offset of head, content and foot: positive while pulled down, negative while pulled up
    private int offset = 0;
    private ValueAnimator offsetAnimator;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headView = createBar(context);
        footView = createBar(context);
        // Head and foot are added first, so a child inflated from a layout is added after them and
        // becomes contentView in onViewAdded.
        addView(headView);
        addView(footView);
    }

    private TextView createBar(Context context) {
        TextView bar = new TextView(context);
        bar.setGravity(Gravity.CENTER);
        bar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        bar.setTextColor(Color.GRAY);
        return bar;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Ends a refresh started by a pull; result 0 is success. Calls made while no pull-refresh is
     * running change nothing.
     */
    public void refreshFinish(int result) {
        // A second call, or a call after the result is already showing in STATE_DONE, returns
        // here.
        if (state != STATE_REFRESHING) {
            return;
        }
        headView.setText(result == 0 ? "刷新成功" : "刷新失败");
        finish();
    }

    /**
     * Ends a load-more started by a pull; result 0 is success. Calls made while no load-more is
     * running change nothing.
     */
    public void loadMoreFinish(int result) {
        if (state != STATE_LOADING) {
            return;
        }
        footView.setText(result == 0 ? "加载成功" : "加载失败");
        finish();
    }

    private void finish() {
        // DONE keeps isIdle false during the delay and the slide back, so no new pull starts while
        // the result is on screen.
        state = STATE_DONE;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animateOffset(0);
            }
        }, RESULT_DELAY);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Every other child replaces contentView, so with several children only the last one added
        // is measured, laid out and pulled.
        if (child != headView && child != footView) {
            contentView = child;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout takes the size its parent offers; under an AT_MOST spec it fills the
        // available space rather than wrapping the child.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int barSpec = MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY);
        headView.measure(widthSpec, barSpec);
        footView.measure(widthSpec, barSpec);
        if (contentView != null) {
            contentView.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * The head sits just above the top edge and the foot just below the bottom edge; pulling
     * shifts all three by the offset.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        headView.layout(0, -barHeight, width, 0);
        if (contentView != null) {
            contentView.layout(0, 0, width, height);
        }
        footView.layout(0, height, width, height + barHeight);
    }

    private void setOffset(int offset) {
        this.offset = offset;
        headView.setTranslationY(offset);
        footView.setTranslationY(offset);
        if (contentView != null) {
            contentView.setTranslationY(offset);
        }
    }

    private boolean canPullDown() {
        if (contentView instanceof PullableGridView) {
            return ((PullableGridView) contentView).canPullDown();
        }
        return !contentView.canScrollVertically(-1);
    }

    private boolean canPullUp() {
        if (contentView instanceof PullableGridView) {
            return ((PullableGridView) contentView).canPullUp();
        }
        return !contentView.canScrollVertically(1);
    }

    /**
     * A new pull may start only when nothing is running and the head and foot are back.
     */
    private boolean isIdle() {
        // An animator still sliding to 0 after a short pull also counts as busy, even though state
        // is already INIT.
        return contentView != null && state == STATE_INIT
                && (offsetAnimator == null || !offsetAnimator.isRunning());
    }

    /**
     * Starts a pull once the finger has moved past the touch slop in a direction the child allows.
     */
    private boolean startPull(float y) {
        // Example with a touch slop of 24px: a move to 30px below downY starts a pull down if the
        // child is at its top; a move of 10px returns false and the event stays with the child.
        float dy = y - downY;
        if (dy > touchSlop && canPullDown()) {
            pullMode = PULL_DOWN;
        } else if (dy < -touchSlop && canPullUp()) {
            pullMode = PULL_UP;
        } else {
            return false;
        }
        // Resetting downY here makes the offset grow from 0 at the point the slop was crossed,
        // instead of jumping by the slop.
        downY = y;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isIdle()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pullMode = PULL_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true takes the gesture from the child, which receives ACTION_CANCEL;
                // later events come to onTouchEvent.
                return pullMode != PULL_NONE || startPull(ev.getY());
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only reached when the child did not take the touch
                downY = ev.getY();
                pullMode = PULL_NONE;
                // Accepting the down only when idle keeps later moves coming here; while busy the
                // gesture is declined.
                return isIdle();
            case MotionEvent.ACTION_MOVE:
                if (pullMode == PULL_NONE && !startPull(ev.getY())) {
                    return true;
                }
                // Example: if barHeight is 150px, a finger 300px beyond downY gives distance 150,
                // enough for the release text and for release to start the work.
                int distance = (int) ((ev.getY() - downY) * PULL_RESISTANCE);
                if (pullMode == PULL_DOWN) {
                    // Clamping at 0 stops a downward pull from turning into an upward offset when
                    // the finger goes back past its start.
                    setOffset(Math.max(distance, 0));
                    headView.setText(offset >= barHeight ? "释放立即刷新" : "下拉刷新");
                } else {
                    setOffset(Math.min(distance, 0));
                    footView.setText(-offset >= barHeight ? "释放立即加载" : "上拉加载更多");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
        }
        return true;
    }

    /**
     * A pull past the bar height starts the refresh or load-more and keeps the bar in view; a
     * shorter one just goes back.
     */
    private void release() {
        if (pullMode == PULL_DOWN && offset >= barHeight) {
            state = STATE_REFRESHING;
            headView.setText("正在刷新...");
            animateOffset(barHeight);
            if (listener != null) {
                // State is set and the bar starts parking before the listener runs, so a listener
                // that calls refreshFinish at once still finds STATE_REFRESHING.
                listener.onRefresh(this);
            }
        } else if (pullMode == PULL_UP && -offset >= barHeight) {
            state = STATE_LOADING;
            footView.setText("正在加载...");
            animateOffset(-barHeight);
            if (listener != null) {
                listener.onLoadMore(this);
            }
        } else {
            animateOffset(0);
        }
        pullMode = PULL_NONE;
    }

    /**
     * Slides to the given offset; arriving back at 0 after a result ends the refresh or load-more.
     */
    private void animateOffset(final int target) {
        if (offsetAnimator != null) {
            // A running slide is cancelled first; its end listener still runs with its own target,
            // so cancelling a slide to 0 in STATE_DONE also returns to STATE_INIT.
            offsetAnimator.cancel();
        }
        offsetAnimator = ValueAnimator.ofInt(offset, target);
        offsetAnimator.setDuration(200);
        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        offsetAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the slide back after a result resets the state; a slide to the bar while
                // refreshing, or back to 0 after a short pull, leaves it as it is.
                if (target == 0 && state == STATE_DONE) {
                    state = STATE_INIT;
                }
            }
        });
        offsetAnimator.start();
    }
}
