package com.seldarex.venus.glide;

import android.content.Context;

import com.seldarex.venus.R;
import com.seldarex.venus.util.FileUtils;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.request.target.ViewTarget;

/**
 * Passes PREFER_RGB_565 and a size of 100 * 1024 * 1024 = 104,857,600 bytes (100 MiB) with the app
 * cache directory.
 */
public class OkHttpGlideModule implements GlideModule {
    @Override
    public void registerComponents(Context context, Glide glide) {

    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565);
        builder.setDiskCache(new DiskLruCacheFactory(
                FileUtils.getCacheDir(context), 100 * 1024 * 1024));
        // Glide keeps its request under its own key, so views it loads into keep their tags
        // (draft photo slots and feed photos carry their paths there).
        ViewTarget.setTagId(R.id.glide_tag);
    }
}
