/*
 * Checks rules the server enforces and how the screens show them: deletes by someone other than
 * the author are refused with the server's message, likes count per viewer, and a repeated vote by
 * the same user is not counted. Each test first sets up data on the stub server as other users. It
 * then opens the app's screens through ActTest helpers as a fresh user and reads the server's feed
 * JSON to confirm the counts.
 */
package com.seldarex.venus.ui.feed;

import static com.seldarex.venus.ui.home.HomeScreens.pager;
import static com.seldarex.venus.ui.home.HomeScreens.currentFeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.request.CommentRequest;
import com.seldarex.venus.api.request.FeedOperationRequest;
import com.seldarex.venus.ui.home.HomeActivity;
import com.seldarex.venus.ui.home.HomeFeedAdapter;
import com.seldarex.venus.ui.widget.recyclerviewpager.helper.RecyclerViewAdapterWrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class ActingRulesTest extends ActTest {

    @Test
    public void theServerRefusesAnotherUsersDeleteAndTheAppShowsWhy() {
        // The feed and its comment belong to another stub user, so the app user logged in below is
        // the author of neither.
        String owner = server.login(newPhone());
        String feedUid = server.createFeed(owner, "not yours", null, null);
        String commentUid = server.comment(owner, feedUid, null, "not yours either");
        login(newPhone());
        FeedsDetailActivity detail = openDetail(feedUid, false);

        FeedOperationRequest deleteFeed = new FeedOperationRequest(FeedOperationRequest.FEEDID_OPERATING_DELETE);
        deleteFeed.setFeed_id(feedUid);
        // Both callbacks are null, so the toast with the server's message is the only visible
        // result.
        deleteFeed.delete(detail, null, null, "test");
        waitFor("error toast", () -> "only the author can delete this feed".equals(ShadowToast.getTextOfLatestToast()));
        CommentRequest deleteComment = new CommentRequest();
        deleteComment.setFeed_uid(feedUid);
        deleteComment.setComment_uid(commentUid);
        deleteComment.delete(detail, null, null, "test");
        waitFor("error toast", () -> "only the author can delete this comment".equals(ShadowToast.getTextOfLatestToast()));
        // The trailing comma stops a count like 10 from matching; the comment count still being 1
        // shows the refused delete changed nothing.
        assertTrue(server.feedJson(feedUid).contains("\"comment_c\":1,"));
    }

    @Test
    public void likesArePerViewerAndASwipeAwayTakesOnlyOnesOwnBack() {
        String feedUid = server.createFeed(server.login(newPhone()), "liked by two", null, null);
        String firstPhone = newPhone();
        // The first viewer likes the feed before the second viewer's home opens.
        server.likeFeed(server.login(firstPhone), feedUid, true);

        HomeActivity home = openHome(newPhone());
        assertEquals(feedUid, currentFeed(home).uid);
        // Although the feed already has one like, the second viewer's popup shows it as not liked,
        // because likes are tracked per viewer.
        assertFalse(touchFab(home));
        TextView icon = (TextView) windowView(R.id.collect_love_txt);
        windowView(R.id.collect_lin).performClick();
        waitFor("liked icon", () -> shows(icon, R.drawable.icon_button_shoucang_highlight));
        assertTrue(server.feedJson(feedUid).contains("\"like_c\":2,"));

        HomeActivity first = openHome(firstPhone);
        assertEquals(feedUid, currentFeed(first).uid);
        assertTrue(touchFab(first));
        // The wrapper is built around the pager's adapter so its swipe callback can be called
        // directly, without a drag gesture.
        new RecyclerViewAdapterWrapper((HomeFeedAdapter) pager(first).getAdapter())
                .onSwiped(pager(first).findViewHolderForAdapterPosition(pager(first).getCurrentPosition()), ItemTouchHelper.UP);
        // The upward swipe withdraws only the first viewer's like, so the count drops from 2 to 1,
        // not to 0.
        waitFor("the swipe's like=0 stored", () -> server.feedJson(feedUid).contains("\"like_c\":1,"));
    }

    @Test
    public void aSecondVoteOfTheSameUserDoesNotCountAndTheCardKeepsTheResult() {
        String feedUid = server.createFeed(server.login(newPhone()), "tea or coffee?", null, Arrays.asList("tea", "coffee"));
        HomeActivity home = openHome(newPhone());
        assertEquals(feedUid, currentFeed(home).uid);
        View card = currentCard(home);

        // Opening the detail from the card and voting for the first option there makes this user's
        // single counted vote.
        card.findViewById(R.id.feed_content_txt).performClick();
        View header = header(openStarted(home, FeedsDetailActivity.class));
        header.findViewById(R.id.radiobutton1).performClick();
        waitFor("detail results", () -> header.findViewById(R.id.feed_poll_layout2).getVisibility() == View.VISIBLE);

        // The same user's second vote, cast on the card, is not counted, so the card shows 100%
        // for tea.
        card.findViewById(R.id.radiobutton2).performClick();
        waitFor("card results", () -> card.findViewById(R.id.feed_poll_layout2).getVisibility() == View.VISIBLE);
        assertEquals("100% tea | 0% coffee | ", barTexts(card));
        ((HomeFeedAdapter) pager(home).getAdapter()).addNewItems(new ArrayList<>());
        assertEquals("100% tea | 0% coffee | ", barTexts(currentCard(home)));
    }
}
