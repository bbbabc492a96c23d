package com.seldarex.venus.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedOperationRequest;
import com.seldarex.venus.ui.widget.xgridview.PullToRefreshLayout;
import com.seldarex.venus.ui.widget.xgridview.PullableGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FeedsGridActivityTest extends AppTest {

    @Test
    public void likedFeedsGridLoadsMoreAndRefreshesByPullingAndOpensATappedFeed() {
        String author = server.login(newPhone());
        String me = login(newPhone()).token;
        List<String> feeds = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            feeds.add(server.createFeed(author, "liked " + i, null, null));
            server.likeFeed(me, feeds.get(i), true);
        }

        FeedsGridActivity grid = open(1);
        waitFor("first page", () -> contents(grid).size() == 10);
        assertEquals("liked 10", contents(grid).get(0));

        PullableGridView view = (PullableGridView) grid.findViewById(R.id.content_view);
        view.setSelection(9);
        settle();
        pull(grid, -400);
        waitFor("second page", () -> contents(grid).size() == 11);
        assertEquals("liked 0", contents(grid).get(10));

        server.likeFeed(me, feeds.get(10), false);
        view.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pull(grid, 400);
        waitFor("refreshed", () -> contents(grid).size() == 10);
        assertEquals("liked 9", contents(grid).get(0));

        view.performItemClick(view.getChildAt(0), 0, view.getItemIdAtPosition(0));
        waitFor("detail", () -> shadowOf(grid).peekNextStartedActivity() != null);
        Intent detail = shadowOf(grid).getNextStartedActivity();
        assertEquals(FeedsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("key_intent_feeds").contains(feeds.get(9)));
    }

    @Test
    public void historyGridShowsViewedFeedsLatestFirstOrTheEmptyText() {
        String author = server.login(newPhone());
        String first = server.createFeed(author, "viewed first", null, null);
        String second = server.createFeed(author, "viewed second", null, null);
        login(newPhone());
        FeedsGridActivity empty = open(2);
        waitFor("empty text", () -> empty.findViewById(R.id.love_empty_text_view).getVisibility() == View.VISIBLE);
        assertEquals(empty.getString(R.string.histories_empty),
                ((TextView) empty.findViewById(R.id.love_empty_text_view)).getText().toString());

        AtomicInteger viewed = new AtomicInteger();
        for (String feed : new String[] {first, second}) {
            FeedOperationRequest view = new FeedOperationRequest(3);
            view.setFeed_id(feed);
            view.put(RuntimeEnvironment.getApplication(), r -> viewed.incrementAndGet(), null, "test");
            waitFor("view", () -> viewed.get() > 0);
            viewed.set(0);
        }
        FeedsGridActivity grid = open(2);
        waitFor("history", () -> contents(grid).size() == 2);
        assertEquals("viewed second", contents(grid).get(0));
        assertEquals(View.GONE, grid.findViewById(R.id.love_empty_text_view).getVisibility());
    }

    static FeedsGridActivity open(int type) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FeedsGridActivity.start(host, type);
        return Robolectric.buildActivity(FeedsGridActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    static List<String> contents(FeedsGridActivity grid) {
        PullableGridView view = (PullableGridView) grid.findViewById(R.id.content_view);
        List<String> out = new ArrayList<>();
        if (view.getAdapter() != null) {
            for (int i = 0; i < view.getAdapter().getCount(); i++) {
                out.add(((ApiModels.Feed) view.getAdapter().getItem(i)).content);
            }
        }
        return out;
    }

    private static void pull(FeedsGridActivity grid, int dy) {
        PullToRefreshLayout layout = (PullToRefreshLayout) grid.findViewById(R.id.refresh_view);
        float y = dy > 0 ? 10 : 600;
        long t = SystemClock.uptimeMillis();
        float[] ys = {y, y + Integer.signum(dy) * 40, y + dy};
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, ys[1], 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, ys[2], 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, ys[2], 0));
    }
}
