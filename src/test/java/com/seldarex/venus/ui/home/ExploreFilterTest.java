package com.seldarex.venus.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.seldarex.venus.AppTest;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedExploreListRequest;
import com.seldarex.venus.api.request.FeedLikeRequest;
import com.seldarex.venus.api.request.FeedOperationRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ExploreFilterTest extends AppTest {

    @Test
    public void exploreLeavesOutFeedsTheUserViewedOrSwipedAway() {
        String author = server.login(newPhone());
        String viewed = server.createFeed(author, "viewed", null, null);
        String dismissed = server.createFeed(author, "dismissed", null, null);
        String fresh = server.createFeed(author, "fresh", null, null);
        login(newPhone());

        FeedOperationRequest view = new FeedOperationRequest(3);
        view.setFeed_id(viewed);
        send(r -> view.put(RuntimeEnvironment.getApplication(), r, null, "test"));
        FeedLikeRequest swipe = new FeedLikeRequest();
        swipe.setFeed_uid(dismissed);
        swipe.setLikes(0);
        send(r -> swipe.post(RuntimeEnvironment.getApplication(), r, null, "test"));

        FeedExploreListRequest explore = new FeedExploreListRequest(1);
        ApiModels.FeedListResponse reply = (ApiModels.FeedListResponse) send(
                r -> explore.get(RuntimeEnvironment.getApplication(), r, null, "test"));
        List<String> uids = new ArrayList<>();
        reply.data.feeds.forEach(f -> uids.add(f.uid));
        assertEquals(fresh, uids.get(0));
        assertFalse(uids.toString(), uids.contains(viewed) || uids.contains(dismissed));
    }

    private static ApiModels.BaseResponse2 send(java.util.function.Consumer<BaseRequest.SuccessListener> request) {
        AtomicReference<ApiModels.BaseResponse2> reply = new AtomicReference<>();
        request.accept(reply::set);
        waitFor("reply", () -> reply.get() != null);
        return reply.get();
    }
}
