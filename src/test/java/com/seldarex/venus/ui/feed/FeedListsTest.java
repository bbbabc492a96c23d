/*
 * Exercises the feed list screens: the hot ranking with its rank numbers and paging, the liked and
 * history grids with pull-to-refresh and load-more, and the explore list after feeds were viewed
 * or swiped away. Data is set up on the test server, and the screens are then opened for a newly
 * logged-in user. pull sends raw touch events to the refresh layout, and send turns a request's
 * success callback into a return value. Because the server keeps state between steps, a change
 * such as unliking a feed or raising the minimum version shows up on the next refresh.
 */
package com.seldarex.venus.ui.feed;

import static com.seldarex.venus.ScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest.SuccessListener;
import com.seldarex.venus.api.request.*;
import com.seldarex.venus.api.request.ApiModels.*;
import com.seldarex.venus.ui.home.sidebar.HotFeedActivity;
import com.seldarex.venus.ui.widget.xgridview.PullableGridView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The lists of feeds: hot feeds, the grids of liked and viewed feeds, explore. */
public class FeedListsTest extends AppTest {

    @Test
    public void hotFeedsShowTheirRankAndLoadMoreAppendsTheNextPage() {
        String author = server.login(newPhone());
        // Eleven plain feeds and one feed with sixty comments; the test expects the commented one
        // to be ranked first.
        for (int i = 0; i < 11; i++) {
            server.createFeed(author, "lukewarm " + i, null, null);
        }
        String hot = server.createFeed(author, "the hottest feed", null, null);
        for (int i = 0; i < 60; i++) {
            server.comment(author, hot, null, "comment " + i);
        }
        login(newPhone());

        ListView list = list(launch(HotFeedActivity.class, HotFeedActivity::start));
        waitFor("first page", () -> items(list).size() == 10);
        List<Feed> firstPage = items(list);
        assertEquals(hot, firstPage.get(0).uid);
        assertEquals(1, rank(list, 0));
        // Rank numbers count from 1 down the page, so the tenth row shows 10.
        assertEquals(10, rank(list, 9));

        loadMore(list).performClick();
        waitFor("second page", () -> items(list).size() > 10);
        // Load-more appends to the list: the first ten items must stay exactly as they were, and
        // the eleventh must be a feed not already shown.
        assertEquals(firstPage, items(list).subList(0, 10));
        String next = ((Feed) items(list).get(10)).uid;
        assertFalse(firstPage.stream().anyMatch(f -> f.uid.equals(next)));
        // Ranks continue across pages, so the first row of page two shows 11.
        assertEquals(11, rank(list, 10));
    }

    @Test
    public void likedFeedsGridLoadsMoreAndRefreshesByPullingAndOpensATappedFeed() {
        String author = server.login(newPhone());
        String me = login(newPhone()).token;
        List<String> feeds = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            feeds.add(server.createFeed(author, "liked " + i, null, null));
            server.likeFeed(me, feeds.get(i), true);
        }

        // Grid type 1 lists the feeds this user liked, newest like first, so "liked 10" heads the
        // first page of ten.
        FeedsGridActivity grid = open(1);
        PullableGridView view = (PullableGridView) grid.findViewById(R.id.content_view);
        waitFor("first page", () -> contents(view).size() == 10);
        assertEquals("liked 10", contents(view).get(0));

        // Scrolling to the last of the ten rows lets an upward drag act as load-more instead of
        // being taken by the grid.
        view.setSelection(9);
        settle();
        pull(grid, -400);
        waitFor("second page", () -> contents(view).size() == 11);
        // The eleventh and oldest liked feed, "liked 0", is appended at index 10.
        assertEquals("liked 0", contents(view).get(10));

        // After this feed is unliked, a refresh must return ten feeds headed by "liked 9".
        server.likeFeed(me, feeds.get(10), false);
        view.setSelection(0);
        // The main looper's clock is advanced two seconds before the next drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pull(grid, 400);
        waitFor("refreshed", () -> contents(view).size() == 10);
        assertEquals("liked 9", contents(view).get(0));

        view.performItemClick(view.getChildAt(0), 0, view.getItemIdAtPosition(0));
        waitFor("detail", () -> shadowOf(grid).peekNextStartedActivity() != null);
        Intent detail = shadowOf(grid).getNextStartedActivity();
        assertEquals(FeedsDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the tapped feed's JSON, which must contain the uid of feed 9,
        // the grid's first item after the refresh.
        assertTrue(detail.getStringExtra("key_intent_feeds").contains(feeds.get(9)));

        // After the server's minimum version is raised, the test expects the next refresh to end
        // with the refresh view's failure text.
        server.setMinVersion("9.9");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pull(grid, 400);
        waitFor("failed refresh ends", () -> visibleTexts(grid.findViewById(R.id.refresh_view)).contains("刷新失败"));
    }

    @Test
    public void viewedFeedsFillTheHistoryGridAndLeaveExploreAsSwipedAwayOnesDo() {
        String author = server.login(newPhone());
        String viewed = server.createFeed(author, "viewed", null, null);
        String swiped = server.createFeed(author, "swiped away", null, null);
        String fresh = server.createFeed(author, "fresh", null, null);
        login(newPhone());
        // Grid type 2 is the history; for a new user it starts empty and shows the histories_empty
        // text.
        FeedsGridActivity empty = open(2);
        TextView emptyText = (TextView) empty.findViewById(R.id.love_empty_text_view);
        waitFor("empty text", () -> emptyText.getVisibility() == View.VISIBLE);
        assertEquals(empty.getString(R.string.histories_empty), emptyText.getText().toString());

        // One feed is reported through FeedOperationRequest(3) and another is sent a like value of
        // 0; the history must then hold only the first, and explore must leave out both.
        FeedOperationRequest view = new FeedOperationRequest(3);
        view.setFeed_id(viewed);
        send(r -> view.put(RuntimeEnvironment.getApplication(), r, null, "test"));
        FeedLikeRequest swipe = new FeedLikeRequest();
        swipe.setFeed_uid(swiped);
        swipe.setLikes(0);
        send(r -> swipe.post(RuntimeEnvironment.getApplication(), r, null, "test"));
        FeedsGridActivity history = open(2);
        waitFor("history", () -> contents((PullableGridView) history.findViewById(R.id.content_view)).equals(Arrays.asList("viewed")));
        assertEquals(View.GONE, history.findViewById(R.id.love_empty_text_view).getVisibility());

        FeedExploreListRequest explore = new FeedExploreListRequest(1);
        List<String> uids = new ArrayList<>();
        ((FeedListResponse) send(r -> explore.get(RuntimeEnvironment.getApplication(), r, null, "test")))
                .data.feeds.forEach(f -> uids.add(f.uid));
        // The only feed left untouched is expected at the head of explore's first page.
        assertEquals(fresh, uids.get(0));
        assertFalse(uids.toString(), uids.contains(viewed) || uids.contains(swiped));
    }

    /** The rank number a row shows (the last view of its item layout). */
    private static int rank(ListView list, int index) {
        RelativeLayout layout = (RelativeLayout) row(list, index).findViewById(R.id.feed_itembg_layout);
        // The rank is the last child of the item layout, so adding views to that layout after it
        // would break this lookup.
        return Integer.parseInt(((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString());
    }

    private static FeedsGridActivity open(int type) {
        return launch(FeedsGridActivity.class, host -> FeedsGridActivity.start(host, type));
    }

    private static List<String> contents(PullableGridView view) {
        List<String> out = new ArrayList<>();
        // A grid with no adapter yet yields an empty list, so waitFor keeps polling instead of
        // failing.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            out.add(((Feed) view.getAdapter().getItem(i)).content);
        }
        return out;
    }

    /** A finger drag on the pull-to-refresh layout: down (dy > 0) refreshes, up loads more. */
    private static void pull(FeedsGridActivity grid, int dy) {
        View layout = grid.findViewById(R.id.refresh_view);
        // A downward drag starts near the top at y 10 and an upward one starts lower at y 600, so
        // both stay inside the layout.
        float y = dy > 0 ? 10 : 600;
        // There is a small first move of 40 px in the drag direction, then the full distance, then
        // the release at the same point; for dy 400 this gives 10, 50, 410, 410, and for dy -400
        // it gives 600, 560, 200, 200.
        float[] ys = {y, y + Integer.signum(dy) * 40, y + dy, y + dy};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            // The events are 10 ms apart and all share x 100 and the same down time, as one
            // gesture needs.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], 100, ys[i], 0));
        }
    }

    private static BaseResponse send(Consumer<SuccessListener> request) {
        // Only a success listener is passed, so the call returns the first successful reply once
        // waitFor sees it set.
        AtomicReference<BaseResponse> reply = new AtomicReference<>();
        request.accept(reply::set);
        waitFor("reply", () -> reply.get() != null);
        return reply.get();
    }
}
