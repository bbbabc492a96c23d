/*
 * Shares a feed from its detail screen's more menu and checks both what the user sees and the
 * share statistic the stub server records. openDetail must run first: it logs in a fresh user,
 * creates a feed owned by another stub user and builds the detail screen from the feed's JSON. It
 * keeps the controller so a test can recreate the screen, and myShares polls the server until this
 * user's statistics arrive.
 */
package com.seldarex.venus.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.stub.StubServer;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;
import com.seldarex.venus.util.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public class ShareDialogTest extends AppTest {

    /**
     * These fields are set by openDetail; before it runs they are null.
     */
    private String me;
    private String feed;
    private ActivityController<FeedsDetailActivity> detail;

    private FeedsDetailActivity openDetail() {
        me = login(newPhone()).uid;
        String author = server.login(newPhone());
        feed = server.createFeed(author, "share me", null, null);
        detail = Robolectric.buildActivity(FeedsDetailActivity.class,
                new Intent().putExtra("key_intent_feeds", server.feedJson(feed))).setup();
        settle();
        return detail.get();
    }

    private static View openShareSheet(FeedsDetailActivity activity) {
        // The more button opens an item list whose first entry opens the share sheet.
        activity.findViewById(R.id.feedate_more_img).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        // The sheet is searched in the activity's own window, which is also where the tests later
        // check that it has closed.
        View sheet = activity.getWindow().getDecorView().findViewById(R.id.sns_dialog_container);
        assertNotNull(sheet);
        return sheet;
    }

    private List<StubServer.ShareStat> myShares(int count) {
        // Statistics are filtered by this user's uid so entries from other tests don't count; the
        // wait ends only at exactly the expected number.
        waitFor("share stats", () -> server.shareStats().stream().filter(s -> s.userUid.equals(me)).count() == count);
        return server.shareStats().stream().filter(s -> s.userUid.equals(me)).collect(Collectors.toList());
    }

    @Test
    public void shareFromTheDetailMenuToWechatSaysNotInstalledAndIsReported() {
        FeedsDetailActivity activity = openDetail();
        openShareSheet(activity).findViewById(R.id.sns_wx_item_view).performClick();

        // No WeChat client is installed under Robolectric, so the tap ends in a toast, yet the
        // share is still reported to the server.
        assertEquals("未安装微信!", ShadowToast.getTextOfLatestToast());
        StubServer.ShareStat stat = myShares(1).get(0);
        assertEquals(2, stat.platform);
        assertEquals(2, stat.resType);
        // The shared link is the service's feed URL ending in the feed's uid.
        assertEquals("https://service.example/f/" + feed, stat.url);
        settle();
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.sns_dialog_container));
    }

    @Test
    public void aSheetOpenWhileTheScreenTurnsStillSharesAndCloses() {
        openShareSheet(openDetail());
        // Recreating the activity mimics turning the screen; the sheet must come back in the new
        // activity and still know which feed to share.
        FeedsDetailActivity turned = detail.recreate().get();
        settle();
        turned.getWindow().getDecorView().findViewById(R.id.sns_wx_item_view).performClick();

        assertEquals("https://service.example/f/" + feed, myShares(1).get(0).url);
        settle();
        assertNull(turned.getWindow().getDecorView().findViewById(R.id.sns_dialog_container));
    }

    @Test
    public void qqAndWeiboHandOffWithoutTheirClientsAndAreReported() {
        FeedsDetailActivity activity = openDetail();
        openShareSheet(activity).findViewById(R.id.sns_qq_item_view).performClick();
        settle();
        // Sharing to QQ writes one PNG thumbnail into the app's photo folder.
        String[] thumbnails = new File(FileUtils.getPhotoDir(activity)).list((dir, name) -> name.endsWith(".png"));
        assertEquals(1, thumbnails.length);
        openShareSheet(activity).findViewById(R.id.sns_weibo_item_view).performClick();

        List<StubServer.ShareStat> stats = myShares(2);
        // Statistics come back in the order they were recorded: QQ first, then Weibo.
        assertEquals(List.of(4, 1), stats.stream().map(s -> s.platform).collect(Collectors.toList()));
    }
}
