/*
 * A single test that builds the launcher screen. When both system properties are set, it fills the
 * login form, clicks login and builds whatever screen the login starts. After replies settle, it
 * prints the final screen's visible texts and renders its decor view into a bitmap saved as PNG.
 */
package com.seldarex.venus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.seldarex.venus.ui.login.LoginRegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host would: the launcher, then (with -Dphone and -Dcode) a login and the
 * screen it opens. Prints the screen's texts and draws it to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        String phone = System.getProperty("phone");
        String code = System.getProperty("code");
        // Both properties are needed. If either is missing, the launcher itself is printed and
        // drawn.
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code)) {
            ((EditText) screen.findViewById(R.id.login_phone_edit)).setText(phone);
            ((EditText) screen.findViewById(R.id.login_code_edit)).setText(code);
            screen.findViewById(R.id.login_button).performClick();
            // An effectively final copy for the lambda, because screen is reassigned below.
            Activity launcher = screen;
            waitFor("the screen after login", () -> shadowOf(launcher).peekNextStartedActivity() != null);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            // Builds the class named in the intent's component and passes the intent itself, so
            // its extras reach the new screen.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        settle();

        View decor = screen.getWindow().getDecorView();
        System.out.println(screen.getClass().getSimpleName() + ": " + visibleTexts(decor));
        // Native graphics mode makes draw produce real pixels. The bitmap takes the decor view's
        // laid-out size.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File png = new File("target/start.png");
        // The target folder is relative to the working directory and is created if missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
