/*
 * Lists the device's image albums in a grid, one cell per bucket, showing the bucket name and an
 * image loaded with Glide from its file path. On Android M and later, the MediaStore loader starts
 * only once storage read permission is granted. Tapping an album opens PhotoSelectorActivity for
 * that bucket, passing the maximum count. When the selector returns paths, this activity passes
 * them on unchanged as its own result and closes.
 */
package com.seldarex.venus.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.venus.R;
import com.seldarex.venus.ui.widget.BaseWidget;
import com.seldarex.venus.ui.widget.NetworkImageViewExt;
import com.bumptech.glide.Glide;

public class PhotoPickerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private PhotoPickerAdapter adapter;
    /**
     * Read from the "count" extra, raised to at least 1, and kept across state save and restore.
     */
    private int maxCount = 1;


    /**
     * Loader id 0; initLoader reuses an existing loader with that id instead of starting a second
     * query.
     */
    private void startLoader() {
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projections = new String[]{
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID
        };
        // The selection string is not a plain condition; it splices a GROUP BY on the first
        // projected column, bucket id, into the query, so the grid gets one row per album.
        return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections, "1) GROUP BY 1,(2", null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter no longer reads one the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor, which the loader owns and closes.
        adapter.swapCursor(data);
    }


    @Override
    protected void onLoadData(Bundle savedInstanceState) {
        super.onLoadData(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            maxCount = intent.getIntExtra("count", 1);
        }
        if (maxCount < 1) {
            maxCount = 1;
        }
        setupToolbar(R.id.toolbar, getString(R.string.Photo));
        adapter = new PhotoPickerAdapter(this);

        GridView gridView = (GridView) findViewById(R.id.picker_grid_view);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);

        // Below M the permission is granted at install, so the loader starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                startLoader();
            } else if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                // Request code 1001 is the case handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1001);
            }
        } else {
            startLoader();
        }

    }

    @Override
    protected void showEmptyLayout() {
        super.setContentView(R.layout.activity_photo_picker);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1) {
            String[] results = data.getStringArrayExtra("photos");
            if (results != null && results.length > 0) {
                Intent intent = new Intent();
                intent.putExtra("photos", results);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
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
            long bucketId = cursor.getLong(cursor.getColumnIndex("bucket_id"));
            Intent intent = new Intent(this, PhotoSelectorActivity.class);
            intent.putExtra("bucket_id", bucketId);
            intent.putExtra("count", maxCount);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1001:
                // granted only if there are results and all of them are granted
                boolean granted = false;
                // Any denied entry stops the loop with false; an empty result array leaves it
                // false.
                for (int x : grantResults) {
                    if (x == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                        continue;
                    } else {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    startLoader();
                } else {
                    // On refusal, the grid stays empty and only a toast is shown.
                    Toast.makeText(getApplicationContext(), "请打开读写手机存储权限!", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 when the key is absent.
        maxCount = savedInstanceState.getInt("count");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("count", maxCount);
    }

    /**
     * Looks up the image and title views of one grid cell and makes the image square with ratio
     * 1.0.
     */
    private class PickerHolder extends BaseWidget {
        public NetworkImageViewExt image;
        public TextView title;

        public PickerHolder(Context context, View contentView) {
            super(context, contentView);
            image = (NetworkImageViewExt) contentView.findViewById(R.id.item_net_image_view);
            title = (TextView) contentView.findViewById(R.id.item_text_view);
            image.setRatio(1.0f);
        }

    }

    private class PhotoPickerAdapter extends ResourceCursorAdapter {

        public PhotoPickerAdapter(Context context) {
            // Starts with no cursor and flags 0; the loader supplies the cursor later.
            super(context, R.layout.photo_picker_item, null, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            PickerHolder holder = new PickerHolder(context, view);
            holder.title.setText(title);
            holder.image.setImageBitmap(null);
            Glide.with(PhotoPickerActivity.this).load("file:///" + path).into(holder.image);
        }
    }
}
