package com.seldarex.venus.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.ui.feed.ActTest;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;

import org.junit.Test;

public class UserActivityTest extends ActTest {

    @Test
    public void likingACommentOnTheCommentersPageShowsTheRepliedCountAndHighlight() {
        String feedUid = server.createFeed(server.login(newPhone()), "feed", null, null);
        server.comment(server.login(newPhone()), feedUid, null, "a witty remark");
        login(newPhone());
        FeedsDetailActivity detail = openDetail(feedUid, false);
        waitForRow(detail, "a witty remark");
        rowView(detail, "a witty remark").findViewById(R.id.comments_photo_view).performClick();
        UserActivity page = openStarted(detail, UserActivity.class);

        ListView list = (ListView) page.findViewById(R.id.list_list_view);
        waitFor("comment row", () -> row(list, "a witty remark") >= 0);
        TextView up = (TextView) list.getAdapter().getView(row(list, "a witty remark"), null, list)
                .findViewById(R.id.user_comments_up_txt);
        assertFalse(shows(up, R.drawable.icon_dingzan_highlight));
        up.performClick();
        waitFor("like count", () -> up.getText().toString().endsWith("1"));
        assertTrue(shows(up, R.drawable.icon_dingzan_highlight));
    }

    private static int row(ListView list, String content) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ApiModels.Comment && content.equals(((ApiModels.Comment) adapter.getItem(i)).content)) {
                return i;
            }
        }
        return -1;
    }
}
