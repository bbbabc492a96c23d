/*
 * Drives the photo screens end to end under Robolectric, which records started activities instead
 * of running them. Each test therefore builds the next screen from the recorded intent and hands
 * results back with receiveResult, following the chain from host to browser, picker, selector or
 * crop screen. Images come from picture() files and the stub server. The nested Media provider
 * answers the gallery's queries from a static file list, which the gallery test fills and
 * registers before launching the post screen.
 */
package com.seldarex.venus.common;

import static com.seldarex.venus.ScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.ui.feed.post.PostPublishActivity;
import com.seldarex.venus.ui.user.UserActivity;
import com.seldarex.venus.ui.widget.crop.CropImageUI;
import com.seldarex.venus.ui.widget.photoviewutil.PhotoView;
import com.seldarex.venus.util.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/** Photos: the full-screen browser, the album picker and selector, cropping. */
public class PhotosTest extends AppTest {

    @Test
    public void pagesThroughPhotosSavesALongPressedOneAndClosesOnTap() throws Exception {
        // Two uploads of the same image give two URLs, so the pager has a second page to open on.
        List<String> photos = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            photos.add(server.putImage("photo.png", Files.readAllBytes(new File(picture()).toPath())));
        }
        PhotoBrowserActivity browser = launch(PhotoBrowserActivity.class, host -> PhotoBrowserActivity.start(host, photos, 1, false));
        ViewPager pager = (ViewPager) browser.findViewById(R.id.photo_browser_viewpager);
        // The start index 1 opens on the second photo.
        assertEquals(1, pager.getCurrentItem());

        // The page is looked up by scroll position, since ViewPager does not keep its children in
        // page order.
        PhotoView photo = currentPhoto(pager);
        waitFor("photo loaded", () -> photo.getDrawable() instanceof BitmapDrawable);
        // The save folder is counted first, so the check below needs exactly one new file no
        // matter what earlier tests saved.
        File saveDir = new File(FileUtils.getSaveDir(browser));
        int saved = saveDir.list().length;
        // Holding the finger down for a second of main-looper time makes the gesture a long press,
        // which opens the list whose first item saves the photo.
        touch(photo, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(photo, MotionEvent.ACTION_UP);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(browser.getString(R.string.save_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(saved + 1, saveDir.list().length);

        // A quick down and up count as a tap; idling afterwards lets tap handling posted to the
        // main looper run before the screen is checked for finishing.
        touch(photo, MotionEvent.ACTION_DOWN);
        touch(photo, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void deletingADraftPhotoInEditModeRemovesItsSlot() throws Exception {
        List<String> drafts = Arrays.asList(picture(), picture());
        PostPublishActivity post = launch(PostPublishActivity.class,
                host -> PostPublishActivity.startWithImages(host, new ArrayList<>(drafts), 2));
        // Slot views use their position as id, as the tag checks below show, so this clicks the
        // second draft photo and opens the browser for a result.
        post.findViewById(R.id.postpublish_add).findViewById(1).performClick();

        IntentForResult open = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(2, open.requestCode);
        // Robolectric passes the intent unparcelled, so the slot's clearing of its list after the
        // start reaches the extra too.
        open.intent.putExtra("photos", new ArrayList<>(drafts));
        // The browser is built from the very intent the post screen recorded, so it gets the
        // request's extras.
        PhotoBrowserActivity browser = Robolectric.buildActivity(PhotoBrowserActivity.class, open.intent).setup().get();
        settle();
        // In edit mode the browser's controls sit in a PopupWindow, and "2/2" confirms the second
        // of two photos is the current one.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("2/2", ((TextView) menu.getContentView().findViewById(R.id.tv_showpage)).getText().toString());
        menu.getContentView().findViewById(R.id.image_delete).performClick();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // The result reports the deleted photo's index, 1, which the post screen uses to update
        // that slot.
        assertEquals(1, shadowOf(browser).getResultIntent().getIntExtra("index", -1));

        // Handing the result back keeps two slots, but the deleted photo's slot now carries the
        // tag KEY_TAGURL_NULL instead of a path.
        shadowOf(post).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        ViewGroup slots = (ViewGroup) post.findViewById(R.id.postpublish_add);
        assertEquals(2, slots.getChildCount());
        assertEquals(drafts.get(0), slots.findViewById(0).getTag());
        assertEquals("KEY_TAGURL_NULL", slots.findViewById(1).getTag());
    }

    private static PhotoView currentPhoto(ViewPager pager) {
        int i = 0;
        // The child on screen is the one whose left edge equals the pager's scroll offset; if none
        // matches, getChildAt runs past the end and returns null, so the test fails with a
        // NullPointerException.
        while (pager.getChildAt(i).getLeft() != pager.getScrollX()) {
            i++;
        }
        return (PhotoView) pager.getChildAt(i).findViewById(R.id.mphotoview);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are both the current uptime and the touch lands in the view's
        // centre, so the gap between a down and an up is whatever main-looper time was idled
        // between the calls.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    /** The device's image store, which Robolectric lacks: one album "Camera" of the test's files. */
    public static class Media extends ContentProvider {
        /**
         * The list is static, so it outlives each test and every provider instance; the test fills
         * it before registering the provider, and the rows follow its order.
         */
        static final List<String> files = new ArrayList<>();

        /**
         * A selection containing GROUP BY is taken as the album query and gets exactly one row, so
         * it needs at least one file; any other query gets one row per file. Every row is in
         * bucket 7, "Camera", with _id one more than its index.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < (selection.contains("GROUP BY") ? 1 : files.size()); i++) {
                Map<String, Object> row = Map.of("_data", files.get(i), "_id", i + 1, "bucket_id", 7, "bucket_display_name", "Camera");
                // Only the projected columns are filled, in projection order; a column missing
                // from the row map comes back null.
                cursor.addRow(Arrays.stream(projection).map(row::get).toArray());
            }
            return cursor;
        }

        /**
         * The remaining operations write nothing and report no rows changed.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void galleryPicksUpToTheFreeSlotsAndReachTheDraftCompressed() throws Exception {
        String draft = picture();
        // The static list persists between tests, so it is cleared before the three gallery files
        // are added.
        Media.files.clear();
        Media.files.addAll(Arrays.asList(picture(), picture(), picture()));
        // "media" is the MediaStore authority, so the app's media queries are routed to this
        // provider.
        Robolectric.setupContentProvider(Media.class, "media");
        // Granting read access up front means no permission prompt comes between the tap and the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PostPublishActivity post = launch(PostPublishActivity.class,
                host -> PostPublishActivity.startWithImages(host, new ArrayList<>(Arrays.asList(draft)), 2));

        post.findViewById(R.id.postpublish_add).findViewById(1).performClick();
        chooseInSheet(post.getString(R.string.image_from_gallery));
        IntentForResult toPicker = shadowOf(post).getNextStartedActivityForResult();
        // With one draft already placed, the picker is told it may return two photos.
        assertEquals(2, toPicker.intent.getIntExtra("count", 0));
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, toPicker.intent).setup().get();
        GridView albums = (GridView) picker.findViewById(R.id.picker_grid_view);
        // The album grid shows a single entry because the GROUP BY query returns one row.
        waitFor("albums", () -> albums.getChildCount() == 1);
        albums.performItemClick(albums.getChildAt(0), 0, albums.getItemIdAtPosition(0));

        IntentForResult toSelector = shadowOf(picker).getNextStartedActivityForResult();
        PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, toSelector.intent).setup().get();
        GridView photos = (GridView) selector.findViewById(R.id.selector_grid_view);
        waitFor("photos", () -> photos.getChildCount() == 3);
        // Three photos are tapped but only two are allowed, so the third tap is refused with the
        // toast checked below.
        for (int i = 0; i < 3; i++) {
            photos.performItemClick(photos.getChildAt(i), i, photos.getItemIdAtPosition(i));
        }
        assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
        shadowOf(selector).clickMenuItem(R.id.menu_done);
        // The selector returns the first two files in the order they were tapped.
        assertEquals(Media.files.subList(0, 2), Arrays.asList(shadowOf(selector).getResultIntent().getStringArrayExtra("photos")));

        // Results travel back up the chain by hand: selector to picker, which then finishes, and
        // picker to the post screen.
        shadowOf(picker).receiveResult(toSelector.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        assertTrue(picker.isFinishing());
        shadowOf(post).receiveResult(toPicker.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ViewGroup slots = (ViewGroup) post.findViewById(R.id.postpublish_add);
        waitFor("picked slots", () -> slots.getChildCount() == 4);
        assertEquals(draft, slots.findViewById(0).getTag());
        for (int i = 1; i <= 2; i++) {
            File picked = new File((String) slots.findViewById(i).getTag());
            // Picked photos arrive as new, non-empty files in the app's photo folder, not at their
            // gallery paths.
            assertEquals(FileUtils.getPhotoDir(post), picked.getParent());
            assertTrue(picked.length() > 0);
        }
    }

    @Test
    public void aCroppedGalleryPhotoBecomesTheOwnPagesBackground() throws Exception {
        String uid = login(newPhone()).uid;
        UserActivity page = launch(UserActivity.class, host -> UserActivity.start(host, uid));
        waitFor("header", () -> page.findViewById(R.id.user_bgzoom_img) != null);
        ImageView background = (ImageView) page.findViewById(R.id.user_bgzoom_img);

        background.performClick();
        chooseInSheet(page.getString(R.string.image_from_gallery));
        IntentForResult toPicker = shadowOf(page).getNextStartedActivityForResult();
        // The picker is skipped: its result is built directly with one picture path.
        Intent picked = new Intent().putExtra("photos", new String[] {picture()});
        shadowOf(page).receiveResult(toPicker.intent, Activity.RESULT_OK, picked);

        IntentForResult toCrop = shadowOf(page).getNextStartedActivityForResult();
        // The crop screen is built from the recorded intent, whose outputPath extra names the file
        // the crop writes.
        CropImageUI crop = Robolectric.buildActivity(CropImageUI.class, toCrop.intent).setup().get();
        settle();
        withText(crop.getWindow().getDecorView(), "确定").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(new File(toCrop.intent.getStringExtra("outputPath")).length() > 0);

        // The background stays empty until the crop result arrives; that result carries no intent,
        // yet the page still uploads and shows the new image.
        assertNull(background.getDrawable());
        shadowOf(page).receiveResult(toCrop.intent, Activity.RESULT_OK, null);
        waitFor("uploaded background shown", () -> background.getDrawable() != null);
    }

    /**
     * Settling before the click lets the sheet dialog appear; settling after it lets the click
     * start its activity so the caller can read the recorded intent.
     */
    private static void chooseInSheet(String item) {
        settle();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item).performClick();
        settle();
    }
}
