/*
 * Robolectric tests cover AuditFeedActivity, where pending feeds are passed or rejected.
 * openOnTwoNewFeeds first lists up to 100 pending feeds as a new user, then has another user
 * create two feeds and opens the screen on them. pending reads the auditing flag from the server's
 * feed record. The tests press pass (tongguo_img) and reject (jujue_img) and check the server, the
 * pager position and, in the first test, the explore list as a fresh user sees it.
 */
package com.seldarex.venus.ui.home.sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedExploreListRequest;
import com.seldarex.venus.util.UpdateDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class AuditFeedActivityTest extends AppTest {

    /** Feeds of the list the logged-in user gets, asked for with a page size. */
    private static List<String> listUids(int key, int count) {
        AtomicReference<List<String>> uids = new AtomicReference<>();
        // The anonymous subclass sets the count parameter in its initializer, before get sends the
        // request.
        new FeedExploreListRequest(key) {{ setParam("count", count); }}.get(RuntimeEnvironment.getApplication(),
                response -> {
                    List<String> out = new ArrayList<>();
                    // Uids are kept in the server's order.
                    for (ApiModels.Feed f : ((ApiModels.FeedListResponse) response).data.feeds) {
                        out.add(f.uid);
                    }
                    uids.set(out);
                }, null, "test");
        waitFor("feed list", () -> uids.get() != null);
        return uids.get();
    }

    /** Opens the audit screen on two fresh feeds only: every older pending feed is served first. */
    private AuditFeedActivity openOnTwoNewFeeds(String[] uids) {
        login(newPhone());
        // The answer is unused: the call serves the older pending feeds so that the screen opens
        // on the two created below.
        listUids(FeedExploreListRequest.FEEDS_PENDING_GET, 100);
        String author = server.login(newPhone());
        uids[0] = server.createFeed(author, "audit me first", null, null);
        uids[1] = server.createFeed(author, "audit me second", null, null);
        AuditFeedActivity activity = Robolectric.buildActivity(AuditFeedActivity.class).setup().get();
        // The pager gets an adapter only after the first page of pending feeds has loaded.
        waitFor("pending feeds", () -> pager(activity).getAdapter() != null);
        settle();
        return activity;
    }

    private static ViewPager pager(AuditFeedActivity activity) {
        return activity.findViewById(R.id.audit_viewpage);
    }

    private static String shownPage(AuditFeedActivity activity) {
        Fragment page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.audit_viewpage + ":" + pager(activity).getCurrentItem());
        return visibleTexts(page.getView());
    }

    private static boolean pending(String uid) {
        // The feed is pending while its JSON holds "auditing":1.
        return server.feedJson(uid).contains("\"auditing\":1");
    }

    @Test
    public void passApprovesRejectAsksReasonAndHidesFeedFromExplore() {
        String[] uids = new String[2];
        AuditFeedActivity activity = openOnTwoNewFeeds(uids);
        // The shown page text is also the assert message, so a failure prints what was on screen.
        assertTrue(shownPage(activity), shownPage(activity).contains("audit me first"));

        activity.findViewById(R.id.tongguo_img).performClick();
        waitFor("first audited", () -> !pending(uids[0]));
        // After a pass the pager moves to item 1, the second feed.
        waitFor("next page", () -> pager(activity).getCurrentItem() == 1);
        assertTrue(shownPage(activity), shownPage(activity).contains("audit me second"));

        activity.findViewById(R.id.jujue_img).performClick();
        // Reject only opens the reason dialog; the feed stays pending until a reason is chosen.
        assertTrue(pending(uids[1]));
        // Choosing item 1 in the dialog's list sends the rejection.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("second audited", () -> !pending(uids[1]));

        // The new login reads explore as another user: the passed feed is listed and the rejected
        // one is not.
        login(newPhone());
        List<String> explore = listUids(FeedExploreListRequest.FEEDS_EXPLORE_GET, 100);
        assertTrue(explore.contains(uids[0]));
        assertFalse(explore.contains(uids[1]));
    }

    @Test
    public void rejectWithoutChoosingAReasonSendsNothing() {
        String[] uids = new String[2];
        AuditFeedActivity activity = openOnTwoNewFeeds(uids);

        activity.findViewById(R.id.jujue_img).performClick();
        // Cancelling the dialog chooses no reason, so the feed stays pending and the pager stays
        // at item 0.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        settle();

        assertTrue(pending(uids[0]));
        assertEquals(0, pager(activity).getCurrentItem());
    }

    @Test
    public void passAndRejectDoNothingWhenTheFirstPageFailed() {
        login(newPhone());
        // With a minimum version set, the first page fails and an UpdateDialog shows; the limit is
        // cleared before the clicks, so any request those clicks made would have succeeded.
        server.setMinVersion("9.9");
        AuditFeedActivity activity = Robolectric.buildActivity(AuditFeedActivity.class).setup().get();
        waitFor("failed first page", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        server.setMinVersion(null);

        activity.findViewById(R.id.tongguo_img).performClick();
        activity.findViewById(R.id.jujue_img).performClick();
        // No adapter means the buttons neither loaded a page nor moved the pager.
        assertNull(pager(activity).getAdapter());
    }
}
