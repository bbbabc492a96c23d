/*
 * Two Robolectric tests drive the floating button on the home feed card. The first opens home on
 * another user's feed, picks leave-message from the button's window, follows the detail activity
 * that starts and checks that one comment reaches the server's record of that feed. The second
 * rebuilds HomeActivity with ActivityController.recreate, chooses collect on the restored
 * fragment's button and checks that the feed's like count stays at zero.
 */
package com.seldarex.venus.ui.home;

import static com.seldarex.venus.ui.home.HomeScreens.currentFeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.seldarex.venus.R;
import com.seldarex.venus.ui.feed.ActTest;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HomeFeedFragmentTest extends ActTest {

    @Test
    public void leaveMessageFromTheHomeFabOpensTheDetailWithTheInputBarForTheFirstComment() {
        String feedUid = server.createFeed(server.login(newPhone()), "talk to me", null, null);
        HomeActivity home = openHome(newPhone());
        // The feed created just above is expected on the current card, so the comment count read
        // later belongs to that uid.
        assertEquals(feedUid, currentFeed(home).uid);

        touchFab(home);
        windowView(R.id.leave_message_lin).performClick();
        FeedsDetailActivity detail = openStarted(home, FeedsDetailActivity.class);
        // The condition is that getInputBar is no longer null, so text is only sent once the bar
        // exists on the built detail activity.
        waitFor("input bar", () -> detail.getInputBar() != null);
        send(detail.getInputBar(), "first words");
        // The trailing comma pins the count to exactly 1, so counts such as 10 or 11 would not
        // match.
        assertTrue(server.feedJson(feedUid).contains("\"comment_c\":1,"));
    }

    @Test
    public void collectFromTheFabOfAFragmentRestoredWithoutFeedsDoesNothing() {
        String feedUid = server.createFeed(server.login(newPhone()), "kept across a recreate", null, null);
        login(newPhone());
        HomeScreens.skipTutorial();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        // The explore result goes in as JSON under home_key_date, without the home_key_launcher
        // flag that openHome adds.
        intent.putExtra("home_key_date", new Gson().toJson(HomeScreens.explore("kept across a recreate")));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        controller.recreate();
        settle();

        // The restored fragment attaches before the new activity holds its feeds.
        View restored = controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeFeedFragment).findFirst().get().getView();
        // A bare ACTION_DOWN with time 0 at (0, 0) is dispatched to the restored fragment's own
        // button view rather than through a helper given the activity.
        restored.findViewById(R.id.fabbutton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        windowView(R.id.collect_lin).performClick();
        settle();
        // A like_c still at 0 shows that collect sent nothing to the server for this feed.
        assertTrue(server.feedJson(feedUid).contains("\"like_c\":0"));
    }
}
