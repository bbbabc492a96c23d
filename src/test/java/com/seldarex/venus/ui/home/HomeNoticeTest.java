/*
 * Robolectric tests follow notices, whether pushed through WebSocketService or listed by
 * MsgActivity, into MessageTable rows, system notifications and the home banner.
 * homeListeningForPush starts the service the application queued, logs in a user who owns a feed,
 * opens home on someone else's card and waits for that user's push connection. The tests then have
 * the other user comment or like, and read back the stored row statuses, the notifications and the
 * banner. The fields hold the ids that helper sets, so each test must call it first.
 */
package com.seldarex.venus.ui.home;

import static com.seldarex.venus.ui.home.HomeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.db.table.MessageTable;
import com.seldarex.venus.ui.home.sidebar.MsgActivity;
import com.seldarex.venus.websocket.WebSocketService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

public class HomeNoticeTest extends AppTest {

    /**
     * Token of the second user, who comments on and likes myFeed.
     */
    private String other;
    private String myToken;
    private String myFeed;

    /**
     * Runs the push service the application started, logs in a user with a feed of their own and opens
     * their home on another user's card; an old notice, if asked for, is on the server before home opens.
     */
    private HomeActivity homeListeningForPush(boolean oldNotice) {
        // The service intent is taken from what the application already started instead of being
        // built here, so the test fails if WebSocketService is not started at launch.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WebSocketService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(WebSocketService.class, started).create();
        other = server.login(newPhone());
        server.createFeed(other, "someone else's card", null, null);
        login(newPhone());
        myToken = AppContext.getInstance().getSettings().getToken();
        myFeed = server.createFeed(myToken, "my own feed", null, null);
        // With oldNotice the like exists before home opens and the socket connects, so it can only
        // reach the app by being listed.
        if (oldNotice) {
            server.likeFeed(other, myFeed, true);
        }
        skipTutorial();
        HomeActivity home = openHome(explore("someone else's card"));
        // The server actions that follow run only once exactly one push connection is counted for
        // myToken.
        waitFor("push socket", () -> server.pushConnections(myToken) == 1);
        return home;
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Status of each stored notice with the given u. */
    private static List<Integer> stored(String u) {
        // One entry per stored row with that u: an empty list means nothing was stored, and two
        // entries would mean a duplicate row.
        List<Integer> statuses = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MessageTable.getInstance().buildUri(100, 0), null, "u=?", new String[] {u}, null)) {
            while (cursor.moveToNext()) {
                statuses.add(cursor.getInt(cursor.getColumnIndex("status")));
            }
        }
        return statuses;
    }

    private String newestNoticeU() {
        // Index 0 of the server's message list is taken as the newest notice, so this is called
        // after the action that created it.
        return new Gson().fromJson(server.messagesJson(myToken), ApiModels.Message[].class)[0].u;
    }

    private static MsgActivity openStarted(HomeActivity home) {
        // Asserts that the click started MsgActivity, then builds MsgActivity from that very
        // intent so its extras are kept.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MsgActivity.class.getName(), intent.getComponent().getClassName());
        MsgActivity messages = Robolectric.buildActivity(MsgActivity.class, intent).setup().get();
        settle();
        return messages;
    }

    @Test
    public void commentPushedToTheAuthorIsStoredNotifiedAndBannered() {
        HomeActivity home = homeListeningForPush(false);
        giveAvatar(server, other);
        server.comment(other, myFeed, null, "nice feed");

        View banner = home.findViewById(R.id.notify_layout);
        waitFor("banner", () -> banner.getVisibility() == View.VISIBLE);
        String u = newestNoticeU();
        // Before anything is opened, a pushed comment is stored once with the not-browsed status.
        assertEquals(List.of(ApiModels.MESSAGE_REVIWE_NOT_BROWSE), stored(u));
        assertTrue(server.pushSubscribers().contains(server.userUid(myToken)));
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("评论了你的帖子：nice feed", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MsgActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A broadcast with action ACTION_RECEIVE must carry the server's newest notice u inside
        // its receive_msg extra.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                WebSocketService.ACTION_RECEIVE.equals(i.getAction()) && i.getStringExtra("receive_msg").contains(u)));
        // The banner text is the count followed by the new_message string, here "1" for the single
        // comment.
        assertEquals("1" + home.getString(R.string.new_message),
                ((TextView) home.findViewById(R.id.notify_content_txt)).getText().toString());
        assertTrue(showsLoadedImage(home.findViewById(R.id.notify_portrait_view)));

        // Clicking the banner opens MsgActivity; the same single row then reads as viewed and the
        // banner is gone.
        banner.performClick();
        openStarted(home);
        assertEquals(List.of(ApiModels.MESSAGE_REVIWE_VIEWED), stored(u));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void noticesListedByMessagesAreStoredAsReadWithoutNotifyingAndTheNextBannerCountsOnlyNewOnes() {
        HomeActivity home = homeListeningForPush(true);
        String u = newestNoticeU();

        home.findViewById(R.id.home_leave_message_lin).performClick();
        openStarted(home);
        // The listed notice is stored only after MsgActivity loads its list, so its row is
        // awaited.
        waitFor("stored", () -> stored(u).size() == 1);
        assertEquals(List.of(ApiModels.MESSAGE_REVIWE_VIEWED), stored(u));
        // Zero notifications: a notice that only arrives by listing is stored as viewed and shown
        // nowhere else.
        assertEquals(0, notifications().size());

        server.comment(other, myFeed, null, "a new comment");
        waitFor("banner", () -> home.findViewById(R.id.notify_layout).getVisibility() == View.VISIBLE);
        // Still "1": the old notice, already read, is not added to the count for the new comment.
        assertEquals("1" + home.getString(R.string.new_message),
                ((TextView) home.findViewById(R.id.notify_content_txt)).getText().toString());
    }

    @Test
    public void aPushedNoticeListedAgainStaysOneReadRow() {
        HomeActivity home = homeListeningForPush(false);
        server.likeFeed(other, myFeed, true);
        String u = newestNoticeU();
        // The pushed row is awaited before listing, so listing meets a row that already exists for
        // this u.
        waitFor("pushed", () -> stored(u).size() == 1);

        home.findViewById(R.id.home_leave_message_lin).performClick();
        openStarted(home);
        // Listing marks the existing row viewed without adding a second one, and the single
        // notification comes from the push alone.
        assertEquals(List.of(ApiModels.MESSAGE_REVIWE_VIEWED), stored(u));
        assertEquals(1, notifications().size());
    }
}
