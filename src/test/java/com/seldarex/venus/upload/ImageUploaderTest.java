/*
 * Tests for ImageUploader with a logged-in user: one PNG uploads to a URL whose served bytes equal
 * the file, and a batch whose first path does not exist reports failure even though the later file
 * exists. pngFile also makes the avatar files used by other tests.
 */
package com.seldarex.venus.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.ui.home.sidebar.FeedbacksActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ImageUploaderTest extends AppTest {

    /** A small PNG in the app's cache directory, as the picker would leave it. */
    public static File pngFile(String name, int color) throws IOException {
        // An 8 by 8 bitmap filled with one color, written as PNG into the cache directory under
        // the given name, replacing any file of that name.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void uploadedFileIsServedAtTheReturnedUrl() throws IOException {
        login(newPhone());
        File png = pngFile("upload.png", Color.RED);
        // The activity is only the owner handed to ImageUploader.
        FeedbacksActivity owner = Robolectric.buildActivity(FeedbacksActivity.class).setup().get();

        // The callback may run off the test thread; the references carry its values back, and null
        // means it has not run yet.
        AtomicReference<Boolean> success = new AtomicReference<>();
        AtomicReference<List<String>> urls = new AtomicReference<>();
        // urls is set before success because the wait watches success; in the other order the
        // assertions could read urls before it was set.
        new ImageUploader(owner).uploadFile(png.getPath(), (ok, list) -> {
            urls.set(list);
            success.set(ok);
        });
        waitFor("upload", () -> success.get() != null);

        assertTrue(success.get());
        assertEquals(1, urls.get().size());
        assertArrayEquals(Files.readAllBytes(png.toPath()), server.image(urls.get().get(0)));
    }

    @Test
    public void aFailedEarlierPutFailsTheWholeUpload() throws IOException {
        login(newPhone());
        File png = pngFile("kept.png", Color.BLUE);
        // gone.png is never created, so its upload must fail.
        File gone = new File(png.getParent(), "gone.png");
        FeedbacksActivity owner = Robolectric.buildActivity(FeedbacksActivity.class).setup().get();

        AtomicReference<Boolean> success = new AtomicReference<>();
        new ImageUploader(owner).uploadFiles(Arrays.asList(gone.getPath(), png.getPath()),
                (ok, list) -> success.set(ok));
        waitFor("upload", () -> success.get() != null);

        assertFalse(success.get());
    }
}
