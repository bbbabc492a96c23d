/*
 * Wraps AbsListView.canScrollList in the two checks PullToRefreshLayout looks for: each is true
 * once the grid can't scroll any further in that direction, so a pull that way may start.
 */
package com.seldarex.venus.ui.widget.xgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that tells its PullToRefreshLayout when it may be pulled: down once its top is reached,
 * up once its bottom is reached. An empty grid may be pulled both ways.
 */
public class PullableGridView extends GridView {

    public PullableGridView(Context context) {
        super(context);
    }

    public PullableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean canPullDown() {
        return !canScrollList(-1);
    }

    public boolean canPullUp() {
        return !canScrollList(1);
    }
}
