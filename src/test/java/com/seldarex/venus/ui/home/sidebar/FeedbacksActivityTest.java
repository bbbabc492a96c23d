/*
 * Robolectric tests cover FeedbacksActivity's done menu item. Text with surrounding spaces is sent
 * trimmed and the screen closes with a toast, while blank text only shows the post_content toast.
 * feedbacksOf reads back from the server the feedback contents stored for one user uid.
 */
package com.seldarex.venus.ui.home.sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

public class FeedbacksActivityTest extends AppTest {

    private static List<String> feedbacksOf(String uid) {
        // Filtering by user uid keeps feedback sent by other users out of the result.
        return server.feedbacks().stream().filter(f -> f.userUid.equals(uid))
                .map(f -> f.content).collect(Collectors.toList());
    }

    @Test
    public void doneSendsTheFeedbackAndCloses() {
        String uid = login(newPhone()).uid;
        FeedbacksActivity activity = Robolectric.buildActivity(FeedbacksActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedbacks_edit)).setText("  the app is slow  ");

        shadowOf(activity).clickMenuItem(R.id.menu_done);

        // The activity finishing is awaited before the server's feedback list is read.
        waitFor("closed", activity::isFinishing);
        // Exactly one entry, with the two leading and two trailing spaces gone.
        assertEquals(List.of("the app is slow"), feedbacksOf(uid));
        assertEquals(activity.getString(R.string.feedback_content_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankFeedbackIsRefusedWithoutARequest() {
        String uid = login(newPhone()).uid;
        FeedbacksActivity activity = Robolectric.buildActivity(FeedbacksActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedbacks_edit)).setText("   ");

        shadowOf(activity).clickMenuItem(R.id.menu_done);
        settle();

        // Spaces alone count as blank: the toast shows, nothing reaches the server and the
        // activity stays open.
        assertEquals(activity.getString(R.string.post_content), ShadowToast.getTextOfLatestToast());
        assertTrue(feedbacksOf(uid).isEmpty());
        assertFalse(activity.isFinishing());
    }
}
