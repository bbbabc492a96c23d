/*
 * Checks how shared request handling reacts to the stub server's replies: a minimum-version reply
 * raises the update dialog once, an unauthorized reply logs the user out, and other errors toast
 * the server's message and reach the error callback. It also covers list parameters in GET URLs
 * and an update download whose server ignores the range. Each test logs in through AppTest, builds
 * AuditFeedActivity with Robolectric so requests have a host screen, and polls with waitFor until
 * the asynchronous reply has been handled. The @After hook resets the stub's minimum version,
 * since that setting would otherwise carry into later tests.
 */
package com.seldarex.venus.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedAuditRequest;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.ui.home.sidebar.AuditFeedActivity;
import com.seldarex.venus.ui.login.LoginRegisterActivity;
import com.seldarex.venus.util.FileUtils;
import com.seldarex.venus.util.PrefsHelper;
import com.seldarex.venus.util.UpdateDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class BaseRequestTest extends AppTest {

    /**
     * The minimum version stays set on the stub until cleared, so without this reset every later
     * test would get the deprecated-version reply.
     */
    @After
    public void noMinVersion() {
        server.setMinVersion(null);
    }

    /**
     * Robolectric records every dialog shown since the test began, so only UpdateDialog instances
     * are kept and the count covers update prompts alone.
     */
    private static List<Dialog> updateDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UpdateDialog)
                .collect(Collectors.toList());
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass is not found and the call throws NoSuchFieldException.
     */
    private static String field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(owner);
    }

    @Test
    public void deprecatedVersionShowsTheServersUpdateDialogOnce() throws Exception {
        login(newPhone());
        // Any app version below 9.9 now gets the deprecated reply, and the second request below
        // shows its code is 1002, so the activity's first request opens the dialog.
        server.setMinVersion("9.9");

        AuditFeedActivity first = Robolectric.buildActivity(AuditFeedActivity.class).setup().get();
        waitFor("update dialog", () -> updateDialogs().size() == 1);
        Dialog dialog = updateDialogs().get(0);
        assertTrue(dialog.isShowing());
        assertEquals("A new version (9.9) is available. Please update.",
                ((TextView) dialog.findViewById(R.id.update_info_view)).getText().toString());
        assertEquals("http://img.service.example/download/venus-9.9.apk", field(dialog, "url"));
        // The getter's default is true, so this passes only if showing the dialog really wrote
        // false under "update".
        assertFalse(PrefsHelper.getPrefs(first, "app").getBoolean("update", true));

        // A second deprecated reply on the same screen must still reach the error callback with
        // 1002, but it must neither open a second dialog nor show a toast.
        AtomicReference<ApiModels.ResponseMeta> again = new AtomicReference<>();
        new FeedAuditRequest() {{ setFeed_uid("0"); }}.post(first, null, again::set, "test");
        waitFor("second 1002", () -> again.get() != null);
        assertEquals(1002, again.get().code);
        assertEquals(1, updateDialogs().size());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unauthorizedReplyLogsOutToTheLoginScreen() {
        login(newPhone());
        // Overwriting the saved token makes the server reject the activity's first request as
        // unauthorized.
        AppContext.getInstance().getSettings().setToken("expired-token");

        AuditFeedActivity activity = Robolectric.buildActivity(AuditFeedActivity.class).setup().get();

        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below can
        // still take it.
        waitFor("login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("please log in", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppContext.getInstance().getSettings().getToken());
        assertNull(AppContext.getInstance().getSession().getUser());
    }

    @Test
    public void otherErrorShowsTheServersMessageAndCallsOnError() {
        String author = server.login(newPhone());
        // The feed belongs to a separate stub user, so the app user logged in next is not its
        // author.
        String feed = server.createFeed(author, "audited twice", null, null);
        login(newPhone());
        AuditFeedActivity activity = Robolectric.buildActivity(AuditFeedActivity.class).setup().get();
        AtomicReference<ApiModels.ResponseMeta> error = new AtomicReference<>();
        // Both audits are the same, so the server accepts the first and answers the second with
        // 409; only a failing request fills the reference.
        for (int i = 0; i < 2; i++) {
            FeedAuditRequest request = new FeedAuditRequest();
            request.setFeed_uid(feed);
            request.setAgree(true);
            request.post(activity, null, error::set, "test");
        }

        waitFor("error", () -> error.get() != null);
        assertEquals(409, error.get().code);
        assertEquals("this feed was already audited", error.get().message);
        assertEquals("this feed was already audited", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getSendsEveryValueOfAListParam() {
        BaseRequest request = new BaseRequest() {{ setParam("tag", Arrays.asList("a", "b")); }};
        // The URL is also the assertion message, so a failure shows what was built; each list
        // element repeats the key, in list order.
        assertTrue(request.getUrl(0), request.getUrl(0).endsWith("/v1?tag=a&tag=b"));
    }

    @Test
    public void updateIgnoringTheRangeReplacesThePartialDownload() throws Exception {
        login(newPhone());
        byte[] apk = "whole package".getBytes("UTF-8");
        String url = server.putImage("venus.apk", apk);
        AuditFeedActivity activity = Robolectric.buildActivity(AuditFeedActivity.class).setup().get();
        // The partial file's name is the MD5 of the URL as 32 lowercase hex digits: BigInteger(1,
        // …) keeps the digest positive, and %032x restores leading zeros.
        String name = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))));
        // Only the first 5 bytes are written, so the download looks interrupted and the dialog
        // resumes with a range request, which the stub answers with the whole body.
        Files.write(new File(FileUtils.getDownloadDir(activity), name + ".tmp").toPath(),
                Arrays.copyOf(apk, 5));

        UpdateDialog dialog = new UpdateDialog(activity, url, "update", 0L, null, 0);
        dialog.show();
        dialog.findViewById(R.id.update_download_btn).performClick();
        // A finished download starts an install activity whose data URI points at the downloaded
        // file.
        waitFor("install", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Uri installed = shadowOf(activity).getNextStartedActivity().getData();
        // Had the whole body been appended to the 5 partial bytes, the file would be 5 bytes too
        // long; equality shows the partial file was replaced.
        assertArrayEquals(apk, Files.readAllBytes(new File(installed.getPath()).toPath()));
    }
}
