package com.seldarex.venus.glide;

import android.content.Context;

import com.seldarex.venus.util.FileUtils;
import com.bumptech.glide.e.a_2;
import com.bumptech.glide.g_2;
import com.bumptech.glide.h_2;
import com.bumptech.glide.load.b.b.d;

/**
 * Passes PREFER_RGB_565 and a size of 100 * 1024 * 1024 = 104,857,600 bytes (100 MiB) with the app
 * cache directory.
 */
public class OkHttpGlideModule implements a_2 {
    @Override
    public void a(Context context, g_2 glide) {

    }

    @Override
    public void a(Context context, h_2 builder) {
        builder.a(com.bumptech.glide.load.a_2.PREFER_RGB_565);
        builder.a(new d(
                FileUtils.getCacheDir(context), 100 * 1024 * 1024));
    }
}
