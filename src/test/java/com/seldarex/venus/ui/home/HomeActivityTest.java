/*
 * Drives the home screen's card pager against the test server: the first cards after launch and
 * the drawer, the tutorial card and its "loading" preference, loading more once six cards are
 * held, photo cards shown again after rebinding, swiping cards away, votes answered after a holder
 * was reused, retry on an empty start, double back to exit, and the viewed reports that fill the
 * history. Tests seed feeds, log a user in, and open home either from the launcher or with explore
 * data, using the HomeScreens helpers to swipe and read the current card and adapter. Many tests
 * call skipTutorial so that the first card is a real one.
 */
package com.seldarex.venus.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.seldarex.venus.ui.home.HomeScreens.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedListRequest;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.common.PhotoBrowserActivity;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;
import com.seldarex.venus.ui.login.LoginRegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class HomeActivityTest extends AppTest {

    @Test
    public void homeFromTheLauncherShowsTextPhotoAndPollCardsAndTheUserInTheDrawer() {
        String other = server.login(newPhone());
        String photo = image(server);
        server.createFeed(other, "card with text", null, null);
        server.createFeed(other, "card with photos", Arrays.asList(photo, photo), null);
        server.createFeed(other, "card with a poll", null, Arrays.asList("tea", "coffee"));
        ApiModels.UserProfile me = login(newPhone());
        // The logged-in user is given an avatar so that the drawer photo has an image to load.
        giveAvatar(server, AppContext.getInstance().getSettings().getToken());

        LoginRegisterActivity launcher = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        // The launcher, with a user already logged in, starts the next screen itself; that intent
        // is then used to build home.
        waitFor("home", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();
        settle();

        assertEquals(me.nickname, ((TextView) home.findViewById(R.id.home_user_name)).getText().toString());
        assertTrue(showsLoadedImage(home.findViewById(R.id.home_user_photo)));
        // The first card is the tutorial card, cls 0.
        assertEquals(0, currentFeed(home).cls);
        swipeForward(home);
        assertLikeCountClearOfFab(home);
        // Feeds come newest first, so the poll card follows the tutorial, then the photo card,
        // then the text card.
        String poll = visibleTexts(currentCard(home));
        assertTrue(poll, poll.contains("card with a poll") && poll.contains("tea") && poll.contains("coffee"));
        swipeForward(home);
        assertTrue(visibleTexts(currentCard(home)).contains("card with photos"));
        assertTrue(showsLoadedImage(currentCard(home).findViewById(R.id.photo2_img)));
        // With two photos, the third slot stays invisible.
        assertEquals(View.INVISIBLE, currentCard(home).findViewById(R.id.photo3_img).getVisibility());
        assertLikeCountClearOfFab(home);
        swipeForward(home);
        assertTrue(visibleTexts(currentCard(home)).contains("card with text"));
        assertLikeCountClearOfFab(home);
    }

    /** The current card's like count shows clear of home's fab, not under it. */
    private static void assertLikeCountClearOfFab(HomeActivity home) {
        settle();
        Rect count = onScreen(currentCard(home).findViewById(R.id.love_txt));
        // An empty rectangle would make the overlap check pass trivially, so the count must have a
        // size.
        assertFalse(count.isEmpty());
        assertFalse(count + " under the fab", Rect.intersects(count, onScreen(home.findViewById(R.id.fabbutton))));
    }

    private static Rect onScreen(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        // The rectangle is the view's position on the screen plus its size, so views in different
        // parents can be compared.
        return new Rect(xy[0], xy[1], xy[0] + view.getWidth(), xy[1] + view.getHeight());
    }

    @Test
    public void tutorialCardComesFirstUntilARealCardHasBeenCurrent() {
        String other = server.login(newPhone());
        server.createFeed(other, "first real card", null, null);
        login(newPhone());
        ApiModels.FeedListData data = explore("first real card");

        HomeActivity home = openHome(data);
        assertEquals(0, currentFeed(home).cls);
        assertTrue(currentCard(home).findViewById(R.id.feed_loading_img).isShown());
        // The "loading" preference is read with a default of true, so it counts as set until it is
        // stored as false once the user has swiped past the tutorial.
        assertTrue(appPrefs().getBoolean("loading", true));
        swipeForward(home);
        assertFalse(appPrefs().getBoolean("loading", true));

        // Without the tutorial feed in the data, home opens on the first real card.
        data.feeds.removeIf(f -> f.cls == 0);
        HomeActivity again = openHome(data);
        assertEquals("first real card", currentFeed(again).content);
    }

    @Test
    public void reachingSixCardsLoadsMoreFeedsAtTheEnd() {
        String other = server.login(newPhone());
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            contents.add("more " + i);
            server.createFeed(other, "more " + i, null, null);
        }
        login(newPhone());
        ApiModels.FeedListData data = explore(contents.subList(7, 12).toArray(new String[0]));
        HomeActivity home = openHome(data);
        // Five explore feeds plus the tutorial card make six cards.
        assertEquals(6, adapter(home).getItemCount());

        // A scroll of one page width moves to the next card, which the test expects to start
        // loading more.
        pager(home).smoothScrollBy(pager(home).getWidth(), 0);
        waitFor("more feeds", () -> adapter(home).getItemCount() > 6);
        List<String> shown = adapter(home).getItems().stream().map(f -> f.content).collect(Collectors.toList());
        // The appended cards, from index 6 on, must include the older feeds "more 0" and "more 1".
        assertTrue(shown.toString(), shown.subList(6, shown.size()).containsAll(Arrays.asList("more 0", "more 1")));
        // Every uid appears only once, so the appended page repeats no card already held.
        assertEquals(shown.size(), adapter(home).getItems().stream().map(f -> f.uid).distinct().count());
    }

    @Test
    public void photoCardsKeepShowingTheirPhotosWhenTheirViewsAreBoundAgain() {
        String other = server.login(newPhone());
        String[] contents = {"photos 1", "photos 2", "photos 3", "photos 4", "photos 5"};
        for (String content : contents) {
            server.createFeed(other, content, Arrays.asList(image(server)), null);
        }
        login(newPhone());
        skipTutorial();
        HomeActivity home = openHome(explore(contents));
        for (int i = 0; i < 4; i++) {
            swipeForward(home);
            // After each swipe the new card's first photo must be loaded, including on views that
            // were bound before.
            assertTrue(showsLoadedImage(currentCard(home).findViewById(R.id.photo1_img)));
        }

        currentCard(home).findViewById(R.id.photo1_img).performClick();
        assertEquals(PhotoBrowserActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipingACardAwayUnlikesItAndRemovesIt() {
        String other = server.login(newPhone());
        String feed = server.createFeed(other, "to be dismissed", null, null);
        server.createFeed(other, "next card", null, null);
        login(newPhone());
        // The feed is liked first so that swiping it away can be seen as an unlike on the server.
        server.likeFeed(AppContext.getInstance().getSettings().getToken(), feed, true);
        skipTutorial();
        HomeActivity home = openHome(explore("to be dismissed", "next card"));
        swipeForward(home);
        assertEquals(feed, currentFeed(home).uid);

        // onItemDismissed is called directly with the current position rather than through a swipe
        // gesture.
        adapter(home).onItemDismissed(pager(home).getCurrentPosition());
        waitFor("unlike", () -> server.feedJson(feed).contains("\"like_c\":0"));
        assertTrue(adapter(home).getItems().stream().noneMatch(f -> feed.equals(f.uid)));
        assertEquals("next card", currentFeed(home).content);
    }

    @Test
    public void theLastCardStillOpensItsDetailAfterAnOlderCardIsDropped() {
        String other = server.login(newPhone());
        String[] contents = {"drop 0", "drop 1", "drop 2", "drop 3", "drop 4"};
        for (String content : contents) {
            server.createFeed(other, content, null, null);
        }
        login(newPhone());
        skipTutorial();
        HomeActivity home = openHome(explore(contents));
        for (int i = 0; i < 4; i++) {
            swipeForward(home);
        }
        // Five cards and four swipes leave four cards held, so older cards have been dropped.
        assertEquals(4, adapter(home).getItemCount());

        currentCard(home).findViewById(R.id.feed_content_txt).performClick();
        // The current card's click must still open the detail with older cards gone from the
        // adapter.
        assertEquals(FeedsDetailActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVoteRepliedAfterItsCardWasReusedForAnotherPollLeavesThatPollsOptions() {
        String other = server.login(newPhone());
        server.createFeed(other, "poll one", null, Arrays.asList("tea", "coffee"));
        server.createFeed(other, "poll two", null, Arrays.asList("red", "blue"));
        login(newPhone());
        skipTutorial();
        HomeActivity home = openHome(explore("poll one", "poll two"));
        RecyclerView.ViewHolder card = pager(home).findViewHolderForAdapterPosition(0);

        card.itemView.findViewById(R.id.radiobutton1).performClick();
        // Recycling binds the same holder to another position before the reply comes back.
        adapter(home).onBindViewHolder(card, 1);
        // The vote reply for poll one is stored on item 0.
        waitFor("vote stored", () -> adapter(home).getItems().get(0).poll.option != null);
        // The reused holder now shows poll two, so it keeps its options and does not switch to
        // result bars.
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.feed_poll_layout1).getVisibility());
        assertEquals(View.GONE, card.itemView.findViewById(R.id.feed_poll_layout2).getVisibility());
    }

    @Test
    public void retryTextLoadsFeedsWhenHomeOpensWithoutAny() {
        String other = server.login(newPhone());
        server.createFeed(other, "after retry", null, null);
        ApiModels.FeedListData data = new ApiModels.FeedListData();
        data.user = login(newPhone());
        data.feeds = new ArrayList<>();
        HomeActivity home = openHome(data);
        assertNotNull(home.findViewById(R.id.feed_loading_txt));
        // With no feeds, home shows the retry text and no pager.
        assertNull(pager(home));

        home.findViewById(R.id.feed_loading_txt).performClick();
        waitFor("feeds", () -> pager(home) != null && adapter(home) != null);
        assertTrue(adapter(home).getItems().stream().anyMatch(f -> "after retry".equals(f.content)));
    }

    @Test
    public void firstBackOnlyWarnsAndSecondBackExits() {
        login(newPhone());
        HomeActivity home = openHome(explore());
        pressBack(home);
        assertEquals(home.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // The first back only shows the confirm_exit toast; the second finishes the screen.
        pressBack(home);
        assertTrue(home.isFinishing());
    }

    private static void pressBack(HomeActivity home) {
        // A down and an up event form one key press.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void forwardSwipeReportsTheFeedJustLeftAsViewed() {
        String other = server.login(newPhone());
        String next = server.createFeed(other, "following card", null, null);
        String left = server.createFeed(other, "viewed card", null, null);
        login(newPhone());
        skipTutorial();
        HomeActivity home = openHome(explore("viewed card", "following card"));
        // The explore data puts "viewed card" first.
        assertEquals(left, currentFeed(home).uid);
        swipeForward(home);

        // Only the card that was left is reported as viewed; the following card's count stays at
        // 0.
        waitFor("view", () -> server.feedJson(left).contains("\"view_c\":1"));
        assertTrue(server.feedJson(next).contains("\"view_c\":0"));
    }

    @Test
    public void feedsLeftAfterOlderCardsAreDroppedAreStillTheOnesReported() {
        String other = server.login(newPhone());
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            contents.add("page " + i);
            server.createFeed(other, "page " + i, null, null);
        }
        login(newPhone());
        skipTutorial();
        HomeActivity home = openHome(explore(contents.toArray(new String[0])));
        List<String> passed = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Each card left is put at the front, so passed lists the most recently viewed first,
            // the order the history must have.
            passed.add(0, currentFeed(home).content);
            swipeForward(home);
        }
        // Five swipes over eight cards leave six held, so the reports must still name the dropped
        // cards.
        assertEquals(6, adapter(home).getItemCount());

        waitFor("histories", () -> histories().equals(passed));
    }

    private static List<String> histories() {
        AtomicReference<List<String>> result = new AtomicReference<>();
        // The history is fetched straight from the server, and the page's items are mapped to
        // their content.
        new FeedListRequest(FeedListRequest.FEEDS_HISTORIES).get(RuntimeEnvironment.getApplication(),
                response -> result.set(((ApiModels.FeedsPageResponse) response).data.feeds.items.stream()
                        .map(f -> f.content).collect(Collectors.toList())), null, "test");
        waitFor("histories reply", () -> result.get() != null);
        return result.get();
    }
}
