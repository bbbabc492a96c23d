package com.seldarex.venus.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.ui.feed.ActTest;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;
import com.seldarex.venus.ui.widget.recyclerviewpager.RecyclerViewPager;

import org.junit.Test;

import java.util.Arrays;

public class HomeFeedFragmentTest extends ActTest {

    @Test
    public void leaveMessageFromTheHomeFabOpensTheDetailWithTheInputBar() {
        server.createFeed(server.login(newPhone()), "talk to me", null, null);
        HomeActivity home = openHome(newPhone());
        assertEquals("talk to me", currentFeed(home).content);

        touchFab(home);
        windowView(R.id.leave_message_lin).performClick();
        FeedsDetailActivity detail = openStarted(home, FeedsDetailActivity.class);
        waitFor("input bar", () -> detail.getInputBar() != null);
    }

    @Test
    public void likeFromTheHomeFabHighlightsTheIcon() {
        String feedUid = server.createFeed(server.login(newPhone()), "love me", null, null);
        HomeActivity home = openHome(newPhone());
        assertEquals(feedUid, currentFeed(home).uid);

        touchFab(home);
        TextView icon = (TextView) windowView(R.id.collect_love_txt);
        assertFalse(shows(icon, R.drawable.icon_button_shoucang_highlight));
        windowView(R.id.collect_lin).performClick();
        waitFor("liked icon", () -> shows(icon, R.drawable.icon_button_shoucang_highlight));
        assertTrue(server.feedJson(feedUid).contains("\"like_c\":1,"));
    }

    @Test
    public void votingOnAPollCardShowsTheServersCounts() {
        String feedUid = server.createFeed(server.login(newPhone()), "tea or coffee?", null, Arrays.asList("tea", "coffee"));
        HomeActivity home = openHome(newPhone());
        assertEquals(feedUid, currentFeed(home).uid);

        View card = currentCard(home);
        RadioButton coffee = (RadioButton) card.findViewById(R.id.radiobutton2);
        assertEquals("coffee", coffee.getText().toString());
        coffee.performClick();
        waitFor("result bars", () -> card.findViewById(R.id.feed_poll_layout2).getVisibility() == View.VISIBLE);
        assertEquals("0% tea | 100% coffee | ", barTexts(card));
    }

    static RecyclerViewPager pager(HomeActivity home) {
        RecyclerViewPager pager = (RecyclerViewPager) home.findViewById(R.id.list);
        assertNotNull(pager);
        return pager;
    }

    static ApiModels.Feed currentFeed(HomeActivity home) {
        RecyclerViewPager pager = pager(home);
        return ((HomeFeedAdapter) pager.getAdapter()).getItems().get(pager.getCurrentPosition());
    }

    static View currentCard(HomeActivity home) {
        RecyclerViewPager pager = pager(home);
        waitFor("card", () -> pager.findViewHolderForAdapterPosition(pager.getCurrentPosition()) != null);
        return pager.findViewHolderForAdapterPosition(pager.getCurrentPosition()).itemView;
    }

    static void touchFab(HomeActivity home) {
        home.findViewById(R.id.fabbutton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }
}
