/*
 * Hands out the app's storage folders and new file names, and measures, formats and deletes folder
 * trees. Each folder getter resolves a base directory, preferring external storage and falling
 * back to internal, then creates the folder before returning its absolute path, so callers can
 * write into it at once. createFilePath joins the photo folder with a name from createFileName,
 * whose shared timestamp keeps names distinct across threads. getDirSize, formatSize and deleteDir
 * work on any File tree.
 */
package com.seldarex.venus.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files and folders of the app. Everything lives under the app's external files or cache
 * directory (the internal one when external storage is not available), so the FileProvider
 * paths cover it. Folders are created when asked for and returned without a trailing separator.
 * The cache root holds every cache folder, so emptying it clears the whole cache.
 */
public class FileUtils {

    /**
     * Folder names: photo sits under the files root, while images and glide sit under the cache
     * root.
     */
    private static final String DIR_PHOTO = "photo";
    private static final String DIR_IMAGE_CACHE = "images";
    private static final String DIR_GLIDE_CACHE = "glide";

    /** Time of the last file name handed out, so two names are never the same. */
    private static long lastNameTime = 0;

    /**
     * A new file name made from the current time, e.g. "IMG_20240131_093015_123.jpg".
     *
     * @param ext extension without the dot
     */
    public static synchronized String createFileName(Context context, String ext) {
        // Two calls within one millisecond would format alike, so the time is moved past the last
        // one handed out: two calls at 1000 give 1000 and 1001. A clock that steps back is moved
        // forward the same way, so names keep rising.
        long time = System.currentTimeMillis();
        if (time <= lastNameTime) {
            time = lastNameTime + 1;
        }
        lastNameTime = time;
        // Locale.US keeps the digits ASCII whatever the device language. A new formatter is made
        // on each call because SimpleDateFormat holds state.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
        return "IMG_" + format.format(new Date(time)) + "." + ext;
    }

    /**
     * Full path of a new file in the photo folder.
     */
    public static String createFilePath(Context context, String ext) {
        // Creates the photo folder, if it is missing, before the name is made.
        return getPhotoDir(context) + File.separator + createFileName(context, ext);
    }

    /**
     * Where images the user saves from the photo browser go.
     */
    public static String getSaveDir(Context context) {
        return ensureDir(getFilesDir(context, Environment.DIRECTORY_PICTURES)).getAbsolutePath();
    }

    /**
     * Photos taken with the camera and the pictures made from picked ones.
     */
    public static String getPhotoDir(Context context) {
        return ensureDir(getFilesDir(context, DIR_PHOTO)).getAbsolutePath();
    }

    /**
     * Folder for downloaded files, under the files root like the photo and save folders.
     */
    public static String getDownloadDir(Context context) {
        return ensureDir(getFilesDir(context, Environment.DIRECTORY_DOWNLOADS)).getAbsolutePath();
    }

    /**
     * Images written only for an upload.
     */
    public static String getImageCacheDir(Context context) {
        return ensureDir(new File(getCacheRoot(context), DIR_IMAGE_CACHE)).getAbsolutePath();
    }

    /**
     * Glide's disk cache folder.
     */
    public static String getCacheDir(Context context) {
        return ensureDir(new File(getCacheRoot(context), DIR_GLIDE_CACHE)).getAbsolutePath();
    }

    /**
     * Total size in bytes of the files under dir; 0 when it does not exist.
     */
    public static long getDirSize(File dir) {
        long size = 0;
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        // Recurses into every child. A folder whose listing fails (listFiles gives null) adds
        // nothing, so the total can be lower than the real disk use.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    /**
     * Size with two decimals and a unit B, K, M or G: 1536 gives "1.50K", 0 gives ".00B".
     */
    public static String formatSize(long size) {
        // a point as separator whatever the locale, so ".00B" can be compared
        DecimalFormat format = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        // The int limits are widened to long for the comparison, and each branch divides by its
        // own unit: 1048576 gives "1.00M" and 1023 stays "1023.00B". The "#" in the pattern drops
        // a leading zero only for values under one, and only a size of 0 bytes can reach that.
        if (size < 1024) {
            return format.format((double) size) + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "M";
        } else {
            return format.format(size / (1024.0 * 1024 * 1024)) + "G";
        }
    }

    /**
     * Deletes dir with everything in it.
     */
    public static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        // A directory can only be deleted once it is empty, so its children are removed first,
        // depth first.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDir(child);
                }
            }
        }
        dir.delete();
    }

    private static File getFilesDir(Context context, String name) {
        // getExternalFilesDir gives null when shared storage is not available. In that case the
        // internal files folder with the same name is used.
        File dir = context.getExternalFilesDir(name);
        if (dir == null) {
            dir = new File(context.getFilesDir(), name);
        }
        return dir;
    }

    private static File getCacheRoot(Context context) {
        // Same fallback for the cache root.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    private static File ensureDir(File dir) {
        if (!dir.exists()) {
            // mkdirs creates any missing parent folders as well.
            dir.mkdirs();
        }
        return dir;
    }
}
