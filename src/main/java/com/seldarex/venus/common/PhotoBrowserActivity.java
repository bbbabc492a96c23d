/*
 * Shows a list of image URLs full-screen in a swipeable pager, opening at a given position. launch
 * packs the list, start index and edit flag into the intent, and onLoadData reads them back.
 * onLoadData also rewrites each URL through ImageUrlUtils.appendImageSuffix with "fl" and builds
 * the pager. In edit mode a top popup holds back and delete buttons and a page counter, and delete
 * returns the current index as the result. A long press offers to save the shown bitmap. The
 * adapter fills progressViews, and the image-load callbacks hide or re-show those layouts.
 */
package com.seldarex.venus.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.ui.widget.NetworkImageViewExt;
import com.seldarex.venus.ui.widget.photoviewutil.PhotoView;
import com.seldarex.venus.ui.widget.photoviewutil.PhotoViewAttacher;
import com.seldarex.venus.util.FileUtils;
import com.seldarex.venus.util.ImageUrlUtils;
import com.seldarex.venus.util.UiUtils;
import com.seldarex.venus.util.VibrateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览
 *
 */
public class PhotoBrowserActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, NetworkImageViewExt.NetworkImageListener {

    /**
     * Static, so every instance shares it; onLoadData overwrites it from UiUtils.getScreenSize
     * each time the activity loads.
     */
    public static int screenWidth;

    public static int screenHeight;

    public static String EXTRA_PHOTOS = "photos";
    public static String EXTRA_INDEX = "index";

    public static String EXTRA_IS_EDIT = "isEdit";

    /**
     * Uses the same key string as EXTRA_INDEX, so the result extra and the launch extra have the
     * same name.
     */
    public static String EXTRA_RESULT_INDEX = "index";

    /**
     * When true, a tap on a photo toggles the popup menu; when false, a tap closes the activity.
     */
    private boolean edit;

    private ViewPager viewPager;

    /**
     * Overwritten by every instantiateItem call, so it holds the URL of the page the adapter built
     * last, which is not necessarily the page on screen.
     */
    private String currentUrl;

    private TextView pageIndicator;

    /**
     * Progress layouts of created pages; instantiateItem appends to it, onImageLoadStart empties
     * it, and onImageLoadEnd re-shows whatever is still listed.
     */
    private List<LinearLayout> progressViews;

    /**
     * 弹出菜单
     */
    private PopupWindow menuPopup;

    /**
     * Starts at the launch index, follows the pager while scrolling, and is what the delete button
     * returns.
     */
    int index = 0;

    /**
     * Holds the intent's list object, whose contents onLoadData replaces with the suffixed URLs.
     */
    List<String> photos = null;

    /**
     * Passes request code 0, which launch treats as "no result wanted".
     */
    public static void start(Activity activity, List<String> photos, int index, boolean edit) {
        launch(activity, photos, index, edit, 0);
    }

    /**
     * The list is cast to Serializable, so the caller must pass a serializable List such as
     * ArrayList. A non-zero requestCode uses startActivityForResult, which a caller needs in order
     * to receive the deleted index.
     */
    public static void launch(Activity activity, List<String> photos, int index, boolean edit, int requestCode) {
        Intent intent = new Intent(activity, PhotoBrowserActivity.class);
        intent.putExtra(EXTRA_PHOTOS, (Serializable) photos);
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra(EXTRA_IS_EDIT, edit);
        if (requestCode == 0) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Shows a cancelable dialog with a single "save" entry; choosing it writes the bitmap as a new
     * jpg file under FileUtils.getSaveDir and toasts whether the write succeeded.
     */
    private void saveImage(final Context context, final Bitmap bitmap) {
        final CharSequence[] items = {context.getString(R.string.save)};
        Dialog dialog = new AlertDialog.Builder(context).setCancelable(true).setTitle(context.getString(R.string.tips)).setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    // Index 0 is the only item in the array, the save entry.
                    case 0:

                        if (UiUtils.saveBitmap(context, bitmap, FileUtils.getSaveDir(context) + "/" + FileUtils.createFileName(context, "jpg"))) {
                            UiUtils.showToast(context, context.getString(R.string.save_ok));
                        } else {
                            UiUtils.showToast(context, context.getString(R.string.save_lose));
                        }
                        break;
                }
            }
        }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Builds the edit popup once and routes back and delete to this activity's onClick. It must
     * run before the adapter is set, because instantiateItem may show the popup in edit mode.
     */
    private void setupWindow() {
        View view = View.inflate(this, R.layout.photo_edit_pop, null);
        view.findViewById(R.id.image_back).setOnClickListener(this);
        view.findViewById(R.id.image_delete).setOnClickListener(this);
        pageIndicator = (TextView) view.findViewById(R.id.tv_showpage);
        // 代码创建popupWindow对象
        menuPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        menuPopup.setFocusable(true);
        // With focus, outside touch and a background drawable all set, a touch outside the popup
        // dismisses it.
        menuPopup.setOutsideTouchable(true);
        menuPopup.setBackgroundDrawable(new BitmapDrawable());
        // 指定动画样式
        menuPopup.setAnimationStyle(R.style.PopupAnimation);
    }

    @Override
    public void onImageLoadStart(ImageView imageView) {
        for (LinearLayout view : progressViews) {
            view.setVisibility(View.GONE);
        }
        progressViews.clear();
    }

    @Override
    public void onImageLoadEnd(ImageView imageView, boolean isSuccess) {
        if (!isSuccess) {
            for (LinearLayout view : progressViews) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onLoadData(Bundle savedInstanceState) {
        super.onLoadData(savedInstanceState);
        setFullScreen();
        progressViews = new ArrayList<>();
        PhotoBrowserActivity.screenWidth = UiUtils.getScreenSize().width;
        PhotoBrowserActivity.screenHeight = UiUtils.getScreenSize().height;
        Intent intent = getIntent();
        if (intent != null) {
            edit = intent.getBooleanExtra(EXTRA_IS_EDIT, false);
            index = intent.getIntExtra(EXTRA_INDEX, 0);
            photos = (List<String>) intent.getSerializableExtra(EXTRA_PHOTOS);
            // Builds the suffixed list first and then swaps it into the same list object in place,
            // so the adapter sees the suffixed URLs.
            List<String> results = new ArrayList<>();
            for (int i = 0; i < photos.size(); i++) {
                results.add(ImageUrlUtils.appendImageSuffix(photos.get(i), "fl"));
            }
            photos.clear();
            photos.addAll(results);
        }
        setupWindow();
        viewPager = (ViewPager) findViewById(R.id.photo_browser_viewpager);
        viewPager.setAdapter(new PhotoPagerAdapter(this, photos));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Counter is 1-based: position 2 of 5 shows "3/5". onPageScrolled fires repeatedly
                // during a drag, with position being the page at the left edge.
                pageIndicator.setText(position + 1 + "/" + photos.size());
                index = position;
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });
        viewPager.setCurrentItem(index);
    }

    @Override
    protected void showEmptyLayout() {
        setContentView(R.layout.activity_photo_browser);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                menuPopup.dismiss();
                menuPopup = null;
                finish();
                break;
            case R.id.image_delete:
                Intent data = new Intent();
                data.putExtra(PhotoBrowserActivity.EXTRA_RESULT_INDEX, index);
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        VibrateUtils.vibrate(this, 30);
        saveImage(this, ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap());
        return true;
    }

    private class PhotoPagerAdapter extends PagerAdapter {

        private Context context;

        private List<String> photos;

        public PhotoPagerAdapter(Context context, List<String> photos) {
            this.context = context;
            this.photos = photos;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = View.inflate(context, R.layout.photoview, null);
            final PhotoView mPhotoView = (PhotoView) view.findViewById(R.id.mphotoview);
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.photoview_progress);
            progressViews.add(linearLayout);
            mPhotoView.setImageListener(PhotoBrowserActivity.this);
            PhotoBrowserActivity.this.currentUrl = photos.get(position);
            mPhotoView.setImageUrl(PhotoBrowserActivity.this.currentUrl);
            // In edit mode the popup is shown only if it is not already up, so building neighbour
            // pages does not re-show it.
            if (edit) {
                // 是否显示菜单
                if (!menuPopup.isShowing()) {
                    menuPopup.showAtLocation(mPhotoView, Gravity.TOP, 0, 0);
                }
            }
            mPhotoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                @Override
                public void onPhotoTap(View tappedView, float x, float y) {
                    if (edit) {
                        if (menuPopup != null && menuPopup.isShowing()) {
                            menuPopup.dismiss();
                        } else {
                            menuPopup.showAtLocation(tappedView, Gravity.TOP, 0, 0);
                        }
                    } else {
                        try {
                            finish();
                        } catch (Exception e) {

                        }
                    }
                }
            });
            mPhotoView.setOnLongClickListener(PhotoBrowserActivity.this);
            container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // A null list yields zero pages instead of failing.
            return photos != null ? photos.size() : 0;
        }
    }
}
