package com.seldarex.venus.ui.feed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.ui.home.HomeActivity;
import com.seldarex.venus.ui.login.LoginRegisterActivity;
import com.seldarex.venus.ui.widget.PollNumberProgress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;

/** Helpers for the acting jobs: open a feed's detail as the app does, find popup items and comment rows. */
public abstract class ActTest extends AppTest {

    protected static FeedsDetailActivity openDetail(String feedUid, boolean leaveMessage) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FeedsDetailActivity.start(host, server.feedJson(feedUid), leaveMessage);
        return openStarted(host, FeedsDetailActivity.class);
    }

    protected static <T extends Activity> T openStarted(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** Logs in and opens home as the launcher does, past the first-run tutorial card. */
    protected static HomeActivity openHome(String phone) {
        login(phone);
        RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit().putBoolean("loading", false).commit();
        LoginRegisterActivity launcher = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        waitFor("home", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        return openStarted(launcher, HomeActivity.class);
    }

    /** The newest window's view with this id (popups are windows of their own). */
    protected static View windowView(int id) {
        List<View> roots = new ArrayList<>(android.view.WindowManagerGlobal.getInstance().getWindowViews());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = roots.get(i).findViewById(id);
            if (found != null && roots.get(i).isShown()) {
                return found;
            }
        }
        throw new AssertionError("no window shows view " + id);
    }

    /** The list header holding a view with this id. */
    protected static View header(FeedsDetailActivity detail, int id) {
        ListView list = commentList(detail);
        waitFor("header", () -> {
            for (int i = 0; i < list.getHeaderViewsCount(); i++) {
                if (list.getAdapter().getView(i, null, list).findViewById(id) != null) {
                    return true;
                }
            }
            return false;
        });
        for (int i = 0; ; i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (view.findViewById(id) != null) {
                return view;
            }
        }
    }

    /** Clicks the item with this text in the newest alert dialog. */
    protected static void pickItem(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(text)) {
                shadowOf(dialog).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + text + " in " + java.util.Arrays.toString(items));
    }

    /** Whether the text view shows this drawable at its left. */
    protected static boolean shows(TextView view, int drawableId) {
        Drawable left = view.getCompoundDrawables()[0];
        return left != null && left.getConstantState() == view.getResources().getDrawable(drawableId).getConstantState();
    }

    /** "percent option | " for each visible result bar under the view. */
    protected static String barTexts(View view) {
        StringBuilder out = new StringBuilder();
        collectBars(view, out);
        return out.toString();
    }

    private static void collectBars(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof PollNumberProgress) {
            out.append(field(view, "leftTxt")).append(' ').append(field(view, "rightTxt")).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectBars(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static ListView commentList(FeedsDetailActivity detail) {
        return (ListView) detail.findViewById(R.id.list_list_view);
    }

    /** The list position of the comment row with this content, or -1. */
    protected static int rowOf(FeedsDetailActivity detail, String content) {
        ListAdapter adapter = commentList(detail).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FeedItemTag && content.equals(((FeedItemTag) item).getComment().content)) {
                return i;
            }
        }
        return -1;
    }

    protected static FeedItemTag tagOf(FeedsDetailActivity detail, String content) {
        return (FeedItemTag) commentList(detail).getAdapter().getItem(rowOf(detail, content));
    }

    protected static View rowView(FeedsDetailActivity detail, String content) {
        ListView list = commentList(detail);
        return list.getAdapter().getView(rowOf(detail, content), null, list);
    }

    protected static void tapRow(FeedsDetailActivity detail, String content) {
        ListView list = commentList(detail);
        int pos = rowOf(detail, content);
        list.performItemClick(rowView(detail, content), pos, list.getAdapter().getItemId(pos));
    }

    protected static void longPressRow(FeedsDetailActivity detail, String content) {
        ListView list = commentList(detail);
        int pos = rowOf(detail, content);
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(detail, content), pos, list.getAdapter().getItemId(pos));
    }

    protected static void waitForRow(FeedsDetailActivity detail, String content) {
        waitFor("comment row " + content, () -> rowOf(detail, content) >= 0);
    }
}
