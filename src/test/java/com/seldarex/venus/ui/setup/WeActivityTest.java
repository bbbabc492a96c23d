/*
 * Tests for the About screen and the shared WebActivity. The terms and FAQ rows start WebActivity
 * with url and title extras, and WebActivity loads that url into its WebView. Its WebViewClient
 * catches login-code URLs and posts them, switched to https, as AuthCodeEvent on the default
 * EventBus.
 */
package com.seldarex.venus.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.common.WebActivity;
import com.seldarex.venus.util.Events;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class WeActivityTest extends AppTest {

    /**
     * Subscriber for greenrobot EventBus, which finds public methods named onEvent and calls them
     * by event type; each event's code is appended in order of arrival.
     */
    public static class CodeCatcher {
        final List<String> codes = new ArrayList<>();

        public void onEvent(Events.AuthCodeEvent event) {
            codes.add(event.code);
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensTermsAndFaqInTheWebPage() {
        WeActivity activity = Robolectric.buildActivity(WeActivity.class).setup().get();
        assertTrue(visibleTexts(activity.getWindow().getDecorView()).contains("版本号 1.0"));

        activity.findViewById(R.id.we_policy_relayout).performClick();
        // getNextStartedActivity takes the intent off the queue, so the intent read after the
        // second click is the FAQ one.
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("http://site.example/tos.html", terms.getStringExtra("url"));
        assertEquals(activity.getString(R.string.user_protocol), terms.getStringExtra("title"));

        activity.findViewById(R.id.we_common_problem_relayout).performClick();
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://site.example/faq.html", faq.getStringExtra("url"));
        assertEquals(activity.getString(R.string.we_common_problem), faq.getStringExtra("title"));

        WebActivity page = Robolectric.buildActivity(WebActivity.class, faq).setup().get();
        WebView web = page.findViewById(R.id.web_web_view);
        // The shadow's last loaded URL proves the page loaded the url extra.
        assertEquals("http://site.example/faq.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void walletPageHandsOnTheLoginCodeUrlOverHttps() {
        CodeCatcher catcher = new CodeCatcher();
        // Registered before the page is built and unregistered at the end, so events from other
        // tests on the shared default bus don't reach this list.
        EventBus.getDefault().register(catcher);
        WebActivity page = Robolectric.buildActivity(WebActivity.class, new Intent()
                .putExtra("url", "http://wallet.example/")
                .putExtra("title", "钱包")).setup().get();
        WebView web = page.findViewById(R.id.web_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // An http login-code URL is caught (true) and its event carries the same URL with the
        // scheme changed to https.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://service.example/v1/login/qianbao?code=a1"));
        // An https login-code URL is sent on unchanged; its return value is not checked.
        client.shouldOverrideUrlLoading(web, "https://service.example/v1/login/qianbao?code=b2");
        // Any other path is not caught and posts no event, so exactly two codes arrive, in order.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://service.example/v1/other?code=c3"));

        assertEquals(List.of("https://service.example/v1/login/qianbao?code=a1",
                "https://service.example/v1/login/qianbao?code=b2"), catcher.codes);
        EventBus.getDefault().unregister(catcher);
    }
}
