/*
 * Turns the base activity into a list screen. Its showEmptyLayout override installs the list
 * layout, and onLoadData binds the pull-to-refresh list, the header and footer containers and a
 * list-level loading overlay. Pull-down refresh and pull-up load both funnel into setRefreshing,
 * which subclasses fill in, and finishLoading stops both indicators and shows the list again. A
 * layout listener hides the keyboard when the list shrinks sharply.
 */
package com.seldarex.venus.common;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels.Page;
import com.seldarex.venus.ui.widget.ListEmptyView;
import com.seldarex.venus.ui.widget.LoadingHud;
import com.seldarex.venus.ui.widget.xlistview.XListView;
import com.seldarex.venus.util.UiUtils;

public class BaseListActivity extends BaseActivity implements XListView.XListViewListener {

    protected XListView listView;

    private LinearLayout headerContainer;
    private LinearLayout footerContainer;
    private FrameLayout listContainer;
    private LoadingHud listHud;
    private ListEmptyView headerHintView;

    /**
     * List height at the first layout with a nonzero height; 0 means not measured yet.
     */
    private int fullHeight = 0;

    /**
     * listHud and the list container are shown in turn, never both.
     */
    public void showListLoading() {
        listContainer.setVisibility(View.GONE);
        listHud.show();
    }

    public void hideListLoading() {
        listContainer.setVisibility(View.VISIBLE);
        listHud.hide();
    }

    public LinearLayout getFooterContainer() {
        return footerContainer;
    }

    public void setHintText(CharSequence text) {
        headerHintView.getTitleView().setText(text);
    }

    public void addFooterView(View view) {
        footerContainer.addView(view);
    }

    public void addHeaderView(View view) {
        headerContainer.addView(view);
    }

    /**
     * Load more stays on while offset is below count: offset 20 of 45 enables it, 45 of 45
     * disables it.
     */
    protected <T> void updatePullLoad(Page<T> page) {
        if (page.offset < page.count) {
            listView.setPullLoadEnable(true);
        } else {
            listView.setPullLoadEnable(false);
        }
    }

    @Override
    protected void onLoadData(Bundle savedInstanceState) {
        super.onLoadData(savedInstanceState);
        // These views exist here because onCreate already set activity_list through
        // showEmptyLayout.
        listView = (XListView) findViewById(R.id.list_list_view);
        listView.setDivider(null);
        listView.setSelector(android.R.color.transparent);
        listView.setPullRefreshEnable(true);
        // Load more stays off until updatePullLoad sees a page with more items.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);

        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // If the first layout reports height 0, fullHeight stays 0 and is taken on a later
                // layout.
                if (fullHeight == 0) {
                    fullHeight = listView.getHeight();
                }

                // 隐藏键盘
                if (fullHeight - listView.getHeight() > 200) {
                    if (listView.getHeight() < 100) {
                        UiUtils.hideKeyboard(getSelf(), getCurrentFocus());
                    }
                }
            }
        });

        headerContainer = (LinearLayout) findViewById(R.id.list_header_container);
        footerContainer = (LinearLayout) findViewById(R.id.list_footer_container);
        listContainer = (FrameLayout) findViewById(R.id.list_list_container);
        // Wraps the list_hud view already in the layout rather than adding a new one.
        listHud = new LoadingHud(findViewById(R.id.list_hud));
        headerHintView = new ListEmptyView(this);
    }

    protected View createSpacer(int height) {
        View spacerView = new View(this);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
        spacerView.setLayoutParams(layoutParams);
        return spacerView;
    }

    /**
     * Hook for subclasses: true for a pull-down refresh, false for loading the next page.
     */
    protected void setRefreshing(boolean isFirstRefresh) {

    }

    @Override
    public void onRefresh() {
        setRefreshing(true);
    }

    protected void updateHeaderView(boolean add) {
        // Removed first so repeated calls never add the hint twice; when added it is not
        // selectable.
        listView.removeHeaderView(headerHintView.getRootView());
        if (add) {
            listView.addHeaderView(headerHintView.getRootView(), null, false);
        }
    }

    @Override
    protected void showEmptyLayout() {
        setContentView(R.layout.activity_list);
    }

    @Override
    public void onLoadMore() {
        setRefreshing(false);
    }

    /**
     * Call after each load, whichever gesture started it, to stop both indicators and swap the
     * overlay for the list.
     */
    protected void finishLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        hideListLoading();
    }

    protected View createTopSpacer() {
        // 10 dp converted to pixels.
        return createSpacer(UiUtils.dpToPx(10.0F));
    }

    public void removeFooterView(View view) {
        footerContainer.removeView(view);
    }

    public void removeHeaderView(View view) {
        headerContainer.removeView(view);
    }
}
