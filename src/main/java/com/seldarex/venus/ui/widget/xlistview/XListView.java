/*
 * Adds pull-to-refresh and load-more to a ListView by watching its touch and scroll events.
 * Dragging down while the first row is shown grows the header through updateHeaderHeight; on
 * release the list either starts a refresh or slides the header back with resetHeaderHeight. The
 * footer's click and the scroll-idle check both go through startLoadMore. The refreshing and
 * loadingMore flags are set when work starts and cleared only by stopRefresh, stopLoadMore or
 * disabling load-more, and each start checks them so neither runs twice.
 */
package com.seldarex.venus.ui.widget.xlistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldarex.venus.R;

/**
 * ListView with a pull-down refresh header and a load-more footer. The header is the first header
 * row and the footer is added by setAdapter after the footers added before it, so both report the
 * id -1 of header and footer rows, and item ids stay the adapter's own. Load-more starts when the
 * footer is tapped or a scroll ends with the footer on screen.
 */
public class XListView extends ListView {

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    // The header grows by the finger's distance divided by this
    private static final float PULL_RESISTANCE = 1.8f;
    private static final int RESET_DURATION = 300;

    private XListViewHeader headerView;
    private LinearLayout footerView;
    private TextView footerHintView;
    /**
     * Guards setAdapter so a second adapter doesn't add the footer again.
     */
    private boolean footerAdded = false;

    private XListViewListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = false;
    private boolean refreshing = false;
    private boolean loadingMore = false;
    /**
     * -1 means no finger is tracked; set on down, cleared on up or cancel.
     */
    private float lastY = -1;
    private ValueAnimator headerAnimator;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        headerView = new XListViewHeader(context);
        // Added in the constructor so it is always the first header row; false makes it
        // unselectable, so tapping it reports no item click.
        addHeaderView(headerView, null, false);

        footerView = new LinearLayout(context);
        footerHintView = new TextView(context);
        footerHintView.setGravity(Gravity.CENTER);
        footerHintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        footerHintView.setTextColor(Color.GRAY);
        footerView.addView(footerHintView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, 50)));
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        updateFooter();

        // Set through super at construction; AbsListView keeps one scroll listener, so a later
        // setOnScrollListener call replaces this one and with it load-more on scroll.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getPositionForView returns a position only while the footer is attached as a
                // visible row, so this fires when a scroll comes to rest with the footer on
                // screen; startLoadMore then filters out disabled or busy states.
                if (scrollState == SCROLL_STATE_IDLE && getPositionForView(footerView) != INVALID_POSITION) {
                    startLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The load-more footer goes in once, after the footers added so far.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!footerAdded) {
            footerAdded = true;
            // false makes the footer row unselectable, so it gets no item click and only its own
            // click listener acts.
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        // A running refresh keeps its header open; otherwise the header closes at once, without
        // animation.
        if (!enable && !refreshing) {
            headerView.setVisibleHeight(0);
        }
    }

    /**
     * A disabled footer shrinks to nothing and ignores taps.
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (!enable) {
            // Clearing the flag lets a re-enabled footer start again; a later stopLoadMore for the
            // old request then does nothing.
            loadingMore = false;
        }
        updateFooter();
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    /**
     * The refresh header, whose hint color the screens set.
     */
    public XListViewHeader getHeaderView() {
        return headerView;
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            headerView.setState(XListViewHeader.STATE_NORMAL);
            // refreshing is cleared first, so resetHeaderHeight slides the header to 0 instead of
            // to its full height.
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (loadingMore) {
            loadingMore = false;
            updateFooter();
        }
    }

    private void updateFooter() {
        footerHintView.setVisibility(pullLoadEnable ? View.VISIBLE : View.GONE);
        footerView.setClickable(pullLoadEnable);
        // The text follows loadingMore, so updateFooter must run after every change to that flag.
        footerHintView.setText(loadingMore ? getContext().getString(R.string.loading) : "查看更多");
    }

    /**
     * Only one refresh or load-more runs at a time.
     */
    private void startLoadMore() {
        // Example: a tap during a refresh finds refreshing true and does nothing, leaving the
        // footer text unchanged.
        if (pullLoadEnable && !loadingMore && !refreshing) {
            loadingMore = true;
            updateFooter();
            if (listener != null) {
                listener.onLoadMore();
            }
        }
    }

    private void startRefresh() {
        // Unlike startLoadMore this doesn't check the flags; onTouchEvent checks them before
        // calling.
        refreshing = true;
        headerView.setState(XListViewHeader.STATE_REFRESHING);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * While the list is at its top, moving the finger down opens the header and moving it up
     * closes it again; releasing with the whole header shown starts a refresh.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move without a tracked down starts measuring here, with a delta of 0.
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header changes only while the first row is visible, and once opened it
                // follows the finger both ways, closing as the finger moves up.
                if (pullRefreshEnable && getFirstVisiblePosition() == 0
                        && (headerView.getVisibleHeight() > 0 || deltaY > 0)) {
                    // Example: a 90px move down grows the header by 90 / 1.8 = 50px.
                    updateHeaderHeight(deltaY / PULL_RESISTANCE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    if (pullRefreshEnable && !refreshing && !loadingMore
                            && headerView.getVisibleHeight() > headerView.getContentHeight()) {
                        startRefresh();
                    }
                    // Runs after startRefresh, so a refresh in progress keeps the header at its
                    // content height instead of closing it.
                    resetHeaderHeight();
                }
                break;
        }
        // ListView still handles every event, so scrolling and clicks work as usual alongside the
        // header.
        return super.onTouchEvent(ev);
    }

    private void updateHeaderHeight(float delta) {
        // A running slide is cancelled so the finger takes over the header at once.
        if (headerAnimator != null) {
            headerAnimator.cancel();
        }
        // The float delta is truncated toward zero, so a move under one pixel after resistance
        // leaves the height unchanged.
        headerView.setVisibleHeight((int) delta + headerView.getVisibleHeight());
        if (!refreshing) {
            // While refreshing, the spinner and text stay as they are.
            headerView.setState(headerView.getVisibleHeight() > headerView.getContentHeight()
                    ? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
        }
        // Keeps the list at its top while the header is pulled
        setSelection(0);
    }

    /**
     * Slides the header back: to its full height while refreshing, closed otherwise.
     */
    private void resetHeaderHeight() {
        int height = headerView.getVisibleHeight();
        // Example with a 180px content height: refreshing at 240px slides back to 180, refreshing
        // at 120px stays at 120, and not refreshing slides to 0.
        if (height == 0 || (refreshing && height <= headerView.getContentHeight())) {
            return;
        }
        int finalHeight = refreshing ? headerView.getContentHeight() : 0;
        if (headerAnimator != null) {
            headerAnimator.cancel();
        }
        headerAnimator = ValueAnimator.ofInt(height, finalHeight);
        headerAnimator.setDuration(RESET_DURATION);
        headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                headerView.setVisibleHeight((Integer) animation.getAnimatedValue());
            }
        });
        headerAnimator.start();
    }

    /**
     * The refresh header: a hint text with a spinner, shown from the bottom up as the header
     * opens.
     */
    public static class XListViewHeader extends LinearLayout {

        private static final int STATE_NORMAL = 0;
        private static final int STATE_READY = 1;
        private static final int STATE_REFRESHING = 2;

        private FrameLayout container;
        private ProgressBar progressBar;
        private TextView hintTextView;
        private int contentHeight;

        public XListViewHeader(Context context) {
            super(context);
            init(context);
        }

        public XListViewHeader(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        /**
         * The content keeps its full height at the bottom of a container that starts closed, so
         * opening the container uncovers it from the bottom.
         */
        private void init(Context context) {
            contentHeight = dpToPx(context, 60);
            setOrientation(VERTICAL);

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(HORIZONTAL);
            content.setGravity(Gravity.CENTER);
            progressBar = new ProgressBar(context);
            int progressSize = dpToPx(context, 24);
            content.addView(progressBar, new LinearLayout.LayoutParams(progressSize, progressSize));
            hintTextView = new TextView(context);
            hintTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            hintTextView.setTextColor(Color.GRAY);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hintParams.leftMargin = dpToPx(context, 8);
            content.addView(hintTextView, hintParams);

            container = new FrameLayout(context);
            container.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, contentHeight, Gravity.BOTTOM));
            // Height 0 means the header starts closed; setVisibleHeight changes only this
            // container's height.
            addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            setState(STATE_NORMAL);
        }

        /**
         * colorResId is a color resource id, such as R.color.agreement2.
         */
        public void setHintTextViewColor(int colorResId) {
            hintTextView.setTextColor(getResources().getColor(colorResId));
        }

        /**
         * Private, but XListView reaches it because the header is nested in it.
         */
        private void setState(int state) {
            progressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
            if (state == STATE_READY) {
                hintTextView.setText("松开刷新");
            } else if (state == STATE_REFRESHING) {
                hintTextView.setText(R.string.loading);
            } else {
                hintTextView.setText("下拉刷新");
            }
        }

        private void setVisibleHeight(int height) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
            // Negative heights become 0, so pulling up past closed just keeps it closed.
            params.height = Math.max(height, 0);
            container.setLayoutParams(params);
        }

        private int getVisibleHeight() {
            // Read from the layout params, so it reflects the last setVisibleHeight even before a
            // new layout pass.
            return container.getLayoutParams().height;
        }

        private int getContentHeight() {
            return contentHeight;
        }
    }
}
