/*
 * Shows one list of feeds, chosen by a list-type extra, as a pull-to-refresh grid of thumbnails,
 * and opens the detail screen for a tapped cell. showEmptyLayout sets the layout, reads the list
 * type and user uid from the intent and sets the title and empty text; onLoadData then finds views
 * in that layout, wires refresh and load-more, and loads the first page. Load-more reuses one
 * FeedListRequest whose offset advances with each successful response, while a refresh replaces it
 * with a new one. Tapping a cell fetches the full feed before opening the detail screen.
 */
package com.seldarex.venus.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedListRequest;
import com.seldarex.venus.api.request.FeedOperationRequest;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.ui.widget.BaseWidget;
import com.seldarex.venus.ui.widget.xgridview.PullToRefreshLayout;
import com.seldarex.venus.ui.widget.xgridview.PullableGridView;
import com.seldarex.venus.ui.widget.xlistview.FeedListAdapter;
import com.seldarex.venus.util.ImageUrlUtils;
import com.seldarex.venus.util.UiUtils;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.List;

public class FeedsGridActivity extends BaseActivity {
    /**
     * Read from the TAG_FLAGS extra; 0 when absent.
     */
    private int listType = 0;

    private PullToRefreshLayout refreshLayout;
    private PullableGridView gridView;
    private TextView emptyTextView;
    private FeedListAdapter<ApiModels.Feed> gridAdapter;
    /**
     * Created on each refresh and reused for load-more, so loadFeeds(false) needs a refresh to
     * have run first; the initial loadFeeds(true) in onLoadData ensures that.
     */
    private FeedListRequest feedRequest = null;
    /**
     * Set only for the subscribed and histories types; stays null for a user's feeds.
     */
    private String emptyText;
    private List<ApiModels.Feed> feeds = null;
    private String userUid;

    public static void start(Context context, int listType) {
        start(context, listType, null);
    }

    /**
     * The extra keys must match those read in showEmptyLayout; the two-argument start passes a
     * null user uid.
     */
    public static void start(Context context, int listType, String userUid) {
        Intent it = new Intent(context, FeedsGridActivity.class);
        it.putExtra("TAG_FLAGS", listType);
        it.putExtra("tag_flags_user_uid", userUid);
        context.startActivity(it);
    }

    /**
     * Fetches the feed by id without a waiting indicator; on error nothing happens, so the tap has
     * no visible effect.
     */
    private void openFeedDetail(String feedId) {
        FeedOperationRequest request = new FeedOperationRequest(FeedOperationRequest.FEEDID_OPERATING_GET);
        request.showWaiting = false;
        request.setFeed_id(feedId);
        request.get(getSelf(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse response) {
                ApiModels.FeedResponse feedResponse = (ApiModels.FeedResponse) response;
                // The detail screen receives the fetched feed as produced by new Gson().toJson, not
                // the list item.
                FeedsDetailActivity.start(getSelf(), new Gson().toJson(feedResponse.data.feed));
            }
        }, new BaseRequest.ErrorListener() {

            @Override
            public void onError(ApiModels.ResponseMeta meta) {
            }
        }, getPageName());
    }

    /**
     * When the latest page is null or empty the grid is hidden and emptyText shown in its place;
     * otherwise the grid is shown.
     */
    private void updateEmptyState() {
        if (gridAdapter.getItems() == null) {
            if (feeds == null || feeds.size() == 0) {
                refreshLayout.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE);
                emptyTextView.setText(emptyText);
            } else {
                refreshLayout.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onLoadData(Bundle savedInstanceState) {
        super.onLoadData(savedInstanceState);
        createHud(getSelf());
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        emptyTextView = (TextView) findViewById(R.id.love_empty_text_view);
        // Pulling down reloads from the start; pulling up appends the next page.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                loadFeeds(true);

            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                loadFeeds(false);
            }
        });

        gridView = (PullableGridView) findViewById(R.id.content_view);
        gridAdapter = new FeedListAdapter<ApiModels.Feed>(getSelf()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                GridItemHolder holder = null;
                // Views are not recycled: a new holder is built for every item
                if (true) {
                    holder = new GridItemHolder(getSelf());
                    holder.getRootView().setTag(holder);
                } else {
                    holder = (GridItemHolder) convertView.getTag();
                }

                holder.bindData(gridAdapter.getItem(position));
                return holder.getRootView();
            }
        };
        // Opens the detail for the tapped item by its uid.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ApiModels.Feed feed = gridAdapter.getItem(position);
                openFeedDetail(feed.uid);
            }
        });
        loadFeeds(true);

    }

    /**
     * A refresh builds a new request; for a user's feeds it also passes the user uid and whether
     * it equals the session's tag.
     */
    protected void loadFeeds(final boolean refresh) {
        if (refresh) {
            if (listType == FeedListRequest.FEEDS_USERS_FEEDS) {
                feedRequest = new FeedListRequest(listType);
                feedRequest.setUser_uid(userUid, AppContext.getInstance().getSession().getTag().equals(userUid));
            } else {
                feedRequest = new FeedListRequest(listType);
            }
        }
        feedRequest.get(getSelf(), new BaseRequest.SuccessListener() {

            @Override
            public void onSuccess(ApiModels.BaseResponse response) {
                ApiModels.FeedsPageResponse feedsPageResponse = (ApiModels.FeedsPageResponse) response;
                // feeds holds only the most recent page, and updateEmptyState checks that page for
                // emptiness before the adapter first gets an item list.
                feeds = feedsPageResponse.data.feeds.items;
                updateEmptyState();
                // A refresh clears the adapter, ends the pull with 0 and reattaches the adapter
                // before setting the items; load-more ends with 0 and appends.
                if (refresh) {
                    gridAdapter.clear();
                    refreshLayout.refreshFinish(0);
                    gridView.setAdapter(gridAdapter);
                    gridAdapter.setItems(feeds);
                } else {
                    refreshLayout.loadMoreFinish(0);
                    gridAdapter.addItems(feeds);
                }
                // Storing the response offset lets the next loadFeeds(false) continue after this
                // page.
                feedRequest.setOffset(feedsPageResponse.data.feeds.offset);
            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ApiModels.ResponseMeta meta) {
                // On failure the pull that started the load ends as failed, and the empty state is
                // updated.
                if (refresh) {
                    refreshLayout.refreshFinish(1);
                } else {
                    refreshLayout.loadMoreFinish(1);
                }
                updateEmptyState();
            }
        }, getPageName());
    }

    @Override
    protected void showEmptyLayout() {
        // Sets the grid layout that onLoadData later searches for its views.
        setContentView(R.layout.activity_feeds_grid);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_houtui);
        Intent intent = getIntent();
        if (intent != null) {
            listType = intent.getIntExtra("TAG_FLAGS", 0);
            // Unknown types leave the title and empty text unset.
            switch (listType) {
                case FeedListRequest.FEEDS_SUBSCRIBED:
                    toolbar.setTitle(getString(R.string.subscribed_title));
                    emptyText = getString(R.string.love_empty);
                    break;
                case FeedListRequest.FEEDS_HISTORIES:
                    toolbar.setTitle(getString(R.string.histories_title));
                    emptyText = getString(R.string.histories_empty);
                    break;
                case FeedListRequest.FEEDS_USERS_FEEDS:
                    toolbar.setTitle(getString(R.string.usrrfedds_title));
                    // Only the user-feeds type reads the user uid, which loadFeeds then sends.
                    userUid = intent.getStringExtra("tag_flags_user_uid");
                    break;
                default:
                    break;
            }
            // Passes the title as a string, or null when none was set.
            setupToolbar(R.id.actionbar_toolbar, toolbar.getTitle() == null ? null : toolbar.getTitle().toString());
        }
    }

    /**
     * Inner grid cell built from user_feed_img; it uses the activity's resources and the activity
     * as Glide's context.
     */
    class GridItemHolder extends BaseWidget {
        TextView contentText;
        TextView commentCountText;
        TextView commentText;
        ImageView photoView;
        ImageView pollIcon;
        ImageView photoBgView;
        FrameLayout photoFrame;

        public GridItemHolder(Context context) {
            super(context, R.layout.user_feed_img);
        }

        /**
         * Poll feeds get the poll icon. A feed with photos shows only its first photo, with the
         * "al" suffix, and hides its text; one without photos shows its text on a plain
         * background.
         */
        private void bindData(ApiModels.Feed feed) {
            if (feed.cls == ApiModels.FEED_CLS_POLL) {
                pollIcon.setVisibility(View.VISIBLE);
            } else {
                pollIcon.setVisibility(View.GONE);
            }
            List<String> photos = feed.photos;
            if (photos != null && photos.size() > 0) {
                String url = ImageUrlUtils.appendImageSuffix(photos.get(0), "al");
                Glide.with(FeedsGridActivity.this).load(url).into(photoView);
                contentText.setVisibility(View.GONE);
                contentText.setText("");
            } else {
                photoView.setBackgroundColor(FeedsGridActivity.this.getResources().getColor(R.color.user_feed_bg));
                contentText.setVisibility(View.VISIBLE);
                contentText.setText(feed.content);
            }

            // A count above 0 shows the number, label and overlay; holders are never reused, so
            // the GONE states set otherwise never need undoing.
            if (feed.new_comment_c > 0) {
                commentCountText.setText(feed.new_comment_c + "");
                commentText.setVisibility(View.VISIBLE);
                photoBgView.setVisibility(View.VISIBLE);
            } else {
                commentCountText.setVisibility(View.GONE);
                commentText.setVisibility(View.GONE);
                photoBgView.setVisibility(View.GONE);
            }

        }

        @Override
        protected void init() {
            super.init();
            FrameLayout mFrameLayout = (FrameLayout) findViewById(R.id.user_framelayout);
            // Forces the frame to a 130dp square; photoFrame below refers to the same view.
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(UiUtils.dpToPx(130.0F),
                    UiUtils.dpToPx(130.0F));
            mFrameLayout.setLayoutParams(mLayoutParams);
            photoFrame = (FrameLayout) findViewById(R.id.user_framelayout);
            photoView = (ImageView) findViewById(R.id.user_feedbrowse_img);
            contentText = (TextView) findViewById(R.id.user_feedcontent_txt);
            commentCountText = (TextView) findViewById(R.id.user_newreviewnumber_txt);
            pollIcon = (ImageView) findViewById(R.id.user_pollicon_img);
            commentText = (TextView) findViewById(R.id.user_newreview_txt);
            photoBgView = (ImageView) findViewById(R.id.user_img_bg_img);

        }
    }
}
