/*
 * Tests of UserActivity for another user's page and for one's own: the header with name, view
 * count, post and comment totals and the three latest feeds, a comment list that loads ten at a
 * time with a load-more footer, recycled rows, and the hint for no comments. Pages are opened with
 * UserActivity.start through launch. Tests wait for the list items and the header separately, then
 * read visible texts and views.
 */
package com.seldarex.venus.ui.user;

import static com.seldarex.venus.ScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels.Comment;
import com.seldarex.venus.api.request.CommentRequest;
import com.seldarex.venus.ui.feed.FeedsGridActivity;
import com.seldarex.venus.ui.home.HomeScreens;
import com.seldarex.venus.ui.widget.xlistview.FeedListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class UserPageTest extends AppTest {

    @Test
    public void anotherUsersPageShowsTheHeaderLatestFeedsAndPagedComments() {
        String phone = newPhone();
        String other = server.login(phone);
        String feed = null;
        // Four feeds; only the uid of the last one is kept, and it receives every comment.
        for (int i = 0; i < 4; i++) {
            feed = server.createFeed(other, "feed " + i, null, null);
        }
        // Eleven comments, one more than the ten the first page holds.
        for (int i = 0; i < 11; i++) {
            server.comment(other, feed, null, "said " + i);
        }
        login(newPhone());
        // As on a phone that has been touched: the list keeps its top row when the header is
        // added after the comments, instead of keeping a selected row in place.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);

        String uid = server.userUid(other);
        UserActivity page = launch(UserActivity.class, host -> UserActivity.start(host, uid));
        ListView list = list(page);
        waitFor("comments", () -> items(list).size() == 10);
        waitFor("header", () -> page.findViewById(R.id.user_name_txt) != null);
        settle();
        String texts = visibleTexts(page.getWindow().getDecorView());
        // The name shown is "user" followed by the phone from its eighth character on; the totals
        // match the 4 feeds and 11 comments made above.
        assertTrue(texts, texts.contains("user" + phone.substring(7)) && texts.contains("被浏览 0 次")
                && texts.contains("TA的帖子(4)") && texts.contains("TA的评论(11)"));
        assertEquals(R.drawable.icon_me_nv,
                shadowOf(((ImageView) page.findViewById(R.id.user_gender_img)).getDrawable()).getCreatedFromResId());
        ViewGroup latest = (ViewGroup) page.findViewById(R.id.user_feed_layout);
        // The latest three are shown newest first, so "feed 0" is left out.
        assertTrue(visibleTexts(latest).contains("feed 3 | feed 2 | feed 1"));
        View third = latest.getChildAt(latest.getChildCount() - 1);
        // The third thumbnail must end inside the layout's right padding, so all three fit across
        // the width.
        assertTrue(third.getRight() + " on " + latest.getWidth(), third.getRight() <= latest.getWidth() - latest.getPaddingRight());

        page.findViewById(R.id.user_feedmore_more_txt).performClick();
        Intent more = shadowOf(page).getNextStartedActivity();
        // The more link starts FeedsGridActivity with TAG_FLAGS 3, and that grid then loads all
        // four of the user's feeds.
        assertEquals(3, more.getIntExtra("TAG_FLAGS", 0));
        FeedsGridActivity grid = Robolectric.buildActivity(FeedsGridActivity.class, more).setup().get();
        GridView feeds = (GridView) grid.findViewById(R.id.content_view);
        waitFor("user's feeds", () -> feeds.getAdapter() != null && feeds.getAdapter().getCount() == 4);

        // Comments come newest first: page one holds "said 10" down to "said 1", so the second
        // page adds only "said 0", at index 10.
        loadMore(list).performClick();
        waitFor("second page", () -> items(list).size() == 11);
        assertEquals("said 0", ((Comment) items(list).get(10)).content);
    }

    @Test
    public void anEmptyLastPageOfCommentsLeavesTheEmptyHintHidden() {
        String other = server.login(newPhone());
        String feed = server.createFeed(other, "feed", null, null);
        // The first comment's uid is kept for deleting it later.
        String first = server.comment(other, feed, null, "said 0");
        for (int i = 1; i < 11; i++) {
            server.comment(other, feed, null, "said " + i);
        }
        login(newPhone());
        UserActivity page = launch(UserActivity.class, host -> UserActivity.start(host, server.userUid(other)));
        ListView list = list(page);
        waitFor("comments", () -> items(list).size() == 10);
        waitFor("header", () -> page.findViewById(R.id.user_null_comments_txt) != null);

        // Deletes a comment as its author, with that user's token in the Token header, leaving 10:
        // exactly one page, so the next page is empty.
        CommentRequest delete = new CommentRequest();
        delete.headers.put("Token", other);
        delete.setFeed_uid(feed);
        delete.setComment_uid(first);
        AtomicReference<Object> done = new AtomicReference<>();
        delete.delete(RuntimeEnvironment.getApplication(), done::set, null, "test");
        waitFor("deleted", () -> done.get() != null);
        loadMore(list).performClick();
        // The wait ends when the last adapter row, the footer, shows no text, meaning the load of
        // the empty page is done.
        waitFor("last page", () -> visibleTexts(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).isEmpty());
        assertEquals(10, items(list).size());
        // An empty later page must not bring up the no-comments hint while the first page has
        // items.
        assertNotEquals(View.VISIBLE, page.findViewById(R.id.user_null_comments_txt).getVisibility());
    }

    @Test
    public void aRecycledCommentRowDropsThePhotoOfItsLastFeed() {
        String other = server.login(newPhone());
        String photoFeed = server.createFeed(other, "photo", Arrays.asList(HomeScreens.image(server)), null);
        server.comment(other, server.createFeed(other, "just text", null, null), null, "on the text");
        server.comment(other, photoFeed, null, "on the photo");
        login(newPhone());
        UserActivity page = launch(UserActivity.class, host -> UserActivity.start(host, server.userUid(other)));
        ListView list = list(page);
        waitFor("comments", () -> items(list).size() == 2);
        // The order of the two comments is not assumed; the index of the one on the photo feed is
        // found.
        int photoRow = ((Comment) items(list).get(0)).content.equals("on the photo") ? 0 : 1;

        // Header rows come before the comments, so their count is added when scrolling the photo
        // row into view.
        list.setSelection(list.getHeaderViewsCount() + photoRow);
        settle();
        // Child index is the list position minus the first visible position.
        View row = list.getChildAt(list.getHeaderViewsCount() + photoRow - list.getFirstVisiblePosition());
        ImageView photo = (ImageView) row.findViewById(R.id.user_feed_photots_img);
        assertTrue(HomeScreens.showsLoadedImage(photo));
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(1 - photoRow, row, list);
        assertNull(photo.getDrawable());
    }

    @Test
    public void ownPageWithoutCommentsIsLabelledAsMineAndShowsTheEmptyHint() {
        String uid = login(newPhone()).uid;
        UserActivity page = launch(UserActivity.class, host -> UserActivity.start(host, uid));
        ListView list = list(page);
        waitFor("header", () -> page.findViewById(R.id.user_name_txt) != null);
        // Waits until the items list exists, even when empty, which marks the first load as done.
        waitFor("comments", () -> ((FeedListAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getItems() != null);
        settle();
        String texts = visibleTexts(page.getWindow().getDecorView());
        // On one's own page the labels use "我的" in place of "TA的", with both counts at 0, and the
        // empty-card text is shown.
        assertTrue(texts, texts.contains("我的帖子(0)") && texts.contains("我的评论(0)")
                && texts.contains(page.getString(R.string.user_null_card)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.user_null_comments_txt).getVisibility());
    }
}
