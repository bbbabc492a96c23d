/*
 * Tests for RegisterActivity in two modes: signing up from the launcher's register button, and
 * editing the profile of a user who is already logged in. The tests fill the fields, pass the
 * chosen avatar straight to onImagesReady rather than through a picker screen, press submit and
 * wait for the activity to move on. They then read the user back from the server with serverSelf
 * and compare the stored avatar byte for byte with the file.
 */
package com.seldarex.venus.ui.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.api.AppRequestsTest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.UserRequest;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.ui.home.HomeActivity;
import com.seldarex.venus.upload.ImageUploaderTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

public class RegisterActivityTest extends AppTest {

    /**
     * Runs UserRequest(true).get through AppRequestsTest.reply and returns the profile found under
     * data.user.
     */
    private static ApiModels.UserProfile serverSelf() {
        return AppRequestsTest.<ApiModels.UserResponse>reply(new UserRequest(true)::get).data.user;
    }

    /**
     * Calls the picker callback directly with a one-element list holding the file's path; null and
     * 0 fill its remaining parameters.
     */
    private static void pickImage(RegisterActivity activity, File file) {
        activity.onImagesReady(activity.getImagePicker(), Collections.singletonList(file.getPath()), null, 0);
    }

    private static void type(RegisterActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void registrationCreatesTheUserWithNicknameGenderAndAvatar() throws Exception {
        // An 8 by 8 blue PNG written by ImageUploaderTest.pngFile.
        File avatar = ImageUploaderTest.pngFile("avatar.png", Color.BLUE);
        LoginRegisterActivity launcher = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        launcher.findViewById(R.id.login_register_button).performClick();
        // The intent the register button started is the one used to build RegisterActivity, so any
        // extras the launcher adds reach it.
        Intent register = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, register).setup().get();
        // Before a picture is chosen, the avatar shows the icon_reg_touxiang resource;
        // getCreatedFromResId tells which resource the drawable was loaded from.
        assertEquals(R.drawable.icon_reg_touxiang, shadowOf(
                ((ImageView) activity.findViewById(R.id.register_avatar)).getDrawable()).getCreatedFromResId());
        // The cast fails, and so does the test, unless the toolbar background is a ColorDrawable.
        assertEquals(activity.getResources().getColor(R.color.primary),
                ((ColorDrawable) activity.findViewById(R.id.actionbar_toolbar).getBackground()).getColor());
        type(activity, R.id.register_nickname_edit, "Mira");
        activity.findViewById(R.id.register_gender_female).performClick();
        type(activity, R.id.register_phone_edit, newPhone());
        type(activity, R.id.register_code_edit, "1234");
        pickImage(activity, avatar);
        activity.findViewById(R.id.register_submit).performClick();

        // In sign-up mode a successful submit starts HomeActivity.
        waitFor("home", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ApiModels.UserProfile self = serverSelf();
        assertEquals("Mira", self.nickname);
        assertEquals(ApiModels.GENDER_FEMALE, self.gender);
        // The server must keep the upload unchanged: the bytes it serves for the avatar equal the
        // file's bytes.
        assertArrayEquals(Files.readAllBytes(avatar.toPath()), server.image(self.avatar));
    }

    @Test
    public void profileEditChangesNicknameAndAvatarOnTheServerInTheSessionAndInTheDrawer() throws Exception {
        // A session now exists, so RegisterActivity built without extras opens in edit mode.
        ApiModels.UserProfile me = login(newPhone());
        ApiModels.FeedListData homeData = new ApiModels.FeedListData();
        homeData.user = me;
        // Home is built first with this user in its JSON extra, so its drawer already shows the
        // old name; the test later checks that this same view changed.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()
                .putExtra("home_key_date", new Gson().toJson(homeData)).putExtra("home_key_launcher", true)).setup().get();
        File avatar = ImageUploaderTest.pngFile("new-avatar.png", Color.GREEN);
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // In edit mode the phone and code section is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.register_account_layout).getVisibility());
        assertEquals(me.nickname, ((EditText) activity.findViewById(R.id.register_nickname_edit)).getText().toString());

        type(activity, R.id.register_nickname_edit, "Renamed");
        pickImage(activity, avatar);
        activity.findViewById(R.id.register_submit).performClick();

        // Edit mode ends by finishing rather than by starting home.
        waitFor("saved", activity::isFinishing);
        // The new nickname must reach the session user and the drawer of the home screen that is
        // already open.
        assertEquals("Renamed", AppContext.getInstance().getSession().getUser().nickname);
        assertEquals("Renamed", ((TextView) home.findViewById(R.id.home_user_name)).getText().toString());
        ApiModels.UserProfile self = serverSelf();
        assertEquals("Renamed", self.nickname);
        assertArrayEquals(Files.readAllBytes(avatar.toPath()), server.image(self.avatar));
    }
}
