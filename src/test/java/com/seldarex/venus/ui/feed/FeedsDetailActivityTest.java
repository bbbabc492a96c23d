package com.seldarex.venus.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.common.PhotoBrowserActivity;
import com.seldarex.venus.ui.widget.xlistview.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedsDetailActivityTest extends AppTest {

    @Test
    public void showsTheFeedAndItsCommentsThreeLevelsDeepAndLoadsMoreByOffset() {
        String authorPhone = newPhone();
        String author = server.login(authorPhone);
        String replier = server.login(newPhone());
        String photo = server.putImage("p.jpg", new byte[] {1, 2, 3});
        String feed = server.createFeed(author, "a feed with photos", Arrays.asList(photo, photo), null);
        String first = server.comment(author, feed, null, "oldest thread");
        String second = server.comment(replier, feed, first, "level two");
        server.comment(author, feed, second, "level three");
        for (int i = 1; i <= 10; i++) {
            server.comment(replier, feed, null, "top " + i);
        }
        login(newPhone());

        FeedsDetailActivity detail = open(feed);
        waitFor("first page", () -> rows(detail).size() == 10);
        String texts = visibleTexts(detail.getWindow().getDecorView());
        assertTrue(texts, texts.contains(nickname(authorPhone)) && texts.contains("a feed with photos"));
        assertEquals("top 10", rows(detail).get(0).getComment().content);

        detail.findViewById(R.id.photo2_img).performClick();
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotoBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(1, browser.getIntExtra("index", -1));

        footerShowing(detail, "查看更多").performClick();
        waitFor("second page", () -> rows(detail).size() == 13);
        assertEquals(Arrays.asList("oldest thread@1", "level two@2", "level three@3"), levels(rows(detail).subList(10, 13)));
        int[] indents = new int[3];
        for (int i = 0; i < 3; i++) {
            indents[i] = rowView(detail, 10 + i).getPaddingLeft();
        }
        assertTrue(Arrays.toString(indents), indents[0] == 0 && indents[1] > indents[0] && indents[2] > indents[1]);
        assertNull("no load-more once offset reaches count", footerShowing(detail, "查看更多"));
    }

    @Test
    public void aPollWithoutCommentsShowsItsOptionsAndTheEmptyHint() {
        String author = server.login(newPhone());
        String feed = server.createFeed(author, "which colour?", null, Arrays.asList("red", "blue"));
        login(newPhone());

        FeedsDetailActivity detail = open(feed);
        String empty = detail.getString(R.string.feedsdetail_empty);
        waitFor("empty hint", () -> visibleTexts(detail.getWindow().getDecorView()).contains(empty));
        String texts = visibleTexts(detail.getWindow().getDecorView());
        assertTrue(texts, texts.contains("which colour?") && texts.contains("red") && texts.contains("blue"));
        assertTrue(rows(detail).isEmpty());
    }

    @Test
    public void aReplyToATappedLevelThreeCommentStaysAtLevelThree() {
        String a = server.login(newPhone());
        String b = server.login(newPhone());
        String cPhone = newPhone();
        String c = server.login(cPhone);
        String feed = server.createFeed(a, "thread", null, null);
        String one = server.comment(a, feed, null, "one");
        String two = server.comment(b, feed, one, "two");
        server.comment(c, feed, two, "three");
        login(newPhone());

        FeedsDetailActivity detail = open(feed);
        waitFor("comments", () -> rows(detail).size() == 3);
        XListView list = list(detail);
        int position = ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount() + 2;
        list.performItemClick(rowView(detail, 2), position, list.getItemIdAtPosition(position));
        assertEquals(detail.getString(R.string.comment_reply) + nickname(cPhone),
                detail.getInputBar().getInputView().getHint().toString());

        detail.getInputBar().getInputView().setText("four");
        detail.getInputBar().findViewById(R.id.input_bar_send_btn).performClick();
        waitFor("reply listed", () -> rows(detail).size() == 4);
        assertEquals(Arrays.asList("one@1", "two@2", "three@3", "four@3"), levels(rows(detail)));
        assertTrue(server.feedJson(feed).contains("\"comment_c\":4"));
    }

    static FeedsDetailActivity open(String feedUid) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FeedsDetailActivity.start(host, server.feedJson(feedUid));
        return Robolectric.buildActivity(FeedsDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static String nickname(String phone) {
        return "user" + phone.substring(phone.length() - 4);
    }

    private static XListView list(FeedsDetailActivity detail) {
        return (XListView) detail.findViewById(R.id.list_list_view);
    }

    private static List<FeedItemTag> rows(FeedsDetailActivity detail) {
        List<FeedItemTag> rows = new ArrayList<>();
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list(detail).getAdapter();
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            rows.add((FeedItemTag) adapter.getWrappedAdapter().getItem(i));
        }
        return rows;
    }

    private static List<String> levels(List<FeedItemTag> rows) {
        List<String> out = new ArrayList<>();
        for (FeedItemTag row : rows) {
            out.add(row.getComment().content + "@" + row.getPosition());
        }
        return out;
    }

    private static View rowView(FeedsDetailActivity detail, int index) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list(detail).getAdapter();
        return adapter.getView(adapter.getHeadersCount() + index, null, list(detail));
    }

    private static View footerShowing(FeedsDetailActivity detail, String text) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list(detail).getAdapter();
        for (int i = adapter.getHeadersCount() + adapter.getWrappedAdapter().getCount(); i < adapter.getCount(); i++) {
            View footer = adapter.getView(i, null, list(detail));
            if (visibleTexts(footer).contains(text)) {
                return footer;
            }
        }
        return null;
    }
}
