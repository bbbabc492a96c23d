/*
 * Reads w and h query parameters from image URLs and inserts a "!suffix" marker before the query,
 * switching paired suffixes to a portrait form when the image is taller than wide.
 */
package com.seldarex.venus.util;

import android.net.Uri;
import android.text.TextUtils;

public class ImageUrlUtils {
    private static final int thumbSize = UiUtils.dpToPx(170);

    public static boolean isHttpUrl(String imgUrl) {
        // Any string beginning with http counts, so https URLs pass too.
        if (imgUrl != null && imgUrl.startsWith("http")) {
            return true;
        }
        return false;
    }

    public static ImageSize parseSize(String imgUrl) {
        int width = 0;
        int height = 0;
        if (!TextUtils.isEmpty(imgUrl)) {
            Uri uri = Uri.parse(imgUrl);
            try {
                // A missing or non-numeric value throws and is swallowed. If w parsed but h did
                // not, width keeps its value and height stays 0.
                width = Integer.valueOf(uri.getQueryParameter("w"));
                height = Integer.valueOf(uri.getQueryParameter("h"));
            } catch (Exception e) {
            }
        }
        return new ImageSize(width, height);
    }


    public static String appendImageSuffix(String imgUrl, String suffix) {
        if (TextUtils.isEmpty(suffix)) {
            return imgUrl;
        }

        if (!isHttpUrl(imgUrl)) {
            return imgUrl;
        }

        ImageSize size = parseSize(imgUrl);
        // fm/fmv and fl/flv are treated as pairs: a square or wider image gets the first form, a
        // taller one the v form. With no size parameters both sides are 0, so the first form is
        // chosen.
        if (suffix.equals("fm") || suffix.equals("fmv")) {
            if (size.width >= size.height)
                suffix = "fm";
            else
                suffix = "fmv";
        }
        if (suffix.equals("fl") || suffix.equals("flv")) {
            if (size.width >= size.height)
                suffix = "fl";
            else
                suffix = "flv";
        }

        // Example: a.jpg?w=100&h=200 with fm becomes a.jpg!fmv?w=100&h=200. Text after a second ?
        // would be dropped.
        String[] pars = imgUrl.split("\\?");
        if (pars.length > 1) {
            imgUrl = pars[0] + "!" + suffix + "?" + pars[1];
        } else {
            imgUrl += "!" + suffix;
        }

        return imgUrl;
    }
}
