/*
 * Decodes image files through BitmapFactory, choosing a power-of-two sample size from the header
 * size so large images are decoded smaller, and optionally scaling the result to fit a box. All
 * decoding goes through decode, which turns an out-of-memory failure into null.
 */
package com.seldarex.venus.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

/**
 * Decodes image files. Every method returns null (or an empty size) for a file that can't be
 * read, and big images are sampled while decoding so they never take more memory than needed.
 */
public class BitmapUtils {

    /**
     * Size of the image, read from its header only; 0 x 0 when the file can't be read.
     */
    public static ImageSize getImageSize(String path) {
        ImageSize size = new ImageSize();
        if (TextUtils.isEmpty(path)) {
            return size;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds the call returns no bitmap and only fills outWidth and
        // outHeight, which are -1 when the file can't be decoded; Math.max turns that into 0.
        BitmapFactory.decodeFile(path, options);
        size.width = Math.max(options.outWidth, 0);
        size.height = Math.max(options.outHeight, 0);
        return size;
    }

    /**
     * Decodes the image sampled by the largest power of two that still leaves it at least
     * width x height, so it comes out between that size and twice it (or at full size when it is
     * smaller). A width or height of 0 or less decodes it at full size.
     */
    public static Bitmap decodeBitmap(String path, int width, int height) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            // An unreadable file gives size 0 x 0, so sample size 1, and decode then returns null.
            sampleSize = getSampleSize(getImageSize(path), width, height);
        }
        return decode(path, sampleSize);
    }

    /**
     * Decodes the image scaled down to fit in width x height, keeping its aspect ratio. An image
     * already smaller is not enlarged.
     */
    public static Bitmap decodeScaledBitmap(String path, float width, float height) {
        ImageSize size = getImageSize(path);
        if (size.width == 0 || size.height == 0 || width <= 0 || height <= 0) {
            return null;
        }
        // Example: a 4000 x 3000 image into 1000 x 700 samples by 4 to 1000 x 750, then scale is
        // min(1.0, 0.933), giving 933 x 700.
        Bitmap bitmap = decode(path, getSampleSize(size, width, height));
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        // createScaledBitmap can return the same bitmap when the size is unchanged, and that one
        // must not be recycled.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * The image at full size, or null when it can't be read or doesn't fit in memory.
     */
    public static Bitmap loadBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return decode(path, 1);
    }

    /**
     * Largest power of two by which the image can be divided and still be at least
     * width x height.
     */
    private static int getSampleSize(ImageSize size, float width, float height) {
        int sampleSize = 1;
        // Integer division of the image size is compared with the target: for 4000 x 3000 into
        // 1000 x 700, 2 gives 2000 x 1500, 4 gives 1000 x 750, and 8 stops because 500 is below
        // 1000.
        while (size.width / (sampleSize * 2) >= width && size.height / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap decode(String path, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }
}
