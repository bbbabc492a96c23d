/*
 * Test that liking a comment on the commenter's page raises its count and highlights its icon. A
 * third user opens the feed's detail, taps the commenter's photo to reach UserActivity, and likes
 * the comment there, using the ActTest helpers openDetail, rowView, openStarted and shows.
 */
package com.seldarex.venus.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.ui.feed.ActTest;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;

import org.junit.Test;

public class UserActivityTest extends ActTest {

    @Test
    public void likingACommentOnTheCommentersPageShowsTheRepliedCountAndHighlight() {
        String feedUid = server.createFeed(server.login(newPhone()), "feed", null, null);
        server.comment(server.login(newPhone()), feedUid, null, "a witty remark");
        login(newPhone());
        FeedsDetailActivity detail = openDetail(feedUid, false);
        // Tapping the photo in the comment's row opens the commenter's page.
        rowView(detail, "a witty remark").findViewById(R.id.comments_photo_view).performClick();
        UserActivity page = openStarted(detail, UserActivity.class);

        TextView up = (TextView) rowView(page, "a witty remark").findViewById(R.id.user_comments_up_txt);
        assertFalse(shows(up, R.drawable.icon_dingzan_highlight));
        up.performClick();
        // The new count comes back later, so the test waits until the label ends in "1".
        waitFor("like count", () -> up.getText().toString().endsWith("1"));
        assertTrue(shows(up, R.drawable.icon_dingzan_highlight));
        // The row is looked up again after the change, so a rebound row view must also show "1"
        // and the highlighted icon.
        TextView rebound = (TextView) rowView(page, "a witty remark").findViewById(R.id.user_comments_up_txt);
        assertEquals("1", rebound.getText().toString());
        assertTrue(shows(rebound, R.drawable.icon_dingzan_highlight));
    }
}
