package com.seldarex.venus.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.ui.feed.post.PostPublishActivity;
import com.seldarex.venus.ui.widget.photoviewutil.PhotoView;
import com.seldarex.venus.util.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class PhotoBrowserActivityTest extends AppTest {

    @Test
    public void pagesThroughPhotosSavesALongPressedOneAndClosesOnTap() throws Exception {
        String first = server.putImage("first.png", png());
        String second = server.putImage("second.png", png());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoBrowserActivity.start2(host, new ArrayList<>(Arrays.asList(first, second)), 1, false);
        PhotoBrowserActivity browser = Robolectric.buildActivity(PhotoBrowserActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) browser.findViewById(R.id.photo_browser_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        PhotoView photo = currentPhoto(pager);
        waitFor("photo loaded", () -> photo.getDrawable() instanceof BitmapDrawable);
        File saveDir = new File(FileUtils.getSaveDir(browser));
        int saved = saveDir.list().length;
        touch(photo, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(photo, MotionEvent.ACTION_UP);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(browser.getString(R.string.save_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(saved + 1, saveDir.list().length);

        touch(photo, MotionEvent.ACTION_DOWN);
        touch(photo, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void deletingADraftPhotoInEditModeRemovesItsSlot() throws Exception {
        File dir = Files.createTempDirectory("drafts").toFile();
        String keep = write(new File(dir, "keep.png"));
        String drop = write(new File(dir, "drop.png"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PostPublishActivity.startWithImages(host, new ArrayList<>(Arrays.asList(keep, drop)), 2);
        PostPublishActivity post = Robolectric.buildActivity(PostPublishActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ViewGroup slots = (ViewGroup) post.findViewById(R.id.postpublish_add);
        slots.findViewById(1).performClick();

        ShadowActivity.IntentForResult open = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(2, open.requestCode);
        assertTrue(open.intent.getBooleanExtra("isEdit", false));
        assertEquals(1, open.intent.getIntExtra("index", -1));
        // Robolectric passes the intent unparcelled, so the slot's clearing of its list after the
        // start reaches the extra too.
        open.intent.putExtra("photos", new ArrayList<>(Arrays.asList(keep, drop)));
        PhotoBrowserActivity browser = Robolectric.buildActivity(PhotoBrowserActivity.class, open.intent).setup().get();
        settle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("2/2", ((TextView) menu.getContentView().findViewById(R.id.tv_showpage)).getText().toString());
        menu.getContentView().findViewById(R.id.image_delete).performClick();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(1, shadowOf(browser).getResultIntent().getIntExtra("index", -1));

        shadowOf(post).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        ViewGroup rebuilt = (ViewGroup) post.findViewById(R.id.postpublish_add);
        assertEquals(2, rebuilt.getChildCount());
        assertEquals(keep, rebuilt.findViewById(0).getTag());
        assertEquals("KEY_TAGURL_NULL", rebuilt.findViewById(1).getTag());
    }

    private static PhotoView currentPhoto(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return (PhotoView) page.findViewById(R.id.mphotoview);
            }
        }
        throw new AssertionError("no current page");
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static String write(File file) throws Exception {
        Files.write(file.toPath(), png());
        return file.getAbsolutePath();
    }
}
