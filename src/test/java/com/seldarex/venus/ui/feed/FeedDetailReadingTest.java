/*
 * Drives the feed detail screen against the test server and reads back what it shows: the author
 * and text in the header, photos that open the photo browser, comment rows paged ten at a time
 * with load-more, each comment row's nesting level and indent, a poll with no comments, and a
 * reply posted from a tapped row. Each test first builds its data through server calls, then logs
 * a fresh user in and opens the screen with open, which passes in the feed's JSON as the server
 * holds it. levels reads the rows back as content@level in list order, so one string comparison
 * checks both the order and the nesting.
 */
package com.seldarex.venus.ui.feed;

import static com.seldarex.venus.ScreenSteps.*;
import static com.seldarex.venus.ui.home.HomeScreens.image;
import static com.seldarex.venus.ui.home.HomeScreens.showsLoadedImage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.common.PhotoBrowserActivity;
import com.seldarex.venus.util.UiUtils;

import org.junit.Test;

import java.util.*;

public class FeedDetailReadingTest extends AppTest {

    @Test
    public void showsTheFeedAndItsCommentsThreeLevelsDeepAndLoadsMoreByOffset() {
        String authorPhone = newPhone();
        String author = server.login(authorPhone);
        String replier = server.login(newPhone());
        String photo = server.putImage("p.jpg", new byte[] {1, 2, 3});
        String feed = server.createFeed(author, "a feed with photos", Arrays.asList(photo, photo), null);
        // This thread is created before the ten top-level comments, so it is the oldest; the two
        // nested replies under it make thirteen comments in all.
        String first = server.comment(author, feed, null, "oldest thread");
        server.comment(author, feed, server.comment(replier, feed, first, "level two"), "level three");
        for (int i = 1; i <= 10; i++) {
            server.comment(replier, feed, null, "top " + i);
        }
        login(newPhone());

        FeedsDetailActivity detail = open(feed);
        ListView list = list(detail);
        // Thirteen comments with a page size of ten leave three rows for the second page.
        waitFor("first page", () -> items(list).size() == 10);
        String texts = visibleTexts(detail.getWindow().getDecorView());
        assertTrue(texts, texts.contains(nickname(authorPhone)) && texts.contains("a feed with photos"));
        // The first nine characters of levels are "[top 10@1", so the newest top-level comment
        // leads the first page at level 1.
        assertEquals("[top 10@1", levels(list).substring(0, 9));

        detail.findViewById(R.id.photo2_img).performClick();
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotoBrowserActivity.class.getName(), browser.getComponent().getClassName());
        // photo2_img is the second photo, so the browser is expected to receive the zero-based
        // index 1.
        assertEquals(1, browser.getIntExtra("index", -1));

        loadMore(list).performClick();
        waitFor("second page", () -> items(list).size() == 13);
        // The oldest thread comes last, with its reply and the reply to that reply directly below
        // it at levels 2 and 3.
        assertTrue(levels(list).endsWith("oldest thread@1, level two@2, level three@3]"));
        int[] indents = {row(list, 10).getPaddingLeft(), row(list, 11).getPaddingLeft(), row(list, 12).getPaddingLeft()};
        // The indent must grow strictly with the level: level 1 has no left padding and each
        // deeper level has more than the one above it.
        assertTrue(Arrays.toString(indents), indents[0] == 0 && indents[1] > indents[0] && indents[2] > indents[1]);
        // Once all 13 of the 13 comments are listed, the load-more row is no longer there.
        assertNull("no load-more once offset reaches count", loadMore(list));
    }

    @Test
    public void aSinglePhotoShowsWholeAt160dpWithoutEmptyBoxesBesideIt() {
        String feed = server.createFeed(server.login(newPhone()), "one photo", Collections.singletonList(image(server)), null);
        login(newPhone());

        FeedsDetailActivity detail = open(feed);
        waitFor("photo row", () -> detail.findViewById(R.id.feed_photo_layout) != null);
        // The row is looked up again after settling so that its sizes come from a finished layout.
        settle();
        View row = detail.findViewById(R.id.feed_photo_layout);
        ImageView first = (ImageView) row.findViewById(R.id.photo1_img);
        assertTrue(showsLoadedImage(first));
        assertEquals(UiUtils.dpToPx(160), first.getHeight());
        // The row must be tall enough to hold the whole 160 dp image rather than clipping its
        // bottom.
        assertTrue(row.getHeight() >= first.getBottom());
        ImageView empty = (ImageView) row.findViewById(R.id.photo2_img);
        // The unused second slot must draw nothing at all: no image and no background box.
        assertNull(empty.getDrawable());
        assertNull(empty.getBackground());
    }

    @Test
    public void aPollWithoutCommentsShowsItsOptionsAndTheEmptyHint() {
        String feed = server.createFeed(server.login(newPhone()), "which colour?", null, Arrays.asList("red", "blue"));
        login(newPhone());

        FeedsDetailActivity detail = open(feed);
        String empty = detail.getString(R.string.feedsdetail_empty);
        waitFor("empty hint", () -> visibleTexts(detail.getWindow().getDecorView()).contains(empty));
        String texts = visibleTexts(detail.getWindow().getDecorView());
        assertTrue(texts, texts.contains("which colour?") && texts.contains("red") && texts.contains("blue"));
        // The list holds no comment rows; only the header and the empty hint are shown.
        assertTrue(items(list(detail)).isEmpty());
    }

    @Test
    public void aReplyToATappedLevelThreeCommentStaysAtLevelThree() {
        String a = server.login(newPhone());
        String cPhone = newPhone();
        String feed = server.createFeed(a, "thread", null, null);
        String two = server.comment(server.login(newPhone()), feed, server.comment(a, feed, null, "one"), "two");
        server.comment(server.login(cPhone), feed, two, "three");
        login(newPhone());

        FeedsDetailActivity detail = open(feed);
        ListView list = list(detail);
        waitFor("comments", () -> items(list).size() == 3);
        // ListView item positions count header views, so the third comment row ("three") is at the
        // header count plus 2.
        int position = ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount() + 2;
        list.performItemClick(row(list, 2), position, list.getItemIdAtPosition(position));
        // The expected hint is the reply prefix followed by the nickname of the user who wrote
        // "three".
        assertEquals(detail.getString(R.string.comment_reply) + nickname(cPhone),
                detail.getInputBar().getInputView().getHint().toString());

        detail.getInputBar().getInputView().setText("four");
        detail.getInputBar().findViewById(R.id.input_bar_send_btn).performClick();
        waitFor("reply listed", () -> items(list).size() == 4);
        // A reply to a level-three comment is listed at level 3, not 4, and the server's comment
        // count rises to 4.
        assertEquals("[one@1, two@2, three@3, four@3]", levels(list));
        assertTrue(server.feedJson(feed).contains("\"comment_c\":4"));
    }

    private static FeedsDetailActivity open(String feed) {
        return launch(FeedsDetailActivity.class, host -> FeedsDetailActivity.start(host, server.feedJson(feed)));
    }

    private static String nickname(String phone) {
        // The test expects nicknames of the form "user" plus the last four digits of the phone, so
        // a phone ending 5678 gives "user5678".
        return "user" + phone.substring(phone.length() - 4);
    }

    /** The comment rows as content@level. */
    private static String levels(ListView list) {
        List<String> out = new ArrayList<>();
        // Each item is cast to FeedItemTag; for example, two rows produce "[one@1, two@2]".
        items(list).forEach(row -> out.add(((FeedItemTag) row).getComment().content + "@" + ((FeedItemTag) row).getLevel()));
        return out.toString();
    }
}
