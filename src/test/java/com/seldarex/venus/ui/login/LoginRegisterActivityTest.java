package com.seldarex.venus.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.R;
import com.seldarex.venus.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginRegisterActivityTest extends AppTest {

    @Test
    public void loginWithPhoneAndCodeOpensHomeWithTheServersFeeds() {
        String other = server.login(newPhone());
        server.createFeed(other, "hello from the stand-in", null, null);

        LoginRegisterActivity activity = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_phone_edit)).setText(newPhone());
        ((EditText) activity.findViewById(R.id.login_code_edit)).setText("1234");
        activity.findViewById(R.id.login_button).performClick();

        waitFor("home", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        settle();
        assertTrue(homeActivity.getHomeData().feeds.stream().anyMatch(f -> "hello from the stand-in".equals(f.content)));
    }
}
