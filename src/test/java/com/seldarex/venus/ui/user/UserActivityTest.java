package com.seldarex.venus.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.ui.feed.FeedsGridActivity;
import com.seldarex.venus.ui.widget.xlistview.FeedListAdapter;
import com.seldarex.venus.ui.widget.xlistview.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserActivityTest extends AppTest {

    @Test
    public void anotherUsersPageShowsTheHeaderLatestFeedsAndPagedComments() {
        String phone = newPhone();
        String other = server.login(phone);
        String uid = server.userUid(other);
        String feed = null;
        for (int i = 0; i < 4; i++) {
            feed = server.createFeed(other, "feed " + i, null, null);
        }
        for (int i = 0; i < 11; i++) {
            server.comment(other, feed, null, "said " + i);
        }
        login(newPhone());

        UserActivity page = open(uid);
        XListView list = (XListView) page.findViewById(R.id.list_list_view);
        waitFor("comments", () -> comments(list) == 10);
        waitFor("header", () -> page.findViewById(R.id.user_name_txt) != null);
        settle();
        String texts = visibleTexts(page.getWindow().getDecorView());
        assertTrue(texts, texts.contains("user" + phone.substring(7)) && texts.contains("被浏览 0 次")
                && texts.contains("TA的帖子(4)") && texts.contains("TA的评论(11)"));
        assertEquals(R.drawable.icon_me_nv,
                shadowOf(((ImageView) page.findViewById(R.id.user_gender_img)).getDrawable()).getCreatedFromResId());
        LinearLayout latest = (LinearLayout) page.findViewById(R.id.user_feed_layout);
        assertTrue(visibleTexts(latest).contains("feed 3 | feed 2 | feed 1"));

        page.findViewById(R.id.user_feedmore_more_txt).performClick();
        Intent more = shadowOf(page).getNextStartedActivity();
        assertEquals(FeedsGridActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(3, more.getIntExtra("TAG_FLAGS", 0));
        assertEquals(uid, more.getStringExtra("tag_flags_user_uid"));
        FeedsGridActivity grid = Robolectric.buildActivity(FeedsGridActivity.class, more).setup().get();
        GridView feeds = (GridView) grid.findViewById(R.id.content_view);
        waitFor("user's feeds", () -> feeds.getAdapter() != null && feeds.getAdapter().getCount() == 4);

        footer(list).performClick();
        waitFor("second page", () -> comments(list) == 11);
        assertEquals("said 0", ((ApiModels.Comment) list.getAdapter().getItem(
                ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount() + 10)).content);
    }

    @Test
    public void ownPageWithoutCommentsIsLabelledAsMineAndShowsTheEmptyHint() {
        ApiModels.UserProfile me = login(newPhone());

        UserActivity page = open(me.uid);
        XListView list = (XListView) page.findViewById(R.id.list_list_view);
        waitFor("header", () -> page.findViewById(R.id.user_name_txt) != null);
        waitFor("comments", () -> ((FeedListAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getItems() != null);
        settle();
        String texts = visibleTexts(page.getWindow().getDecorView());
        assertTrue(texts, texts.contains("我的帖子(0)") && texts.contains("我的评论(0)")
                && texts.contains(page.getString(R.string.user_null_card)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.user_null_comments_txt).getVisibility());
    }

    private static UserActivity open(String uid) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserActivity.start(host, uid);
        return Robolectric.buildActivity(UserActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static int comments(XListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static View footer(XListView list) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        return adapter.getView(adapter.getCount() - 1, null, list);
    }
}
