/*
 * Holds the rows for a list as one mutable List and tells the list view to refresh after every
 * change; subclasses read rows through getItem.
 */
package com.seldarex.venus.ui.widget.xlistview;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter over a list of T; subclasses only build the rows in getView. The id of a row is its
 * position, because the screens use the id an item click reports as the index into this adapter
 * (header and footer rows report -1 through the list's wrapping adapter).
 */
public abstract class FeedListAdapter<T> extends BaseAdapter {

    private final Context context;

    /**
     * Shared with whoever passed it to setItems; addItems creates an ArrayList only when nothing
     * was set yet.
     */
    private List<T> items;

    public FeedListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // Indexes the list directly, so position must be below getCount.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Null until the first setItems or addItems.
     */
    public List<T> getItems() {
        return items;
    }

    /**
     * Shows the given list in place of the current one. The list is kept by reference, so
     * removeItem, addItems and clear change the caller's list too.
     */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Appends the given items; a null list adds nothing.
     */
    public void addItems(List<T> newItems) {
        if (items == null) {
            // Without a list set, the first addItems starts a new ArrayList, which getItems then
            // returns.
            items = new ArrayList<>();
        }
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        if (items != null) {
            items.clear();
        }
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // Later rows shift down by one, so the id of each following row, being its position,
        // changes after a removal.
        items.remove(position);
        notifyDataSetChanged();
    }
}
