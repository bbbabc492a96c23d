/*
 * Lists hot feeds as a ranked list with pull refresh and load-more. setRefreshing(true) makes a
 * fresh request and clears the adapter when the response arrives. setRefreshing(false) reuses the
 * request whose offset was set from the last page, so the next page is appended. Each row is a
 * summary-mode FeedItemView with its rank, dividers under its footer and a minimum content height.
 * Tapping a row opens the detail screen with the feed serialized to JSON.
 */
package com.seldarex.venus.ui.home.sidebar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedExploreListRequest;
import com.seldarex.venus.common.BaseListActivity;
import com.seldarex.venus.ui.feed.FeedItemView;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;
import com.seldarex.venus.ui.widget.xlistview.FeedListAdapter;
import com.seldarex.venus.util.UiUtils;
import com.google.gson.Gson;

import java.util.List;

public class HotFeedActivity extends BaseListActivity {
    private FeedListAdapter<ApiModels.Feed> feedAdapter;
    /**
     * Carries the paging offset between load-more calls and is replaced on each refresh, so paging
     * starts over.
     */
    private FeedExploreListRequest feedListRequest;

    public static void start(Context context) {
        Intent intent = new Intent(context, HotFeedActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onLoadData(Bundle savedInstanceState) {
        super.onLoadData(savedInstanceState);

        feedAdapter = new FeedListAdapter<ApiModels.Feed>(getSelf()) {
            // Appends a 1 px line in view_stroke and then a 10 dp band in hot_item_divid to the
            // end of the footer, which is vertical, so both stack under its contents.
            private void addDividers(LinearLayout container) {
                View v = new View(getSelf());
                v.setBackgroundColor(getResources().getColor(R.color.view_stroke));
                container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                v = new View(getSelf());
                v.setBackgroundColor(getResources().getColor(R.color.hot_item_divid));
                container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(10.0f));
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FeedItemView holder = null;

                if (holder == null) {
                    holder = new FeedItemView(getSelf());
                    holder.getRootView().setTag(holder);
                } else {
                    holder = (FeedItemView) convertView.getTag();
                }

                final ApiModels.Feed feed = feedAdapter.getItem(position);
                // Ranks are 1-based: position 0 shows 1.
                holder.setRankIndex(true, position + 1);
                // Plain content text, so a tap on it reaches the row's item click.
                holder.setContentLinkEnabled(false);
                holder.setSummaryMode(true);
                holder.bindItem(feed, new FeedItemView.ItemTypeListener() {
                    @Override
                    public void bindTypeOne(FeedItemView holder) {
                        holder.setPhotoVisible(false);
                        holder.setPollVisible(false);
                        holder.setPollResultVisible(false);
                    }

                    @Override
                    public void bindTypeTwo(FeedItemView holder) {
                        holder.setPhotoVisible(true);
                        holder.setPollVisible(false);
                        holder.setPollResultVisible(false);
                        holder.bindPhotos(feed);
                    }

                    @Override
                    public void bindTypeThree(FeedItemView holder) {
                        holder.setPhotoVisible(false);
                        holder.bindPoll(feed, new FeedItemView.PollUpdateListener() {
                            @Override
                            public void onPollUpdated(ApiModels.Poll poll) {
                                // Stores the updated poll on the adapter's feed object, so a row
                                // built again for this feed shows the vote.
                                feed.poll = poll;
                            }
                        });
                    }
                });

                holder.setCommentVisible(false);
                holder.setMsgVisible(true);
                // The footer is turned vertical with 15 dp top and bottom padding, and the
                // dividers are then added below its contents.
                holder.getFooterLayout().setOrientation(LinearLayout.VERTICAL);
                holder.getFooterLayout().setPadding(0, UiUtils.dpToPx(15.0f), 0, UiUtils.dpToPx(15.0f));
                addDividers(holder.getFooterLayout());

                // adjust left content height
                LinearLayout leftContainer = holder.getContentLayout();
                // measure(0, 0) measures with an unspecified size, which gives the content's own
                // height. For example, content measured at 80 dp is below 110 dp, so it is fixed
                // at 110 dp. A spacer with weight 1 is then inserted two children from the end and
                // takes the leftover space, pushing those last two children to the far end. The
                // index needs at least two children in leftContainer.
                leftContainer.measure(0, 0);
                if (leftContainer.getMeasuredHeight() < UiUtils.dpToPx(110f)) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(110f));
                    leftContainer.setLayoutParams(params);

                    View space = new View(getSelf());
                    space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    leftContainer.addView(space, leftContainer.getChildCount() - 2);
                }
                return holder.getRootView();
            }
        };

        listView.setSelector(android.R.color.transparent);
        listView.setBackgroundColor(getResources().getColor(R.color.white));
        listView.setPullLoadEnable(true);
        listView.getHeaderView().setHintTextViewColor(R.color.agreement2);
        // Header and footer spacers are added as non-selectable, and the header shifts list
        // positions in the click listener.
        listView.addHeaderView(createTopSpacer(), null, false);
        listView.addFooterView(createTopSpacer(), null, false);
        listView.setAdapter(feedAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses id rather than position, since position also counts header rows.
                ApiModels.Feed feed = feedAdapter.getItem((int) id);
                // A vote in a row is already kept on that row's feed, so the detail screen shows it.
                FeedsDetailActivity.start(getSelf(), new Gson().toJson(feed));
            }
        });

        // The first page is loaded through the refresh path, which also creates feedListRequest.
        setRefreshing(true);
    }

    @Override
    protected void setRefreshing(final boolean refresh) {
        super.setRefreshing(refresh);
        if (refresh) {
            // setRefreshing(false) relies on an earlier refresh having created feedListRequest.
            feedListRequest = new FeedExploreListRequest(FeedExploreListRequest.FEEDS_HOT_GET);
        }
        feedListRequest.get(getSelf(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse response) {
                ApiModels.FeedsPageResponse result = (ApiModels.FeedsPageResponse) response;
                List<ApiModels.Feed> newItems = result.data.feeds.items;
                // Old rows are cleared only when a refresh succeeds, so a failed refresh keeps the
                // current list.
                if (refresh) {
                    feedAdapter.clear();
                }
                feedAdapter.addItems(newItems);
                // The offset returned with this page is stored for the next load-more call on the
                // same request.
                feedListRequest.setOffset(result.data.feeds.offset);
                updatePullLoad(result.data.feeds);
                finishLoading();
            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ApiModels.ResponseMeta meta) {
                // Failure only ends the loading state and leaves the list and offset unchanged.
                finishLoading();
            }
        }, getPageName());
    }

    @Override
    protected void showEmptyLayout() {
        setContentView(R.layout.activity_home_hot);
        setupToolbar(R.id.toolbar, getString(R.string.home_choice));
    }
}
