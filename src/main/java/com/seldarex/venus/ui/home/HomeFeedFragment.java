/*
 * Shows feeds in a horizontal, page-by-page pager, with a floating button for liking or commenting
 * on the current feed and a bar for new-message counts. onAttach takes the feed list from the host
 * HomeActivity. onViewCreated binds views and, only when that list has items, calls initFeeds to
 * build the adapter and listeners, so onAttach must come first. Paging right reports the feed just
 * left, trims items far behind and reveals the button, and a settling scroll at a full page
 * fetches more. The button's popup sends both of its actions through onClick, which calls likeFeed
 * or opens the detail screen.
 */
package com.seldarex.venus.ui.home;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedExploreListRequest;
import com.seldarex.venus.api.request.FeedLikeRequest;
import com.seldarex.venus.api.request.FeedOperationRequest;
import com.seldarex.venus.common.BaseFragment;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;
import com.seldarex.venus.ui.widget.PortraitView;
import com.seldarex.venus.ui.widget.actionsheet.AddPopupMenu;
import com.seldarex.venus.ui.widget.recyclerviewpager.RecyclerViewPager;
import com.seldarex.venus.ui.widget.recyclerviewpager.helper.RecyclerViewAdapterWrapper;
import com.seldarex.venus.ui.widget.view.button.ButtonFloatActionButton;
import com.seldarex.venus.util.HandlerPoster;
import com.seldarex.venus.util.ImageUrlUtils;
import com.seldarex.venus.util.PrefsHelper;
import com.seldarex.venus.util.UiUtils;
import com.google.gson.Gson;

import java.util.List;

/**
 * onClick serves the popup's collect and leave-message rows and the notification bar.
 */
public class HomeFeedFragment extends BaseFragment implements View.OnClickListener {

	private RecyclerViewPager feedPager;


	private HomeFeedAdapter feedAdapter;
	private ItemTouchHelper itemTouchHelper;

	/**
	 * Kept by reference from onAttach; null when the activity had no feeds, which leaves the pager
	 * without an adapter.
	 */
	private List<ApiModels.Feed> initialFeeds;
	private LinearLayoutManager layoutManager;
	private boolean feedsLoading; // flag for feed updating, to not misfire new load requests

	private View rootView;

	/**
	 * Runs the delayed re-enable of the button after its popup opens.
	 */
	private HandlerPoster handler = new HandlerPoster();

	/**
	 * Mirrors the "loading" pref: true while the first-run placeholder may be showing and cleared
	 * by showFab; likeFeed also clears it on an empty id.
	 */
	public boolean loading = false;



	private TextView collectText;
	

	/**
	 * Built on the first showLikePopup and reused after that; collectText is only bound then, so
	 * updateCollectIcon needs the popup to exist.
	 */
	private AddPopupMenu fabMenu = null;
	private ButtonFloatActionButton fab;

	/**
	 * Set false for 1500 ms each time the popup opens, so repeat touches in that window are
	 * ignored.
	 */
	private boolean fabEnabled = true;

	private LinearLayout notifyLayout;
	private PortraitView notifyPortrait;
	private TextView notifyContent;

	private void initFeeds(List<ApiModels.Feed> feedList) {
		// Horizontal and not reversed, so position 0 is the leftmost page.
		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		feedPager.setLayoutManager(layoutManager);

		SharedPreferences sharedPreferences = PrefsHelper.getPrefs(getBaseActivity(),"app");
		loading = sharedPreferences.getBoolean("loading",true);
		// The "loading" pref defaults to true, so on first run a placeholder with cls 0 is put at
		// index 0 of the list the activity supplied (once: a recreated view finds it there), and
		// the fab stays hidden. showFab clears the pref once a real feed is current, so later runs
		// get no placeholder.
		if(loading){
			ApiModels.Feed feed = new ApiModels.Feed();
			feed.cls = ApiModels.FEED_CLS_LOADING;
			if (feedList.get(0).cls != ApiModels.FEED_CLS_LOADING) {
				feedList.add(0, feed);
			}
			fab.setVisibility(View.GONE);
		}

		feedAdapter = new HomeFeedAdapter(getActivity(), this, feedList);
		feedPager.setAdapter(feedAdapter);
		feedPager.setHasFixedSize(true);
		feedPager.setLongClickable(true);
		// Only SETTLING has a case, so this initial IDLE call does nothing.
		handleScrollState(RecyclerView.SCROLL_STATE_IDLE);

		RecyclerViewAdapterWrapper wrapper = new RecyclerViewAdapterWrapper(feedAdapter);

		// The wrapper is the ItemTouchHelper callback, so swipe handling on the pager goes through
		// it to the adapter.
		itemTouchHelper = new ItemTouchHelper(wrapper);
		itemTouchHelper.attachToRecyclerView(feedPager);

		feedAdapter.setListener(new HomeFeedAdapter.OnFeedActionListener() {

			@Override
			public void onItemRemoved(int position) {
				showFab();

			}

			@Override
			public void onItemClick(View view, ApiModels.Feed feed) {
				// The placeholder check uses the pager's current page, while the detail screen
				// gets the clicked feed as JSON.
				ApiModels.Feed tempFeed = feedAdapter.getItems().get(feedPager.getCurrentPosition());

				if(tempFeed.cls != ApiModels.FEED_CLS_LOADING){
					FeedsDetailActivity.start(getBaseActivity(), new Gson().toJson(feed));
				}
			}
		});

		feedPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				handleScrollState(newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			}
		});

		feedPager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
			@Override
			public void onPageChanged(int oldPosition, int newPosition) {
				if (newPosition > oldPosition) {  //只向右滑动时才做计算
					List<ApiModels.Feed> feeds = feedAdapter.getItems();
					// Reporting is skipped when the list is empty. The feed just left is read
					// before the removal below shifts the later indices down.
					if (feeds.size() > 0) {
						ApiModels.Feed feed = feeds.get(newPosition - 1);
						reportFeedView(feed.uid);
					}
					// Example: moving from page 3 to 4 reports feeds[3], then drops index 0;
					// moving from 0 to 2 reports feeds[1] and removes nothing.
					if (oldPosition >= 3) {
						feedAdapter.removeItem(oldPosition - 3);
					}
 					showFab();
				}

			}
		});

	}

	private void handleScrollState(int newState) {
		switch (newState) {
			case RecyclerView.SCROLL_STATE_SETTLING:
				showFab();
 				// The count must match exactly: with 6 items a settle starts one fetch, and
 				// feedsLoading blocks further fetches until it returns; with 5 or 7 items nothing
 				// loads.
 				if (layoutManager.getItemCount() == pageSize && !feedsLoading) {
					feedsLoading = true;
					loadMoreFeeds();
				}

				break;
		}
	}


	private void updateCollectIcon(int liked){
		if(UiUtils.isTrue(liked)){
			Drawable drawable = getResources().getDrawable(R.drawable.icon_button_shoucang_highlight);
			UiUtils.setTextDrawable(collectText, drawable);
		}else{
			Drawable drawable = getResources().getDrawable(R.drawable.icon_button_shoucang);
			UiUtils.setTextDrawable(collectText, drawable);
		}

	}

	/**
	 * Called on settles, page changes and swipe removals, and reveals the button only once the
	 * current page holds a real feed.
	 */
	private void showFab(){
		// Reads the current page's feed, so it assumes initFeeds has created the adapter.
		ApiModels.Feed feed = feedAdapter.getItems().get(feedPager.getCurrentPosition());

		if(feed.cls != ApiModels.FEED_CLS_LOADING){
			SharedPreferences preferences =PrefsHelper.getPrefs(getBaseActivity(),"app");
			PrefsHelper.putBoolean(preferences,"loading",false);
			fab.setVisibility(View.VISIBLE);
			loading = false;
		}
	}
	
	




	private void loadMoreFeeds() {
 		FeedExploreListRequest request = new FeedExploreListRequest(FeedExploreListRequest.FEEDS_EXPLORE_GET);
		// No waiting indicator, so the fetch runs in the background while the user keeps paging.
		request.showWaiting = false;
		request.get(getActivity(), new BaseRequest.SuccessListener() {
					@Override
					public void onSuccess(ApiModels.BaseResponse response) {
						List<ApiModels.Feed> feeds = ((ApiModels.FeedListResponse) response).data.feeds;
						feedAdapter.addNewItems(feeds);
						feedsLoading = false;
					}
				},
				new BaseRequest.ErrorListener() {
					@Override
					public void onError(ApiModels.ResponseMeta e) {
						// Clearing the flag on failure lets the next settle at a full page retry.
						feedsLoading = false;
					}
				}, getPageName());
	}
	
	
	
	/**
	 * Passes a null portrait; a count of zero or less just hides the bar.
	 */
	public void showNotifyCount(int count){
		updateNotify(count,null);
	}
	

	public void updateNotify(int count,String portraitUrl){
		if(count>0){
			notifyLayout.setVisibility(View.VISIBLE);
			// The count is placed directly before the localized string, so 3 gives "3" followed by
			// that text.
			notifyContent.setText(count+ getString(R.string.new_message));
			this.notifyPortrait.setImageDataSource(ImageUrlUtils.appendImageSuffix(portraitUrl,"am"));
		}else{
			notifyLayout.setVisibility(View.GONE);
		}
	}
	
	
	
	
	public void showLikePopup(View v){
		if(fabMenu == null){
			 fabMenu = new AddPopupMenu(getActivity());
			 fabMenu.createPopup(R.layout.fab_layout);
			 View view = fabMenu.getPopupWindow().getContentView();

			LinearLayout collectLinear  =(LinearLayout) view.findViewById(R.id.collect_lin);
			LinearLayout leaveMesageLinear  =(LinearLayout) view.findViewById(R.id.leave_message_lin);
			collectText =  (TextView) view.findViewById(R.id.collect_love_txt);
			collectLinear.setOnClickListener(this);
			leaveMesageLinear.setOnClickListener(this);
		}
		if(fabMenu!=null&&fabMenu.getPopupWindow()!=null){
			
			int height = v.getHeight();
			// Places the popup left of the anchor by the menu width plus 20 and centres it
			// vertically on the anchor. Example: a 100-high anchor and a 60-high menu shift it up
			// 80 from the anchor's bottom, so it spans 20 to 80 from the anchor's top.
			fabMenu.getPopupWindow().showAsDropDown(v,-(fabMenu.getMenuWidth()+20),-(height+ fabMenu.getMenuHeight())/2);
			fabEnabled = false;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fabEnabled = true;
				}
			},1500L);
			// Syncs the collect icon with the liked value of the first visible item, after
			// checking for a null adapter, layout manager or list and an index past the list end.
			if(feedAdapter!=null&&layoutManager!=null&&feedAdapter.getItems()!=null&&feedAdapter.getItems().size()>layoutManager.findFirstVisibleItemPosition()){
				updateCollectIcon(feedAdapter.getItems().get(layoutManager.findFirstVisibleItemPosition()).liked);
			}
			
		}
		
		
		
	}


	/**
	 * The simple class name, passed as the request tag for reports and likes.
	 */
	private String tag = getClass().getSimpleName();

	/**
	 * Fire-and-forget: empty or null ids are skipped, and both callbacks ignore the result.
	 */
	public void reportFeedView(String feedID) {
		if (TextUtils.isEmpty(feedID)) {
			return;
		}
		FeedOperationRequest request = new FeedOperationRequest(FeedOperationRequest.FEEDID_OPERATING_PUT);
		request.showWaiting = false;
		request.setFeed_id(feedID);
		request.put(getBaseActivity(), new BaseRequest.SuccessListener() {
			@Override
			public void onSuccess(ApiModels.BaseResponse response) {

			}
		}, new BaseRequest.ErrorListener() {
			@Override
			public void onError(ApiModels.ResponseMeta e) {

			}
		}, tag);
	}

	/**
	 * showWaiting doubles as the like value: true sends likes 1 with a waiting indicator, and
	 * false sends 0 without one.
	 */
	public void likeFeed(String feedId, final boolean showWaiting) {
		if(TextUtils.isEmpty(feedId)){
			loading = false;
			return;
		}

		FeedLikeRequest request = new FeedLikeRequest();
		request.showWaiting = showWaiting;
		request.setFeed_uid(feedId);
		if (showWaiting) {
			request.setLikes(1);
		} else {
			request.setLikes(0);
		}
		request.post(getBaseActivity(), new BaseRequest.SuccessListener() {

			@Override
			public void onSuccess(ApiModels.BaseResponse response) {
				// The toast shows on every success; only a true showWaiting also updates the icon
				// and the first visible item's liked value from the server's response.
				UiUtils.showToast(getBaseActivity(),getString(R.string.successful_ok));
				ApiModels.LikeResponse likeResponse = (ApiModels.LikeResponse)response;
				if(showWaiting){
					updateCollectIcon(likeResponse.data.liked);
					if(feedAdapter!=null&&layoutManager!=null&&feedAdapter.getItems()!=null&&feedAdapter.getItems().size()>layoutManager.findFirstVisibleItemPosition()){
						feedAdapter.getItems().get(layoutManager.findFirstVisibleItemPosition()).liked = likeResponse.data.liked;
					}
					
				}

			}
		}, new BaseRequest.ErrorListener() {

			@Override
			public void onError(ApiModels.ResponseMeta e) {
				
			}
		}, tag);

	}

	private final int preloadOffset = 3;
	/**
	 * handleScrollState compares the adapter's item count to this value to decide when to fetch
	 * more.
	 */
	private final int pageSize  = 6;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be HomeActivity; a missing list or missing feeds leaves
		// initialFeeds unset.
		HomeActivity fragmentActivity = (HomeActivity) getActivity();
		ApiModels.FeedListData feedList = fragmentActivity.getHomeData();

		if (feedList != null && feedList.feeds!=null) {
			initialFeeds = feedList.feeds;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.collect_lin:
			// Without feeds from the activity initFeeds never ran, so there is no adapter and no feed.
			ApiModels.Feed feed = feedAdapter == null ? null : feedAdapter.getItems().get(feedPager.getCurrentPosition());

			if (feed != null && !TextUtils.isEmpty(feed.uid)) {
				likeFeed(feed.uid,true);
			}
			// Dismissal runs whether or not a like was sent; fabMenu exists here because these
			// rows are only wired when it is built.
			fabMenu.getPopupWindow().dismiss();
			break;
 			
		case R.id.leave_message_lin:
			feed = feedAdapter == null ? null : feedAdapter.getItems().get(feedPager.getCurrentPosition());
			if(feed!=null&&feed.user!=null){
				// The extra true argument separates this leave-message path from the plain open in
				// onItemClick.
				FeedsDetailActivity.start(getBaseActivity(),new Gson().toJson(feed),true);
			}
			fabMenu.getPopupWindow().dismiss();
			break;
		case R.id.notify_layout:
			((HomeActivity)getActivity()).openMessages();
			// Hides the bar after handing off to the messages screen.
			showNotifyCount(0);
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated once and kept across view recreations; a reused root is first detached from its
		// old parent, since a view can have only one parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.home_horizontal, container, false);
		} else {
			if (rootView.getParent() != null) {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		feedPager = (RecyclerViewPager) view.findViewById(R.id.list);

		fab = (ButtonFloatActionButton) view.findViewById(R.id.fabbutton);
		fab.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN opens the popup, and returning false leaves the touch
				// unconsumed for the button's own handling.
				if(fabEnabled&&event.getAction() == MotionEvent.ACTION_DOWN){
					showLikePopup(v);
				}
				return false;
			}
		});
		// With no feeds the pager gets no adapter and the button keeps its default visibility.
		if (initialFeeds != null&&initialFeeds.size()>0) {
			initFeeds(initialFeeds);
		}

		notifyLayout = (LinearLayout)view.findViewById( R.id.notify_layout);
		notifyPortrait = (PortraitView)view.findViewById( R.id.notify_portrait_view);
		notifyContent = (TextView)view.findViewById( R.id.notify_content_txt);
		notifyLayout.setOnClickListener(this);
	}



}
