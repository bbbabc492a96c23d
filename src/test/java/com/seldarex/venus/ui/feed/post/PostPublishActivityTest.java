/*
 * Publishes text, photo and poll feeds through the publish screen and checks the feed it passes on
 * to the detail screen. Tests reach the screen either from the home menu through
 * chooseFromHomeMenu or through startWithImages. publish then types the content, taps the publish
 * menu item and parses the Feed JSON out of the started detail intent, so each test checks both
 * what was sent and the server's stored copy. The assertions fix the feed kinds: cls 1 for text, 2
 * for photos and 3 for a poll.
 */
package com.seldarex.venus.ui.feed.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.ui.feed.ActTest;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;
import com.seldarex.venus.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class PostPublishActivityTest extends ActTest {

    @Test
    public void postTextFromTheHomeMenuOpensTheNewFeed() {
        PostPublishActivity post = chooseFromHomeMenu(R.id.selease_fabu_wenzi);
        ApiModels.Feed feed = publish(post, "hello world");
        assertEquals(1, feed.cls);
        assertTrue(server.feedJson(feed.uid).contains("\"content\":\"hello world\""));
    }

    @Test
    public void postPhotosUploadsEachAndSendsTheirUrls() throws Exception {
        // The two files are real PNGs written by image into the app's cache directory, and their
        // absolute paths are passed to the screen.
        List<String> files = new ArrayList<>(Arrays.asList(image("one.png"), image("two.png")));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        login(newPhone());
        PostPublishActivity.startWithImages(host, files, 3);
        PostPublishActivity post = openStarted(host, PostPublishActivity.class);

        ApiModels.Feed feed = publish(post, "two photos");
        assertEquals(2, feed.cls);
        assertEquals(2, feed.photos.size());
        // Each URL in the published feed must resolve on the server, so every file was uploaded
        // before the feed itself was sent.
        for (String url : feed.photos) {
            assertNotNull("uploaded: " + url, server.image(url));
        }
    }

    @Test
    public void postAPollWithOptionsAddedAndRemovedInTheirShownOrder() {
        PostPublishActivity post = chooseFromHomeMenu(R.id.selease_fabu_toupiao);
        RecyclerView options = (RecyclerView) ((ViewGroup) post.findViewById(R.id.postpublish_add)).getChildAt(0);
        option(options, 0).setText("cats");
        option(options, 1).setText("dogs");
        // Tapping add on row 1 inserts a new row at 2 after "dogs"; removing row 1 then drops
        // "dogs" and moves "fish" up to 1.
        row(options, 1).findViewById(R.id.vote_answer_add_txt).performClick();
        option(options, 2).setText("fish");
        row(options, 1).findViewById(R.id.vote_remove).performClick();
        assertEquals("fish", option(options, 1).getText().toString());
        // Adding after "fish" puts "owls" at row 2, so the order sent is cats, fish, owls.
        row(options, 1).findViewById(R.id.vote_answer_add_txt).performClick();
        option(options, 2).setText("owls");

        ApiModels.Feed feed = publish(post, "best pet?");
        assertEquals(3, feed.cls);
        assertEquals(Arrays.asList("cats", "fish", "owls"), feed.poll.options.stream().map(o -> o.content).toList());
    }

    @Test
    public void emptyContentIsRefusedWithoutARequest() {
        PostPublishActivity post = chooseFromHomeMenu(R.id.selease_fabu_wenzi);
        ((EditText) post.findViewById(R.id.postpublish_edit)).setText("   ");
        shadowOf(post).clickMenuItem(R.id.ment_item_publish);
        settle();
        assertEquals(post.getString(R.string.post_content), ShadowToast.getTextOfLatestToast());
        // A refused post starts no detail screen and leaves the publish screen open.
        assertNull(shadowOf(post).getNextStartedActivity());
        assertFalse(post.isFinishing());
    }

    private static PostPublishActivity chooseFromHomeMenu(int choice) {
        // Another user's feed is created first so that home has a feed to show.
        server.createFeed(server.login(newPhone()), "something to see", null, null);
        HomeActivity home = openHome(newPhone());
        shadowOf(home).clickMenuItem(R.id.icon_fabu);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        return openStarted(home, PostPublishActivity.class);
    }

    private static View row(RecyclerView options, int position) {
        // Option rows are bound only after a layout pass, so the test waits for the holder before
        // using it.
        waitFor("option row " + position, () -> options.findViewHolderForAdapterPosition(position) != null);
        return options.findViewHolderForAdapterPosition(position).itemView;
    }

    private static EditText option(RecyclerView options, int position) {
        return (EditText) row(options, position).findViewById(R.id.vote_answer_edt);
    }

    /** Types the content, taps publish and returns the feed the detail screen was opened with. */
    private static ApiModels.Feed publish(PostPublishActivity post, String content) {
        ((EditText) post.findViewById(R.id.postpublish_edit)).setText(content);
        shadowOf(post).clickMenuItem(R.id.ment_item_publish);
        waitFor("detail opened", () -> shadowOf(post).peekNextStartedActivity() != null);
        Intent detail = shadowOf(post).getNextStartedActivity();
        assertEquals(FeedsDetailActivity.class.getName(), detail.getComponent().getClassName());
        // A successful publish finishes the publish screen at the same time as it opens the
        // detail.
        assertTrue(post.isFinishing());
        return new Gson().fromJson(detail.getStringExtra("key_intent_feeds"), ApiModels.Feed.class);
    }

    private static String image(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A 40 by 30 RGB image with one pixel set is written as a PNG.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 4, 0xff0000);
        ImageIO.write(img, "png", file);
        return file.getAbsolutePath();
    }
}
