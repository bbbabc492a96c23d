package com.seldarex.venus.ui.widget.recyclerviewpager;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * ItemTouchHelper callback for a RecyclerViewPager: a page is thrown away by swiping it up, and
 * the adapter is told which one. Pages are not dragged to new places, since sideways drags turn
 * the pages.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

    public interface ItemTouchAdapter {
        boolean canMove(int fromPosition, int toPosition);

        void onItemDismissed(int position);
    }

    private final ItemTouchAdapter adapter;

    public ItemTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.UP);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        return adapter.canMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // The position is lost if the data changed while the page was flying out.
        if (position != RecyclerView.NO_POSITION) {
            adapter.onItemDismissed(position);
        }
    }
}
