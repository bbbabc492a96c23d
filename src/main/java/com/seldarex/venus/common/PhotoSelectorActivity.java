/*
 * Shows the images of one MediaStore bucket newest first and returns the chosen file paths under
 * "photos" as a String array. With a maximum count of 1, a tap returns that one image at once.
 * Above 1, taps toggle selection up to the limit, and the Done menu item returns the list.
 * selectedPaths is shared: the click handler changes it, and the adapter reads it to draw check
 * marks.
 */
package com.seldarex.venus.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.seldarex.venus.R;
import com.seldarex.venus.ui.widget.BaseWidget;
import com.seldarex.venus.ui.widget.NetworkImageViewExt;
import com.seldarex.venus.util.UiUtils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class PhotoSelectorActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private PhotoSelectorAdapter adapter;
    /**
     * In selection order; in multi-select mode each path appears at most once because additions
     * are guarded by isSelected.
     */
    private List<String> selectedPaths;
    /**
     * From the "bucket_id" extra, 0 if absent; it becomes the loader's filter.
     */
    private long bucketId;
    /**
     * True only when maxCount is above 1; it decides tap behaviour and whether Done is visible.
     */
    private boolean multiSelect;
    private int maxCount = 1;


    /**
     * Linear scan with string equality, so its cost grows with the number of selected paths.
     */
    private boolean isSelected(String path) {
        boolean result = false;
        for (String selectedPath : selectedPaths) {
            if (selectedPath.equals(path)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Removes the first equal path and stops at once; continuing the for-each after remove would
     * make the iterator throw ConcurrentModificationException.
     */
    private void deselect(String path) {
        for (String selectedPath : selectedPaths) {
            if (selectedPath.equals(path)) {
                selectedPaths.remove(selectedPath);
                break;
            }
        }
    }

    /**
     * May return an empty array if Done is pressed with nothing selected.
     */
    private void returnSelection() {
        Intent data = new Intent();
        data.putExtra("photos", selectedPaths.toArray(new String[]{}));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projections = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATA
        };
        // The numeric bucket id is concatenated into the selection, so only that album's rows are
        // loaded.
        return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections,
                MediaStore.Images.Media.BUCKET_ID + "=" + bucketId, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }


    @Override
    protected void onLoadData(Bundle savedInstanceState) {
        super.onLoadData(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            maxCount = intent.getIntExtra("count", 1);
            bucketId = intent.getLongExtra("bucket_id", 0);
        }
        if (maxCount < 1) {
            maxCount = 1;
        }
        multiSelect = (maxCount > 1);
        setupToolbar(R.id.toolbar, getString(R.string.Photo));
        adapter = new PhotoSelectorAdapter(this);
        selectedPaths = new ArrayList<>();
        GridView gridView = (GridView) findViewById(R.id.selector_grid_view);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void showEmptyLayout() {
        setContentView(R.layout.activity_photo_selector);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.done, menu);
        menu.findItem(R.id.menu_done).setVisible(multiSelect);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < adapter.getCount()) {
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            if (!multiSelect) {
                selectedPaths.add(path);
                Intent data = new Intent();
                data.putExtra("photos", selectedPaths.toArray(new String[]{}));
                setResult(RESULT_OK, data);
                finish();
            } else {
                if (!isSelected(path)) {
                    if (selectedPaths.size() >= maxCount) {
                        UiUtils.showToast(this, "最多只能选择" + maxCount + "张图片");
                    } else {
                        selectedPaths.add(path);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    deselect(path);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_done:
                returnSelection();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private class SelectorHolder extends BaseWidget {
        public NetworkImageViewExt image;
        public View checkedView;
        public String path;

        /**
         * The constructor only passes through; views are found in init.
         */
        public SelectorHolder(Context context, View contentView) {
            super(context, contentView);
        }

        @Override
        protected void init() {
            super.init();
            image = (NetworkImageViewExt) findViewById(R.id.item_net_image_view);
            checkedView = findViewById(R.id.item_checked_view);
            image.setRatio(1.0f);
            setChecked(false);
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setChecked(boolean checked) {
            // GONE rather than INVISIBLE, so an unchecked mark takes no layout space.
            checkedView.setVisibility(checked ? View.VISIBLE : View.GONE);
        }
    }

    private class PhotoSelectorAdapter extends ResourceCursorAdapter {

        public PhotoSelectorAdapter(Context context) {
            super(context, R.layout.photo_selector_item, null, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            SelectorHolder holder = new SelectorHolder(context, view);
            holder.image.setImageBitmap(null);
            Glide.with(PhotoSelectorActivity.this).load("file:///" + path).into(holder.image);
            holder.setPath(path);
            holder.setChecked(isSelected(path));
        }
    }
}
