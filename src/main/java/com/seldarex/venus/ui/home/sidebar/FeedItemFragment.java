/*
 * Shows one feed read-only as a page of the audit pager. setFeed must be called before the
 * fragment reaches onActivityCreated. The view is built in onCreateView and bound there. The type
 * callbacks choose between the photo area and the poll area, and the message, comment and
 * poll-result areas are hidden. Poll updates from the bound poll are ignored.
 */
package com.seldarex.venus.ui.home.sidebar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.common.BaseFragment;
import com.seldarex.venus.ui.feed.FeedItemView;

public class FeedItemFragment extends BaseFragment {
    private FeedItemView feedView;
    /**
     * Kept only in this field and not in the fragment arguments, so a fragment recreated by the
     * system has a null feed and stays unbound.
     */
    private ApiModels.Feed feed;

    public void setFeed(ApiModels.Feed feed) {
        this.feed = feed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        feedView = new FeedItemView(getBaseActivity());
        return feedView.getRootView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding waits until both the feed and the view exist, and a missing feed leaves the page
        // blank.
        if (feed != null && feedView != null) {
            feedView.bindItem(feed, new FeedItemView.ItemTypeListener() {
                @Override
                public void bindTypeOne(FeedItemView holder) {
                    holder.setPhotoVisible(false);
                    holder.setPollVisible(false);
                }

                @Override
                public void bindTypeTwo(FeedItemView holder) {
                    holder.setPhotoVisible(true);
                    holder.setPollVisible(false);
                    holder.bindPhotos(feed);
                }

                @Override
                public void bindTypeThree(FeedItemView holder) {
                    holder.setPhotoVisible(false);
                    holder.setPollVisible(true);
                    holder.bindPoll(feed, new FeedItemView.PollUpdateListener() {
                        @Override
                        public void onPollUpdated(ApiModels.Poll poll) {

                        }
                    });
                }
            });
            // These areas are hidden after bindItem for every feed type, since this page only
            // shows the feed itself.
            feedView.setMsgVisible(false);
            feedView.setCommentVisible(false);
            feedView.setPollResultVisible(false);
        }
    }
}
