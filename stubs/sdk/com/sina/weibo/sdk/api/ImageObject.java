// Stand-in for the Weibo SDK 3.x, which no package registry serves: only what the app uses.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/**
 * The picture of a Weibo message.
 */
public class ImageObject extends BaseMediaObject {

    private Bitmap image;

    /**
     * Only keeps the bitmap; the SDK compresses it into imageData.
     */
    public void setImageObject(Bitmap bitmap) {
        image = bitmap;
    }
}
