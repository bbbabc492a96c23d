/*
 * Small stateless helpers for logging, toasts, pixel sizes, the soft keyboard, server flags,
 * image-picker modes and bitmap files. Display values come from one shared lookup, so size calls
 * work even before the application exists. The toast and keyboard methods return quietly when
 * given a null context or activity instead of throwing.
 */
package com.seldarex.venus.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.venus.VenusApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Static UI helpers. The methods without a Context use the application's, or the system
 * resources while the application is not created yet (ImageUrlUtils calls dpToPx at class load).
 */
public class UiUtils {

    /**
     * Pick mode ImagePicker reports for a photo taken with the camera (the gallery is 0).
     */
    private static final int PICK_MODE_CAMERA = 1;

    /**
     * String.valueOf turns a null message into the text "null".
     */
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /**
     * A null context (a detached fragment) or an empty message shows nothing.
     */
    public static void showToast(Context context, String msg) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel for non-negative values: 10 dp at
     * density 2.75 is 27.5, plus 0.5 gives 28.
     */
    public static int dpToPx(float dp) {
        return (int) (dp * getDisplayMetrics().density + 0.5f);
    }

    /**
     * Width and height of the display in pixels.
     */
    public static ImageSize getScreenSize() {
        DisplayMetrics metrics = getDisplayMetrics();
        return new ImageSize(metrics.widthPixels, metrics.heightPixels);
    }

    private static DisplayMetrics getDisplayMetrics() {
        Context context = VenusApplication.getContext();
        // Resources.getSystem() carries the device's display metrics but no app resources, which
        // is enough for density and screen size.
        Resources resources = (context != null) ? context.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics();
    }

    /**
     * view is the focused view, or null; the activity's window is used then.
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in the window gives the same window token, so the decor view is used when no
        // focused view is known.
        View target = (view != null) ? view : activity.getWindow().getDecorView();
        if (imm != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /**
     * Opens the soft keyboard for view, which takes the focus. Nothing happens without a view.
     */
    public static void showKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is taken first because the input method opens only for the view that has focus.
        // SHOW_IMPLICIT marks the request as one the user did not ask for explicitly.
        view.requestFocus();
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The server sends its flags as ints: 1 is true, anything else false.
     */
    public static boolean isTrue(int value) {
        // For example, 2 or -1 gives false.
        return value == 1;
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * pickMode is the one ImagePicker hands to onImagesReady. True for a photo just taken with
     * the camera, false for photos picked from the gallery.
     */
    public static boolean isCameraPick(int pickMode) {
        return pickMode == PICK_MODE_CAMERA;
    }

    /**
     * Writes the bitmap to path, as PNG when the path ends with ".png" and as JPEG otherwise.
     *
     * @return false for a null bitmap or when the file can't be written
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String path) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        // The path is lower-cased so that ".PNG" also selects PNG.
        boolean png = path.toLowerCase(Locale.US).endsWith(".png");
        boolean result = false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            if (png) {
                // PNG is lossless, so its quality argument is ignored; JPEG is written at quality
                // 90.
                result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                result = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            out.flush();
        } catch (IOException e) {
            // A folder that does not exist or can't be written makes the FileOutputStream
            // constructor throw. That lands here and the method returns false.
            e.printStackTrace();
            result = false;
        } finally {
            // The stream is closed in finally so the file handle is freed even when compress or
            // flush throws.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Puts the drawable, at its own size, left of the text.
     */
    public static void setTextDrawable(TextView textView, Drawable drawable) {
        if (drawable != null) {
            // setCompoundDrawables needs the drawable's bounds to be set already, so its intrinsic
            // width and height are applied here.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        // The other three sides are set to null, so any top, right or bottom drawable is removed.
        // A null drawable clears the left one as well.
        textView.setCompoundDrawables(drawable, null, null, null);
    }
}
