/*
 * Static helpers set up and drive HomeActivity for tests. They clear the tutorial flag in the
 * "app" preferences, fetch explore feeds through the app's own FeedExploreListRequest and start
 * home with that list as JSON. They also read the pager's current feed and card, swipe one page,
 * and upload images and avatars to the server. Responses arrive through callbacks, so each request
 * helper stores the result in an AtomicReference and waits for it before returning. The private
 * constructor leaves the class usable only through its static members.
 */
package com.seldarex.venus.ui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.gson.Gson;
import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedExploreListRequest;
import com.seldarex.venus.api.request.SelfUserUpdateRequest;
import com.seldarex.venus.stub.StubServer;
import com.seldarex.venus.ui.widget.recyclerviewpager.RecyclerViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Opening and driving the home screen as the launcher and a user's swipes do. */
public final class HomeScreens extends AppTest {

    private HomeScreens() {
    }

    public static SharedPreferences appPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app", 0);
    }

    public static void skipTutorial() {
        // commit writes synchronously, so the flag is already stored when the next activity reads
        // it.
        appPrefs().edit().putBoolean("loading", false).commit();
    }

    /** The explore feeds (through the app's request) whose content is one of the given, newest first. */
    public static ApiModels.FeedListData explore(String... contents) {
        AtomicReference<ApiModels.FeedListData> result = new AtomicReference<>();
        new FeedExploreListRequest(FeedExploreListRequest.FEEDS_EXPLORE_GET).get(RuntimeEnvironment.getApplication(),
                response -> result.set(((ApiModels.FeedListResponse) response).data), null, "test");
        waitFor("explore", () -> result.get() != null);
        List<String> wanted = Arrays.asList(contents);
        // The list is narrowed in place to feeds whose content equals one of the given strings, in
        // the server's order; if nothing matches, the list is empty and home opens with no cards.
        result.get().feeds = result.get().feeds.stream().filter(f -> wanted.contains(f.content)).collect(Collectors.toList());
        return result.get();
    }

    /** Starts home as the launcher does, with the given feed list. */
    public static HomeActivity openHome(ApiModels.FeedListData data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        // The list travels as JSON under home_key_date, and home_key_launcher is set to true as
        // for a launcher start.
        intent.putExtra("home_key_date", new Gson().toJson(data));
        intent.putExtra("home_key_launcher", true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        settle();
        return home;
    }

    public static RecyclerViewPager pager(HomeActivity home) {
        return home.findViewById(R.id.list);
    }

    public static HomeFeedAdapter adapter(HomeActivity home) {
        return (HomeFeedAdapter) pager(home).getAdapter();
    }

    public static ApiModels.Feed currentFeed(HomeActivity home) {
        // Indexes the adapter's items by the pager's current position, so this throws if the
        // adapter holds fewer items.
        return adapter(home).getItems().get(pager(home).getCurrentPosition());
    }

    public static View currentCard(HomeActivity home) {
        // findViewHolderForAdapterPosition returns null for a position with no laid-out holder, so
        // this throws if it is called before the pager has laid out the card.
        return pager(home).findViewHolderForAdapterPosition(pager(home).getCurrentPosition()).itemView;
    }

    /** Scrolls the pager one page on and lets it settle, as a swipe does. */
    public static void swipeForward(HomeActivity home) {
        RecyclerViewPager pager = pager(home);
        // The next feed is read before scrolling, so calling this on the last item throws here
        // instead of scrolling past the end.
        ApiModels.Feed next = adapter(home).getItems().get(pager.getCurrentPosition() + 1);
        // A scroll of one full pager width is one page.
        pager.smoothScrollBy(pager.getWidth(), 0);
        // Advances the main looper 50 ms at a time, at most 100 times (5 seconds of looper time),
        // until the next feed is current and the scroll state is idle (0).
        for (int i = 0; i < 100 && (currentFeed(home) != next || pager.getScrollState() != 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Fails if the pager did not land on the next feed within those steps.
        assertEquals(next, currentFeed(home));
        settle();
    }

    /** A PNG stored on the stand-in's image host. */
    public static String image(StubServer server) {
        // An 8 by 8 ARGB bitmap is enough for a real PNG; PNG compression ignores the quality
        // value of 100.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Returns what putImage gives for these bytes, which callers pass on as the image.
        return server.putImage("image.png", png.toByteArray());
    }

    /** Gives the token's user an avatar through the app's profile request. */
    public static void giveAvatar(StubServer server, String token) {
        SelfUserUpdateRequest request = new SelfUserUpdateRequest();
        // The Token header is taken from the argument instead of the logged-in settings, so any
        // user's profile can be updated.
        request.headers.put("Token", token);
        request.setAvatar(image(server));
        AtomicReference<Object> done = new AtomicReference<>();
        // done is set by the response callback, and the wait below ends only on that.
        request.put(RuntimeEnvironment.getApplication(), done::set, null, "test");
        waitFor("avatar", () -> done.get() != null);
    }

    /** Whether the image view ends up showing an image loaded from the image host (not a placeholder). */
    public static boolean showsLoadedImage(ImageView view) {
        // A plain BitmapDrawable counts as a placeholder here, so the wait continues until some
        // other drawable is shown.
        waitFor("image", () -> view.getDrawable() != null && !(view.getDrawable() instanceof BitmapDrawable));
        Drawable shown = view.getDrawable();
        // In a cross-fade the final image is layer 1, so that layer is checked rather than the
        // fade itself.
        if (shown instanceof TransitionDrawable) {
            shown = ((TransitionDrawable) shown).getDrawable(1);
        }
        // getCurrent resolves a state-dependent drawable to the one actually drawn.
        return shown.getCurrent() instanceof GlideBitmapDrawable;
    }
}
