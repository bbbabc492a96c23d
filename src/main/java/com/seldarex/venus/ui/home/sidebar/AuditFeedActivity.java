/*
 * Shows pending feeds one per page in a pager that cannot be swiped, and lets the user approve or
 * reject the feed on screen. The first load fills feeds and builds the adapter. Selecting the last
 * page appends the next batch to the same list and refreshes the adapter, and canLoadMore keeps
 * just one such load running. A successful approve or reject moves the pager one page forward,
 * which can reach the last page and start that load. currentPosition, set by page selection,
 * decides which feed a button acts on.
 */
package com.seldarex.venus.ui.home.sidebar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedAuditRequest;
import com.seldarex.venus.api.request.FeedExploreListRequest;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.ui.widget.ViewPagerExt;
import com.seldarex.venus.ui.widget.actionsheet.ActionSheet;

import java.util.List;

public class AuditFeedActivity extends BaseActivity implements View.OnClickListener {
    private ViewPagerExt viewPager;
    private ImageView backButton, agreeButton, rejectButton;
    private AuditFeedActivity.FeedPagerAdapter pagerAdapter;
    private List<ApiModels.Feed> feeds;
    private FeedExploreListRequest feedListRequest;
    /**
     * Cleared when a further load starts, and set again when that load succeeds with items or
     * fails. A further load that succeeds with no items leaves it false, so selecting the last
     * page starts nothing more.
     */
    private boolean canLoadMore = true;
    /**
     * Stays 0 until onPageSelected reports another page, so the buttons act on the first feed
     * before any page change.
     */
    private int currentPosition = 0;

    public static void start(Context context) {
        Intent intent = new Intent(context, AuditFeedActivity.class);
        context.startActivity(intent);
    }

    /**
     * With first true, the result replaces feeds and a new adapter is set on the pager. With first
     * false, it is appended and the existing adapter is told to refresh. Further loads hide the
     * waiting indicator on the shared request object.
     */
    private void loadFeeds(final boolean first) {
        if (!first) {
            feedListRequest.showWaiting = false;
        }
        feedListRequest.get(getSelf(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse response) {
                ApiModels.FeedListResponse result = (ApiModels.FeedListResponse) response;
                List<ApiModels.Feed> loaded = result.data.feeds;
                // A null or empty batch changes nothing, so after an empty first load feeds stays
                // null and onClick ignores the approve and reject buttons.
                if (loaded != null && loaded.size() > 0) {
                    if (first == true) {
                        feeds = loaded;
                        // A new adapter is needed here because feeds was null until this point and
                        // getCount reads it directly.
                        pagerAdapter = new FeedPagerAdapter(getSupportFragmentManager());
                        viewPager.setAdapter(pagerAdapter);
                    } else {
                        feeds.addAll(loaded);
                        pagerAdapter.notifyDataSetChanged();
                        // Re-armed so that reaching the new last page starts the next load.
                        canLoadMore = true;
                    }
                }
            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ApiModels.ResponseMeta meta) {
                // A failed load re-arms the flag, so a later selection of the last page retries.
                canLoadMore = true;
            }
        }, getPageName());
    }

    @Override
    protected void onLoadData(Bundle extras) {
        super.onLoadData(extras);

        // FEEDS_PENDING_GET selects the pending list, and this one object serves every later
        // loadFeeds call.
        feedListRequest = new FeedExploreListRequest(FeedExploreListRequest.FEEDS_PENDING_GET);
        loadFeeds(true);

        viewPager = (ViewPagerExt) findViewById(R.id.audit_viewpage);
        // With paging off, pages change through setCurrentItem after a successful audit.
        viewPager.setPagingEnabled(false);
        viewPager.setClipToPadding(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                Log.e(getPageName(), "onPageSelected position：" + position);
                // For example, with 10 feeds, selecting position 9 starts a load and clears
                // canLoadMore, so another selection of 9 starts nothing until that load ends.
                if (position == feeds.size() - 1) {
                    if (canLoadMore) {
                        loadFeeds(false);
                        canLoadMore = false;
                    }
                }
            }
        });

        viewPager.getVerticalScrollbarPosition();

        backButton = (ImageView) findViewById(R.id.fanhui_img);
        agreeButton = (ImageView) findViewById(R.id.tongguo_img);
        rejectButton = (ImageView) findViewById(R.id.jujue_img);

        backButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
    }

    @Override
    protected void showEmptyLayout() {
        setContentView(R.layout.activity_home_audit);
        setupToolbar(R.id.toolbar, getString(R.string.auditfeed_title));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fanhui_img) {
            finish();
        } else if (feeds == null) {
            // No page has loaded yet, or the first page failed or came back empty: nothing to audit.
            return;
        } else if (id == R.id.tongguo_img) {
            // Approval sends reject false and reason 0.
            submitAudit(feeds.get(currentPosition).uid, false, 0);
        } else if (id == R.id.jujue_img) {
            // Rejection first asks for a reason in an action sheet, and the chosen type is sent as
            // the reason. The feed is looked up when the option is picked, using currentPosition
            // at that moment.
            new ActionSheet(getSelf()).showActionSheet(new ActionSheet.OnActionSelected() {
                @Override
                public void onActionSelected(int type) {
                    String uid = feeds.get(currentPosition).uid;
                    submitAudit(uid, true, type);
                }
            });
        }
    }

    /**
     * The request's agree flag is the inverse of reject. Only on success does the pager move to
     * currentPosition + 1 with animation, for example from index 2 to 3. On failure it stays on
     * the same page.
     */
    private void submitAudit(final String uid, final boolean reject, final int reason) {
        FeedAuditRequest request = new FeedAuditRequest();
        request.setFeed_uid(uid);
        request.setAgree(!reject);
        request.setReason(reason);
        request.post(getSelf(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse response) {
                viewPager.setCurrentItem(currentPosition+1, true);
            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ApiModels.ResponseMeta meta) {

            }
        }, getPageName());
    }

    /**
     * Reads the activity's feeds list directly, so appended feeds show after notifyDataSetChanged.
     */
    public class FeedPagerAdapter extends FragmentPagerAdapter {
        private FeedPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            FeedItemFragment fragment = new FeedItemFragment();
            fragment.setFeed(feeds.get(position));
            return fragment;
        }

        @Override
        public int getCount() {
            return feeds.size();
        }
    }
}
