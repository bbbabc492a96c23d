/*
 * Tests of the settings screen: the sound and vibrate toggles are written to the preferences named
 * "app", clearing the cache shows the total size of the image and general cache folders and then
 * empties both, and logout after confirmation drops the token on the server and on the device,
 * clears the open home drawer and starts the login screen.
 */
package com.seldarex.venus.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.ui.home.HomeActivity;
import com.seldarex.venus.ui.login.LoginRegisterActivity;
import com.seldarex.venus.util.FileUtils;
import com.seldarex.venus.util.PrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class SetUpActivityTest extends AppTest {

    private static SetUpActivity open() {
        return Robolectric.buildActivity(SetUpActivity.class).setup().get();
    }

    @Test
    public void notificationTogglesAreStoredInAppPrefs() {
        SetUpActivity activity = open();
        // Reading with a default of true means a false result can only come from a stored value;
        // one click on sound leaves vibrate untouched.
        activity.findViewById(R.id.setting_notify_sound_toggle).performClick();
        SharedPreferences prefs = PrefsHelper.getPrefs(activity, "app");
        assertFalse(prefs.getBoolean("notify_sound", true));
        assertTrue(prefs.getBoolean("notify_vibrate", true));

        activity.findViewById(R.id.setting_notify_vibrate_toggle).performClick();
        assertFalse(prefs.getBoolean("notify_vibrate", true));
    }

    @Test
    public void clearCacheShowsTheSizeThenEmptiesTheCacheFolder() throws Exception {
        // root is the parent of the image cache directory, and the 2048-byte file goes into its
        // images subfolder.
        File root = new File(FileUtils.getImageCacheDir(RuntimeEnvironment.getApplication())).getParentFile();
        Files.write(new File(root, "images/upload.jpg").toPath(), new byte[2048]);
        // 1024 more bytes in the general cache directory.
        File glide = new File(FileUtils.getCacheDir(RuntimeEnvironment.getApplication()), "entry.0");
        Files.write(glide.toPath(), new byte[1024]);

        SetUpActivity activity = open();
        TextView size = activity.findViewById(R.id.set_clear_cache_txt);
        // 2048 + 1024 = 3072 bytes, and 3072 / 1024 = 3 is shown with two decimals as "3.00K".
        assertEquals("3.00K", size.getText().toString());

        activity.findViewById(R.id.set_clear_cache_relayout).performClick();
        // Once cleared the label reads "0 " with a trailing space, and the wait matches that text
        // exactly.
        waitFor("cache cleared", () -> size.getText().toString().equals("0 "));
        // Both folders must be emptied: nothing left under root and the general cache file
        // deleted.
        assertEquals(0, FileUtils.getDirSize(root));
        assertFalse(glide.exists());
    }

    @Test
    public void logoutAfterConfirmEndsTheSessionClearsTheDrawerAndOpensLogin() {
        String phone = newPhone();
        ApiModels.UserProfile me = login(phone);
        ApiModels.FeedListData home = new ApiModels.FeedListData();
        home.user = me;
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("home_key_date", new Gson().toJson(home))).setup().get();
        TextView drawerName = homeActivity.findViewById(R.id.home_user_name);
        assertEquals(me.nickname, drawerName.getText().toString());

        SetUpActivity activity = open();
        activity.findViewById(R.id.set_exit_current_account_relayout).performClick();
        // The row click only opens a confirmation dialog; its accept button starts the logout.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_accept).performClick();

        waitFor("logged out", activity::isFinishing);
        // userUid throws a RuntimeException for a token the server does not know, so reaching fail
        // means the server still holds it.
        try {
            server.userUid(me.token);
            fail("the server still knows the token");
        } catch (RuntimeException expected) {
        }
        assertEquals("", AppContext.getInstance().getSettings().getToken());
        assertNull(AppContext.getInstance().getSession().getUser());
        // The open home's drawer name is cleared to the empty string without rebuilding home.
        assertEquals("", drawerName.getText().toString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), next.getComponent().getClassName());
    }
}
