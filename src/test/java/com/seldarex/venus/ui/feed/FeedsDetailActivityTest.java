/*
 * Drives the actions on the feed detail screen through ActTest's helpers: commenting and replying
 * from the fab popup and from pressed rows, liking the feed and its comments, voting in the header
 * poll, and reporting or deleting feeds and comments. Each test seeds the server, logs a user in,
 * opens the detail with openDetail, acts on views or popup windows, and then checks both the
 * screen and the server's stored JSON or report list. Several tests open the screen once for each
 * new user so that server-side counts build up from one pass to the next.
 */
package com.seldarex.venus.ui.feed;

import static com.seldarex.venus.ScreenSteps.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.util.UiUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class FeedsDetailActivityTest extends ActTest {

    @Test
    public void commentFromTheFabPopupThenReplyToARowAtItsLevel() {
        String owner = server.login(newPhone());
        String feedUid = server.createFeed(owner, "a feed to talk about", null, null);
        String first = server.comment(owner, feedUid, null, "first comment");
        login(newPhone());
        FeedsDetailActivity detail = openDetail(feedUid, false);
        rowView(detail, "first comment");

        detail.findViewById(R.id.fabbutton).performClick();
        settle();
        View popup = windowView(R.id.leave_message_lin).getRootView();
        // The popup's root must measure 180 dp by 44 dp; comparing the two as one "WxH" string
        // puts both sizes into any failure message.
        assertEquals(UiUtils.dpToPx(180) + "x" + UiUtils.dpToPx(44), popup.getWidth() + "x" + popup.getHeight());
        windowView(R.id.leave_message_lin).performClick();
        send(detail.getInputBar(), "my own comment");
        // A comment sent from the popup is top-level, at level 1.
        assertEquals(1, tag(detail, "my own comment").getLevel());
        assertTrue(server.feedJson(feedUid).contains("\"content\":\"my own comment\""));

        pressRow(detail, "first comment", false);
        // A short press on a row sets the input hint to the reply prefix and that commenter's
        // nickname; the reply is then listed at level 2, with the pressed comment as its parent.
        assertEquals("回复 " + tag(detail, "first comment").getComment().user.nickname,
                detail.getInputBar().getInputView().getHint().toString());
        send(detail.getInputBar(), "a reply");
        assertEquals(2, tag(detail, "a reply").getLevel());
        assertEquals(first, tag(detail, "a reply").getComment().parent_uid);
    }

    @Test
    public void likeFromTheFabPopupIsStoredAndConfirmed() {
        String feedUid = server.createFeed(server.login(newPhone()), "likeable", null, null);
        login(newPhone());
        FeedsDetailActivity detail = openDetail(feedUid, false);

        detail.findViewById(R.id.fabbutton).performClick();
        windowView(R.id.collect_lin).performClick();
        // The trailing comma in the match keeps it from also matching a like count such as 10 or
        // 11.
        waitFor("like stored", () -> server.feedJson(feedUid).contains("\"like_c\":1,"));
        settle();
        assertEquals(detail.getString(R.string.collect_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likingACommentShowsTheRepliedCountAndHighlight() {
        String owner = server.login(newPhone());
        String feedUid = server.createFeed(owner, "feed with a good comment", null, null);
        server.comment(owner, feedUid, null, "good comment");
        // Each pass logs in a new user, so the comment's like count goes from 1 to 2.
        for (String count : new String[] {"1", "2"}) {
            login(newPhone());
            FeedsDetailActivity detail = openDetail(feedUid, false);
            TextView up = (TextView) rowView(detail, "good comment").findViewById(R.id.comments_up_txt);
            assertFalse(shows(up, R.drawable.icon_dingzan_highlight));
            up.performClick();
            waitFor("like count " + count, () -> up.getText().toString().equals(count));
            assertTrue(shows(up, R.drawable.icon_dingzan_highlight));
            // Looking the row up again checks that the count and the highlight survive a new
            // binding of the row, not only the view that was clicked.
            TextView rebound = (TextView) rowView(detail, "good comment").findViewById(R.id.comments_up_txt);
            assertEquals(count, rebound.getText().toString().trim());
            assertTrue(shows(rebound, R.drawable.icon_dingzan_highlight));
        }
    }

    @Test
    public void votingInTheHeaderShowsTheServersCounts() {
        String feedUid = server.createFeed(server.login(newPhone()), "which one?", null, Arrays.asList("red", "green", "blue"));
        View header = null;
        // Two new users vote, the first for green and the second for red; header keeps the header
        // of the last screen opened.
        for (int option : new int[] {R.id.radiobutton2, R.id.radiobutton1}) {
            login(newPhone());
            View poll = header = header(openDetail(feedUid, false));
            poll.findViewById(option).performClick();
            waitFor("result bars", () -> poll.findViewById(R.id.feed_poll_layout2).getVisibility() == View.VISIBLE);
        }
        assertEquals("red", ((RadioButton) header.findViewById(R.id.radiobutton1)).getText().toString());
        // One vote each for red and green gives 50% each, and blue, with no votes, shows 0%.
        assertEquals("50% red | 50% green | 0% blue | ", barTexts(header));
    }

    @Test
    public void reportAFeedAndACommentOfAnotherUser() {
        String owner = server.login(newPhone());
        String feedUid = server.createFeed(owner, "offensive feed", null, null);
        String commentUid = server.comment(owner, feedUid, null, "offensive comment");
        String me = login(newPhone()).uid;
        FeedsDetailActivity detail = openDetail(feedUid, false);

        header(detail).findViewById(R.id.feedate_more_img).performClick();
        pickItem(detail.getString(R.string.report));
        pickItem(detail.getString(R.string.report_offence));
        // A long press on another user's comment offers one item only and opens no input bar.
        pressRow(detail, "offensive comment", true);
        assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        assertNull(detail.getInputBar());
        pickItem(detail.getString(R.string.report));
        pickItem(detail.getString(R.string.report_ads));

        waitFor("two reports", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(detail.getString(R.string.report_ok), ShadowToast.getTextOfLatestToast());
        // This user's reports are stored in order, first the feed and then the comment, each as
        // its resource type, uid and report type.
        assertEquals(Arrays.asList("2 " + feedUid + " 2", "3 " + commentUid + " 1"), server.reports().stream()
                .filter(r -> r.userUid.equals(me)).map(r -> r.resType + " " + r.resUid + " " + r.atype).toList());
    }

    @Test
    public void theAuthorDeletesOwnFirstCommentAndOwnFeed() {
        String phone = newPhone();
        String token = server.login(phone);
        String feedUid = server.createFeed(token, "soon gone", null, null);
        server.comment(server.login(newPhone()), feedUid, null, "someone else's words");
        server.comment(token, feedUid, null, "my first words");
        login(phone);
        FeedsDetailActivity detail = openDetail(feedUid, false);
        rowView(detail, "my first words");
        // The author's own comment is listed with item id 0.
        assertEquals(0, list(detail).getAdapter().getItemId(rowOf(detail, "my first words")));

        pressRow(detail, "someone else's words", true);
        // Someone else's comment offers the author a single item.
        assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        pressRow(detail, "my first words", true);
        pickItem(detail.getString(R.string.delete));
        waitFor("comment gone", () -> rowOf(detail, "my first words") < 0);
        // With the author's comment deleted, the server's comment count falls from 2 to 1.
        assertTrue(server.feedJson(feedUid).contains("\"comment_c\":1,"));

        header(detail).findViewById(R.id.feedate_more_img).performClick();
        pickItem(detail.getString(R.string.delete));
        // The test waits for the second toast overall before checking that the latest one is
        // delete_ok.
        waitFor("reply", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(detail.getString(R.string.delete_ok), ShadowToast.getTextOfLatestToast());
        // Once the feed is deleted, the server has no JSON for it.
        assertNull(server.feedJson(feedUid));
    }

    private static FeedItemTag tag(FeedsDetailActivity detail, String content) {
        // tag returns the FeedItemTag of the row that holds the given content.
        return (FeedItemTag) list(detail).getAdapter().getItem(rowOf(detail, content));
    }
}
