package com.seldarex.venus.ui.home.sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;
import com.seldarex.venus.ui.widget.xlistview.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class HotFeedActivityTest extends AppTest {

    @Test
    public void hotFeedsShowTheirRankAndLoadMoreAppendsTheNextPage() {
        String author = server.login(newPhone());
        for (int i = 0; i < 11; i++) {
            server.createFeed(author, "lukewarm " + i, null, null);
        }
        String hot = server.createFeed(author, "the hottest feed", null, null);
        for (int i = 0; i < 60; i++) {
            server.comment(author, hot, null, "comment " + i);
        }
        login(newPhone());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HotFeedActivity.start(host);
        HotFeedActivity activity = Robolectric.buildActivity(HotFeedActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        XListView list = (XListView) activity.findViewById(R.id.list_list_view);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        waitFor("first page", () -> feeds(adapter).size() == 10);
        List<ApiModels.Feed> firstPage = feeds(adapter);
        assertEquals("the hottest feed", firstPage.get(0).content);
        View top = row(list, 0);
        assertTrue(visibleTexts(top).contains("the hottest feed"));
        int rank0 = Integer.parseInt(rank(top));
        assertEquals(String.valueOf(rank0 + 1), rank(row(list, 1)));
        assertEquals(String.valueOf(rank0 + 9), rank(row(list, 9)));

        footerWith(list, "查看更多").performClick();
        waitFor("second page", () -> feeds(adapter).size() > 10);
        List<ApiModels.Feed> both = feeds(adapter);
        assertEquals(firstPage, both.subList(0, 10));
        HashSet<String> uids = new HashSet<>();
        both.forEach(f -> uids.add(f.uid));
        assertEquals(both.size(), uids.size());
        assertEquals(String.valueOf(rank0 + 10), rank(row(list, 10)));

        list.performItemClick(top, adapter.getHeadersCount(), list.getItemIdAtPosition(adapter.getHeadersCount()));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("key_intent_feeds").contains(hot));
    }

    private static List<ApiModels.Feed> feeds(HeaderViewListAdapter adapter) {
        List<ApiModels.Feed> feeds = new ArrayList<>();
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            feeds.add((ApiModels.Feed) adapter.getWrappedAdapter().getItem(i));
        }
        return feeds;
    }

    private static View row(XListView list, int index) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        return adapter.getView(adapter.getHeadersCount() + index, null, list);
    }

    private static String rank(View row) {
        RelativeLayout layout = (RelativeLayout) row.findViewById(R.id.feed_itembg_layout);
        return ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString();
    }

    private static View footerWith(XListView list, String text) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        for (int i = adapter.getHeadersCount() + adapter.getWrappedAdapter().getCount(); i < adapter.getCount(); i++) {
            View footer = adapter.getView(i, null, list);
            if (visibleTexts(footer).contains(text)) {
                return footer;
            }
        }
        throw new AssertionError("no footer showing " + text);
    }
}
