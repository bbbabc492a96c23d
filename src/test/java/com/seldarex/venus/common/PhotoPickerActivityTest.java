package com.seldarex.venus.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.UserRequest;
import com.seldarex.venus.ui.feed.post.PostPublishActivity;
import com.seldarex.venus.ui.user.UserActivity;
import com.seldarex.venus.ui.widget.crop.CropImageUI;
import com.seldarex.venus.util.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

public class PhotoPickerActivityTest extends AppTest {

    /** The device's image store, which Robolectric does not have: one album of the test's files. */
    public static class Media extends ContentProvider {
        static final List<String> files = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < files.size(); i++) {
                List<Object> row = new ArrayList<>();
                for (String column : projection) {
                    row.add(column.equals("_data") ? files.get(i) : column.equals("_id") ? i + 1
                            : column.equals("bucket_id") ? 7 : "Camera");
                }
                cursor.addRow(row);
                if (selection.contains("GROUP BY")) {
                    break;
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void galleryPicksUpToTheFreeSlotsAndReachTheDraftCompressed() throws Exception {
        String draft = picture("draft");
        Media.files.clear();
        Media.files.addAll(Arrays.asList(picture("a"), picture("b"), picture("c")));
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PostPublishActivity.startWithImages(host, new ArrayList<>(Arrays.asList(draft)), 2);
        PostPublishActivity post = Robolectric.buildActivity(PostPublishActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();

        post.findViewById(R.id.postpublish_add).findViewById(1).performClick();
        chooseInSheet(post.getString(R.string.image_from_gallery));
        IntentForResult toPicker = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(2, toPicker.intent.getIntExtra("count", 0));
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, toPicker.intent).setup().get();
        GridView albums = (GridView) picker.findViewById(R.id.picker_grid_view);
        waitFor("albums", () -> albums.getChildCount() == 1);
        assertTrue(visibleTexts(albums).contains("Camera"));
        albums.performItemClick(albums.getChildAt(0), 0, albums.getItemIdAtPosition(0));

        IntentForResult toSelector = shadowOf(picker).getNextStartedActivityForResult();
        PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, toSelector.intent).setup().get();
        GridView photos = (GridView) selector.findViewById(R.id.selector_grid_view);
        waitFor("photos", () -> photos.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            photos.performItemClick(photos.getChildAt(i), i, photos.getItemIdAtPosition(i));
        }
        assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
        shadowOf(selector).clickMenuItem(R.id.menu_done);
        assertEquals(Arrays.asList(Media.files.get(0), Media.files.get(1)),
                Arrays.asList(shadowOf(selector).getResultIntent().getStringArrayExtra("photos")));

        shadowOf(picker).receiveResult(toSelector.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        assertTrue(picker.isFinishing());
        shadowOf(post).receiveResult(toPicker.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ViewGroup slots = (ViewGroup) post.findViewById(R.id.postpublish_add);
        waitFor("picked slots", () -> slots.getChildCount() == 4);
        assertEquals(draft, slots.findViewById(0).getTag());
        for (int i = 1; i <= 2; i++) {
            File picked = new File((String) slots.findViewById(i).getTag());
            assertEquals(FileUtils.getPhotoDir(post), picked.getParent());
            assertTrue(picked.length() > 0);
        }
    }

    @Test
    public void aCroppedGalleryPhotoBecomesTheOwnPagesBackground() throws Exception {
        ApiModels.UserProfile me = login(newPhone());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserActivity.start(host, me.uid);
        UserActivity page = Robolectric.buildActivity(UserActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor("header", () -> page.findViewById(R.id.user_bgzoom_img) != null);

        page.findViewById(R.id.user_bgzoom_img).performClick();
        chooseInSheet(page.getString(R.string.image_from_gallery));
        IntentForResult toPicker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        Intent picked = new Intent().putExtra("photos", new String[] {picture("background")});
        shadowOf(page).receiveResult(toPicker.intent, Activity.RESULT_OK, picked);

        IntentForResult toCrop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(CropImageUI.class.getName(), toCrop.intent.getComponent().getClassName());
        CropImageUI crop = Robolectric.buildActivity(CropImageUI.class, toCrop.intent).setup().get();
        settle();
        viewWithText(crop.getWindow().getDecorView(), "确定").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(new File(toCrop.intent.getStringExtra("outputPath")).length() > 0);

        shadowOf(page).receiveResult(toCrop.intent, Activity.RESULT_OK, null);
        AtomicReference<String> bgimg = new AtomicReference<>("");
        waitFor("background stored", () -> {
            UserRequest request = new UserRequest(true);
            request.get(RuntimeEnvironment.getApplication(), (BaseRequest.SuccessListener) r ->
                    bgimg.set(((ApiModels.UserResponse) r).data.user.bgimg), null, "test");
            settle();
            return !bgimg.get().isEmpty();
        });
        assertNotNull(server.image(bgimg.get()));
    }

    private static void chooseInSheet(String item) {
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        viewWithText(sheet.getWindow().getDecorView(), item).performClick();
        settle();
    }

    private static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String picture(String name) throws Exception {
        File file = File.createTempFile("picked-" + name, ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getAbsolutePath();
    }
}
