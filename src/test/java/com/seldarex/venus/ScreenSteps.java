/*
 * Static helpers that screen tests use to launch a screen, reach its list rows and footer, find
 * views by their text, and make picture files. The list helpers assume the list's adapter is a
 * HeaderViewListAdapter wrapping the screen's own adapter.
 */
package com.seldarex.venus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** Steps the screen tests share. */
public final class ScreenSteps {

    /** The screen that start (a screen's own start method) launches from a plain host activity. */
    public static <T extends Activity> T launch(Class<T> screen, Consumer<Activity> start) {
        // The host only records the intent that start fires. The screen is then built from that
        // intent, so its extras reach onCreate.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(host);
        return Robolectric.buildActivity(screen, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    public static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.list_list_view);
    }

    /** The items of a list's own adapter (no header or footer rows). */
    @SuppressWarnings("unchecked")
    public static <T> List<T> items(ListView list) {
        List<T> items = new ArrayList<>();
        // The cast only holds for a list whose adapter is wrapped for header or footer rows.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            items.add((T) adapter.getWrappedAdapter().getItem(i));
        }
        return items;
    }

    public static View row(ListView list, int index) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        // Header rows come first in the wrapped positions, so with one header, index 0 is position
        // 1. A new view is made rather than returning the one on screen.
        return adapter.getView(adapter.getHeadersCount() + index, null, list);
    }

    /** The XListView's load-more footer while it offers more, else null. */
    public static View loadMore(ListView list) {
        // The footer sits at the last position. It counts as load-more only while its visible
        // texts include the load-more label.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        return AppTest.visibleTexts(footer).contains("查看更多") ? footer : null;
    }

    public static View withText(View view, String text) {
        // Searches depth first in child order, matching the whole text exactly; the first match
        // wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The path of a new PNG file of 64 x 48 pixels. */
    public static String picture() throws Exception {
        File file = File.createTempFile("picture", ".png");
        // A real PNG on disk, written with ImageIO outside Android, so it can be passed to code
        // that reads image files.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }
}
