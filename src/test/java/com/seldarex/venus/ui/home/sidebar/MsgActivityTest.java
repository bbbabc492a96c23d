/*
 * Robolectric tests cover MsgActivity, the list of notices on the logged-in user's feeds. The
 * first opens it from home's drawer entry, checks that a row shows the commenter's generated name
 * and the comment, and clicks the row to start FeedsDetailActivity on the commented feed. The
 * second creates two notices, one on a feed with a photo. It then rebinds the photo row's view for
 * the other notice to check that the recycled photo view is cleared.
 */
package com.seldarex.venus.ui.home.sidebar;

import static com.seldarex.venus.ui.home.HomeScreens.explore;
import static com.seldarex.venus.ui.home.HomeScreens.image;
import static com.seldarex.venus.ui.home.HomeScreens.openHome;
import static com.seldarex.venus.ui.home.HomeScreens.showsLoadedImage;
import static com.seldarex.venus.ui.home.HomeScreens.skipTutorial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.seldarex.venus.AppTest;
import com.seldarex.venus.ScreenSteps;
import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;
import com.seldarex.venus.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class MsgActivityTest extends AppTest {

    @Test
    public void drawerNoticesListShowsSenderAndTextAndOpensTheFeed() {
        String otherPhone = newPhone();
        String other = server.login(otherPhone);
        server.createFeed(other, "a card to land on", null, null);
        login(newPhone());
        // The feed is created with the logged-in user's own token, so the comment below becomes a
        // notice for that user.
        String myFeed = server.createFeed(AppContext.getInstance().getSettings().getToken(), "feed with a notice", null, null);
        server.comment(other, myFeed, null, "lovely");
        skipTutorial();
        // Home opens on the other user's card, so the notice list is reached only through the
        // drawer entry.
        HomeActivity home = openHome(explore("a card to land on"));

        home.findViewById(R.id.home_leave_message_lin).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(MsgActivity.class.getName(), started.getComponent().getClassName());
        MsgActivity messages = Robolectric.buildActivity(MsgActivity.class, started).setup().get();
        ListView list = messages.findViewById(R.id.list_list_view);
        // An adapter count above the header and footer views means at least one notice row is
        // listed.
        waitFor("notice row", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        String row = visibleTexts(list);
        // The sender is expected as "user" followed by otherPhone from index 7 on, so this depends
        // on the number format newPhone gives.
        assertTrue(row, row.contains("user" + otherPhone.substring(7)) && row.contains("lovely"));

        // The position just after the header views is the first notice row.
        shadowOf(list).performItemClick(list.getHeaderViewsCount());
        // The detail starts after the row's click is handled, so the next started activity is
        // awaited.
        waitFor("detail", () -> shadowOf(messages).peekNextStartedActivity() != null);
        Intent detail = shadowOf(messages).getNextStartedActivity();
        assertEquals(FeedsDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The feed passed as JSON under key_intent_feeds must be the one that was commented on.
        assertEquals(myFeed, new Gson().fromJson(detail.getStringExtra("key_intent_feeds"), ApiModels.Feed.class).uid);
    }

    @Test
    public void aRowReusedForANoticeWithoutPhotosNoLongerShowsThePhoto() {
        String other = server.login(newPhone());
        login(newPhone());
        String token = AppContext.getInstance().getSettings().getToken();
        server.comment(other, server.createFeed(token, "with a photo", Arrays.asList(image(server)), null), null, "nice photo");
        server.comment(other, server.createFeed(token, "just words", null, null), null, "nice words");

        // The list is opened through ScreenSteps with MsgActivity::start instead of from home.
        ListView list = ScreenSteps.list(ScreenSteps.launch(MsgActivity.class, MsgActivity::start));
        waitFor("notice rows", () -> visibleTexts(list).contains("nice photo") && visibleTexts(list).contains("nice words"));
        View row = null;
        int wordsAt = -1;
        // Only laid-out children are scanned: the photo row's view is kept as is, and the words
        // row's child index becomes an adapter position by adding the first visible position.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains("nice photo")) {
                row = list.getChildAt(i);
            } else if (visibleTexts(list.getChildAt(i)).contains("nice words")) {
                wordsAt = list.getFirstVisiblePosition() + i;
            }
        }
        // The photo row first shows a loaded image, so there is a photo for the rebind to clear.
        assertTrue(showsLoadedImage(row.findViewById(R.id.user_feed_photots_img)));

        // Passing the photo row as convertView makes the adapter rebind that same view for the
        // words notice, as a recycling list would.
        row = list.getAdapter().getView(wordsAt, row, list);
        assertTrue(visibleTexts(row).contains("nice words"));
        // A null drawable shows that the photo view was cleared rather than left showing the
        // earlier photo.
        assertNull(((ImageView) row.findViewById(R.id.user_feed_photots_img)).getDrawable());
    }
}
