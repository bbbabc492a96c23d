/*
 * Screen for writing and publishing a feed post, in a mode given by the caller's TAG_FLAGS extra:
 * mode 1 sends text only, modes 2 and 3 attach images, mode 4 sends the options held by a
 * PostImageAdapter list. For image modes imagePaths holds the chosen paths followed by one
 * KEY_TAGURL_NULL marker backing the add button; PhotoSlots draws a slot per entry, and picker and
 * browser results edit the list and rebuild the slots. The publish menu item checks the text,
 * uploads images first in image modes, then creates the feed, fetches it and opens its detail page
 * before finishing with RESULT_OK.
 */
package com.seldarex.venus.ui.feed.post;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels.BaseResponse;
import com.seldarex.venus.api.request.ApiModels.FeedResponse;
import com.seldarex.venus.api.request.ApiModels.ResponseMeta;
import com.seldarex.venus.api.request.FeedCreateRequest;
import com.seldarex.venus.api.request.FeedOperationRequest;
import com.seldarex.venus.upload.ImageUploader;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.common.PhotoBrowserActivity;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;
import com.seldarex.venus.ui.widget.ActionSheet;
import com.seldarex.venus.ui.widget.BaseWidget;
import com.seldarex.venus.util.BitmapUtils;
import com.seldarex.venus.util.FileUtils;
import com.seldarex.venus.util.ImagePicker;
import com.seldarex.venus.util.ImageSize;
import com.seldarex.venus.util.UiUtils;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//发表状态UI
public class PostPublishActivity extends BaseActivity {

    private Toolbar toolbar;

    private EditText contentEdit;
    /**
     * Cleared while images are prepared and uploaded; the publish item starts an upload only while
     * it is true, so a repeated tap cannot start a second upload.
     */
    private boolean readyToPublish = true;

    /**
     * Set from the trimmed edit text when publish is tapped; publish sends whatever it holds.
     */
    private String content; // 发表的内容
    /**
     * Chosen image paths plus a trailing KEY_TAGURL_NULL marker once slots are built; the marker
     * must be removed before rebuildPhotoSlots, which appends it again.
     */
    private List<String> imagePaths; // 图片路径

    // 发表方式
    private int publishMode;

    /**
     * Looked up again by each builder; rebuildPhotoSlots sets it to null before buildSlots finds
     * it anew.
     */
    private LinearLayout imageContainer = null;
    private ImageSize imageSize;

    /**
     * Created only by PhotoListHolder in mode 4, so it is null in every other mode.
     */
    private PostImageAdapter adapter = null;

    // 初始化数据和Adapter
    class PhotoListHolder {

        private RecyclerView photoList;

        /**
         * Gives the container a 20dp margin above and below and fills it with a vertical
         * RecyclerView; auto-measure lets the list size itself to its rows inside the container.
         */
        private void initPhotoList()
        {
            imageContainer = (LinearLayout) findViewById(R.id.postpublish_add);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageContainer.getLayoutParams();
            lp.setMargins(0, UiUtils.dpToPx(20), 0, UiUtils.dpToPx(20));
            imageContainer.setLayoutParams(lp);

            photoList = new RecyclerView(getSelf());
            imageContainer.addView(photoList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            LinearLayoutManager lm = new LinearLayoutManager(getSelf(), LinearLayout.VERTICAL, false);
            lm.setAutoMeasureEnabled(true);
            photoList.setLayoutManager(lm);

            adapter = new PostImageAdapter(getSelf());
            photoList.setAdapter(adapter);

        }
    }

    /**
     * Builds one ImageView slot per image path plus an add slot, and handles taps on them.
     */
    class PhotoSlots implements View.OnClickListener {
        /**
         * The slot most recently made by addSlot; buildSlots loads an image or the add icon into
         * it right after each addSlot call, so that order must hold.
         */
        private ImageView slot;

        private void buildSlots()
        {
            imageContainer = (LinearLayout) findViewById(R.id.postpublish_add);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageContainer.getLayoutParams();
            lp.setMargins(0, UiUtils.dpToPx(20), 0, 0);
            imageContainer.setLayoutParams(lp);
            // Each slot's id is its index in imagePaths, which the photo browser later receives as
            // the starting position.
            for(int m=0; m< imagePaths.size(); m++){
                addSlot(m, imagePaths.get(m));
                Glide.with(PostPublishActivity.this).load(imagePaths.get(m)).into(slot);
            }
            // At this point the child count equals the number of paths, so the add slot's id is
            // the index the marker will take.
            addSlot(imageContainer.getChildCount(),"KEY_TAGURL_NULL");
            BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.icon_fabu_tianjia);
            slot.setImageBitmap(drawable.getBitmap());
            imagePaths.add("KEY_TAGURL_NULL");

            // Only the first three children stay visible. Example: two paths give images at 0 and
            // 1 and the add slot at 2, all shown; three paths push the add slot to index 3, which
            // is hidden, so no more can be added.
            for(int n=3;n<imageContainer.getChildCount();n++){
                imageContainer.getChildAt(n).setVisibility(View.GONE);
            }

        }

        /**
         * num caps how many photos the gallery may return; the camera branch sets no count.
         */
        public void showPickDialog(final int num){
            ActionSheet.builder(getSelf(), getSupportFragmentManager())
                    .setCancelText(getString(R.string.cancel))
                    .setItems(getString(R.string.image_from_camera),getString(R.string.image_from_gallery))
                    .setCancelable(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onItemClick(ActionSheet actionSheet, int which) {
                            if(which == 0){
                                getImagePicker().setCropEnabled(false);
                                getImagePicker().setReturnBitmaps(false);
                                getImagePicker().startCameraCapture();
                            }
                            else if(which == 1){
                                getImagePicker().setCropEnabled(false);
                                getImagePicker().setMaxCount(num);
                                getImagePicker().setReturnBitmaps(false);
                                getImagePicker().pickPhotos();
                            }
                        }
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {}
                    })
                    .show();
        }

        public void addSlot(int index, String url) {
            BaseWidget widget = new BaseWidget(getSelf(), R.layout.image);
            imageContainer.addView(widget.getRootView());
            slot = (ImageView) widget.findViewById(R.id.postpublish_add_img);
            slot.setOnClickListener(this);

            slot.setId(index);
            slot.setTag(url);
        }

        @Override
        public void onClick(View v) {
            // The == compares references; it matches because the tag was set from the same string
            // literal, and Java interns literals.
            if(v.getTag() == "KEY_TAGURL_NULL"){
                // Children are the images plus the add slot, so the cap keeps the total at three:
                // with one image, 4 - 2 allows 2 more.
                showPickDialog(4 - imageContainer.getChildCount());
            }
            else {
                // The browser gets a copy of the paths without the trailing marker, opened at the
                // tapped slot's index.
                List<String> photo = new ArrayList<String>();
                photo.addAll(imagePaths);
                photo.remove(photo.size()-1);
                PhotoBrowserActivity.launch(getSelf(), photo, v.getId(), true, publishMode);
                photo.clear();
            }
        }
    }

    // 发表帖子
    private void publish(List<String> photos, List<String> options)
    {
        // Either list may be null. On success the new feed is fetched and opened; a failed request
        // does nothing here.
        FeedCreateRequest request = new FeedCreateRequest();
        // content must already hold the trimmed text set by onOptionsItemSelected.
        request.setContent(content);
        request.setPhotos(photos);
        request.setOptions(options);
        request.post(getSelf(), new BaseRequest.SuccessListener() {

            @Override
            public void onSuccess(BaseResponse response) {
                FeedResponse r = (FeedResponse) response;
                fetchFeedAndOpen(r.data.feed.uid);
            }

        }, new BaseRequest.ErrorListener() {

            @Override
            public void onError(ResponseMeta error) {}

        }, getPageName());
    }

    // 以适配器中的选项直接发表
    private void publishWithAdapterOptions()
    {
        // Without an adapter the request carries an empty options list rather than null.
        List<String> options = new ArrayList<String>();
        if (adapter != null) {
            options.addAll(adapter.getSortedAnswers());
        }
        publish(null, options);
    }

    private void initToolbar()
    {
        toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar);
        toolbar.setTitle(getString(R.string.publish_title));
        toolbar.setNavigationIcon(R.drawable.icon_shanchu);
        setSupportActionBar(toolbar);
    }

    private void initFromIntent()
    {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives mode 0, which builds no image area and publishes nothing.
            publishMode = intent.getIntExtra("TAG_FLAGS", 0);

            switch(publishMode){
                case 2:
                case 3:{
                    // Modes 2 and 3 need a non-null path list; slots are built only when it has at
                    // least one path, so an empty list gets no slots and no marker.
                    imagePaths = (List<String>) intent.getSerializableExtra("TAG_LISTPATH");
                    if(imagePaths.size()>0){
                        new PhotoSlots().buildSlots();
                    }
                    break;
                }
                case 4:{
                    new PhotoListHolder().initPhotoList();
                    break;
                }
                default:
                    break;
            }

            contentEdit = (EditText) findViewById(R.id.postpublish_edit);
        }
    }

    // 上传图片再发表帖子
    private void uploadImagesThenPublish()
    {
        // Loading is shown and readyToPublish cleared before the slow file work; both are undone
        // in the upload callback.
        showLoading();
        readyToPublish = false;
        UiUtils.showToast(getSelf(), getString(R.string.post_update_img));
        // 先保存图片，再上传
        List<String> filesToUpload = new ArrayList<String>();
        for (int m=0;m<imagePaths.size();m++){
            String imgPath = imagePaths.get(m);

            // Empty entries and the add-slot marker are skipped.
            if (TextUtils.isEmpty(imgPath) || imgPath.equals("KEY_TAGURL_NULL")) {
                continue;
            }

            // GIF paths are uploaded unchanged; other images are decoded and saved under a new
            // .jpg name in the image cache directory.
            if (imgPath.endsWith(".gif")) {
                filesToUpload.add(imgPath);
            } else {
                Bitmap currBmp = BitmapUtils.loadBitmap(imgPath);
                String saveName = FileUtils.getImageCacheDir(getSelf()) + "/"
                        + FileUtils.createFileName(getSelf(), "jpg");
                // An image that could not be decoded or saved is left out, not queued unwritten.
                if (UiUtils.saveBitmap(getSelf(), currBmp, saveName)) {
                    filesToUpload.add(saveName);
                }
                // The decoded bitmap is released once it has been written.
                if (currBmp != null) {
                    currBmp.recycle();
                }
            }
        }

        ImageUploader imageUploader = new ImageUploader(getSelf());
        imageUploader.uploadFiles(filesToUpload, new ImageUploader.UploadCallback() {
            @Override
            public void onUploadResult(boolean success, List<String> paths) {
                readyToPublish = true;
                hideLoading();
                // Only a successful upload that returned at least one path publishes, with the
                // uploaded paths as photos and no options.
                if (success && paths.size() > 0) {
                    publish(paths, null);
                } else {
                    UiUtils.showToast(getSelf(), PostPublishActivity.this.getString(R.string.image_err_data));
                }
            }
        });
    }

    @Override
    protected void onLoadData(Bundle savedInstanceState) {
        super.onLoadData(savedInstanceState);
        imageSize = new ImageSize(UiUtils.dpToPx(70.0f), UiUtils.dpToPx(70.0f));
        initToolbar();
        initFromIntent();
    }

    @Override
    protected void showEmptyLayout()
    {
        setContentView(R.layout.activity_postpublish);
    }

    /**
     * Opens with no image list; the request code also serves as the mode.
     */
    public static void start(Activity context, int requestCode) {
        startWithImages(context, null, requestCode);
    }

    /**
     * type is both the TAG_FLAGS mode and the request code, so the caller's onActivityResult
     * receives the mode as its request code.
     */
    public static void startWithImages(Activity context, List<String> path, int type)
    {
        Intent intent = new Intent(context,PostPublishActivity.class);
        intent.putExtra("TAG_FLAGS", type);
        intent.putExtra("TAG_LISTPATH",(Serializable)path);

        context.startActivityForResult(intent, type);
        context.overridePendingTransition(R.anim.startactivity_up_in, android.R.anim.fade_out);
    }

    @Override
    protected void exitActivity()
    {
        // Slides the screen down on exit; the back key uses this path.
        finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.startactivity_down_out);
    }

    @Override
    public void onImagesReady(ImagePicker picker, List<String> paths, List<Bitmap> bitmaps, int select)
    {
        super.onImagesReady(picker, paths, bitmaps, select);
        // The marker is removed before the picked paths are appended, so after rebuildPhotoSlots it
        // is last again.
        if(paths!=null&&paths.size()>0){
            // Example: [a, marker] plus picked [b, c] becomes [a, b, c], and the rebuild makes it
            // [a, b, c, marker].
            imagePaths.remove(imagePaths.size()-1);
            imagePaths.addAll(paths);
            rebuildPhotoSlots();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                case 3: {
                    // For request codes 2 and 3, an index other than -1 is the photo the browser
                    // removed; it is deleted while the marker is still last, then the marker is
                    // dropped so the rebuild adds it back.
                    int removedIndex = result.getIntExtra(PhotoBrowserActivity.EXTRA_RESULT_INDEX, -1);
                    if (removedIndex != -1) {
                        imagePaths.remove(removedIndex);
                        imagePaths.remove(imagePaths.size() - 1);
                        rebuildPhotoSlots();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_publish, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e)
    {
        // Back runs exitActivity for its transition, and the event is still passed on to super.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            exitActivity();
        }
        return super.onKeyDown(keyCode, e);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==R.id.ment_item_publish){
            // Empty or whitespace-only text stops publishing with a toast, whatever the mode.
            content = contentEdit.getText().toString().trim();
            if(TextUtils.isEmpty(content)){
                UiUtils.showToast(getSelf(), getString(R.string.post_content));
            }
            else {
                switch(publishMode){
                    case 1: {
                        publish(null, null);
                        break;
                    }
                    case 2:
                    case 3: {
                        if(readyToPublish)
                            uploadImagesThenPublish();
                        break;
                    }
                    case 4: {
                        publishWithAdapterOptions();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void rebuildPhotoSlots()
    {
        // The old slot views are dropped and buildSlots looks the container up again; imagePaths
        // must not hold a marker at this point.
        imageContainer.removeAllViews();
        imageContainer = null;
        if(imagePaths.size()>=0)
            new PhotoSlots().buildSlots();
    }

    public void fetchFeedAndOpen(String uid)
    {
        // The waiting indicator and error messages are turned off for this follow-up fetch.
        FeedOperationRequest request = new FeedOperationRequest(FeedOperationRequest.FEEDID_OPERATING_GET);
        request.showWaiting = false;
        request.showErrMsg = false;
        request.setFeed_id(uid);
        request.get(getSelf(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(BaseResponse response) {
                FeedResponse r = (FeedResponse) response;
                // The detail page receives the fetched feed serialized to JSON by Gson.
                FeedsDetailActivity.start(getSelf(),new Gson().toJson(r.data.feed));
                finishWithResult(); // 发送成功，跳转过去
            }
        }, new BaseRequest.ErrorListener() {

            @Override
            public void onError(ResponseMeta error) {
                finishWithResult();// 抓取失败，直接退出
            }
        }, getPageName());
    }

    private void finishWithResult()
    {
        // The caller gets RESULT_OK whether or not the new feed could be fetched.
        setResult(RESULT_OK, new Intent(getSelf(), getIntent().getClass()));
        finish();
    }

}
