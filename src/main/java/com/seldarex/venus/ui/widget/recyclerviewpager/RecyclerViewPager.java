package com.seldarex.venus.ui.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView that shows one page at a time. The caller supplies a horizontal layout manager; a
 * PagerSnapHelper settles every drag or fling on the nearest page, at most one page away. The
 * page listeners are told once the new page has settled.
 */
public class RecyclerViewPager extends RecyclerView {

    public interface OnPageChangedListener {
        void onPageChanged(int oldPosition, int newPosition);
    }

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final List<OnPageChangedListener> pageChangedListeners = new ArrayList<>();
    private int currentPosition = 0;

    /**
     * Keeps currentPosition on the same item when items before it are added or removed. When the
     * current item itself is removed, the item that takes its place becomes current.
     */
    private final AdapterDataObserver positionObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            clampPosition();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Inserting into an empty adapter leaves the first page current.
            if (positionStart <= currentPosition && getAdapter().getItemCount() > itemCount) {
                currentPosition += itemCount;
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (currentPosition >= positionStart + itemCount) {
                currentPosition -= itemCount;
            } else if (currentPosition >= positionStart) {
                currentPosition = positionStart;
            }
            clampPosition();
        }
    };

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        snapHelper.attachToRecyclerView(this);
    }

    /**
     * Adapter position of the page that last settled.
     */
    public int getCurrentPosition() {
        return currentPosition;
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        pageChangedListeners.add(listener);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(positionObserver);
        }
        super.setAdapter(adapter);
        currentPosition = 0;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(positionObserver);
        }
    }

    /**
     * When scrolling stops, the page the snap helper settled on becomes current, and the
     * listeners hear about it if it differs from the previous one.
     */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || getLayoutManager() == null) {
            return;
        }
        View page = snapHelper.findSnapView(getLayoutManager());
        int position = page != null ? getChildAdapterPosition(page) : NO_POSITION;
        if (position != NO_POSITION && position != currentPosition) {
            int oldPosition = currentPosition;
            currentPosition = position;
            for (OnPageChangedListener listener : pageChangedListeners) {
                listener.onPageChanged(oldPosition, position);
            }
        }
    }

    private void clampPosition() {
        int count = getAdapter() != null ? getAdapter().getItemCount() : 0;
        if (currentPosition > count - 1) {
            currentPosition = Math.max(count - 1, 0);
        }
    }
}
