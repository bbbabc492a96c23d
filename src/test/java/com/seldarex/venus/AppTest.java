/*
 * Shared setup and helpers for Robolectric tests that talk to a StubServer over the network.
 * setUpApp runs before every test: it starts the server on first use, points client traffic at it,
 * and nulls the app singleton fields so a test never sees the previous test's objects. Tests then
 * send requests through login or their own calls, pump the main looper with waitFor or settle
 * until replies arrive, and read screens with visibleTexts.
 */
package com.seldarex.venus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.LoginRequest;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the app's tests: one stand-in server for the run, the app pointed at it, and the
 * process-wide singletons that Robolectric keeps between tests cleared before each. Conscrypt is
 * off so that TLS uses the JDK's provider, which trusts the stand-in through javax.net.ssl.trustStore.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

    /**
     * Static, so one server is shared by every test that runs in the same sandbox. Tests keep
     * their data apart by using distinct phone numbers.
     */
    protected static StubServer server;
    private static final AtomicInteger phones = new AtomicInteger();

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = StubServer.start();
        }
        // Each Robolectric sandbox (one per configuration) has its own server; the JVM-wide proxy
        // settings point at the one of the test that runs now.
        server.useFromClient();
        server.setMinVersion(null);
        clearStatic(AppContext.class, "instance");
        // A reply still on its way from the last test is cancelled, so it is not delivered here.
        com.seldarex.venus.api.RequestManager.getInstance().getRequestQueue().cancelAll(request -> true);
        com.seldarex.venus.api.RequestManager.getInstance().getRequestQueue().stop();
        clearStatic(com.seldarex.venus.api.RequestManager.class, "sInstance");
        clearStatic(com.seldarex.venus.db.DBProvider.class, "dbHelper");
        clearStatic(de.greenrobot.event.EventBus.class, "defaultInstance");
    }

    /**
     * getDeclaredField finds only fields declared on cls itself, so a renamed field throws
     * NoSuchFieldException and fails the setup. Passing null as the object is valid for a static
     * field.
     */
    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A phone number no other test has used. */
    protected static String newPhone() {
        // The first call gives "13900000001". The counter is static, so numbers stay distinct
        // across all tests in one run.
        return "139" + String.format("%08d", phones.incrementAndGet());
    }

    /** Runs the main looper until the condition holds, letting network replies arrive. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        // There is a 15-second limit. Each round idles the main looper so that replies posted
        // there are delivered, then checks the condition.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is not an Exception, so it passes the
                    // catch below unchanged. Only exceptions thrown by the condition are wrapped.
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets queued work and replies that are already on their way run. */
    protected static void settle() {
        // Ten rounds of idling with 30 ms sleeps take about 300 ms. One more idle follows so that
        // work posted during the last sleep still runs.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the app's own request and session, as the login screen does. */
    protected static ApiModels.UserProfile login(String phone) {
        final AtomicReference<ApiModels.UserUpdateData> result = new AtomicReference<>();
        LoginRequest request = new LoginRequest(LoginRequest.KEY_STATUS_NORMAL);
        request.setPhone(phone);
        request.setCode("1234");
        // There is no error listener, so a refused login never sets the result and waitFor fails
        // once its limit passes.
        request.post(RuntimeEnvironment.getApplication(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse response) {
                result.set(((ApiModels.UserUpdateResponse) response).data);
            }
        }, null, "test");
        waitFor("login", () -> result.get() != null);
        // Stores the session as the login screen does, so later requests go out as this user.
        AppContext.getInstance().applyLoginResult(result.get());
        return result.get().user;
    }

    /** The texts of the visible text views under a view, in layout order, joined by " | ". */
    protected static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        collectTexts(view, out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree. Every non-empty text is followed by
        // " | ", including the last, giving "A | B | ".
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
