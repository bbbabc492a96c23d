/*
 * Shared steps for the acting tests, built on AppTest's stub server and login helpers. Screens
 * open the way the app opens them: a real host calls the app's own start method, and the intent it
 * records is built into the activity, so the extras are the app's own. openHome goes through
 * LoginRegisterActivity after the tutorial is skipped. The other helpers find views in popup
 * windows, detail headers and comment rows, press rows with real touch events, and read poll bars
 * through reflection on PollNumberProgress.
 */
package com.seldarex.venus.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.ScreenSteps;
import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.ui.home.HomeActivity;
import com.seldarex.venus.ui.home.HomeScreens;
import com.seldarex.venus.ui.login.LoginRegisterActivity;
import com.seldarex.venus.ui.widget.InputBar;
import com.seldarex.venus.ui.widget.PollNumberProgress;
import com.seldarex.venus.ui.widget.recyclerviewpager.RecyclerViewPager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Helpers for the acting jobs: screens opened as the app opens them, popups, dialogs, list rows, poll bars. */
public abstract class ActTest extends AppTest {

    protected static FeedsDetailActivity openDetail(String feedUid, boolean leaveMessage) {
        // A blank activity serves only as the host that records the start intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FeedsDetailActivity.start(host, server.feedJson(feedUid), leaveMessage);
        return openStarted(host, FeedsDetailActivity.class);
    }

    protected static <T extends Activity> T openStarted(Activity from, Class<T> cls) {
        // This takes the next recorded intent; if nothing was started it is null and the class
        // check fails with a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** Logs in and opens home as the launcher does, past the first-run tutorial card. */
    protected static HomeActivity openHome(String phone) {
        login(phone);
        HomeScreens.skipTutorial();
        // Once logged in, the launcher starts home by itself, so the test waits until that start
        // is recorded.
        LoginRegisterActivity launcher = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        waitFor("home", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        return openStarted(launcher, HomeActivity.class);
    }

    protected static View currentCard(HomeActivity home) {
        RecyclerViewPager pager = HomeScreens.pager(home);
        // The view holder stays null until the pager has laid out its current position, so the
        // lookup is polled.
        waitFor("card", () -> pager.findViewHolderForAdapterPosition(pager.getCurrentPosition()) != null);
        return pager.findViewHolderForAdapterPosition(pager.getCurrentPosition()).itemView;
    }

    /** Touches the home fab, which opens its popup; returns whether the popup shows the feed as liked. */
    protected static boolean touchFab(HomeActivity home) {
        // Only a down event at 0,0 is sent, which is enough to open the popup; the result is read
        // from the popup's like icon.
        home.findViewById(R.id.fabbutton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        return shows((TextView) windowView(R.id.collect_love_txt), R.drawable.icon_button_shoucang_highlight);
    }

    /** The view with this id in the newest shown window (popups are windows of their own). */
    protected static View windowView(int id) {
        // Window roots are listed in the order they were added, so scanning from the end finds the
        // newest shown window that holds the id.
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (roots.get(i).isShown() && roots.get(i).findViewById(id) != null) {
                return roots.get(i).findViewById(id);
            }
        }
        throw new AssertionError("no window shows view " + id);
    }

    /** The detail's feed header (the list header that holds the feed's views). */
    protected static View header(FeedsDetailActivity detail) {
        ListView list = ScreenSteps.list(detail);
        // The feed header is the list's second header, so the wait is for more than one; for a
        // header position the adapter returns the header view itself, which is the live view.
        waitFor("header", () -> list.getHeaderViewsCount() > 1);
        return list.getAdapter().getView(1, null, list);
    }

    /** Clicks the item with this text in the newest alert dialog. */
    protected static void pickItem(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message lists every item on failure; with duplicate texts indexOf clicks the first
        // one.
        List<String> items = Arrays.stream(shadowOf(dialog).getItems()).map(Object::toString).toList();
        assertTrue(items + " has " + text, items.contains(text));
        shadowOf(dialog).clickOnItem(items.indexOf(text));
        settle();
    }

    /** Whether the text view shows this drawable at its left. */
    protected static boolean shows(TextView view, int drawableId) {
        Drawable left = view.getCompoundDrawables()[0];
        // Index 0 of the compound drawables is the left one; drawables loaded from the same
        // resource share a ConstantState, so identity tells which resource is shown.
        return left != null && left.getConstantState() == view.getResources().getDrawable(drawableId).getConstantState();
    }

    /** "percent option | " for each visible result bar under the view. */
    protected static String barTexts(View view) {
        // Both INVISIBLE and GONE subtrees contribute "", so hidden result bars are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A bar adds its two texts and its children are not visited; for example, bars "100%" with
        // "tea" and "0%" with "coffee" give "100% tea | 0% coffee | ". A null field prints as
        // "null".
        if (view instanceof PollNumberProgress) {
            return field(view, "leftTxt") + " " + field(view, "rightTxt") + " | ";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(barTexts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Only fields declared on the runtime class are found; reflection failures become
     * AssertionError, so the callers need not declare checked exceptions.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The list position of the comment row (detail or user page) with this content, or -1. */
    protected static int rowOf(Activity activity, String content) {
        // The adapter may still be null before data loads, so it is checked on every pass;
        // positions include header rows, so they match what the ListView uses.
        for (int i = 0; ScreenSteps.list(activity).getAdapter() != null && i < ScreenSteps.list(activity).getAdapter().getCount(); i++) {
            Object item = ScreenSteps.list(activity).getAdapter().getItem(i);
            // Detail rows wrap their comment in a FeedItemTag, while user-page rows are the
            // comment itself; the first row whose content matches wins.
            Object comment = item instanceof FeedItemTag ? ((FeedItemTag) item).getComment() : item;
            if (comment instanceof ApiModels.Comment && content.equals(((ApiModels.Comment) comment).content)) {
                return i;
            }
        }
        return -1;
    }

    protected static View rowView(Activity activity, String content) {
        waitFor("comment row " + content, () -> rowOf(activity, content) >= 0);
        // getView with no convert view builds a fresh row for a data position, so the view
        // returned is not the one on screen.
        return ScreenSteps.list(activity).getAdapter().getView(rowOf(activity, content), null, ScreenSteps.list(activity));
    }

    /** Taps the comment row as the list reports it, or long-presses it with a finger held down and lifted. */
    protected static void pressRow(Activity activity, String content, boolean longPress) {
        ListView list = ScreenSteps.list(activity);
        View row = rowView(activity, content);
        int pos = rowOf(activity, content);
        if (longPress) {
            // Selecting the row scrolls it into view, and settling lets layout run so the row can
            // be found by its offset from the first visible position.
            list.setSelection(pos);
            settle();
            View shown = list.getChildAt(pos - list.getFirstVisiblePosition());
            float y = shown.getTop() + shown.getHeight() / 2f;
            // The finger goes down at x 1 on the row's vertical centre and stays for twice the
            // long-press timeout, so the long-press callback fires before the up event.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, y, 0));
            settle();
        } else {
            // A tap goes through performItemClick with the freshly built row and the adapter's id
            // for that position.
            list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        }
    }

    /** Types into the detail's input bar, sends, and waits for the new row. */
    protected static void send(InputBar bar, String text) {
        bar.getInputView().setText(text);
        bar.findViewById(R.id.input_bar_send_btn).performClick();
        // The bar's context is cast to FeedsDetailActivity, so the bar must sit in a detail
        // screen; the call returns once a row with the typed text appears.
        rowView((FeedsDetailActivity) bar.getContext(), text);
    }
}
