package com.seldarex.venus.ui.widget.recyclerviewpager.helper;

import com.seldarex.venus.ui.widget.recyclerviewpager.ItemTouchCallback;

/**
 * The swipe-to-dismiss callback that wraps a pager adapter for an ItemTouchHelper.
 */
public class RecyclerViewAdapterWrapper extends ItemTouchCallback {

    public RecyclerViewAdapterWrapper(ItemTouchAdapter adapter) {
        super(adapter);
    }
}
