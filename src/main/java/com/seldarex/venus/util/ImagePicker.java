/*
 * Lets a host activity pick images from a gallery screen or the camera, optionally crop one, then
 * shrink each into a new JPEG on a background task and report the resulting paths and optional
 * preview bitmaps to a listener. The flow has two steps. pickPhotos or startCameraCapture launch
 * another screen through startForResult, and the host must forward its onActivityResult here,
 * which routes by request code to cropping or to CompressTask. cameraPath and cropPath carry file
 * locations between those steps, so a second pick started before the first result arrives
 * overwrites them. The host is held weakly, so with no live host, launches and loading indicators
 * do nothing.
 */
package com.seldarex.venus.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.common.BaseFragment;
import com.seldarex.venus.common.PhotoPickerActivity;
import com.seldarex.venus.ui.widget.crop.CropImageUI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImagePicker {
    /**
     * Request codes that tell the four launched screens apart in onActivityResult; the host
     * forwards results by these values, so they must differ from the host's own codes.
     */
    private static final int REQUEST_PHOTOS = 55551;
    private static final int REQUEST_PHOTOS_MULTI = 55552;
    private static final int REQUEST_TAKE_PHOTO = 55550;
    private static final int REQUEST_CROP_PHOTO = 55553;

    /**
     * Only the reference whose argument was non-null is set by bindHost; every host call below
     * tries the activity first, then the fragment.
     */
    private WeakReference<BaseActivity> activityRef;
    private WeakReference<BaseFragment> fragmentRef;

    /**
     * Size that preview bitmaps are decoded to when returnBitmaps is on; bindHost starts it at
     * 50dp square.
     */
    private ImageSize targetSize;
    /**
     * Camera output file; also holds the single gallery photo chosen for cropping, and is the
     * fallback compressed when cropping produced nothing.
     */
    private String cameraPath;
    /**
     * File the crop screen is told to write to; onActivityResult checks it to see whether cropping
     * produced output.
     */
    private String cropPath;
    private OnImagesSelectedListener listener;
    /**
     * Above 1, the multi-select picker is launched with this cap; exactly 1 selects the
     * single-pick path, the only one that can crop.
     */
    private int maxCount;
    private String outputDir;

    /**
     * 是否裁剪图片
     */
    private boolean cropEnabled;

    /**
     * 是否需要返回图片的Bitmap
     */
    private boolean returnBitmaps;

    public static interface OnImagesSelectedListener {
        /**
         * fired when pick images completed
         *
         * @param imagePaths is guaranteed to have values
         */
        void onImagesReady(ImagePicker picker, List<String> imagePaths, List<Bitmap> bitmaps, int pickMode);
    }

    /**
     * Passed to the listener: 0 for gallery picks, 1 once takePhoto has launched the camera.
     */
    private int pickMode = 0;

    /**
     * Clamps to at least 1, so zero or negative values mean single selection.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        if (this.maxCount < 1) this.maxCount = 1;
    }

    /**
     * Mutates the existing targetSize in place, which only exists after the constructor has run
     * bindHost.
     */
    public void setTargetSize(int width, int height) {
        targetSize.width = width;
        targetSize.height = height;
    }

    public void setListener(OnImagesSelectedListener listener) {
        this.listener = listener;
    }

    public void setOutputDir(String dir) {
        this.outputDir = dir;
    }

    /**
     * 是否多选
     */
    public void setMultiSelect(boolean multiSelect) {
        // Turning multi-select on always sets a cap of nine images.
        this.maxCount = multiSelect ? 9 : 1;
    }

    /**
     * 是否裁剪图片
     */
    public void setCropEnabled(boolean enable) {
        this.cropEnabled = enable;
    }

    /**
     * 是否返回Bitmap
     */
    public void setReturnBitmaps(boolean returnBitmaps) {
        this.returnBitmaps = returnBitmaps;
    }


    /**
     * Besides storing the host, resets every option to its default: single select, no crop, no
     * bitmaps, default output directory, 50dp previews.
     */
    private void bindHost(BaseActivity activity, BaseFragment fragment) {
        if (activity != null) {
            activityRef = new WeakReference<BaseActivity>(activity);
        }
        if (fragment != null) {
            fragmentRef = new WeakReference<BaseFragment>(fragment);
        }

        targetSize = new ImageSize(UiUtils.dpToPx(50f), UiUtils.dpToPx(50f));
        setMultiSelect(false);
        setCropEnabled(false);
        setReturnBitmaps(false);
        setOutputDir(null);
    }

    public ImagePicker(BaseActivity activity) {
        bindHost(activity, null);
    }

    /**
     * pick photos
     */
    public void pickPhotos() {
        pickMode = 0;
        // With more than one image allowed, the picker gets the cap as the "count" extra and
        // answers under REQUEST_PHOTOS_MULTI, which never crops.
        if (maxCount > 1) {
            Intent intent = new Intent(getContext(), PhotoPickerActivity.class);
            intent.putExtra("count", maxCount);
            startForResult(intent, REQUEST_PHOTOS_MULTI);
        } else {
            startForResult(new Intent(getContext(), PhotoPickerActivity.class), REQUEST_PHOTOS);
        }
    }

    /**
     * take a photo with the camera, asking the activity for the permission when it is denied
     */
    public void startCameraCapture() {
        // Runtime camera permission only exists from Android M; below that the camera opens
        // directly. When it is denied, the activity is asked to request it and nothing else
        // happens here, so this must be called again once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                if (activityRef.get() != null)
                    activityRef.get().requestCameraPermission();
            }
        } else {
            takePhoto();
        }
    }

    /**
     * compress images
     */
    private class CompressTask extends AsyncTask<Void, Void, List<String>> {
        /**
         * The same bitmaps list is filled by compressImages on the worker thread and then handed
         * to the listener in onPostExecute.
         */
        private List<String> paths;
        private List<Bitmap> bitmaps;

        public CompressTask(List<String> paths) {
            this.paths = paths;
            bitmaps = new ArrayList<Bitmap>();
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            return compressImages(paths, bitmaps);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, showing the host's loading
            // indicator.
            notifyPickStart();
        }

        @Override
        protected void onPostExecute(List<String> imagePaths) {
            super.onPostExecute(imagePaths);
            notifyPickEnd();
            // The indicator is always hidden, but the listener is skipped when no path survived,
            // such as when every input path was empty, which keeps its promise of at least one
            // path.
            if (imagePaths != null && imagePaths.size() > 0 && listener != null)
                listener.onImagesReady(ImagePicker.this, imagePaths, bitmaps, pickMode);
        }
    }

    /**
     * compress images and create preview
     */
    private List<String> compressImages(List<String> paths, List<Bitmap> bitmaps) {
        // Output keeps input order, minus empty entries. GIFs keep their original file and get no
        // preview, so bitmaps can be shorter than imagePaths, and their indexes need not line up.
        List<String> imagePaths = new ArrayList<String>();
        for (String p : paths) {
            if (TextUtils.isEmpty(p))
                continue;
            if (p.endsWith(".gif")) {
                imagePaths.add(p);
            } else {
                p = compressImage(p);
                imagePaths.add(p);
                if (returnBitmaps && bitmaps.size() >= 0) {
                    // The preview is decoded from the compressed copy, not from the source file.
                    bitmaps.add(loadPreview(p));
                }
            }
        }

        return imagePaths;
    }

    /**
     * compress image to the target size
     */
    private String compressImage(String path) {
        // Limits the decode size to 1024 wide or 10240 tall, scaling the other side to keep the
        // aspect ratio; images within both limits are decoded at their own size.
        ImageSize size = BitmapUtils.getImageSize(path);
        if (size.width > 1024 || size.height > 1024 * 10) {
            // The side that exceeds its limit by more decides. For 3000x2000, 2.93 beats 0.20, so
            // width is capped and the result is 1024x682 after integer division.
            boolean widerThanMaxSize = size.width / 1024f >= size.height / (1024f * 10);
            if (widerThanMaxSize) {
                size.height = 1024 * size.height / size.width;
                size.width = 1024;
            } else {
                size.width = 1024 * 10 * size.width / size.height;
                size.height = 1024 * 10;
            }
        }
        Bitmap bitmap = BitmapUtils.decodeBitmap(path, size.width, size.height);
        // If decoding fails, the source path is returned unchanged, so a caller may get the
        // original file instead of a new copy.
        if (bitmap != null) {
            path = newOutputPath();
            saveBitmap(bitmap, path);
            bitmap.recycle();
        }
        return path;
    }

    /**
     * save the bitmap as a JPEG file
     * @return false if the file could not be opened
     */
    private boolean saveBitmap(Bitmap bitmap, String path) {
        // Writes JPEG at quality 70 and returns true once the stream opened, even if closing it
        // later fails.
        boolean result = false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (out != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            result = true;
        }
        return result;
    }

    private Intent buildCropIntent(String sourcePath) {
        // Each crop gets a fresh output path, and onActivityResult later checks this exact file.
        cropPath = newOutputPath();
        Intent intent = new Intent(getContext(), CropImageUI.class);
        intent.putExtra("path", sourcePath);
        intent.putExtra("outputPath", cropPath);
        return intent;
    }

    private Bitmap loadScaledBitmap(String path) {
        Bitmap bitmap = null;
        // Returns null for an empty path or a non-positive target size, so the bitmaps list may
        // hold nulls.
        if (!TextUtils.isEmpty(path) && targetSize.width > 0 && targetSize.height > 0) {
            bitmap = BitmapUtils.decodeBitmap(path, targetSize.width, targetSize.height);
        }
        return bitmap;
    }

    private Bitmap loadPreview(String path) {
        return loadScaledBitmap(path);
    }

    /**
     * Activity takes precedence over fragment; with neither alive, no indicator is shown or
     * hidden.
     */
    private void notifyPickStart() {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().showLoading();
        } else if (fragmentRef != null && fragmentRef.get() != null) {
            fragmentRef.get().showLoading();
        }
    }

    private void notifyPickEnd() {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().hideLoading();
        } else if (fragmentRef != null && fragmentRef.get() != null) {
            fragmentRef.get().hideLoading();
        }
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Proceeds only when some app can handle the capture intent; otherwise nothing is launched
        // and no result will arrive.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            cameraPath = newOutputPath();
            File f = new File(cameraPath);
            pickMode = 1;
            if (f != null) {
                // From Android N, a file URI in an intent is refused, so a content URI from the
                // FileProvider authority is passed and read access is granted; older versions take
                // the plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // 需要加入uriForFile
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "com.seldarex.venus.fileprovider", f));
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                }
                startForResult(intent, REQUEST_TAKE_PHOTO);
            }
        }
    }


    private String newOutputPath() {
        return createOutputPath(outputDir);
    }

    private String createOutputPath(String outDir) {
        String path = null;
        // With outputDir set, a generated file name is placed inside it; otherwise FileUtils
        // chooses the whole path.
        if (!TextUtils.isEmpty(outDir)) {
            path = outDir + "/" + FileUtils.createFileName(getContext(), "jpg");
        } else {
            path = FileUtils.createFilePath(getContext(), "jpg");
        }
        return path;
    }

    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Cancelled or failed screens are ignored, so the pick ends without any listener callback.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == REQUEST_TAKE_PHOTO) {
            // A separate thread saves a copy of the shot, scaled to the screen size, into the
            // photo directory. It runs alongside the cropping or compression below, which read the
            // same cameraPath file.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Bitmap bitmap = BitmapUtils.decodeScaledBitmap(cameraPath, UiUtils.getScreenSize().width, UiUtils.getScreenSize().height);
                    UiUtils.saveBitmap(getContext(), bitmap, FileUtils.getPhotoDir(getContext()) + "/" + FileUtils.createFileName(getContext(), "jpg"));
                }
            }.start();
            if (cropEnabled) {
                startForResult(buildCropIntent(cameraPath), REQUEST_CROP_PHOTO);
            } else {
                new CompressTask(Arrays.asList(cameraPath)).execute();
            }
        } else if (requestCode == REQUEST_PHOTOS) {
            if (data != null) {
                String[] photos = data.getStringArrayExtra("photos");
                if (cropEnabled) {
                    // Only the first selected photo is cropped. Storing it in cameraPath lets the
                    // crop branch fall back to it.
                    cameraPath = photos[0];
                    startForResult(buildCropIntent(cameraPath), REQUEST_CROP_PHOTO);
                } else {
                    new CompressTask(Arrays.asList(photos)).execute();
                }
            }
        } else if (requestCode == REQUEST_PHOTOS_MULTI) {
            if (data != null) {
                String[] photos = data.getStringArrayExtra("photos");
                new CompressTask(Arrays.asList(photos)).execute();
            }
        } else if (requestCode == REQUEST_CROP_PHOTO) {
            // When the crop screen wrote nothing or an empty file, the uncropped source in
            // cameraPath is compressed instead.
            File file = new File(cropPath);
            if (file.exists() && file.length() > 0) {
                new CompressTask(Arrays.asList(cropPath)).execute();
            } else {
                new CompressTask(Arrays.asList(cameraPath)).execute();
            }
        }
    }

    private void startForResult(Intent intent, int requestCode) {
        // With no live host, the launch is dropped without notice.
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().startActivityForResult(intent, requestCode);
        } else if (fragmentRef != null && fragmentRef.get() != null) {
            fragmentRef.get().startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Returns null when neither host is alive; for a fragment host, it returns the fragment's
     * activity.
     */
    private Context getContext() {
        if (activityRef != null && activityRef.get() != null) {
            return activityRef.get();
        }

        if (fragmentRef != null && fragmentRef.get() != null) {
            return fragmentRef.get().getActivity();
        }

        return  null;
    }
}
