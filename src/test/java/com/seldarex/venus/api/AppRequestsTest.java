/*
 * End-to-end request test. One user logs in and posts a two-option poll, then a second user logs
 * in and must find that poll, with its author and options, in the explore list. reply turns the
 * app's callback-based requests into a blocking call that fails the test on a refusal.
 */
package com.seldarex.venus.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedCreateRequest;
import com.seldarex.venus.api.request.FeedExploreListRequest;
import com.seldarex.venus.api.request.LoginRequest;
import com.seldarex.venus.app.AppContext;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class AppRequestsTest extends AppTest {

    /**
     * Matches the shape of a request's post or get method, so a method reference such as
     * login::post can be passed to reply.
     */
    public interface Send {
        void send(Context owner, BaseRequest.SuccessListener ok, BaseRequest.ErrorListener error, String tag);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ApiModels.BaseResponse> T reply(Send request) {
        AtomicReference<Object> result = new AtomicReference<>();
        // Both listeners write to the same slot, so the first reply of either kind ends the wait.
        request.send(RuntimeEnvironment.getApplication(), result::set, result::set, "test");
        waitFor("reply", () -> result.get() != null);
        // Errors arrive as ResponseMeta, so its type alone tells a refusal apart from a success.
        if (result.get() instanceof ApiModels.ResponseMeta) {
            ApiModels.ResponseMeta meta = (ApiModels.ResponseMeta) result.get();
            fail("refused: " + meta.code + " " + meta.message);
        }
        // The cast is unchecked, so a wrong T only fails where the caller uses the result.
        return (T) result.get();
    }

    @Test
    public void loginThenPollPostThenAnotherUsersExploreShowsThePoll() {
        LoginRequest login = new LoginRequest(LoginRequest.KEY_STATUS_NORMAL);
        login.setPhone(newPhone());
        login.setCode("1234");
        ApiModels.UserUpdateResponse author = reply(login::post);
        // The phone number has not been used by any test yet, so the server reports this login as
        // a new user.
        assertEquals(1, author.data.is_new);
        assertEquals(server.userUid(author.data.user.token), author.data.user.uid);
        AppContext.getInstance().applyLoginResult(author.data);

        FeedCreateRequest create = new FeedCreateRequest();
        create.setContent("tea or coffee?");
        create.setOptions(Arrays.asList("tea", "coffee"));
        ApiModels.FeedResponse created = reply(create::post);
        assertEquals(3, created.data.feed.cls);

        // Logging in again replaces the session, so explore is fetched as the reader; the user uid
        // check below confirms this.
        ApiModels.UserProfile reader = login(newPhone());
        ApiModels.FeedListResponse explore = reply(new FeedExploreListRequest(FeedExploreListRequest.FEEDS_EXPLORE_GET)::get);
        assertEquals(reader.uid, explore.data.user.uid);
        ApiModels.Feed seen = explore.data.feeds.stream().filter(f -> f.uid.equals(created.data.feed.uid)).findFirst()
                .orElseThrow(() -> new AssertionError("the new poll is not in the reader's explore"));
        assertEquals("tea or coffee?", seen.content);
        assertEquals(author.data.user.uid, seen.user.uid);
        // Options keep the order in which they were sent.
        assertEquals(Arrays.asList("tea", "coffee"), Arrays.asList(seen.poll.options.get(0).content, seen.poll.options.get(1).content));
        assertTrue(seen.poll.options.get(0).uid.length() > 0);
    }
}
