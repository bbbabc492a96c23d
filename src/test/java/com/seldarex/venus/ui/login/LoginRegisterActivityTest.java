/*
 * Robolectric tests of the login launcher: signing in with phone and code, refusing an empty code,
 * and the start-up path that reads a saved token. Each test builds the activity with launch, waits
 * until the shadow reports a started activity, then checks that intent, the stored token or the
 * server's records. Tests that seed a token reset the AppContext singleton through reflection
 * before launching, so the activity starts from a newly made context rather than the one the token
 * was written through.
 */
package com.seldarex.venus.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.api.AppRequestsTest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.LoginRequest;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class LoginRegisterActivityTest extends AppTest {

    /**
     * Sets AppContext's private static instance field to null; the null target in set is allowed
     * because the field is static.
     */
    private static void freshAppContext() throws Exception {
        Field instance = AppContext.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views can be found and clicked at once.
     */
    private static LoginRegisterActivity launch() {
        return Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
    }

    @Test
    public void loginWithPhoneAndCodeOpensHomeWithTheServersFeeds() {
        // A second account posts the feed, so the home list holds content that the user who logs
        // in did not write.
        String other = server.login(newPhone());
        server.createFeed(other, "hello from the stand-in", null, null);

        LoginRegisterActivity activity = launch();
        ((EditText) activity.findViewById(R.id.login_phone_edit)).setText(newPhone());
        ((EditText) activity.findViewById(R.id.login_code_edit)).setText("1234");
        // The login result arrives later, so the wait uses peekNextStartedActivity, which leaves
        // the intent queued for getNextStartedActivity to take.
        activity.findViewById(R.id.login_button).performClick();

        waitFor("home", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The launcher must have called finish() after starting home.
        assertTrue(activity.isFinishing());

        // Home is built from the very intent the launcher sent, so its feeds come only through
        // that intent; settle lets pending work run before getHomeData is read.
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        settle();
        assertTrue(homeActivity.getHomeData().feeds.stream().anyMatch(f -> "hello from the stand-in".equals(f.content)));
    }

    @Test
    public void withoutTokenTheLauncherShowsTheLoginForm() {
        LoginRegisterActivity activity = launch();
        settle();
        for (int id : new int[] {R.id.login_phone_edit, R.id.login_code_edit, R.id.login_button,
                R.id.login_register_button, R.id.login_wechat_button}) {
            // isShown is true only when the view and all its ancestors are visible; the resource
            // entry name is the failure message, so a hidden view is named.
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyCodeIsRefusedOnTheScreenWithoutLoggingIn() {
        String phone = newPhone();
        LoginRegisterActivity activity = launch();
        ((EditText) activity.findViewById(R.id.login_phone_edit)).setText(phone);
        // Only the phone is filled in; the code field stays empty.
        activity.findViewById(R.id.login_button).performClick();
        settle();

        assertEquals(activity.getString(R.string.login_phone_code_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The saved token is still the empty string, so no login took effect.
        assertEquals("", AppContext.getInstance().getSettings().getToken());
        // A normal login with the same phone now reports is_new 1, which the test takes as proof
        // that the earlier click never reached the server.
        LoginRequest login = new LoginRequest(LoginRequest.KEY_STATUS_NORMAL);
        login.setPhone(phone);
        login.setCode("1234");
        assertEquals(1, AppRequestsTest.<ApiModels.UserUpdateResponse>reply(login::post).data.is_new);
    }

    @Test
    public void savedTokenGoesStraightToHomeWithTheFeeds() throws Exception {
        String token = server.login(newPhone());
        String feed = server.createFeed(server.login(newPhone()), "for a returning user", null, null);
        AppContext.getInstance().getSettings().setToken(token);
        // Resets the context after saving, so the launcher starts with only the stored token.
        freshAppContext();

        LoginRegisterActivity activity = launch();
        // No click here: launching alone must lead on to home.
        waitFor("home", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(server.userUid(token), AppContext.getInstance().getSession().getUser().uid);
        // Home's feed data travels as Gson JSON under the extra key "home_key_date", spelled as it
        // stands; the test decodes it to find the other user's feed.
        ApiModels.FeedListData data = new Gson().fromJson(home.getStringExtra("home_key_date"), ApiModels.FeedListData.class);
        assertTrue(data.feeds.stream().anyMatch(f -> feed.equals(f.uid)));
    }

    @Test
    public void unknownSavedTokenLogsOutToTheLoginScreenAndForgetsTheToken() throws Exception {
        // A token the server never issued.
        AppContext.getInstance().getSettings().setToken("expired-token");
        freshAppContext();

        LoginRegisterActivity activity = launch();
        waitFor("logout", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // The failed start-up sends the user to LoginRegisterActivity again.
        assertEquals(LoginRegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second reset, so the token is read back after the logout rather than from the context
        // that held it before.
        freshAppContext();
        assertEquals("", AppContext.getInstance().getSettings().getToken());
    }
}
