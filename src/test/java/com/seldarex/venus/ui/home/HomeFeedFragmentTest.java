package com.seldarex.venus.ui.home;

import static com.seldarex.venus.ui.home.HomeScreens.currentFeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldarex.venus.R;
import com.seldarex.venus.ui.feed.ActTest;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;

import org.junit.Test;

public class HomeFeedFragmentTest extends ActTest {

    @Test
    public void leaveMessageFromTheHomeFabOpensTheDetailWithTheInputBarForTheFirstComment() {
        String feedUid = server.createFeed(server.login(newPhone()), "talk to me", null, null);
        HomeActivity home = openHome(newPhone());
        assertEquals(feedUid, currentFeed(home).uid);

        touchFab(home);
        windowView(R.id.leave_message_lin).performClick();
        FeedsDetailActivity detail = openStarted(home, FeedsDetailActivity.class);
        waitFor("input bar", () -> detail.getInputBar() != null);
        send(detail.getInputBar(), "first words");
        assertTrue(server.feedJson(feedUid).contains("\"comment_c\":1,"));
    }
}
